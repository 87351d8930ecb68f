/*
 * Implements each preference write as a suspend (MutablePreferences) -> Unit object that
 * DataStore's edit runs on a mutable copy. The dictionary and word lists are stored as JSON text
 * and go through editList, which decodes, changes and re-encodes them; archived, exported and
 * updates are plain string sets changed through editSet. Several classes choose their change by a
 * variant or action number, and the value argument must then have the type that branch casts it
 * to.
 */
package unnamed

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

// DictionaryManager's writes, each run inside DataStore's edit; the completions are unused.

// The one Json for the stored lists, so what the writers read back decodes as the readers do.
internal val storeJson = Json { ignoreUnknownKeys = true }
private val infoList = ListSerializer(DictionaryInfo.serializer())
private val wordList = ListSerializer(String.serializer())

// Rewrites a JSON list; undecodable text counts as an empty list.
private fun <T> MutablePreferences.editList(key: Preferences.Key<String>, codec: KSerializer<List<T>>, change: (List<T>) -> List<T>) {
    // A missing key and text that fails to decode both start from an empty list, so [{ gives [].
    // The key is always written afterwards, which replaces bad text.
    val old = this[key]?.let { runCatching { storeJson.decodeFromString(codec, it) }.getOrNull() }.orEmpty()
    this[key] = storeJson.encodeToString(codec, change(old))
}

private fun MutablePreferences.dropDictionaries(drop: (DictionaryInfo) -> Boolean) =
    editList(PreferenceKeys.dictionaries, infoList) { it.filterNot(drop) }

private fun MutablePreferences.editSet(key: Preferences.Key<Set<String>>, change: (Set<String>) -> Set<String>) {
    // A missing set starts empty.
    this[key] = change(this[key].orEmpty())
}

// variant 3: add words; 2: add or replace a dictionary by id
class ManagerEdit(val manager: DictionaryManager, val value: Any, completion: Any?, val variant: Int) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (variant == 3) {
            // value must be a Set; its items are turned into strings and appended, and distinct
            // keeps each first occurrence. Example: [x] with {x, y} gives [x, y].
            prefs.editList(PreferenceKeys.words, wordList) { (it + value as Set<*>).map(Any?::toString).distinct() }
        } else {
            val info = value as DictionaryInfo
            // Any other variant takes a DictionaryInfo; an entry with the same id is removed
            // first, so the new one goes last. Example: a, b, then a again gives [b, a].
            prefs.editList(PreferenceKeys.dictionaries, infoList) { list -> list.filter { it.id != info.id } + info }
        }
    }
}

// variant 0: remove a word; 1: archive a dictionary
class ManagerNameEdit(val manager: DictionaryManager, val name: String, completion: Any?, val variant: Int) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (variant == 0) {
            // Removes only the first matching word.
            prefs.editList(PreferenceKeys.words, wordList) { it - name }
        } else {
            // Archiving removes the entry from the list and records the id in the archived set; an
            // unknown id is still recorded.
            prefs.dropDictionaries { it.id == name }
            prefs.editSet(PreferenceKeys.archived) { it + name }
        }
    }
}

// action 15: store the filter; 14: drop dictionaries with no file in the manager's folder
class ActionEdit(val action: Int, completion: Any?, val value: Any) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (action == 15) {
            // Stores the enum's name, for example ALL.
            prefs[PreferenceKeys.filter] = (value as DictionaryFilter).name
        } else {
            // A missing folder lists as empty, so every entry is dropped.
            val files = File((value as DictionaryManager).dictionaryDir).list().orEmpty()
            // An entry survives when some file name in the folder starts with its id.
            prefs.dropDictionaries { info -> files.none { matchesFile(info, it) } }
        }
    }
}

// Drops the listed ids from the dictionary list
class StoreEdit(val ids: List<String>, completion: Any?, val variant: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.dropDictionaries { it.id in ids }
    }
}

// variant 0: select; 1: delete; 2: export; 3: set the source; 4: save the check status
class DictionaryNameEdit(val name: String, completion: Any?, val variant: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Variants from 4 up, and negative ones, all fall through to the check-status branch.
        when (variant) {
            0 -> prefs[PreferenceKeys.selectedDictionary] = name
            1 -> prefs.dropDictionaries { it.id == name }
            2 -> prefs.editSet(PreferenceKeys.exported) { it + name }
            3 -> prefs[PreferenceKeys.source] = name
            else -> prefs[PreferenceKeys.checkStatus] = name
        }
    }
}

// (name, enabled) sets a dictionary's enabled flag; (enabled, name) adds or removes name in the updates set
class DictionaryToggleEdit private constructor(val name: String, val enabled: Boolean, val updates: Boolean) :
    suspend (MutablePreferences) -> Unit {
    /**
     * The two public constructors differ only in argument order: name first edits the dictionary
     * list, enabled first edits the updates set.
     */
    constructor(name: String, enabled: Boolean, completion: Any?) : this(name, enabled, false)

    constructor(enabled: Boolean, name: String, completion: Any?) : this(name, enabled, true)

    override suspend fun invoke(prefs: MutablePreferences) {
        if (updates) {
            prefs.editSet(PreferenceKeys.updates) { if (enabled) it + name else it - name }
        } else {
            // An id that is not in the list leaves it unchanged.
            prefs.editList(PreferenceKeys.dictionaries, infoList) { list ->
                list.map { if (it.id == name) it.copy(enabled = enabled) else it }
            }
        }
    }
}

class SyncEdit(val enabled: Boolean, completion: Any?) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[PreferenceKeys.syncEnabled] = enabled
    }
}
