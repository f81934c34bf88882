/*
 * Carries the host's keys and error callback, and offers two actions: whether the overlay
 * permission is granted, and ending captioning by sending SyteNoService the notification-tap
 * extra.
 */
package com.cylerex.syteno.open

import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * What the host app hands the SDK: its keys, and the callback that hears what went wrong.
 */
class SyteNoSdkImpl(
    val appKey: String?,
    val appSecret: String?,
    val callback: SyteNoCallback?,
) {
    /**
     * Captions need the caption window, so the app must be allowed to draw over other apps.
     */
    fun isEnabled(context: Context): Boolean {
        // Asks the system on every call, so a permission granted in Settings after startup counts
        // at once.
        return Settings.canDrawOverlays(context)
    }

    /**
     * Ends captioning as a tap on the notification does.
     */
    fun release(context: Context) {
        val intent = Intent(context, SyteNoService::class.java).apply {
            putExtra(SyteNoService.KEY_CLICK_NOTIFICATION, true)
        }
        // If the service is not running, startService creates it first; either way the intent
        // reaches its onStartCommand.
        context.startService(intent)
    }
}

/**
 * Implemented by the host app: -102 when appKey is missing, -103 when appSecret is missing.
 */
fun interface SyteNoCallback {
    fun callback(code: Int, message: String)
}
