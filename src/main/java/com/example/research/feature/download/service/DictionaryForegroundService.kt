/*
 * Stops a running transfer when started with the view model's stop action, then ends itself; it
 * cannot be bound.
 */
package com.example.research.feature.download.service

import android.app.Service
import android.content.Intent
import com.example.research.ReSearchApplication
import unnamed.DictionaryDownloadViewModel

// On STOP_ACTION resets the transfer state, flushes the download log and stops.
class DictionaryForegroundService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == DictionaryDownloadViewModel.STOP_ACTION) {
            val app = application as ReSearchApplication
            // Setting the shared status to Idle makes DictionaryStore.download break before its
            // next file.
            app.stateHolder.reset()
            app.logger.flush()
            stopSelf()
        }
        return START_NOT_STICKY
    }
}
