/*
 * Captures media-usage playback audio through a MediaProjection on one background thread, streams
 * voiced chunks to a long speech-to-text session and shows returned transcripts in a floating
 * caption window. startCapture obtains the projection and hands it to runCapture, which picks a 16
 * kHz mono PCM recorder, opens the recognition stream, then loops over chunks, gating them by
 * amplitude and closing the stream after long speech or silence. Results come back through
 * onReceive, onCompleted and onError, which update or stop the window. streamStarted pairs start
 * and stop calls and is also reset by onError; config must be set before capture or runCapture
 * returns without recording.
 */
package app.syteno.capture

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import caption.ui.CaptionResult
import caption.ui.FloatCaptionWindow
import com.hiservice.text2speech.longrecognize.AudioToTextInfo
import com.hiservice.text2speech.longrecognize.InfoResult
import com.hiservice.text2speech.longrecognize.interfaces.IReceiveStream
import com.cylerex.syteno.inner.service.longSpeech2TextSend
import com.cylerex.syteno.inner.service.longSpeech2TextStart
import com.cylerex.syteno.inner.service.longSpeech2TextStop
import com.cylerex.syteno.open.SyteNoSdk
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import logging.LcLogger

@RequiresApi(Build.VERSION_CODES.Q)
internal class PlaybackCaptureReceiver(val service: Service) : IReceiveStream {
    private val engineLazy = lazy { FloatCaptionWindow() }

    private val projectionManagerLazy =
        lazy { service.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager }

    /**
     * One thread runs every capture loop, so a second startCapture queues behind the first until
     * its loop ends.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // Recognition connection; capture does nothing while it is null.
    var config: SpeechConfig? = null

    /**
     * Replaced with AUDIO_ENCODING once a recorder initializes.
     */
    private var encoding: String = "AMR"

    /**
     * Replaced with the rate of the recorder that initializes.
     */
    private var sampleRate: Int = 8000

    /**
     * True between longSpeech2TextStart and longSpeech2TextStop; compareAndSet makes each start
     * happen once and each stop only after a start.
     */
    private val streamStarted = AtomicBoolean(false)

    // The first voiced chunk of the current run; the longest-duration timeout runs from it.
    private var voiceStartMillis: Long = 0

    // The latest voiced chunk; the mute timeout runs from it.
    private var lastVoicedChunkMillis: Long = 0
    private var lastInterimResult: InfoResult? = null

    /**
     * Sized to the minimum buffer size of the chosen rate; stays null if no recorder initializes.
     */
    private var audioBuffer: ByteArray? = null
    /**
     * The loop checks this before each read, so setting it false ends capture after the current
     * chunk.
     */
    var recording: Boolean = false

    fun captionWindow(): FloatCaptionWindow = engineLazy.value

    /**
     * Returns true once a projection is obtained and the capture job is submitted, not once
     * recording begins; a null intent or projection gives false.
     */
    fun startCapture(resultCode: Int, dataIntent: Intent?): Boolean {
        if (dataIntent != null) {
            val mediaProjection = projectionManagerLazy.value.getMediaProjection(
                resultCode,
                dataIntent
            )
            if (mediaProjection != null) {
                logEvent("caption:p:$mediaProjection")
                executor.submit { runCapture(mediaProjection) }
                return true
            }
        }
        return false
    }

    fun logEvent(msg: String) {
        LcLogger.logInfo("SyteNoSdk", msg)
    }

    private fun runCapture(mediaProjection: MediaProjection) {
        val impl = SyteNoSdk.getInstance().impl
        // Without an enabled SDK implementation the whole foreground service is stopped.
        if (impl == null || !impl.isEnabled(service)) {
            logEvent("captionFailed")
            service.stopForeground(true)
            service.stopSelf()
            return
        }

        logEvent("startImpl")
        val sConfig = config ?: return

        var record: AudioRecord? = null

        for (rate in SAMPLE_RATES) {
            val bufferSize = AudioRecord.getMinBufferSize(
                rate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )

            // This value means the rate and format are not supported, so the next rate is tried.
            if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                continue
            }

            val format =
                AudioFormat.Builder().setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build()

            val captureConfig =
                AudioPlaybackCaptureConfiguration
                    .Builder(mediaProjection)
                    .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                    .build()

            val audioRecord = AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(captureConfig)
                .setAudioFormat(format).setBufferSizeInBytes(
                    bufferSize
                ).build()

            if (audioRecord.state == AudioRecord.STATE_INITIALIZED) {
                record = audioRecord
                encoding = AUDIO_ENCODING
                sampleRate = rate
                audioBuffer = ByteArray(bufferSize)
                break
            }
            // A recorder that failed to initialize is released before the next rate is tried.
            audioRecord.release()
        }

        val audioRecord = record ?: return

        // The window is stopped before the stream is opened, then started again below.
        if (streamStarted.compareAndSet(false, true)) {
            captionWindow().stop(service)
            longSpeech2TextStart(
                sConfig, this
            )
        }
        captionWindow().start(service)

