/*
 * Applies caption updates to a FloatCaptionWindow on the looper it is given, choosing the action
 * by msg.what. Results are stored in the window's resultMap by id, and the display is rebuilt
 * through updateContentText. A suffix string can be set or cleared, cached results can be
 * collapsed into one trimmed entry, and the window can be released and removed. Posting messages
 * here keeps these field changes on that looper's thread.
 */
package caption.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowManager
import com.cylerex.syteno.open.SyteNoSdk

class CaptionHandler(val engine: FloatCaptionWindow, looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            // new recognized text
            10 -> {
                engine.suffix = null
                val obj = msg.obj
                // Messages whose obj is not a CaptionResult are ignored, and that includes a null
                // obj.
                if (obj is CaptionResult) {
                    // A result whose id is already in the map replaces the earlier text for that
                    // id instead of adding an entry.
                    engine.resultMap.put(obj.id, obj.text)
                    engine.updateContentText()
                }
            }

            // refresh the shown text
            9 -> {
                engine.suffix = null
                engine.updateContentText()
            }

            // pending text shown after the results
            12 -> {
                val suffixMsg = msg.obj
                if (suffixMsg is String) {
                    engine.suffix = suffixMsg
                    engine.updateContentText()
                }
            }

            // release and remove the caption window
            11 -> {
                engine.suffix = null
                engine.resultMap.clear()
                val view = engine.rootView
                if (view != null) {
                    // Release and view removal sit in separate try blocks, so a failing release
                    // still lets the overlay be removed. If release throws, started stays true; if
                    // impl is null, started is still set to false.
                    try {
                        val impl = SyteNoSdk.getInstance().impl
                        impl?.release(view.context)
                        engine.started = false
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    try {
                        view.visibility = View.GONE
                        val wm = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        wm.removeView(view)
                        // The language menu, once opened, is an overlay of its own.
                        engine.menuView?.let { wm.removeView(it) }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                // These fields are cleared outside the null check, so after this message the
                // window has no root view or params whether or not it had them before.
                engine.layoutParams = null
                engine.rootView = null
            }

            // collapse the cached results into one entry, trimming long text
            13 -> {
                var text = engine.getResultText()
                // Text over 10000 characters loses its first 3333: 12000 characters keep the last
                // 8667, and 10001 keep 6668.
                if (text.length > 10000) {
                    text = text.substring(3333)
                }
                engine.resultMap.clear()
                if (text.length > 100 && !text.endsWith(" ")) {
                    text += " "
                }
                // After the clear, id 0 holds the only entry, so results that arrive later with
                // other ids sit alongside it.
                engine.resultMap.put(0L, text)
            }
        }
    }
}
