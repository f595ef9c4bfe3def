/*
 * Holder whose row view must itself be a TextView, or the cast throws.
 */
package app.iptv.util

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TextHolder(view: View) : RecyclerView.ViewHolder(view) {
    val text: TextView = view as TextView
}
