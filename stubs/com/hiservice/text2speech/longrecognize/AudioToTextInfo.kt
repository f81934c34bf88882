/*
 * Stand-in for the speech service's client, which no registry serves: the results a stream
 * hands its receiver.
 */
package com.hiservice.text2speech.longrecognize

class AudioToTextInfo(val results: List<InfoResult>?)

class InfoResult(
    val isFinal: Boolean?,
    val stability: Float?,
    val resultEndTime: EndTime?,
    val alternatives: List<Alternative>?,
)

/**
 * Where the result ends, counted from the stream's first byte of audio.
 */
class EndTime(val seconds: Long?, val nanos: Long?)

class Alternative(val transcript: String?)
