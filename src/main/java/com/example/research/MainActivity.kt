/*
 * Builds the download view model from the application's shared objects and shows one TextView. A
 * search intent runs a single FileSearchTask over the index file and lists the found names one per
 * line, or shows the exception's message. Any other start collects the view model's UI state and
 * shows its download state for as long as the view model's scope lives.
 */
package com.example.research

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import unnamed.DictionaryDownloadViewModel
import unnamed.DictionaryFilter
import unnamed.FileSearchTask
import unnamed.Settings

// Shows the download state, or for a search intent the names found.
class MainActivity : Activity() {
    lateinit var viewModel: DictionaryDownloadViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as ReSearchApplication
        viewModel = with(app) {
            // Inside with(app) the bare names resolve to the application's lazy properties, so the
            // first activity creates them.
            DictionaryDownloadViewModel(app, manager, store, stateHolder, storage, logger, tracker, "system", Settings(), DictionaryFilter.ALL)
        }
        val text = TextView(this)
        setContentView(text)
        viewModel.viewModelScope.launch {
            if (intent.action == Intent.ACTION_SEARCH) {
                val query = intent.getStringExtra(SearchManager.QUERY).orEmpty()
                text.text = try {
                    FileSearchTask(app.searchRepository, query, app.indexFile.path).run().joinToString("\n") { it.name }
                } catch (e: Exception) {
                    e.message
                }
            } else {
                // Data objects print their own name, so the screen reads for example
                // NoDictionaries.
                viewModel.uiState.collect { text.text = it.downloadState.toString() }
            }
        }
    }
}
