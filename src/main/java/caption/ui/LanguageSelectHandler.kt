/*
 * After a language pick, always returns to the caption window; a pick that has a code also becomes
 * the shown label and the saved current language.
 */
package caption.ui

import app.syteno.capture.LanguageBean
import logging.LcLogger

/**
 * 选择语言后回到字幕浮窗并保存当前语言
 */
class LanguageSelectHandler(val ownerWindow: FloatCaptionWindow) : ResultListener {
    override fun onResult(languageBean: LanguageBean?) {
        val lang = languageBean?.code
        ownerWindow.showMainView()
        if (languageBean != null && lang != null) {
            ownerWindow.languageTag = lang
            ownerWindow.updateLanguageLabel()
            val repo = ownerWindow.getLanguageRepo()
            LcLogger.i("SyteNoSdk", "saveCurrentLanguage:" + lang)
            // A null preferences object skips saving.
            repo.getPreferences(null)?.edit()?.putString("lc_key_language_current", lang)?.apply()
        }
    }
}
