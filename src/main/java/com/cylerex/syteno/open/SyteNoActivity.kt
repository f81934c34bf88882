/*
 * Asks the user for screen capture permission as soon as the activity is created and hands the
 * outcome to the capture service. onCreate draws the window edge to edge with a transparent status
 * bar and launches the system capture intent through resultLauncher. handleResult then starts the
 * foreground service with the result code and data if the user accepted, or logs the code
 * otherwise, and finishes the activity in both cases. Transitions are turned off on entry, pause
 * and finish, so the activity opens and closes without animation.
 */
package com.cylerex.syteno.open

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import logging.LcLogger

@RequiresApi(Build.VERSION_CODES.Q)
class SyteNoActivity : AppCompatActivity() {
    companion object {
        /**
         * The service reads the same "code" and "data" extras and passes them to startCapture, so
         * the result Intent is forwarded as received.
         */
        fun handleResult(activity: SyteNoActivity, result: ActivityResult) {
            val resultCode = result.resultCode
            val resultData = result.data
            if (resultCode == RESULT_OK) {
                val intent = Intent(activity, SyteNoService::class.java).apply {
                    putExtra("code", resultCode)
                    putExtra("data", resultData)
                }
                // A service started this way must call startForeground soon afterwards, which
                // SyteNoService does in onStartCommand.
                activity.startForegroundService(intent)
            } else {
                LcLogger.log("SyteNoSdk", "onActivityResult, resultCode is $resultCode")
            }
            activity.finish()
        }
    }

    /**
     * Registered as the activity is constructed, because the activity result API needs
     * registration before the activity reaches the started state.
     */
    val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> handleResult(this, result) }

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(0, 0)
        window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }
        super.onCreate(savedInstanceState)
        val mgr = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Every onCreate, including one after recreation, launches a new permission request.
        resultLauncher.launch(mgr.createScreenCaptureIntent())
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }
}
