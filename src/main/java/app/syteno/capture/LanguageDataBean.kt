/*
 * Gson model for a response carrying a status code, an optional list of LanguageBean entries and a
 * message.
 */
package app.syteno.capture

import com.google.gson.annotations.SerializedName

data class LanguageDataBean(
    @SerializedName("code") val code: Int,
    @SerializedName("data") val data: List<LanguageBean>?,
    @SerializedName("message") val message: String?
) {
    override fun toString(): String {
        return "LcLanguageDataBean(code=$code, data=$data, message=$message)"
    }
}
