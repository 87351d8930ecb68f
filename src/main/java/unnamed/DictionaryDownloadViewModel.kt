package unnamed

import android.app.Application
import android.content.Intent
import androidx.lifecycle.viewModelScope
import com.example.research.R
import com.example.research.feature.download.service.DictionaryForegroundService
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the dictionary download screen's state in one StateFlow and sends user actions to the
 * repository, store and storage. The result of each full check is saved as a string, so a later
 * refresh can skip the check when the language still matches and the files still agree with it.
 */
class DictionaryDownloadViewModel(
    application: Application,
    private val repository: DictionaryManager,
    private val store: DictionaryStore,
    private val stateHolder: DownloadStateHolder,
    private val storage: DictionaryStorage,
    private val logger: DownloadLogger,
    tracker: DownloadTracker,
    language: String,
    settings: Settings,
    filter: DictionaryFilter
) : BaseViewModel(application) {
    // When set, a successful import marks the dictionaries as up to date without a new check
    var pendingUpToDate = false
    var isBusy = false
    var isPaused = false
    var isActive = false
    private val tracker: DownloadTracker = DownloadTracker(repository) {}
    /**
     * These values are passed by position; the downloadState field is overwritten by the state
     * collector in init whenever state changes.
     */
    private val _uiState = MutableStateFlow(
        DictionaryUiState(
            DictionarySource.SYSTEM,
            "system",
            filter,
            settings.wifiOnly,
            settings.autoUpdate,
            settings.showNotifications,
            settings.keepArchives,
            emptyList(),
            DownloadState.Idle,
            ProgressState(3, false),
            TransferState.Idle,
            DialogState.None,
            emptyList(),
            false,
            true,
            language
        )
    )
    val uiState: StateFlow<DictionaryUiState> = _uiState.asStateFlow()
    private val downloadProgress = tracker.progress
    /**
     * A buffered channel read through receiveAsFlow hands each event to one collector only; a send
     * suspends once the buffer is full.
     */
    private val _events = Channel<DownloadEvent>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()
    /**
     * This is the source of the download state: init copies every value into currentStatus and
     * into uiState.downloadState.
     */
    private val state = MutableStateFlow<DownloadState>(DownloadState.Idle)
    private val currentLanguage = MutableStateFlow("system")
    private val isBusyFlow = MutableStateFlow(false)
    /**
     * While this set is not empty, checkDictionaries leaves the cache unpruned.
     */
    private val activeJobs = ConcurrentHashMap.newKeySet<String>()
    var currentStatus: DownloadState = DownloadState.Idle

    init {
        // The first refresh can be answered from the saved check without touching the dictionary
        // files.
        viewModelScope.launch { refreshState() }
        viewModelScope.launch {
            state.collect {
                currentStatus = it
                _uiState.value = _uiState.value.copy(downloadState = it)
            }
        }
        viewModelScope.launch {
            stateHolder.download.status.collect { isBusyFlow.value = it is TransferState.Busy }
        }
        // The first emission only seeds lastInstalled, so the starting list does not trigger a
        // second refresh next to the one above; later emissions refresh only when the list differs
        // from the previous one.
        var lastInstalled: List<InstalledDictionary>? = null
        viewModelScope.launch {
            storage.dictionaries.collect { installed ->
                if (lastInstalled != null && lastInstalled != installed) {
                    refreshState()
                }
                lastInstalled = installed
            }
        }
    }

    companion object Keys {
        const val STOP_ACTION = "com.example.research.STOP_DOWNLOAD"

        // Enabled dictionaries that have a matching installed entry
        fun filterMatchingDownloads(
            all: List<DictionaryInfo>,
            installed: List<InstalledDictionary>
        ): List<DictionaryInfo> {
            // Matching comes first and the enabled check second, e.g. all [A enabled, B disabled]
            // with both installed gives [A].
            return all.filter { info -> installed.any { isSameDictionary(info, it) } }
                .filter { it.enabled }
        }
    }

    /**
     * Results come in this order: NoDictionaries when nothing is installed, UpToDate when nothing
     * matches or nothing is outdated, otherwise NeedsUpdate with the outdated entries.
     */
    suspend fun checkDictionaries(): DownloadState {
        try {
            val installed = storage.dictionaries.first()
            var all = repository.dictionaries.first()
            // Drop cached entries whose files are gone, unless a download is running
            if (activeJobs.isEmpty() &&
                stateHolder.download.status.value !is TransferState.Busy &&
                stateHolder.download.status.value !is TransferState.Paused
            ) {
                // A null listing skips pruning entirely.
                val files = storage.listFiles(repository.dictionaryDir)
                if (files != null) {
                    val present = all.filter { info -> files.any { matchesFile(info, it) } }
                    // With ids a, b, c and files matching only a and c, toClear is [b] and all
                    // becomes [a, c]; all is replaced only when something was cleared.
                    val presentIds = present.mapTo(LinkedHashSet()) { it.id }
                    val toClear = all.filter { it.id !in presentIds }.map { it.id }
                    if (toClear.isNotEmpty()) {
                        repository.clearCache(toClear)
                        all = present
                    }
                }
            }
            if (installed.isEmpty()) {
                return DownloadState.NoDictionaries
            }
            val selected = filterMatchingDownloads(all, installed)
            if (selected.isEmpty()) {
                return DownloadState.UpToDate
            }
            val outdated = store.checkForUpdates(selected)
            if (outdated.isEmpty()) {
                return DownloadState.UpToDate
            }
            return DownloadState.NeedsUpdate(outdated)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors become an Error state only when nothing is installed. Otherwise the failure
            // is swallowed and the method falls through to UpToDate. Cancellation passes through.
            if (storage.dictionaries.value.isEmpty()) {
                val message = e.message ?: application.getString(R.string.error_checking_dictionaries)
                return DownloadState.Error(message)
            }
        }
        return DownloadState.UpToDate
    }

    /**
     * Returns true when nothing is downloadable or the directory cannot be listed. Otherwise each
     * downloadable entry needs a file whose name starts with its file name stripped of .gz, then
     * .dsl, then .dz; a name ending in .dsl.gz is reduced to its base.
     */
    suspend fun allDictionariesDownloaded(): Boolean {
        val all = repository.dictionaries.first()
        val installed = storage.dictionaries.first()
        val downloadable = filterMatchingDownloads(all, installed)
            .filter { DictionaryInfo.isDownloadable(it.url) }
        if (downloadable.isEmpty()) {
            return true
        }
        val files = storage.listFiles(repository.dictionaryDir) ?: return true
        val language = currentLanguageCode()
        return downloadable.all { info ->
            files.any {
                it.startsWith(
                    DictionaryInfo.fileName(info.url, language)
                        .removeSuffix(".gz")
                        .removeSuffix(".dsl")
                        .removeSuffix(".dz")
                )
            }
        }
    }

    /**
     * Every action except Stop runs in its own coroutine, so this returns at once and the order of
     * completion is not fixed.
     */
    fun onAction(action: DownloadAction) {
        when (action) {
            is DownloadAction.SelectSource -> viewModelScope.launch { repository.setSource(action.source) }
            is DownloadAction.SetLanguage -> viewModelScope.launch { currentLanguage.value = action.language }
            is DownloadAction.SetFilter -> viewModelScope.launch { repository.applyFilter(action.filter) }
            is DownloadAction.SetEnabled -> viewModelScope.launch {
                repository.setDictionaryEnabled(action.id, action.enabled)
            }
            is DownloadAction.Download -> viewModelScope.launch { downloadDictionary(action.name) }
            is DownloadAction.Remove -> viewModelScope.launch { storage.remove(action.dictionary) }
            is DownloadAction.ClearCache -> viewModelScope.launch { repository.clearCache(action.ids) }
            DownloadAction.Refresh -> viewModelScope.launch { refreshState() }
            DownloadAction.Stop -> {
                // Storage is cancelled first, then the foreground service is asked to stop through
                // STOP_ACTION; if starting the service throws, the log is flushed, the shared
                // state is reset and the service is stopped directly.
                storage.cancel()
                val context = application
                val intent = Intent(context, DictionaryForegroundService::class.java)
                intent.action = STOP_ACTION
                try {
                    context.startService(intent)
                } catch (e: Exception) {
                    logger.flush()
                    stateHolder.reset()
                    context.stopService(intent)
                }
            }
            is DownloadAction.DownloadSelected -> viewModelScope.launch { store.download(action.ids) }
        }
    }

    // Saved result has the form "status|language|id1,id2,..."
    suspend fun loadSavedCheck(): SavedCheck? {
        // Example: "NeedsUpdate|en|a, b,,c" gives status NeedsUpdate, language en and ids {a, b,
        // c}; missing fields become empty, so "UpToDate" alone has language "" and no ids.
        val saved = repository.loadCheckStatus() ?: return null
        val parts = saved.split('|')
        // split always returns at least one element, so only an empty status (saved text empty or
        // starting with '|') yields null here.
        if (parts.isEmpty() || parts.first().isEmpty()) {
            return null
        }
        val status = parts.first()
        val language = parts.getOrElse(1) { "" }
        val ids = parts.getOrElse(2) { "" }.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
        return SavedCheck(status, language, ids)
    }

    suspend fun refreshState() {
        // The saved result is tried first; only when it cannot be reused is Checking published and
        // the check run on the IO dispatcher.
        val saved = loadSavedState()
        if (saved != null) {
            state.value = saved
            return
        }
        state.value = DownloadState.Checking
        val checked = withContext(Dispatchers.IO) { checkDictionaries() }
        state.value = checked
        val ids = (checked as? DownloadState.NeedsUpdate)?.ids.orEmpty().joinToString(",")
        // NeedsUpdate for ids a and b in language en is saved as "NeedsUpdate|en|a,b"; any other
        // state saves its class name with an empty id list, e.g. "UpToDate|en|".
        repository.saveCheckStatus("${checked::class.simpleName}|${currentLanguageCode()}|$ids")
    }

    // The set language; "system" means the device's
    fun currentLanguageCode(): String =
        currentLanguage.value.takeIf { it != "system" } ?: Locale.getDefault().language

    suspend fun loadSavedState(): DownloadState? {
        val saved = loadSavedCheck()
        // A result saved under another language is never reused, including after the system locale
        // changes while "system" is selected.
        if (saved == null || saved.language != currentLanguageCode()) {
            return null
        }
        val status = saved.status
        // UpToDate is trusted only while all downloadable files are still present. NeedsUpdate is
        // narrowed to ids still missing. Any other saved status returns null and forces a full
        // check.
        if (status == "UpToDate") {
            val complete = withContext(Dispatchers.IO) { allDictionariesDownloaded() }
            if (complete) {
                return DownloadState.UpToDate
            }
            return null
        }
        if (status == "NeedsUpdate") {
            val missing = withContext(Dispatchers.IO) { getMissingLanguages() }
            // Saved {a, b} with missing {b, c} gives NeedsUpdate({b}); an empty intersection
            // returns null so that refreshState checks again.
            val stillMissing = saved.outdatedIds.intersect(missing)
            if (stillMissing.isNotEmpty()) {
                return DownloadState.NeedsUpdate(stillMissing)
            }
            return null
        }
        return null
    }

    suspend fun downloadDictionary(name: String): OperationResult<Int> {
        val result = storage.import(name)
        // A failed import clears pendingUpToDate and is returned unchanged, with the state left as
        // it was.
        if (result !is OperationResult.Success) {
            pendingUpToDate = false
            return result
        }
        val installed = storage.dictionaries.first()
        if (installed.isEmpty()) {
            // With nothing installed, the check runs directly and bypasses the saved result.
            state.value = withContext(Dispatchers.IO) { checkDictionaries() }
            pendingUpToDate = false
        } else if (pendingUpToDate) {
            // The pending flag sets UpToDate without any check and is consumed here.
            state.value = DownloadState.UpToDate
            pendingUpToDate = false
        } else {
            refreshState()
        }
        // The event and the index rebuild are launched and not awaited, so the caller gets the
        // result before either of them finishes.
        if (result.value > 0) {
            viewModelScope.launch(Dispatchers.Default) { _events.send(DownloadEvent.DictionariesImported) }
            viewModelScope.launch(Dispatchers.IO) { store.rebuildIndex() }
        }
        return result
    }

    // Ids of enabled, downloadable dictionaries whose files are not present
    suspend fun getMissingLanguages(): Set<String> {
        val all = repository.dictionaries.first()
        val installed = storage.dictionaries.first()
        val downloadable = filterMatchingDownloads(all, installed)
            .filter { DictionaryInfo.isDownloadable(it.url) }
        if (downloadable.isEmpty()) {
            return emptySet()
        }
        // A null listing gives an empty set, which makes loadSavedState discard a saved
        // NeedsUpdate and fall back to a full check.
        val files = storage.listFiles(repository.dictionaryDir) ?: return emptySet()
        val language = currentLanguageCode()
        // Uses the same prefix match as allDictionariesDownloaded, but keeps the entries for which
        // no file matches.
        val missing = downloadable.filter { info ->
            files.none {
                it.startsWith(
                    DictionaryInfo.fileName(info.url, language)
                        .removeSuffix(".gz")
                        .removeSuffix(".dsl")
                        .removeSuffix(".dz")
                )
            }
        }
        return missing.mapTo(LinkedHashSet()) { it.id }
    }
}
