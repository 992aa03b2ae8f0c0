package com.bradalia.bradalia

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * System broadcasts download-complete via DownloadManager. For AUTO-updates
 * we trigger install right here once our own download has finished.
 */
class UpdateDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions delivered to this receiver are ignored.
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        val prefs = context.getSharedPreferences("aa_ota", Context.MODE_PRIVATE)
        // Default differs from the extra's -1, so a broadcast without an id never matches when no
        // download id was stored.
        val myId = prefs.getLong("dlid", -2L)
        Log.i("AAUpdate", "DOWNLOAD_COMPLETE id=$id mine=$myId auto=${prefs.getBoolean("auto", false)}")
        // DownloadManager broadcasts completion of every app's downloads; act only on the id we
        // stored, and only when the auto flag is set.
        if (id == myId && prefs.getBoolean("auto", false)) {
            // For auto: install right now if a downloaded update is pending, otherwise no-op.
            if (UpdateHelper.hasPendingUpdate(context)) {
                Log.i("AAUpdate", "auto download complete → install")
                UpdateHelper.installDownloaded(context, autoInstall = false)
            }
        }
    }
}