        audioRecord.startRecording()
        recording = true
        while (recording && audioBuffer != null) {
            val byteBuffer = audioBuffer ?: break

            // The read may return fewer bytes than the buffer holds, or a negative error code.
            val readSize = audioRecord.read(byteBuffer, 0, byteBuffer.size)

            val currentTimeMillis = System.currentTimeMillis()

            // The chunk counts as voice once one sample's amplitude passes the threshold.
            var isHearingVoice = false
            var i = 0
            // Stopping at readSize - 1 keeps i + 1 within the bytes read; a trailing odd byte is
            // skipped.
            while (i < readSize - 1) {
                // Little-endian 16-bit sample: the absolute high byte shifted by 8 plus the
                // unsigned low byte. Bytes 0x00 and 0x06 give 1536, which passes; 0xDC and 0x05
                // give 1500, which does not.
                val audioSample = (abs(byteBuffer[i + 1].toInt()) shl 8) + (byteBuffer[i].toInt() and 0xFF)
                i += 2

                if (audioSample > 1500) {
                    isHearingVoice = true
                    break
                }
            }

            if (isHearingVoice) {
                // The stream may have been closed by a timeout, so a new voiced chunk reopens it.
                if (streamStarted.compareAndSet(false, true)) {
                    captionWindow().stop(service)
                    longSpeech2TextStart(
                        sConfig, this
                    )
                }

                lastVoicedChunkMillis = currentTimeMillis

                // Only the bytes actually read are copied out, so the next read into the shared
                // buffer cannot change the sent chunk.
                longSpeech2TextSend(
                    sConfig,
                    encoding,
                    sampleRate,
                    captionWindow().languageTag,
                    true,
                    byteBuffer.copyOfRange(0, readSize),
                    true
                )
                var timedOut = false
                if (voiceStartMillis > 0) {
                    val interval = currentTimeMillis - voiceStartMillis
                    // Example: voice began at 1,000 and this chunk arrives at 31,500; 30,500
                    // exceeds the 30,000 default, so the stream closes after this chunk is sent.
                    if (interval > (SyteNoSdk.SPEECH_TIMEOUT_MAX_DURATION ?: 30 * 1_000L)) {
                        voiceStartMillis = 0
                        longSpeech2TextStop(
                            sConfig
                        )
                        streamStarted.set(false)
                        timedOut = true
                    }
                }
                // After a timeout the timer stays at 0, so the next voiced chunk starts a new run.
                if (!timedOut && voiceStartMillis == 0L) {
                    voiceStartMillis = currentTimeMillis
                }
            } else {
                // Silence ends a run only after voice has started one.
                if (voiceStartMillis > 0) {
                    // Measured from the latest voiced chunk, so a short pause keeps the stream.
                    if (currentTimeMillis - lastVoicedChunkMillis > (SyteNoSdk.SPEECH_TIMEOUT_MUTE
                            ?: 2_000L)
                    ) {
                        // Example: last voiced chunk at 10,000 and now 12,100; 2,100 exceeds the
                        // 2,000 default, so the run ends.
                        voiceStartMillis = 0
                        if (streamStarted.compareAndSet(true, false)) {
                            longSpeech2TextStop(
                                sConfig
                            )
                        }
                    }
                }
            }

            // A negative size is an error code from read. Capture ends here.
            if (readSize < 0) {
                logEvent("readSize = $readSize, totalSize = ${byteBuffer.size}, isHearingVoice = false")
                recording = false
                break
            }
        }
        // Closes a stream still open when the loop ends, then releases the recorder and the
        // projection.
        if (streamStarted.compareAndSet(true, false)) {
            longSpeech2TextStop(
                sConfig
            )
        }
        audioRecord.stop()
        audioRecord.release()
        mediaProjection.stop()
    }

    /**
     * Interim results replace the shown text only when newer; a final result is committed and
     * resets the interim tracking.
     */
    override fun onReceive(returnResults: AudioToTextInfo?) {
        val results = returnResults?.results ?: return
        for (result in results) {
            if (result.isFinal == false) {
                val last = lastInterimResult
                val shouldUpdate = if (last == null) {
                    true
                } else {
                    val lastNanos = last.toTotalNanos()
                    val currentNanos = result.toTotalNanos()
                    // Same end time: the higher stability wins, so 0.6 replaces 0.3. Otherwise the
                    // later end time wins, so 2.4 s after 2.5 s is dropped.
                    val updated = if (lastNanos == currentNanos) {
                        (last.stability ?: 0.0f) < (result.stability ?: 0.0f)
                    } else {
                        currentNanos > lastNanos
                    }
                    updated
                }
                if (shouldUpdate) {
                    lastInterimResult = result
                    captionWindow().onInterimResult(service, result.joinTranscripts())
                }
                continue
            }

            // Cleared so the next interim result is always shown.
            lastInterimResult = null
            captionWindow().onResult(
                service,
                CaptionResult(result.toTotalNanos(), result.joinTranscripts())
            )
        }
    }

    override fun onCompleted() {
        LcLogger.log("SyteNoSdk", "onCompleted")
        captionWindow().stop(service)
    }

    override fun onError(e: Throwable?) {
        Log.i("SyteNoSdk", "onError", e)
        captionWindow().stop(service)
        // Reset so the next voiced chunk opens a new stream.
        streamStarted.set(false)
    }

    /**
     * A missing end time counts as 0. Example: 3 seconds and 250,000,000 nanos give 3,250,000,000.
     */
    private fun InfoResult.toTotalNanos(): Long {
        val nanos = this.resultEndTime?.nanos ?: 0L
        val seconds = this.resultEndTime?.seconds ?: 0L
        return seconds * 1_000_000_000 + nanos
    }

    /**
     * Transcripts of all alternatives are joined with no separator; a null transcript adds
     * nothing.
     */
    private fun InfoResult.joinTranscripts(): String {
        return buildString {
            this@joinTranscripts.alternatives?.forEach { result ->
                append(result.transcript ?: "")
            }
        }
    }

    companion object {
        /**
         * This label is sent with every chunk, which is 16-bit PCM as set in the recorder's
         * format.
         */
        private const val AUDIO_ENCODING = "LINEAR16"
        private val SAMPLE_RATES = intArrayOf(
            16000,
        )
    }
}
