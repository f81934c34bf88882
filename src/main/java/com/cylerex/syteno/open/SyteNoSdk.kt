/*
 * Holds the one shared instance that the SDK reads impl from, and two process-wide timeouts. The
 * timeouts are volatile, so a value set on one thread is seen by threads that read it later.
 */
package com.cylerex.syteno.open

/**
 * The SDK's entry point. The host sets [impl] before it starts [SyteNoActivity].
 */
class SyteNoSdk private constructor() {
    var impl: SyteNoSdkImpl? = null

    companion object {
        /**
         * Longest run of voice one recognition stream takes, in ms. Null keeps the default, 30 s.
         */
        @Volatile
        var SPEECH_TIMEOUT_MAX_DURATION: Long? = null

        /**
         * A silent chunk ends the recognition stream once this many ms have passed since the
         * latest voiced chunk. Null keeps the default, 2 s.
         */
        @Volatile
        var SPEECH_TIMEOUT_MUTE: Long? = null

        private val instance = SyteNoSdk()

        @JvmStatic
        fun getInstance(): SyteNoSdk = instance
    }
}
