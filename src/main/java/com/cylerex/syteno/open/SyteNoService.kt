/*
 * Runs playback capture as a foreground service through a PlaybackCaptureReceiver created on first
 * use, and lets the user stop it from its notification. Each start first restores the saved
 * language into the receiver's caption window. A normal start posts an ongoing media-projection
 * notification, takes the app key and secret from extras or the SDK impl, and starts capture with
 * the projection code and data. A start carrying KEY_CLICK_NOTIFICATION instead stops recording,
 * posts message 11 to remove the caption window and stops the service. Unless a normal start fully
 * succeeds, the service also stops itself at the end.
 */
package com.cylerex.syteno.open

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import app.syteno.capture.PlaybackCaptureReceiver
import app.syteno.capture.SpeechConfig
import com.cylerex.syteno.R
import logging.LcLogger

@Keep
@RequiresApi(Build.VERSION_CODES.Q)
class SyteNoService : Service() {
    companion object {
        /**
         * Only the notification's own intent carries this extra, marking a start as a tap rather
         * than a new capture request.
         */
        const val KEY_CLICK_NOTIFICATION = "lc_click_notification"
    }

    /**
     * Returns a plain Binder with no methods, so binding gives callers no interface.
     */
    override fun onBind(intent: Intent): IBinder {
        return Binder()
    }

    /**
     * Built on first use and kept while the service lives, so a later start such as a notification
     * tap reaches the same receiver.
     */
    private val mLcServiceImpl: PlaybackCaptureReceiver by lazy {
        PlaybackCaptureReceiver(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var isSuccess = false
        LcLogger.logInfo("SyteNoSdk", "onStartCommand, flags is $flags, startId is $startId")

        // Restore the last selected language before starting
        val appContext = mLcServiceImpl.service.applicationContext
        val engine = mLcServiceImpl.captionWindow()
        // Initialized with the application context before its preferences are read just below.
        engine.getLanguageRepo().initialize(appContext)
        val currentCode = engine.getLanguageRepo().getPreferences(null)
            ?.getString("lc_key_language_current", null)
            ?.also { LcLogger.logInfo("SyteNoSdk", "getCurrentLanguageCode:$it") }
        // When nothing is saved under lc_key_language_current, the window keeps its current
        // languageTag.
        engine.languageTag = currentCode ?: engine.languageTag
        engine.updateLanguageLabel()
        LcLogger.logInfo(
            "SyteNoSdk",
            "initData:${engine.languageTag}, cts is null(${appContext == null})"
        )

        // With a null intent this block is skipped, isSuccess stays false and the service stops at
        // the end.
        intent?.run {
            val isClickNotification = getBooleanExtra(KEY_CLICK_NOTIFICATION, false)
            if (!isClickNotification) {
                try {
                    // The channel is created on every normal start; NotificationManager accepts a
                    // repeat call for an existing channel id.
                    val notificationChannel = NotificationChannel(
                        "syteNoId", "SyteNo",
                        NotificationManager.IMPORTANCE_NONE
                    ).apply {
                        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    }
                    val notificationManager =
                        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    notificationManager.createNotificationChannel(notificationChannel)

                    val clickIntent =
                        Intent(this@SyteNoService, SyteNoService::class.java).apply {
                            putExtra(KEY_CLICK_NOTIFICATION, true)
                        }
                    // A tap on the notification restarts this service with the click extra and
                    // arrives as a new onStartCommand. FLAG_IMMUTABLE is required when targeting
                    // API 31 and above.
                    val pendingIntent = PendingIntent.getForegroundService(
                        this@SyteNoService, 20, clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    val builder =
                        Notification.Builder(this@SyteNoService.applicationContext, "syteNoId")
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.lc_notification_logo)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setContentTitle(getString(R.string.lc_notification_title))
                            .setContentText(getString(R.string.lc_notification_content))
                            .setContentIntent(pendingIntent)
                    val notification = builder.build()
                    // The service goes foreground with the media projection type before
                    // startCapture, because the platform requires that type to be active when a
                    // projection is obtained.
                    startForeground(
                        100, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                    )

                    mLcServiceImpl.logEvent("startNotification")

                    isSuccess = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // This path leaves isSuccess false, so the shared stop at the end also runs and
                // logs captionFailed after cancelCaption.
                mLcServiceImpl.apply {
                    logEvent("cancelCaption")
                    recording = false
                    // 11: remove the caption window
                    engine.getHandler().sendMessage(engine.getHandler().obtainMessage(11))
                    service.stopForeground(true)
                    service.stopSelf()
                }
            }

            if (isSuccess) {
                // A value in the extras takes precedence; otherwise the value held by the SDK impl
                // is used, for the key and the secret each.
                val appKey: String? =
                    getStringExtra("appKey") ?: SyteNoSdk.getInstance().impl?.appKey
                val appSecret: String? =
                    getStringExtra("appSecret") ?: SyteNoSdk.getInstance().impl?.appSecret
                if (appKey != null && appSecret != null) {
                    mLcServiceImpl.config = SpeechConfig(appKey)
                    // The boolean returned by startCapture decides whether the service keeps
                    // running.
                    isSuccess = mLcServiceImpl.startCapture(
                        getIntExtra("code", 0),
                        getParcelableExtra("data")
                    )
                } else {
                    isSuccess = false
                    LcLogger.log(
                        "SyteNoSdk",
                        "param error: appKey is null(${appKey == null}), appSecret is null(${appSecret == null})"
                    )
                    // Each missing value is reported separately, so when both are missing the
                    // callback fires twice, with -102 and then -103.
                    if (appKey == null) {
                        SyteNoSdk.getInstance().impl?.callback?.callback(
                            -102,
                            "appKey is null"
                        )
                    }
                    if (appSecret == null) {
                        SyteNoSdk.getInstance().impl?.callback?.callback(
                            -103,
                            "appSecret is null"
                        )
                    }
                }
            }
        }

        // Reached after an exception, missing credentials, a failed startCapture, a null intent or
        // a notification tap.
        if (!isSuccess) {
            mLcServiceImpl.logEvent("captionFailed")
            mLcServiceImpl.service.stopForeground(true)
            mLcServiceImpl.service.stopSelf()
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
