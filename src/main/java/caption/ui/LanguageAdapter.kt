/*
 * Shows language entries in a RecyclerView. Each row is labelled with the display name of the
 * locale built from its code and gets a selected or normal icon depending on whether it is at
 * curPos. Tapping a different row moves curPos, rebinds the whole list so the old and new rows
 * swap icons, and passes the newly chosen entry to the listener.
 */
package caption.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.syteno.capture.LanguageBean
import com.cylerex.syteno.R
import java.util.Locale

class LanguageAdapter(
    var items: List<LanguageBean?>?,
    var listener: ResultListener?,
) :
    RecyclerView.Adapter<LanguageViewHolder>() {
    /**
     * Index of the selected row; it starts at the first row and, inside this class, only row
     * clicks change it.
     */
    var curPos: Int = 0

    fun getItem(position: Int): LanguageBean? {
        return if (position >= 0 && position <= itemCount) {
            items?.get(position)
        } else {
            null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.lc_item_language, parent, false)
        return LanguageViewHolder(view)
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val item = getItem(position)
        val checked = curPos == position
        // When the item or its code is null, this row's text and icon are not set.
        item?.code?.let {
            // For example, code "fr" shows as "French" when the default locale is English.
            holder.textView?.text = Locale.forLanguageTag(it).displayName
            if (checked) {
                holder.iconView?.setImageResource(R.drawable.lc_language_selected)
            } else {
                holder.iconView?.setImageResource(R.drawable.lc_language_normal)
            }
        }
        holder.itemView.setOnClickListener {
            // The position is read at click time rather than captured at bind time. Clicking the
            // row that is already selected does nothing.
            if (curPos != holder.adapterPosition) {
                curPos = holder.adapterPosition
                // The full rebind is what switches the previously selected row back to the normal
                // icon.
                notifyDataSetChanged()
                listener?.onResult(getItem(curPos))
            }
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }
}
