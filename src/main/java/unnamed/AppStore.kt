/*
 * Wraps the app's preferences DataStore together with the keys and flows that read it. AppStore
 * exposes the raw data flow, caches one snapshot in its StateHolder through refresh, and lets
 * StoreEdits apply edit lambdas. PreferenceFlow maps the data to one value chosen by number, and
 * DictionaryFlow decodes such values through DictionaryManager.
 */
package unnamed

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.example.research.ReSearchApplication
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class StateHolder {
    /**
     * Null until the first refresh completes; current() returns whatever was last read.
     */
    var snapshot: Preferences? = null

    fun current() = snapshot
}

class AppStore(val dataStore: DataStore<Preferences>) {
    val data = dataStore.data
    private val holder = StateHolder()

    fun state() = holder

    // Reads one snapshot into the holder; returns COROUTINE_SUSPENDED when the read suspends.
    fun refresh(completion: Continuation<Any?>): Any? =
        suspend { holder.snapshot = data.first() }.startCoroutineUninterceptedOrReturn(completion)
}

object StoreUtils {
    fun appStore(application: ReSearchApplication) = application.appStore
}

object StoreEdits {
    /**
     * DataStore.edit runs the lambda on a mutable copy and writes it atomically; if the lambda or
     * the write throws, the stored data stays as it was and the exception reaches the caller.
     */
    suspend fun update(store: AppStore, edit: suspend (MutablePreferences) -> Unit) {
        store.dataStore.edit(edit)
    }
}

data class SearchSettings(
    val caseSensitive: Boolean,
    val wholeWords: Boolean,
    val useRegex: Boolean,
    val highlightMatches: Boolean
)

object PreferenceKeys {
    val syncEnabled = booleanPreferencesKey("sync_enabled")
    val dictionaries = stringPreferencesKey("dictionaries")
    val words = stringPreferencesKey("words")
    val archived = stringSetPreferencesKey("archived")
    val selectedDictionary = stringPreferencesKey("selected_dictionary")
    val checkStatus = stringPreferencesKey("check_status")
    val source = stringPreferencesKey("source")
    val exported = stringSetPreferencesKey("exported")
    val updates = stringSetPreferencesKey("updates")
    val filter = stringPreferencesKey("filter")
    val caseSensitive = booleanPreferencesKey("case_sensitive")
    val wholeWords = booleanPreferencesKey("whole_words")
    val useRegex = booleanPreferencesKey("use_regex")
    val highlightMatches = booleanPreferencesKey("highlight_matches")

    // PreferenceFlow n reads byNumber[n - 1]
    val byNumber = listOf(syncEnabled, dictionaries, words, archived, selectedDictionary, checkStatus, source, exported, updates, filter)
}

/**
 * The key is looked up on each emission, so an n outside 1..10 fails with
 * IndexOutOfBoundsException only once the flow is collected; an absent key emits null.
 */
class PreferenceFlow(data: Flow<Preferences>, n: Int) : Flow<Any?> by data.map({ it.asMap()[PreferenceKeys.byNumber[n - 1]] })

// v = 1: the words of each snapshot; v = 0: each text decoded as a dictionary list
class DictionaryFlow(source: Flow<Any?>, manager: DictionaryManager, v: Int) : Flow<List<Any>> by source.map({
    // Any v other than 1 takes the second branch, so its source must emit String or null; a
    // mismatched item throws ClassCastException during collection.
    if (v == 1) manager.readWordList((it as Preferences)[PreferenceKeys.words]) else manager.readDictionaryList(it as String?)
})
