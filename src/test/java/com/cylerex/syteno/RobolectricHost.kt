/*
 * Supplies what Robolectric lacks so the SDK runs end to end: a consent answer that carries a
 * media-projection token, an audio service that accepts the capture policy, the service start that
 * Android would make from the activity's intent, and PCM that a shadowed AudioRecord reads at real
 * pace. Tests call answerConsent, then startService, then Playback.watch, which pumps the main
 * looper. Every proxied call is logged in deviceCalls, which is synchronized because the proxies
 * may be called on any thread.
 */
package com.cylerex.syteno

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.AudioRecord
import android.media.IAudioService
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.cylerex.syteno.open.SyteNoActivity
import com.cylerex.syteno.open.SyteNoService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * The parts that Android and a device supply and Robolectric lacks, for the tests and the start's
 * example: the consent dialog's answer, the audio service that admits a playback-capture
 * recorder, the service start that Android makes, and the sound that other apps play.
 */
object RobolectricHost {
    /** 16 kHz mono 16-bit PCM. */
    const val BYTES_PER_MS = 32

    /** The calls made on the audio service and the projection, as "IMediaProjection.stop". */
    val deviceCalls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Starts [SyteNoActivity] and answers its consent dialog, OK with a media-projection token
     * that may capture audio, or refused.
     */
    fun answerConsent(ok: Boolean): SyteNoActivity {
        // setup runs the activity through create, start and resume, during which it launches the
        // consent request; the next line fails if none was launched.
        val activity = Robolectric.buildActivity(SyteNoActivity::class.java).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // receiveResult hands the answer to onActivityResult with the request's own intent, so the
        // request code matches.
        shadowOf(activity).receiveResult(
            request,
            if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            if (ok) consentData() else null
        )
        return activity
    }

    /**
     * Starts the service with the intent that the activity sent, as Android would, once the
     * audio service admits playback capture.
     */
    fun startService(): ServiceController<SyteNoService> {
        // AudioManager takes a non-null id from registerAudioPolicy as success; every other call
        // gets a default.
        val audioService = proxy(IAudioService::class.java) { if (it == "registerAudioPolicy") "policy" else null }
        // AudioManager keeps its service in the static field sService, so setting that field by
        // reflection makes every AudioManager use the proxy.
        AudioManager::class.java.getDeclaredField("sService").apply { isAccessible = true }.set(null, audioService)
        // Robolectric only records the activity's startService call; this takes that intent off
        // the record, so a second call gets the next one.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // Flags 0, start id 1.
        return Robolectric.buildService(SyteNoService::class.java, intent).create().startCommand(0, 1)
    }

    private fun consentData(): Intent {
        // Because canProjectAudio answers true, the projection may capture playback audio.
        val projection = proxy(IMediaProjection::class.java) { if (it == "canProjectAudio") true else null }
        val token = object : Binder() {
            // Returning the proxy here lets IMediaProjection.Stub.asInterface use it directly
            // instead of building a remote proxy.
            override fun queryLocalInterface(descriptor: String): IInterface = projection as IInterface
        }
        // MediaProjectionManager reads the token from this extra to build the projection.
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
    }

    private fun proxy(type: Class<*>, answer: (String) -> Any?): Any =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            deviceCalls += "${type.simpleName}.${method.name}"
            // Unanswered calls get their return type's default, because a proxy that returns null
            // for a primitive type throws; void methods get null.
            answer(method.name) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        }

    /**
     * The sound that the device plays: [pcm] at its real pace, then the end of capture.
     */
    class Playback(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
        /**
         * Written by the thread that reads the recorder, and read by tests on their own thread.
         */
        @Volatile
        var position = 0
        /**
         * Counted down by the first read past the end; watch starts settling only then.
         */
        private val ended = CountDownLatch(1)

        init {
            // Makes this the source of every shadowed AudioRecord, so building a Playback is
            // enough to feed capture.
            ShadowAudioRecord.setSource(this)
        }

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            // Copies the smaller of what was asked and what is left, advances position, and sleeps
            // for the copied audio's length, so a 3,200-byte read takes 100 ms, as on a device.
            val size = min(sizeInBytes, pcm.size - position)
            if (size <= 0) {
                ended.countDown()
                // Every read past the end returns this error code rather than 0.
                return AudioRecord.ERROR_INVALID_OPERATION
            }
            pcm.copyInto(audioData, offsetInBytes, position, position + size)
            position += size
            // Integer division drops a remainder under 32 bytes: a 40-byte read sleeps 1 ms.
            Thread.sleep((size / BYTES_PER_MS).toLong())
            return size
        }

        /**
         * Runs the main looper while the sound plays, hands each new caption text to [onCaption],
         * and returns the last one once capture has read the end.
         */
        fun watch(onCaption: (String) -> Unit = {}): String {
            var shown = ""
            // The real-time limit is the sound's length plus 5 s: 250 ms of PCM, 8,000 bytes,
            // gives 5,250 ms.
            val deadline = System.currentTimeMillis() + pcm.size / BYTES_PER_MS + 5_000
            // Once the end is read, 20 more passes of 50 ms looper time run, so results that
            // follow the end still reach the window.
            var settle = 20
            while (settle > 0 && System.currentTimeMillis() < deadline) {
                // After the end, await returns at once, so those passes take no real waiting.
                if (ended.await(10, TimeUnit.MILLISECONDS)) settle--
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                // Only overlays are searched; the first that holds the caption view gives the
                // text, and the text is empty when none does.
                val text = captionViews().firstNotNullOfOrNull { it.findViewById<TextView>(R.id.lc_float_content) }
                    ?.text?.toString() ?: ""
                // Only changes are passed on, so the same text is not reported twice in a row.
                if (text != shown) {
                    shown = text
                    onCaption(text)
                }
            }
            return shown
        }
    }

    /** The windows that the SDK shows over other apps. */
    fun captionViews(): List<View> {
        val wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
        // ShadowWindowManagerImpl lists every view added and not yet removed; the filter keeps
        // only overlay windows.
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views.filter {
            (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
    }

    /** 16-bit little-endian samples, all at [amplitude]. */
    fun pcm(millis: Int, amplitude: Int = 0): ByteArray =
        ByteArray(millis * BYTES_PER_MS) { (if (it % 2 == 0) amplitude else amplitude shr 8).toByte() }
}
