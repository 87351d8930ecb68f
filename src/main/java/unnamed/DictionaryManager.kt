/*
 * Gives the app one place to read and change dictionary data kept in the application's preference
 * store. Reads come two ways: flows built once at construction over the store's data, and one-shot
 * snapshots taken with first(). Every change is an edit object handed to StoreEdits.update, and a
 * trailing number tells edits of the same class apart. JSON text from the store is decoded with
 * the shared codec, and decoding falls back to an empty list.
 */
package unnamed

import com.example.research.ReSearchApplication
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class DictionaryManager(val application: ReSearchApplication) {
  val jsonCodec: Json

  val dictionaryDir: String

  val wordStore: PreferenceFlow

  val historyStore: PreferenceFlow

  val favoriteStore: PreferenceFlow

  val wordFlow: DictionaryFlow

  val cacheStore: PreferenceFlow

  val getCacheStore: PreferenceFlow

  val getFavoriteStore: PreferenceFlow

  val getWordStore: PreferenceFlow

  val settingsStore: PreferenceFlow

  val syncStore: PreferenceFlow

  val secondaryFlow: DictionaryFlow

  @Suppress("UNCHECKED_CAST")
  val dictionaries: Flow<List<DictionaryInfo>>
    get() = secondaryFlow as Flow<List<DictionaryInfo>>

  init {
    // The store's one Json, shared by both list readers and StoreEdits, so all decode alike.
    this.jsonCodec = storeJson
    // getExternalFilesDir may return null, and then File treats "dictionaries" as a relative path.
    this.dictionaryDir = File(application.getExternalFilesDir(null), "dictionaries").getAbsolutePath()
    // All these flows wrap the same store data and differ only in the number passed; none of them
    // is collected here.
    this.wordStore = PreferenceFlow(StoreUtils.appStore(application).data, 3)
    this.historyStore = PreferenceFlow(StoreUtils.appStore(application).data, 4)
    this.favoriteStore = PreferenceFlow(StoreUtils.appStore(application).data, 5)
    this.wordFlow = DictionaryFlow(StoreUtils.appStore(application).data, this, 1)
    this.cacheStore = PreferenceFlow(StoreUtils.appStore(application).data, 6)
    this.getCacheStore = PreferenceFlow(StoreUtils.appStore(application).data, 7)
    this.getFavoriteStore = PreferenceFlow(StoreUtils.appStore(application).data, 8)
    this.getWordStore = PreferenceFlow(StoreUtils.appStore(application).data, 9)
    this.settingsStore = PreferenceFlow(StoreUtils.appStore(application).data, 10)
    this.syncStore = PreferenceFlow(StoreUtils.appStore(application).data, 1)
    // Unlike wordFlow, this source is passed through distinctUntilChanged before DictionaryFlow
    // sees it.
    this.secondaryFlow = DictionaryFlow(PreferenceFlow(StoreUtils.appStore(application).data, 2).distinctUntilChanged(), this, 0)
  }

  public suspend fun addEntries(entries: List<String>) {
    // Duplicates collapse, so ["a","a","b"] writes {"a","b"}, and an empty list writes nothing at
    // all.
    val words: Set<String> = entries.toSet()
    if (!words.isEmpty()) {
      StoreEdits.update(StoreUtils.appStore(application), ManagerEdit(this, words, null, 3))
    }
  }

  // Returns an empty list when the text is missing or cannot be decoded.
  public fun readWordList(text: String?): List<Any> {
    if (text == null) {
      return emptyList()
    } else {
      try {
        // Any Exception is caught, so "[\"x\"]" gives ["x"] while "{}" or malformed text gives an
        // empty list.
        return jsonCodec.decodeFromString(ListSerializer(String.serializer()), text)
      } catch (e: Exception) {
        return emptyList()
      }
    }
  }

  // Returns an empty list when the text is missing or cannot be decoded.
  public fun readDictionaryList(text: String?): List<Any> {
    if (text == null) {
      return emptyList()
    } else {
      try {
        // One malformed entry fails the whole decode, so the result is an empty list rather than
        // the entries that did parse.
        return jsonCodec.decodeFromString(ListSerializer(DictionaryInfo.serializer()), text)
      } catch (e: Exception) {
        return emptyList()
      }
    }
  }

  public suspend fun readSelectedDictionary(): Any? {
    // first() takes the current snapshot and stops collecting; the result is null when the key is
    // absent.
    val prefs = StoreUtils.appStore(this.application).data.first()
    return prefs.get(PreferenceKeys.selectedDictionary)
  }

  // Missing flags fall back to false, except the last one which defaults to true.
  public suspend fun readSettings(): SearchSettings {
    // One snapshot serves all four flags, so they are read from the same state.
    val prefs = StoreUtils.appStore(this.application).data.first()
    return SearchSettings(
      prefs.get(PreferenceKeys.caseSensitive) ?: false,
      prefs.get(PreferenceKeys.wholeWords) ?: false,
      prefs.get(PreferenceKeys.useRegex) ?: false,
      prefs.get(PreferenceKeys.highlightMatches) ?: true
    )
  }

  public suspend fun applyFilter(filter: DictionaryFilter) {
    // applyFilter and refreshIndex both use ActionEdit: 15 with the filter, and 14 with this
    // manager.
    StoreEdits.update(StoreUtils.appStore(this.application), ActionEdit(15, null, filter))
  }

  public suspend fun archiveDictionary(name: String) {
    StoreEdits.update(StoreUtils.appStore(this.application), ManagerNameEdit(this, name, null, 1))
  }

  public suspend fun clearCache(ids: List<String>) {
    StoreEdits.update(StoreUtils.appStore(this.application), StoreEdit(ids, null, 3))
  }

  public suspend fun selectDictionary(name: String) {
    // selectDictionary, deleteDictionary, exportDictionary, setSource and saveCheckStatus all
    // build DictionaryNameEdit and differ only in the number, 0 to 4; setSource passes just the
    // source's name.
    StoreEdits.update(StoreUtils.appStore(this.application), DictionaryNameEdit(name, null, 0))
  }

  public suspend fun deleteDictionary(name: String) {
    StoreEdits.update(StoreUtils.appStore(this.application), DictionaryNameEdit(name, null, 1))
  }

  public suspend fun exportDictionary(name: String) {
    StoreEdits.update(StoreUtils.appStore(this.application), DictionaryNameEdit(name, null, 2))
  }

  public suspend fun importWords(dictionary: DictionaryInfo) {
    StoreEdits.update(StoreUtils.appStore(this.application), ManagerEdit(this, dictionary, null, 2))
  }

  public suspend fun refreshIndex() {
    StoreEdits.update(StoreUtils.appStore(this.application), ActionEdit(14, null, this))
  }

  public suspend fun removeEntry(word: String) {
    StoreEdits.update(StoreUtils.appStore(this.application), ManagerNameEdit(this, word, null, 0))
  }

  public suspend fun setDictionaryEnabled(name: String, enabled: Boolean) {
    // Here the name comes first, but in updateDictionary enabled comes first, so the two calls use
    // different DictionaryToggleEdit constructors.
    StoreEdits.update(StoreUtils.appStore(this.application), DictionaryToggleEdit(name, enabled, null))
  }

  public suspend fun setSource(source: DictionarySource) {
    StoreEdits.update(StoreUtils.appStore(this.application), DictionaryNameEdit(source.name, null, 3))
  }

  // The saved check, "status|language|id1,id2"
  public suspend fun loadCheckStatus(): String? {
    // A stored value that is not a String makes the cast throw ClassCastException; a null value
    // stays null.
    return this.cacheStore.first() as String?
  }

  public suspend fun saveCheckStatus(status: String) {
    StoreEdits.update(StoreUtils.appStore(this.application), DictionaryNameEdit(status, null, 4))
  }

  public suspend fun setSyncEnabled(enabled: Boolean) {
    StoreEdits.update(StoreUtils.appStore(this.application), SyncEdit(enabled, null))
  }

  public suspend fun updateDictionary(name: String, enabled: Boolean) {
    StoreEdits.update(StoreUtils.appStore(this.application), DictionaryToggleEdit(enabled, name, null))
  }
}
