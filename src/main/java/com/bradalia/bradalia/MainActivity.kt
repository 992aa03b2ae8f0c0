/*
 * Hosts the app's engine screen and answers calls on one method channel that drive native alarm
 * features: a keep-alive service, a looping siren, torch strobing, vibration, notification and
 * battery checks, settings screens, and an in-app update download and install.
 * configureFlutterEngine wires the channel and routes each call to handleMethodCall in the
 * companion, which receives the activity and reads or replaces its fields. The activity holds the
 * state shared between calls: the strobe thread, the siren player and the download id. The
 * download id is also kept in private preferences so later progress and install calls can find it.
 * Most branches catch failures and reply false or a default instead of an error.
 */
package com.bradalia.bradalia

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.Vibrator
import android.os.VibratorManager
import channel.CallChannel
import channel.ChannelCall
import embedding.EngineHostActivity
import embedding.EngineHostFragment
import engine.EngineHandle
import plugins.PluginSetup
import reply.CallReply
import java.io.File

/**
 * Its instance fields carry state across separate channel calls, so a call such as stopSiren can
 * act on what an earlier playSiren left behind.
 */
class MainActivity : EngineHostActivity() {

    /**
     * The other side must use this exact name; calls sent under any other name never reach
     * handleMethodCall.
     */
    val channelName = "bradalia/alarm"
    /**
     * Thread currently blinking the torch, or null. strobe replaces it after calling stopTorch,
     * which interrupts and clears it, so at most one strobe thread is tracked at a time.
     */
    var strobeThread: Thread? = null
    /**
     * -1 means this instance knows of no download. downloadProgress and installDownloadedApk
     * reload the saved id from preferences while it is negative, and startDownload overwrites it
     * with the id the download service returns.
     */
    var downloadId = -1L   // OTA download id (self-updater)
    /**
     * playSiren stores its player here. stopSiren and a repeated playSiren stop and release it
     * before dropping the reference.
     */
    var sirenPlayer: MediaPlayer? = null   // in-app siren (no notification sound)

    /**
     * Finds the hosting fragment through flutterFragment or, failing that, by its tag, then
     * registers the alarm channel on this engine's messenger.
     */
    override fun configureFlutterEngine(flutterEngine: EngineHandle) {
        // Plugins are registered unless the fragment's engine is provided by the host.
        val delegate = flutterFragment
            ?: (supportFragmentManager.findFragmentByTag("flutter_fragment")
                    as EngineHostFragment?)
        // Finding no fragment is treated the same as an engine not supplied by the host, so
        // plugins are registered in both cases. A host-supplied engine is left as the host
        // configured it.
        if (delegate == null || !delegate.fragmentDelegate.engineFromHost) {
            PluginSetup.register(flutterEngine)
        }

        // Binds this activity into the handler so every incoming call can reach its fields and
        // context.
        CallChannel(flutterEngine.executor.messenger, channelName).setCallHandler { call, result -> handleMethodCall(this, call, result) }
    }

    override fun onResume() {
        super.onResume()
        // Set only after super.onResume returns; onPause clears it before super.onPause runs, so
        // the flag is true only while the activity is fully resumed.
        inForeground = true
    }

    override fun onPause() {
        inForeground = false
        super.onPause()
    }

