/*
 * Declares a callback that receives one LanguageBean result, which may be absent.
 */
package caption.ui;

import app.syteno.capture.LanguageBean;
import org.jetbrains.annotations.Nullable;

public
interface ResultListener {
    /**
     * Implementers must handle a null argument, as the annotation allows.
     */
    void onResult(@Nullable LanguageBean languageBean);
}
