/*
 * Caches the four child views of one channel list row, looked up once per holder; each lookup
 * throws if the inflated layout lacks that id.
 */
package app.iptv.util

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R

class ChannelHolder(view: View) : RecyclerView.ViewHolder(view) {
    val label: TextView = view.findViewById<TextView>(R.id.tvLabel)!!
    val subtitle: TextView = view.findViewById<TextView>(R.id.tvSubtitle)!!
    val badge: TextView = view.findViewById<TextView>(R.id.tvBadge)!!
    val selectedIcon: View = view.findViewById<View>(R.id.ivSelected)!!
}