    companion object {
        /** True while MainActivity is in the foreground, when it may start the install confirmation. */
        @JvmField
        var inForeground: Boolean = false

        /**
         * Handles one call arriving on the "bradalia/alarm" channel.
         * Unknown method names are answered with notImplemented.
         */
        fun handleMethodCall(
            activity: MainActivity,
            call: ChannelCall,
            result: CallReply
        ) {
            // The method name is the only dispatch key. Each branch reads its own arguments
            // through call.argument and answers the result itself.
            when (call.method) {
                    "stopKeepAlive" -> {
                        try {
                            // stopService's own boolean is ignored, so true means only that no
                            // exception was thrown.
                            activity.stopService(Intent(activity, KeepAliveService::class.java))
                            result.success(true)
                        } catch (e: Exception) {
                            result.success(false)
                        }
                    }
                    "startKeepAlive" -> {
                        try {
                            val si = Intent(activity, KeepAliveService::class.java)
                            // From API 26 the service is started through startForegroundService,
                            // which expects the service to call startForeground soon afterwards.
                            // Older versions use a plain start.
                            if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(si)
                            else activity.startService(si)
                            result.success(true)
                        } catch (e: Exception) {
                            result.success(false)
                        }
                    }
                    "notifStatus" -> {
                        try {
                            val nm = activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                            val appEnabled = androidx.core.app.NotificationManagerCompat.from(activity).areNotificationsEnabled()
                            // Notification channels exist only from API 26. Below that ch stays
                            // null, and both channel flags come out false.
                            val ch = if (Build.VERSION.SDK_INT >= 26) nm.getNotificationChannel("air_raid_alert_v5") else null
                            // A channel that was never created, or was deleted, counts as blocked,
                            // as does one the user set to no importance.
                            val channelBlocked = Build.VERSION.SDK_INT >= 26 && (ch == null || ch.importance == android.app.NotificationManager.IMPORTANCE_NONE)
                            // Example: a channel at default importance with its sound removed
                            // gives channelBlocked false and channelSilent true.
                            val channelSilent = ch != null && ch.sound == null && ch.importance != android.app.NotificationManager.IMPORTANCE_NONE
                            result.success(mapOf(
                                "appEnabled" to appEnabled,
                                "channelBlocked" to channelBlocked,
                                "channelSilent" to channelSilent,
                            ))
                        } catch (e: Exception) {
                            // On failure the reply reports everything as enabled, so the caller
                            // sees no problem rather than an error.
                            result.success(mapOf("appEnabled" to true, "channelBlocked" to false, "channelSilent" to false))
                        }
                    }
                    "openNotifSettings" -> {
                        try {
                            val si = Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName)
                            si.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(si)
                            result.success(true)
                        } catch (e: Exception) { result.success(false) }
                    }
                    "openAutostart" -> {
                        // Vendor-specific autostart / background-launch settings screens,
                        // each with its own hidden settings activity (not exposed via standard
                        // intents). Try each known one in order, fall back to plain app info.
                        val candidates = listOf(
                            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
                            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
                            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
                            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                            "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
                            "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
                            "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
                            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
                            "com.letv.android.letvsafe" to "com.letv.android.letvsafe.AutobootManageActivity",
                            "com.samsung.android.lool" to "com.samsung.android.sm.battery.ui.BatteryActivity",
                        )
                        // Stays false until some startActivity returns without throwing; the final
                        // value is what the caller receives.
                        var opened = false
                        // Order matters: the first component the system can start wins and the
                        // loop breaks, so an earlier entry shadows later ones. The same package
                        // can appear twice with different activity names.
                        for ((pkg, cls) in candidates) {
                            try {
                                val si = Intent()
                                // If the named activity is not installed, startActivity throws.
                                // The empty catch then moves on to the next pair.
                                si.component = android.content.ComponentName(pkg, cls)
                                si.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                activity.startActivity(si)
                                opened = true
                                break
                            } catch (_: Exception) {}
                        }
                        // Reached when none of the listed components could be started, for example
                        // on a device that has none of these packages.
                        if (!opened) {
                            // fallback: plain app-info page
                            try {
                                // Generic app-details screen from standard Android; if even this
                                // launch fails, the call answers false.
                                val si = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(android.net.Uri.parse("package:" + activity.packageName))
                                si.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                activity.startActivity(si)
                                opened = true
                            } catch (_: Exception) {}
                        }
                        result.success(opened)
                    }
                    "deviceInfo" -> {
                        // The build fields are returned as they are. sdk is the numeric API level,
                        // such as 33, which the other side can compare against the thresholds used
                        // here (26 and 31).
                        result.success(mapOf(
                            "manufacturer" to android.os.Build.MANUFACTURER,
                            "brand" to android.os.Build.BRAND,
                            "model" to android.os.Build.MODEL,
                            "sdk" to android.os.Build.VERSION.SDK_INT,
                        ))
                    }
                    "playSiren" -> {
                        // 1) stop the siren service; 2) set Alarm volume to MAX;
                        // 3) MediaPlayer looping the raw siren resource.
                        try {
                            // Any siren playing from the service is stopped first, so only the
                            // in-app player is heard. If the service cannot be reached, playback
                            // still goes ahead.
                            activity.startService(Intent(activity, AlertSirenService::class.java).setAction("com.bradalia.bradalia.SIREN_STOP"))
                        } catch (_: Exception) {}
                        var okS = false
                        // If the audio service is missing, am is null; playback is skipped
                        // entirely and the call answers false.
                        val am = try {
                            activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        } catch (_: Exception) { null }
                        if (am != null) {
                            try {
                                val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                                // Flag 0 changes the level without showing volume UI. If the
                                // system refuses the change, the siren still starts.
                                try { am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0) } catch (_: Exception) {}
                            } catch (_: Exception) {}
                            // The previous player is released before a new one is built, so
                            // repeated playSiren calls do not leave two loops running.
                            try { activity.sirenPlayer?.let { if (it.isPlaying) it.stop(); it.release() } } catch (_: Exception) {}
                            try {
                                // Cleared first so that, if anything below throws, the field does
                                // not keep pointing at the player just released.
                                activity.sirenPlayer = null
                                val mp = MediaPlayer()
                                mp.setAudioAttributes(
                                    AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build()
                                )
                                // The raw resource is read through a descriptor plus offset and
                                // length because it is stored inside the package file. MediaPlayer
                                // lets the caller close the descriptor once setDataSource returns.
                                val afd = activity.resources.openRawResourceFd(R.raw.siren)
                                mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                                afd.close()
                                mp.isLooping = true
                                // Preparation is asynchronous and playback starts in this
                                // listener. okS being true therefore means preparation began, not
                                // that sound is already playing.
                                mp.setOnPreparedListener { it.start() }
                                mp.prepareAsync()
                                // Stored before preparation finishes, so a stopSiren that arrives
                                // early can still stop and release this player.
                                activity.sirenPlayer = mp
                                okS = true
                            } catch (_: Exception) {}
                        }
                        result.success(okS)
                    }
                    "stopSiren" -> {
                        // Mirrors playSiren's cleanup: the local player first, then the service,
                        // so both sources are silenced. The reply is true whatever happened.
                        try { activity.sirenPlayer?.let { if (it.isPlaying) it.stop(); it.release() } } catch (_: Exception) {}
                        activity.sirenPlayer = null
                        try {
                            activity.startService(Intent(activity, AlertSirenService::class.java).setAction("com.bradalia.bradalia.SIREN_STOP"))
                        } catch (_: Exception) {}
                        result.success(true)
                    }
                    "isIgnoringBattery" -> {
                        try {
                            val pm = activity.getSystemService(android.content.Context.POWER_SERVICE) as PowerManager
                            // True when the app is already exempt from battery optimisation; any
                            // failure answers false.
                            result.success(pm.isIgnoringBatteryOptimizations(activity.packageName))
                        } catch (e: Exception) { result.success(false) }
                    }
                    "ignoreBattery" -> {
                        try {
                            val pm = activity.getSystemService(android.content.Context.POWER_SERVICE) as PowerManager
                            // The system request screen opens only when the app is not yet exempt.
                            // An already exempt app also gets true, so true means only that
                            // nothing threw.
                            if (!pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                                val i = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                i.data = android.net.Uri.parse("package:" + activity.packageName)
                                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.startActivity(i)
                            }
                            result.success(true)
                        } catch (e: Exception) { result.success(false) }
                    }
                    "dndAccessGranted" -> {
                        try {
                            val nm = activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
                            // Whether the user has granted access to change Do Not Disturb policy;
                            // any failure answers false.
                            result.success(nm.isNotificationPolicyAccessGranted)
                        } catch (e: Exception) { result.success(false) }
                    }
                    "openDndAccess" -> {
                        try {
                            activity.startActivity(Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            result.success(true)
                        } catch (e: Exception) { result.success(false) }
                    }
                    "downloadAndInstall" -> {
                        try {
                            // A missing or empty url answers false without touching the download
                            // service; otherwise the reply is whatever startDownload returns.
                            val url = call.argument<String>("url") ?: ""
                            result.success(if (url.isEmpty()) false else activity.startDownload(url))
                        } catch (e: Exception) { result.success(false) }
                    }
                    "downloadProgress" -> {
                        // 0-100, -1 = no download / unknown, -2 = failed, -3 = size not known yet
                        var pct: Int = -1
                        // A new activity instance starts at -1, so the id saved by startDownload
                        // is reloaded here. If nothing was saved, it stays -1 and so does the
                        // reply.
                        if (activity.downloadId < 0) activity.downloadId = activity.getSharedPreferences("aa_ota", Context.MODE_PRIVATE).getLong("dlid", -1L)
                        if (activity.downloadId >= 0) {
                            try {
                                val dm = activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
                                // use closes the cursor even if reading a column throws. An id the
                                // service no longer knows gives an empty cursor, and the reply
                                // stays -1.
                                dm.query(android.app.DownloadManager.Query().setFilterById(activity.downloadId)).use { c ->
                                    if (c.moveToFirst()) {
                                        val st = c.getInt(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS))
                                        // Pending, running and paused downloads all take the
                                        // byte-count branch. Example: 2,000,000 of 8,000,000 bytes
                                        // gives (2,000,000 × 100) / 8,000,000 = 25. Multiplying
                                        // before dividing, in Long, avoids the result rounding
                                        // down to 0.
                                        pct = if (st == android.app.DownloadManager.STATUS_SUCCESSFUL) 100
                                        else if (st == android.app.DownloadManager.STATUS_FAILED) -2
                                        else {
                                            val total = c.getLong(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                            val soFar = c.getLong(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                            if (total > 0) ((soFar * 100) / total).toInt() else -3
                                        }
                                    }
                                }
                            } catch (e: Exception) { /* keep default */ }
                        }
                        result.success(pct)
                    }
                    "installDownloadedApk" -> {
                        // Queries DownloadManager for the local file URI, then fires ACTION_VIEW.
                        var launched = false
                        // Same preference reload as in downloadProgress, so an install can be
                        // triggered after the app was restarted.
                        if (activity.downloadId < 0) activity.downloadId = activity.getSharedPreferences("aa_ota", Context.MODE_PRIVATE).getLong("dlid", -1L)
                        if (activity.downloadId >= 0) {
                            try {
                                val dm = activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
                                // This URI is null while the download is incomplete or has failed.
                                // In that case nothing is launched and the reply is false.
                                val localUri = dm.getUriForDownloadedFile(activity.downloadId)
                                if (localUri != null) {
                                    val install = Intent(Intent.ACTION_VIEW).apply {
                                        setDataAndType(localUri, "application/vnd.android.package-archive")
                                        // The read grant lets the package installer open the
                                        // content URI that the download service handed out.
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    }
                                    activity.startActivity(install)
                                    launched = true
                                }
                            } catch (e: Exception) { /* leave launched=false */ }
                        }
                        result.success(launched)
                    }
                    "openInstallSettings" -> {
                        try {
                            // Below API 26 there is no per-app unknown-sources page, so nothing
                            // opens, yet the reply is still true.
                            if (Build.VERSION.SDK_INT >= 26) {
                                val i = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    android.net.Uri.parse("package:" + activity.packageName))
                                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.startActivity(i)
                            }
                            result.success(true)
                        } catch (e: Exception) { result.success(false) }
                    }
                    "openAppSettings" -> {
                        try {
                            val i = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            i.data = Uri.parse("package:" + activity.packageName)
                            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            activity.startActivity(i)
                            result.success(true)
                        } catch (e: Exception) { result.success(false) }
                    }
                    "canInstallPackages" -> {
                        // canRequestPackageInstalls exists only from API 26; on older versions
                        // true is reported without any check.
                        if (Build.VERSION.SDK_INT >= 26) result.success(activity.getPackageManager().canRequestPackageInstalls())
                        else result.success(true)
                    }
                    "getApkPath" -> {
                        try {
                            // Path of this app's installed base package file; if it cannot be
                            // read, null is answered.
                            result.success(activity.getApplicationInfo().sourceDir)
                        } catch (e: Exception) { result.success(null) }
                    }
                    "stopStrobe" -> {
                        // Interrupts any strobe thread and forces the torch off; the reply is true
                        // regardless.
                        activity.stopTorch()
                        result.success(true)
                    }
                    "maxAlarmVolume" -> {
                        try {
                            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            // Same maximum-volume step as in playSiren, without starting any
                            // sound; flag 0 shows no volume UI.
                            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
                            result.success(true)
                        } catch (e: Exception) { result.success(false) }
                    }
                    "vibrate" -> {
                        try {
                            // pattern: [wait, on, off, on, off ...] in ms — loops until cancelVibrate().
                            // Sent as a list of numbers over the channel; convert each value via Number.
                            val patternObj = call.argument<List<Number>>("pattern") ?: listOf(0, 700, 300)
                            // Each number is truncated to an Int first, so a value such as 700.9
                            // becomes 700 ms.
                            val pattern = patternObj.map { it.toInt().toLong() }.toLongArray()
                            val v = activity.getVibrator()
                            if (Build.VERSION.SDK_INT >= 26) {
                                // Repeat index 0 replays the whole array, including the initial
                                // wait. With the default [0, 700, 300], that means 700 ms on and
                                // 300 ms off until cancelled.
                                v.vibrate(android.os.VibrationEffect.createWaveform(pattern, 0))  // 0 = repeat from here
                            } else {
                                @Suppress("DEPRECATION")
                                v.vibrate(pattern, 0)
                            }
                            result.success(true)
                        } catch (e: Exception) { result.success(false) }
                    }
                    "cancelVibrate" -> {
                        // Failures to cancel are swallowed, and the reply is still true.
                        try { activity.getVibrator().cancel() } catch (e: Exception) {}
                        result.success(true)
                    }
                    "strobe" -> {
                        // Any running strobe is stopped first, so two threads never toggle the
                        // same torch.
                        activity.stopTorch()
                        val cm = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                        // If no camera has a flash, no thread is started, but the reply is still
                        // true.
                        val id = findTorchCameraId(cm)
                        if (id != null) {
                            val t = Thread {
                                // blink the torch until the thread is interrupted
                                try {
                                    var on = false
                                    // Each pass flips the state and sleeps 100 ms, so the torch is
                                    // on for 100 ms and off for 100 ms, about five flashes a
                                    // second.
                                    while (!Thread.currentThread().isInterrupted) {
                                        on = !on
                                        cm.setTorchMode(id, on)
                                        // An interrupt during the sleep throws and leaves the loop
                                        // through the catch; an interrupt between sleeps ends it
                                        // at the loop test.
                                        Thread.sleep(100)
                                    }
                                } catch (_: Exception) {}
                                // Runs on both exits, so the thread's last act is to switch the
                                // torch off.
                                try { cm.setTorchMode(id, false) } catch (_: Exception) {}
                            }
                            t.start()
                            // Stored so that stopTorch, or the next strobe, can interrupt this
                            // thread.
                            activity.strobeThread = t
                        }
                        result.success(true)
                    }
                    else -> result.notImplemented()
            }
        }

