package com.bradalia.bradalia

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ota = app.getSharedPreferences("aa_ota", Context.MODE_PRIVATE)
    private val flutterPrefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    private fun downloadComplete(id: Long): Int {
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        ShadowLooper.idleMainLooper()
        return app.packageManager.packageInstaller.allSessions.size
    }

    @Test
    fun downloadCompleteInstallsOnlyOwnAutoDownload() {
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "bradalia-update.apk").writeBytes(ByteArray(64) { 1 })
        ota.edit().putLong("dlid", 7L).commit()
        assertEquals(0, downloadComplete(7L))
        ota.edit().putBoolean("auto", true).commit()
        assertEquals(0, downloadComplete(8L))
        assertEquals(1, downloadComplete(7L))
        // the committed session's status is sent to InstallResultReceiver
        assertTrue(shadowOf(app).broadcastIntents.any { it.component?.className == InstallResultReceiver::class.java.name })
    }

    private fun installStatus(status: Int, extras: Intent.() -> Unit = {}) =
        InstallResultReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))

    @Test
    fun pendingUserActionNotifiesOrOpensConfirmScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(nm).getNotification(1031)
        assertEquals(confirm.action, shadowOf(posted.contentIntent).savedIntent.action)
        assertNull(shadowOf(app).nextStartedActivity)

        main.resume()
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun failureStoresErrorAndSuccessNothing() {
        installStatus(PackageInstaller.STATUS_SUCCESS)
        assertTrue(flutterPrefs.all.isEmpty())
        installStatus(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "disk full") }
        assertEquals("1 disk full", flutterPrefs.getString("flutter.update_error", null))
    }
}
