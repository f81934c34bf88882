/*
 * Stand-in for the speech service's client, which no registry serves: what hears a stream.
 */
package com.hiservice.text2speech.longrecognize.interfaces

import com.hiservice.text2speech.longrecognize.AudioToTextInfo

interface IReceiveStream {
    fun onReceive(returnResults: AudioToTextInfo?)

    fun onCompleted()

    fun onError(e: Throwable?)
}