        /**
         * Returns the id of the first camera that has a flash unit, or null.
         */
        fun findTorchCameraId(cm: CameraManager): String? {
            // Cameras are checked in the order the system lists them, so when several have a
            // flash, the first one listed is used.
            for (id in cm.getCameraIdList()) {
                val flash = cm.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                // The characteristic can be absent; comparing with true treats null as no flash.
                if (flash == true) return id
            }
            return null
        }
    }

    /**
     * Enqueues the update with the system download service and records its id. Returns false if
     * building or enqueueing the request throws, in which case downloadId keeps its earlier value.
     */
    fun startDownload(url: String): Boolean {
        return try {
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
            // remove old installer file if exists
            try {
                // The destination name is fixed, so any earlier installer file is removed first. A
                // failed delete is ignored, and the download is still enqueued.
                File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "bradalia-update.apk").let { if (it.exists()) it.delete() }
            } catch (e: Exception) {}
            // The title and description appear in the system download notification, which stays
            // visible after completion. The file lands in the app-specific external downloads
            // directory under the same fixed name.
            val req = android.app.DownloadManager.Request(android.net.Uri.parse(url))
                .setTitle("\u101c\u1031\u101a\u102c\u1009\u103a\u101e\u1010\u102d \u2014 Update")
                .setDescription("Version \u1021\u101e\u1005\u103a \u1006\u103d\u1032\u1014\u1031\u101e\u100a\u103a \u2014 \u1015\u103c\u102e\u1038\u101b\u1004\u103a Install \u1015\u1031\u102b\u103a\u1019\u101a\u103a")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "bradalia-update.apk")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
            // The returned id is what downloadProgress and installDownloadedApk query; a new
            // download replaces the previous id both here and in preferences.
            downloadId = dm.enqueue(req)
            // persist so progress survives app restarts
            getSharedPreferences("aa_ota", MODE_PRIVATE).edit().putLong("dlid", downloadId).apply()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Also works with no strobe running: the interrupt is skipped and the torch is simply switched
     * off.
     */
    fun stopTorch() {
        strobeThread?.interrupt()
        strobeThread = null
        try {
            val cm = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val id = findTorchCameraId(cm)
            // Switches the torch off directly as well as through the thread. This covers a thread
            // that has already passed its own cleanup, or one that was never started.
            if (id != null) cm.setTorchMode(id, false)
        } catch (e: Exception) {}
    }

    /**
     * From API 31 the default vibrator comes from the vibrator manager; earlier versions fetch the
     * single vibrator service directly.
     */
    fun getVibrator(): Vibrator {
        return if (Build.VERSION.SDK_INT >= 31) {
            val vm = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vm.getDefaultVibrator()
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
    }
}
