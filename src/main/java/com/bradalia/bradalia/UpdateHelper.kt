package com.bradalia.bradalia

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.File

/**
 * Installs the update that MainActivity.startDownload downloads, through a PackageInstaller
 * session whose status goes to InstallResultReceiver.
 */
object UpdateHelper {

    private fun apkFile(context: Context) = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "bradalia-update.apk")

    fun hasPendingUpdate(context: Context): Boolean = apkFile(context).let { it.exists() && it.length() > 0 }

    fun installDownloaded(context: Context, autoInstall: Boolean) {
        try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            if (Build.VERSION.SDK_INT >= 31) {
                params.setRequireUserAction(
                    if (autoInstall) PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                    else PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                )
            }
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                val apk = apkFile(context)
                session.openWrite("update.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                // mutable: the installer fills in the status extras
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                val pi = PendingIntent.getBroadcast(context, sessionId, Intent(context, InstallResultReceiver::class.java), flags)
                session.commit(pi.intentSender)
            }
        } catch (e: Exception) {
            Log.e("AAUpdate", "install failed", e)
        }
    }
}
