/*
 * Holds the process-wide singletons as lazy properties, each built on first access and then shared
 * by the activity, the service and the tests. Building store pulls in manager, storage,
 * stateHolder, tracker, logger, searchRepository and indexFile, and storage needs manager's
 * dictionaryDir first.
 */
package com.example.research

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import unnamed.AppStore
import unnamed.DictionaryManager
import unnamed.DictionaryStorage
import unnamed.DictionaryStore
import unnamed.DownloadLogger
import unnamed.DownloadStateHolder
import unnamed.DownloadTracker
import unnamed.SearchRepository

class ReSearchApplication : Application() {
    /**
     * DataStore allows only one active instance per file in a process, and the lazy property keeps
     * it to one.
     */
    val appStore by lazy { AppStore(PreferenceDataStoreFactory.create { File(filesDir, "datastore/app.preferences_pb") }) }
    val manager by lazy { DictionaryManager(this) }
    val stateHolder by lazy { DownloadStateHolder() }
    val logger by lazy { DownloadLogger(File(filesDir, "download.log")) }
    val storage by lazy { DictionaryStorage(manager.dictionaryDir) }
    val tracker by lazy { DownloadTracker(manager) {} }
    val searchRepository by lazy { SearchRepository(this) }
    val indexFile by lazy { File(filesDir, "search.idx") }
    val store by lazy { DictionaryStore(manager, storage, stateHolder, tracker, logger, searchRepository, indexFile) }
}
