/*
 * Runs the SDK end to end on Robolectric against a real recording. The WAV's PCM plus 3 s of zeros
 * is fed to the recorder, consent is answered, the service is started, and then the notification
 * and each changed caption are printed. Playback is built before the service starts, so capture
 * reads from it.
 */
package com.cylerex.syteno

import android.app.Notification
import com.cylerex.syteno.RobolectricHost.BYTES_PER_MS
import com.cylerex.syteno.RobolectricHost.Playback
import com.cylerex.syteno.open.SyteNoSdk
import com.cylerex.syteno.open.SyteNoSdkImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

/**
 * The start: SyteNo captions the sound of a 16 kHz mono 16-bit WAV file, played as a device
 * would play it, then 3 s of silence. Robolectric is the host; see the README for the command.
 */
@RunWith(RobolectricTestRunner::class)
class CaptionExample {
    @Test
    fun run() {
        // The file comes from the system property wav; without it the test fails at once with this
        // message.
        val pcm = readWav(File(System.getProperty("wav") ?: error("name a WAV file: -Dwav=FILE")))
        // The host app's part: its keys and callback, and the overlay permission.
        SyteNoSdk.getInstance().impl = SyteNoSdkImpl("example-key", "example-secret") { code, message ->
            println("callback: $code $message")
        }
        ShadowSettings.setCanDrawOverlays(true)
        // 3,000 ms × 32 bytes gives 96,000 zero bytes, longer than the 2 s default silence
        // timeout, so the last speech's stream ends before capture reads the end.
        val playback = Playback(pcm + ByteArray(3_000 * BYTES_PER_MS))
        RobolectricHost.answerConsent(ok = true)
        val notification = shadowOf(RobolectricHost.startService().get()).lastForegroundNotification
        println("notification: ${notification.extras.getString(Notification.EXTRA_TITLE)}")
        println("              ${notification.extras.getString(Notification.EXTRA_TEXT)}")
        playback.watch { println("caption: $it") }
        println("end")
    }

    /** The PCM samples of a WAV file, refused unless they are 16 kHz mono 16-bit. */
    private fun readWav(file: File): ByteArray {
        val bytes = file.readBytes()
        // WAV stores its header numbers little-endian, so getShort and getInt read them in that
        // order.
        val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") {
            "$file is not a WAV file"
        }
        var format = ""
        var at = 12
        while (at + 8 <= bytes.size) {
            val size = wav.getInt(at + 4)
            when (String(bytes, at, 4)) {
                "fmt " -> format = "format ${wav.getShort(at + 8)}, ${wav.getShort(at + 10)} channel(s), " +
                    "${wav.getInt(at + 12)} Hz, ${wav.getShort(at + 22)}-bit"
                "data" -> {
                    // format holds the fmt chunk's fields as text, so a data chunk found before
                    // fmt, or any other format, fails here.
                    require(format == "format 1, 1 channel(s), 16000 Hz, 16-bit") {
                        "$file is refused: it is $format; SyteNo captures 16 kHz mono 16-bit PCM"
                    }
                    // min clips a data size that claims more bytes than the file holds.
                    return bytes.copyOfRange(at + 8, min(at + 8 + size, bytes.size))
                }
            }
            // Chunks are padded to an even length, so an odd size skips one more byte: a 17-byte
            // chunk moves at by 8 + 17 + 1 = 26.
            at += 8 + size + (size and 1)
        }
        throw IllegalArgumentException("$file holds no audio data")
    }
}
