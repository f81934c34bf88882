/*
 * Returns fourteen fixed language codes, "en" first; each call builds a new array, so a caller may
 * change its copy.
 */
package app.syteno.capture

/**
 * The built-in language codes, used until the recognition service's list is cached. "en" comes
 * first, as in a cached list.
 */
object DefaultLanguagesProvider : () -> Array<String> {
    override fun invoke(): Array<String> {
        return arrayOf("en", "zh", "es", "fr", "de", "it", "pt", "ru", "ja", "ko", "ar", "hi", "tr", "nl")
    }
}
