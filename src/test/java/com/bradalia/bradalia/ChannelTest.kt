package com.bradalia.bradalia

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.provider.Settings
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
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
}
