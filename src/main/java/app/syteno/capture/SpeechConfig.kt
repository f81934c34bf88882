/*
 * Pairs an app key with the stream opened for it; the stream stays null until longSpeech2TextStart
 * sets it.
 */
package app.syteno.capture

import com.hiservice.text2speech.longrecognize.LongRecognizeStream

/**
 * The recognition connection of one capture: the app's key and the stream open on it, if any.
 */
class SpeechConfig(val appKey: String) {
    var stream: LongRecognizeStream? = null
}
