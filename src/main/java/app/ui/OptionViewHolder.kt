/*
 * Holds the icon and text views of one option row, looked up once; a missing id throws at
 * construction.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R

class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val iconView: ImageView = view.findViewById(R.id.selection_icon)!!
    val textView: TextView = view.findViewById(R.id.option_text)!!
}
