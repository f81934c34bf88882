/*
 * Holds a language's name and code as read by Gson from the "name" and "code" JSON keys, with
 * equality based on both fields.
 */
package app.syteno.capture

import com.google.gson.annotations.SerializedName

class LanguageBean(
    name: String?,
    @SerializedName("code") val code: String?,
) {
    @SerializedName("name")
    val name: String? = null

    override fun toString(): String {
        return "LcLanguageBean(name=$name, code=$code)"
    }

    override fun hashCode(): Int {
        // Null fields hash as 0, so beans that are equal by equals always hash alike.
        return ((name?.hashCode() ?: 0) * 31) + (code?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LanguageBean) return false
        if (name != other.name) return false
        if (code != other.code) return false
        return true
    }

}
