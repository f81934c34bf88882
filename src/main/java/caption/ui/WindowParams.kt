/*
 * Builds a new LayoutParams on each call, so changing one returned object leaves the others alone;
 * the window draws over other apps and never takes key focus.
 */
package caption.ui

import android.graphics.PixelFormat
import android.view.WindowManager

/**
 * Parameters for an overlay window: above other apps, never taking focus, translucent.
 */
object WindowParams {
    fun create(): WindowManager.LayoutParams {
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
    }
}
