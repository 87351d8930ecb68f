/*
 * Declares the value types shared by the view model, the stores and the screen: the UI state
 * snapshot, settings, download, transfer, dialog and event states, actions and results.
 * DictionaryInfo is the serializable form kept in the stored dictionary list, and entries stored
 * without enabled decode as enabled. Its helpers decide which URLs get fetched and what file a
 * download is saved as, and the top-level functions decide how stored entries match installed
 * files.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.ViewModel
import kotlinx.serialization.Serializable

open class BaseViewModel(val application: Application) : ViewModel()

data class DictionaryUiState(
    val source: DictionarySource,
    val languageSetting: String,
    val filter: DictionaryFilter,
    val wifiOnly: Boolean,
    val autoUpdate: Boolean,
    val showNotifications: Boolean,
    val keepArchives: Boolean,
    val dictionaries: List<DictionaryInfo>,
    val downloadState: DownloadState,
    val progress: ProgressState,
    val transferState: TransferState,
    val dialog: DialogState,
    val installed: List<InstalledDictionary>,
    val isBusy: Boolean,
    val isEnabled: Boolean,
    val language: String
)

enum class DictionarySource { SYSTEM }

enum class DictionaryFilter { ALL }

/**
 * The defaults apply when the activity builds its view model with Settings().
 */
data class Settings(
    val wifiOnly: Boolean = true,
    val autoUpdate: Boolean = false,
    val showNotifications: Boolean = true,
    val keepArchives: Boolean = false
)

sealed interface DownloadState {
    data object Idle : DownloadState
    data object Checking : DownloadState
    data object NoDictionaries : DownloadState
    data object UpToDate : DownloadState
    data class NeedsUpdate(val ids: Set<String>) : DownloadState
    data class Error(val message: String) : DownloadState
}

data class ProgressState(val percent: Int, val running: Boolean)

sealed interface TransferState {
    data object Idle : TransferState
    data object Busy : TransferState
    data object Paused : TransferState
}

sealed interface DialogState {
    data object None : DialogState
}

sealed interface DownloadEvent {
    data object DictionariesImported : DownloadEvent
}

sealed interface DownloadAction {
    data class SelectSource(val source: DictionarySource) : DownloadAction
    data class SetLanguage(val language: String) : DownloadAction
    data class SetFilter(val filter: DictionaryFilter) : DownloadAction
    data class SetEnabled(val id: String, val enabled: Boolean) : DownloadAction
    data class Download(val name: String) : DownloadAction
    data class Remove(val dictionary: InstalledDictionary) : DownloadAction
    data class ClearCache(val ids: List<String>) : DownloadAction
    data object Refresh : DownloadAction
    data object Stop : DownloadAction
    data class DownloadSelected(val ids: Set<String>) : DownloadAction
}

data class SavedCheck(val status: String, val language: String, val outdatedIds: Set<String>)

/**
 * Covariant, so Failure, typed with Nothing, fits any OperationResult<T>.
 */
sealed interface OperationResult<out T> {
    data class Success<T>(val value: T) : OperationResult<T>
    data class Failure(val message: String) : OperationResult<Nothing>
}

data class InstalledDictionary(val id: String, val path: String)

// A dictionary's files are named after its id.
@Serializable
data class DictionaryInfo(val id: String, val url: String, val enabled: Boolean = true) {
    companion object {
        /**
         * An empty URL or a file path is never downloadable; only these two prefixes count.
         */
        fun isDownloadable(url: String) = url.startsWith("http://") || url.startsWith("https://")

        fun fileName(url: String, language: String) = url.substringAfterLast('/').replace("{lang}", language)
    }
}

/**
 * Matches by id alone; the paths are not compared.
 */
fun isSameDictionary(info: DictionaryInfo, installed: InstalledDictionary) = info.id == installed.id

/**
 * Any file name that begins with the id counts, so id en matches both en.dsl and en.dsl.gz.
 */
fun matchesFile(info: DictionaryInfo, fileName: String) = fileName.startsWith(info.id)
