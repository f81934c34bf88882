/*
 * Stand-in for the speech service's recognition stream, which no registry serves and whose
 * server can't be had here. Recognizing speech is not rebuilt: each result describes the audio
 * that the stream has measured (its language, length and loudest sample), and its end time
 * follows from the bytes received at their sample rate.
 */
package com.hiservice.text2speech.longrecognize

import com.hiservice.text2speech.longrecognize.interfaces.IReceiveStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

class LongRecognizeStream(val appKey: String, private val receiver: IReceiveStream) {
    private var ended = false
    private var sampleRate = 0
    private var bytes = 0L
    private var chunks = 0
    private var peak = 0
    private var languageTag = ""
    private var punctuation = false

    /**
     * Takes one chunk of 16-bit little-endian mono PCM ("LINEAR16"); with [interimResults] an
     * interim result follows, its stability rising with each chunk.
     */
    @Synchronized
    fun send(
        encoding: String,
        sampleRate: Int,
        languageTag: String,
        interimResults: Boolean,
        audio: ByteArray,
        punctuation: Boolean
    ) {
        if (ended) {
            return receiver.onError(IllegalStateException("stream already ended"))
        }
        if (encoding != "LINEAR16" || sampleRate <= 0 || this.sampleRate != 0 && this.sampleRate != sampleRate) {
            return receiver.onError(IllegalArgumentException("audio not taken: $encoding at $sampleRate Hz"))
        }
        this.sampleRate = sampleRate
        this.languageTag = languageTag
        this.punctuation = punctuation
        bytes += audio.size
        chunks++
        for (i in 0 until audio.size - 1 step 2) {
            val sample = (audio[i + 1].toInt() shl 8) or (audio[i].toInt() and 0xff)
            peak = max(peak, abs(sample))
        }
        if (interimResults) {
            receiver.onReceive(result(false, 1f - 1f / (chunks + 1)))
        }
    }

    /**
     * Ends the stream: the final result, if any audio came, then onCompleted.
     */
    @Synchronized
    fun finish() {
        if (ended) {
            return receiver.onError(IllegalStateException("stream already ended"))
        }
        ended = true
        if (bytes > 0) {
            receiver.onReceive(result(true, 1f))
        }
        receiver.onCompleted()
    }

    private fun result(isFinal: Boolean, stability: Float): AudioToTextInfo {
        val endNanos = bytes * 1_000_000_000L / (2L * sampleRate)
        var transcript = String.format(Locale.ROOT, "[%s] %.2f s, peak %d", languageTag, endNanos / 1e9, peak)
        if (isFinal) {
            transcript += if (punctuation) ". " else " "
        }
        val endTime = EndTime(endNanos / 1_000_000_000L, endNanos % 1_000_000_000L)
        return AudioToTextInfo(listOf(InfoResult(isFinal, stability, endTime, listOf(Alternative(transcript)))))
    }
}
