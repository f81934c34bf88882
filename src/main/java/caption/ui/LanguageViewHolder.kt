/*
 * Finds a language row's name text and check icon once, when the holder is built, so rebinding a
 * recycled row reuses them.
 */
package caption.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.syteno.R

/**
 * One row of the language menu: the language name and its checkmark.
 */
class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textView: TextView? = view.findViewById(R.id.lc_item_language_tv)
    val iconView: ImageView? = view.findViewById(R.id.lc_item_language_iv)
}
