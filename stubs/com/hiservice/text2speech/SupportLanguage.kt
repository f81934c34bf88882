/*
 * Stand-in for the speech service's client, which no registry serves: the list of languages
 * that this stand-in's recognition stream handles, answered as the service's JSON.
 */
package com.hiservice.text2speech

import com.google.gson.Gson

/**
 * The languages handled. A test may replace them; null stands for a service that has none to give.
 */
var supportedLanguages: List<String>? =
    listOf("fr", "de", "es", "it", "pt", "nl", "ru", "ja", "ko", "zh", "ar", "hi", "tr", "en")

fun obtainSpeechToTextSupportLanguage(): String {
    val languages = supportedLanguages
    val answer = if (languages == null) {
        mapOf("code" to 1001, "message" to "no languages")
    } else {
        mapOf("code" to 1000, "data" to languages.map { mapOf("code" to it) }, "message" to "success")
    }
    return Gson().toJson(answer)
}
