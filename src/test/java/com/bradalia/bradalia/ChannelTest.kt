package com.bradalia.bradalia

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import reply.CallReply

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun call(method: String, args: Map<String, Any>? = null): Any? {
        val reply: CallReply = activity.engine.executor.messenger.send("bradalia/alarm", method, args)
        assertTrue(method, reply.implemented)
        return reply.value
    }

    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    private fun <T> service(name: String) = activity.getSystemService(name) as T

    @Test
    fun startAnswersDeviceInfoAndNotImplemented() {
        assertEquals(
            mapOf("manufacturer" to Build.MANUFACTURER, "brand" to Build.BRAND, "model" to Build.MODEL, "sdk" to Build.VERSION.SDK_INT),
            call("deviceInfo")
        )
        assertFalse(activity.engine.executor.messenger.send("bradalia/alarm", "noSuchMethod", null).implemented)
    }

    @Test
    fun keepAliveStartsForegroundServiceAndStops() {
        assertEquals(true, call("startKeepAlive"))
        val intent = shadowOf(activity).nextStartedService
        assertEquals(KeepAliveService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(KeepAliveService::class.java, intent).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1))
        assertTrue(shadowOf(service).lastForegroundNotification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(true, call("stopKeepAlive"))
        assertEquals(KeepAliveService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun sirenStopsServiceRaisesAlarmAndLoopsUntilStopped() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val am = service<AudioManager>(Context.AUDIO_SERVICE)
        assertEquals(true, call("playSiren"))
        val stop = shadowOf(activity).nextStartedService
        assertEquals(AlertSirenService::class.java.name, stop.component!!.className)
        assertEquals("com.bradalia.bradalia.SIREN_STOP", stop.action)
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))
        ShadowLooper.idleMainLooper()
        val player = activity.sirenPlayer!!
        assertTrue(player.isLooping && player.isPlaying)

        val siren = Robolectric.buildService(AlertSirenService::class.java, stop).create().startCommand(0, 1).get()
        assertTrue(shadowOf(siren).isStoppedBySelf)

        assertEquals(true, call("stopSiren"))
        assertNull(activity.sirenPlayer)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun notificationStatusReadsAlertChannelAndOpensSettings() {
        assertEquals(mapOf("appEnabled" to true, "channelBlocked" to true, "channelSilent" to false), call("notifStatus"))
        service<NotificationManager>(Context.NOTIFICATION_SERVICE).createNotificationChannel(
            NotificationChannel("air_raid_alert_v5", "Alerts", NotificationManager.IMPORTANCE_HIGH).apply { setSound(null, null) })
        assertEquals(mapOf("appEnabled" to true, "channelBlocked" to false, "channelSilent" to true), call("notifStatus"))
        assertEquals(true, call("openNotifSettings"))
        val settings = started()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(activity.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // Below API 26 there are no channels: nothing is blocked or silent.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            assertEquals(mapOf("appEnabled" to true, "channelBlocked" to false, "channelSilent" to false), call("notifStatus"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun autostartOpensFirstResolvableVendorScreenElseAppInfo() {
        shadowOf(activity.application).checkActivities(true)
        val pm = shadowOf(activity.packageManager)
        assertEquals(false, call("openAutostart"))
        val appInfo = ComponentName("com.android.settings", "com.android.settings.AppInfo")
        pm.addActivityIfNotPresent(appInfo)
        pm.addIntentFilterForActivity(appInfo, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("package")
        })
        assertEquals(true, call("openAutostart"))
        assertEquals("package:" + activity.packageName, started().dataString)
        val vendor = ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        pm.addActivityIfNotPresent(vendor)
        assertEquals(true, call("openAutostart"))
        assertEquals(vendor, started().component)
    }

    @Test
    fun batteryExemptionAskedOnlyWhenNotExempt() {
        val power = shadowOf(service<PowerManager>(Context.POWER_SERVICE))
        power.setIgnoringBatteryOptimizations(activity.packageName, false)
        assertEquals(false, call("isIgnoringBattery"))
        assertEquals(true, call("ignoreBattery"))
        val request = started()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:" + activity.packageName, request.dataString)
        power.setIgnoringBatteryOptimizations(activity.packageName, true)
        assertEquals(true, call("isIgnoringBattery"))
        assertEquals(true, call("ignoreBattery"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun settingsStatesAndPages() {
        shadowOf(service<NotificationManager>(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true)
        assertEquals(true, call("dndAccessGranted"))
        assertEquals(true, call("openDndAccess"))
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started().action)
        for ((method, action) in listOf("openAppSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                "openInstallSettings" to Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)) {
            assertEquals(true, call(method))
            val page = started()
            assertEquals(action, page.action)
            assertEquals("package:" + activity.packageName, page.dataString)
        }
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call("canInstallPackages"))
        assertEquals(activity.applicationInfo.sourceDir, call("getApkPath"))
        val am = service<AudioManager>(Context.AUDIO_SERVICE)
        am.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        assertEquals(true, call("maxAlarmVolume"))
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    private fun enqueue(url: String): ShadowDownloadManager.ShadowRequest {
        assertEquals(true, call("downloadAndInstall", mapOf("url" to url)))
        val id = activity.getSharedPreferences("aa_ota", Context.MODE_PRIVATE).getLong("dlid", -1L)
        return shadowOf(shadowOf(service<DownloadManager>(Context.DOWNLOAD_SERVICE)).getRequest(id))
    }

    @Test
    fun downloadEnqueuesUrlAndReportsProgress() {
        assertEquals(-1, call("downloadProgress"))
        assertEquals(false, call("downloadAndInstall", mapOf("url" to "")))
        assertEquals(false, call("downloadAndInstall"))
        val request = enqueue("https://updates.example/app.apk")
        assertEquals("https://updates.example/app.apk", request.uri.toString())
        request.setStatus(DownloadManager.STATUS_RUNNING)
        assertEquals(-3, call("downloadProgress"))
        request.setTotalSize(200)
        request.setBytesSoFar(50)
        assertEquals(25, call("downloadProgress"))
        request.setStatus(DownloadManager.STATUS_FAILED)
        assertEquals(-2, call("downloadProgress"))
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        assertEquals(100, call("downloadProgress"))
    }

    @Test
    fun installDownloadedApkOpensPackageInstaller() {
        assertEquals(false, call("installDownloadedApk"))
        val request = enqueue("https://updates.example/app.apk")
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        assertEquals(true, call("installDownloadedApk"))
        val install = started()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(request.id, ContentUris.parseId(install.data!!))
    }

    @Test
    fun vibrateRepeatsPatternUntilCancelled() {
        val vibrator = shadowOf(activity.getVibrator())
        assertEquals(true, call("vibrate", mapOf("pattern" to listOf(0, 500, 200))))
        assertArrayEquals(longArrayOf(0, 500, 200), vibrator.pattern)
        assertEquals(0, vibrator.repeat)
        assertEquals(true, call("vibrate"))
        assertArrayEquals(longArrayOf(0, 700, 300), vibrator.pattern)
        assertTrue(vibrator.isVibrating)
        assertEquals(true, call("cancelVibrate"))
        assertTrue(vibrator.isCancelled)
    }

    @Test
    fun strobeBlinksFirstFlashTorchUntilStopped() {
        assertEquals(true, call("strobe"))
        assertNull(activity.strobeThread)
        val cameras = shadowOf(service<CameraManager>(Context.CAMERA_SERVICE))
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        cameras.addCamera("1", flash)
        assertEquals(true, call("strobe"))
        val thread = activity.strobeThread!!
        for (i in 0 until 100) if (!cameras.getTorchMode("1")) Thread.sleep(10)
        assertTrue(cameras.getTorchMode("1"))
        assertEquals(true, call("stopStrobe"))
        thread.join(2000)
        assertFalse(thread.isAlive)
        assertFalse(cameras.getTorchMode("1"))
    }
}
