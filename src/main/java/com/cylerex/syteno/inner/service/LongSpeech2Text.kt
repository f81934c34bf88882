/*
 * Wraps one config's recognition stream: start stores a new stream whose receiver hears the
 * results, send passes each audio chunk with its format and language, and stop finishes it. Until
 * start has run, stream is null and the other two do nothing.
 */
package com.cylerex.syteno.inner.service

import app.syteno.capture.SpeechConfig
import com.hiservice.text2speech.longrecognize.LongRecognizeStream
import com.hiservice.text2speech.longrecognize.interfaces.IReceiveStream

/**
 * Opens a recognition stream for the config's key. Its results, completion and errors go to
 * [receiver].
 */
internal fun longSpeech2TextStart(config: SpeechConfig, receiver: IReceiveStream) {
    // Results of later sends reach receiver, not these functions.
    config.stream = LongRecognizeStream(config.appKey, receiver)
}

/**
 * Sends one chunk of audio on the open stream, to be recognized in [languageTag].
 */
internal fun longSpeech2TextSend(
    config: SpeechConfig,
    encoding: String,
    sampleRate: Int,
    languageTag: String,
    interimResults: Boolean,
    audio: ByteArray,
    punctuation: Boolean
) {
    config.stream?.send(encoding, sampleRate, languageTag, interimResults, audio, punctuation)
}

/**
 * Ends the open stream: its final result and onCompleted follow.
 */
internal fun longSpeech2TextStop(config: SpeechConfig) {
    config.stream?.finish()
}
