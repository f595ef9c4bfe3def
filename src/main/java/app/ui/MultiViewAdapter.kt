/*
 * Binds a list of playlists for selection: onCreateViewHolder inflates the playlist row and caches
 * its four views in an InfoViewHolder, and onBindViewHolder fills them from the PlaylistEntity at
 * each position. The type and added date lines show only when their fields are non-null and
 * collapse with GONE otherwise. A tap on the row container goes through a ViewClickHandler
 * carrying that playlist to the listener, which must be a PlaylistSelectionCallback.
 */
package app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R
import com.albevo.wave_iptv.entity.PlaylistEntity
import java.text.DateFormat

/**
 * One adapter serves several lists. The viewType fixed by the constructor decides which item
 * class, holder class and listener type every call expects, and items and listener are cast to
 * match it each time. Here: mode 2, the playlists of a profile to choose from (the other modes wait
 * in MultiViewAdapter.2.kt).
 */
class MultiViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @JvmField
    val viewType: Int
    /**
     * Holds PlaylistEntity objects; getItemCount and onBindViewHolder read it live, so any edit to
     * it needs the matching RecyclerView notify call.
     */
    @JvmField
    var items: MutableList<Any?>? = null
    @JvmField
    var listener: Any? = null

    constructor(viewType: Int, listener: Any?, items: MutableList<Any?>?) : super() {
        this.viewType = viewType
        this.items = items
        this.listener = listener
    }

    /**
     * A null items list fails this cast instead of counting as zero rows, so items must be set
     * before the list is laid out.
     */
    override fun getItemCount(): Int = (items as MutableList<Any?>).size

    /**
     * Both the viewType argument and the viewType field are ignored; every row uses the same
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_multiple_playlist_selection,
            parent,
            false
        )
        val holder = InfoViewHolder(view)
        holder.titleView = view.findViewById(R.id.tvPlaylistName)
        holder.subtitleView = view.findViewById(R.id.tvPlaylistInfo)
        holder.timeView = view.findViewById(R.id.tvExpirationDate)
        holder.rootView = view.findViewById(R.id.playlistContainer)
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val infoHolder = holder as InfoViewHolder
        val playlist = items!!.get(position) as PlaylistEntity

        val name = playlist.name
        infoHolder.titleView.text = name

        val type = playlist.type
        if (type != null) {
            infoHolder.subtitleView.text = infoHolder.itemView.context.getString(
                R.string.playlist_type_format,
                playlist.type
            )
            infoHolder.subtitleView.visibility = View.VISIBLE
        } else {
            infoHolder.subtitleView.visibility = View.GONE
        }

        val addedDate = playlist.addedDate
        if (addedDate != null) {
            // getDateInstance uses the default locale and default style, so the same date can read
            // differently between devices.
            val formattedDate = DateFormat.getDateInstance().format(playlist.addedDate)
            infoHolder.timeView.text = infoHolder.itemView.context.getString(
                R.string.playlist_added_format,
                formattedDate
            )
            infoHolder.timeView.visibility = View.VISIBLE
            // Apply the secondary text color
            val accentGreenColor = ContextCompat.getColor(
                infoHolder.itemView.context,
                R.color.text_secondary
            )
            infoHolder.timeView.setTextColor(accentGreenColor)
        } else {
            infoHolder.timeView.visibility = View.GONE
        }

        // A fresh handler on each bind makes a recycled row report the playlist it now shows
        // rather than the one it showed before.
        val rootClickHandler = ViewClickHandler(
            listener as PlaylistSelectionCallback,
            playlist,
            29
        )
        infoHolder.rootView!!.setOnClickListener(rootClickHandler)
    }
}
