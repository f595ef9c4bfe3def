/*
 * Keeps the group's channels in the channels list, which the adapter draws directly;
 * reloadChannels fills it from the database when the view is created. Every action follows one
 * path through store. The DAO write runs on the IO dispatcher, and only if it throws nothing are
 * the in-memory entities changed and ACTION_CHANNEL_METADATA_CHANGED broadcast with the playlist
 * and group ids. Either way the list is redrawn and the button labels are refreshed. The user and
 * playlist ids are read from the session on the main thread and handed to the IO work as plain
 * values. Renaming is gated by BillingHelper; without a purchase the hint goes to the parent
 * management fragment.
 */
package com.albevo.wave_iptv

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.BillingHelper
import app.data.SessionManager2
import broadcast.BroadcastHelper
import com.google.android.material.textfield.TextInputEditText
import com.myapp.wave.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The channels of one live group (argument arg_group_id) in their guide order: a click hides or
 * shows a channel, "Hide all"/"Show all" the whole group, the sort button orders them A-Z or Z-A,
 * and a long click renames one (Premium). Each change is stored and broadcast so the guide follows.
 */
class ChannelVisibilityListFragment : Fragment() {
    lateinit var chaineTVDao: ChaineTVDao
    val channels = ArrayList<ChaineTVEntity>()
    /**
     * Stays -1 when the arg_group_id argument is missing, and the group queries then receive -1.
     */
    var groupId = -1L
    /**
     * Starts false, so the first press of the sort button calls sortChannels(true) and sorts A-Z.
     * The button's label names the order the next press will give.
     */
    var sortAscending = false
    lateinit var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
    lateinit var toggleAllButton: Button
    lateinit var sortButton: Button
    /**
     * Null when the fragment is not a child of ChannelVisibilityManagementFragment; the premium
     * hint is then skipped.
     */
    val managementFragment get() = parentFragment as? ChannelVisibilityManagementFragment
    val userId get() = SessionManager2.getInstance(requireContext()).getCurrentUserId()
    val playlistId get() = SessionManager2.getInstance(requireContext()).getCurrentPlaylistId()

    fun hasPremium() = BillingHelper.getInstance(requireContext()).hasPurchase()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_channel_visibility_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        chaineTVDao = AppDatabase.getInstance(requireContext())!!.getChaineTVDao()
        groupId = arguments?.getLong("arg_group_id", -1L) ?: -1L
        adapter = Adapter()
        view.findViewById<RecyclerView>(R.id.channelVisibilityList)!!.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@ChannelVisibilityListFragment.adapter
        }
        toggleAllButton = view.findViewById<Button>(R.id.btnToggleAllChannels)!!
        // Hides the group when at least one channel is visible and shows it when all are hidden.
        // With three channels of which one is visible, the press hides all three. An empty list
        // gives false, a show-all write.
        toggleAllButton.setOnClickListener { setAllHidden(channels.any { !it.isHidden }) }
        sortButton = view.findViewById<Button>(R.id.btnSortChannels)!!
        sortButton.setOnClickListener { sortChannels(!sortAscending) }
        reloadChannels()
    }

    fun reloadChannels() {
        val user = userId
        val playlist = playlistId
        // Tied to the view's lifecycle, so a load still running when the view is destroyed is
        // cancelled before it touches the adapter.
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) { chaineTVDao.getGroupChannelsOrdered(user, playlist, groupId) }
            // Cleared and refilled rather than replaced, because the adapter reads this same list
            // object.
            channels.clear()
            channels.addAll(loaded)
            adapter.notifyDataSetChanged()
            updateToggleState()
        }
    }

    fun updateToggleState() {
        toggleAllButton.setText(if (channels.any { !it.isHidden }) R.string.btn_hide_all_channels else R.string.btn_show_all_channels)
        sortButton.setText(if (sortAscending) R.string.button_channel_sort_alpha_za else R.string.button_channel_sort_alpha_az)
    }

    /** Runs the DAO work off the main thread, then refreshes the list and tells the guide; a failure shows the error toast. */
    private fun store(work: () -> Unit, done: () -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch {
            // runCatching turns any exception from the DAO work into a failure, so a failed write
            // changes nothing in memory and only the toast appears.
            if (withContext(Dispatchers.IO) { runCatching(work).isSuccess }) {
                done()
                BroadcastHelper.getInstance(requireContext()).sendBroadcast(Intent("com.albevo.wave_iptv.ACTION_CHANNEL_METADATA_CHANGED")
                    .putExtra("extra_playlist_id", playlistId).putExtra("extra_group_id", groupId))
            } else {
                Toast.makeText(requireContext(), R.string.toast_channel_toggle_error, Toast.LENGTH_SHORT).show()
            }
            // Runs on success and failure alike, so a row whose switch the user flipped is redrawn
            // from the entity's state.
            adapter.notifyDataSetChanged()
            updateToggleState()
        }
    }

    fun toggleChannel(position: Int) {
        // getOrNull guards against RecyclerView.NO_POSITION (-1), which bindingAdapterPosition
        // returns for a holder no longer bound.
        val channel = channels.getOrNull(position) ?: return
        val hidden = !channel.isHidden
        val user = userId
        val playlist = playlistId
        // The entity is flipped only in the success callback, after the write has gone through.
        store({ chaineTVDao.setChannelHidden(user, channel.id, playlist, hidden) }) { channel.isHidden = hidden }
    }

    fun setAllHidden(hidden: Boolean) {
        val user = userId
        val playlist = playlistId
        store({ chaineTVDao.setGroupHidden(user, playlist, groupId, hidden) }) {
            channels.forEach { it.isHidden = hidden }
            Toast.makeText(requireContext(), if (hidden) R.string.toast_channels_hidden else R.string.toast_channels_shown, Toast.LENGTH_SHORT).show()
        }
    }

    /** Orders the group's channels by name and stores that order as their guide order. */
    fun sortChannels(ascending: Boolean) {
        // Names compare case-insensitively, and a null display name counts as empty. For example,
        // "bbc", "Arte" and "canal" sort A-Z to Arte, bbc, canal and receive display orders 0, 1,
        // 2; Z-A reverses that.
        val comparator = compareBy<ChaineTVEntity, String>(String.CASE_INSENSITIVE_ORDER) { it.displayName ?: "" }
        // sortedWith builds a new list, so channels keeps its old order until all the writes
        // succeed.
        val sorted = channels.sortedWith(if (ascending) comparator else comparator.reversed())
        val user = userId
        val playlist = playlistId
        // One write per channel. If one throws, the earlier ones stay written while the in-memory
        // order and sortAscending stay as they were.
        store({ sorted.forEachIndexed { i, c -> chaineTVDao.updateDisplayOrder(c.id, i, user, playlist) } }) {
            sortAscending = ascending
            sorted.forEachIndexed { i, c -> c.displayOrder = i }
            channels.clear()
            channels.addAll(sorted)
        }
    }

    fun showRenameDialog(position: Int) {
        val channel = channels.getOrNull(position) ?: return
        // Without a purchase the rename dialog never opens; the parent shows the premium hint and
        // its hint view is marked activated.
        if (!hasPremium()) {
            managementFragment?.showHint(R.string.help_channel_visibility_premium)
            managementFragment?.hintView?.isActivated = true
            return
        }
        val content = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_custom_group_text_input, null)
        val input = content.findViewById<TextInputEditText>(R.id.dialogInputEditText)!!
        // Starts from the displayed name, which is the custom one when set.
        input.setText(channel.displayName)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_rename_channel)
            .setView(content)
            .setPositiveButton(R.string.btn_renommer) { _, _ -> renameChannel(channel, input.text?.toString()?.trim() ?: "") }
            .setNegativeButton(R.string.text_annuler, null)
            .show()
    }

    /** Stores the channel's new name; a blank name gives the provider's name back. */
    fun renameChannel(channel: ChaineTVEntity, name: String) {
        val user = userId
        val playlist = playlistId
        // Example: the input "  " trims to empty, so null is stored and customName becomes empty.
        // getDisplayName then falls back to the provider's name, matching the stored state.
        store({ chaineTVDao.updateCustomName(name.ifBlank { null }, user, channel.id, playlist) }) { channel.customName = name }
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = channels.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_visibility, parent, false)
            val holder = object : RecyclerView.ViewHolder(view) {}
            // Listeners are set once per holder and read bindingAdapterPosition at click time, so
            // they follow whichever row a recycled holder currently shows.
            view.setOnClickListener { toggleChannel(holder.bindingAdapterPosition) }
            view.setOnLongClickListener { showRenameDialog(holder.bindingAdapterPosition); true }
            // The switch takes clicks itself, so it gets its own listener. After store, the rebind
            // sets it back from isHidden, so a failed write undoes the flip.
            view.findViewById<View>(R.id.switchChannelVisibility)!!.setOnClickListener { toggleChannel(holder.bindingAdapterPosition) }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val channel = channels[position]
            val view = holder.itemView
            view.findViewById<TextView>(R.id.textChannelName)!!.text = channel.displayName
            view.findViewById<TextView>(R.id.textChannelStatus)!!
                .setText(if (channel.isHidden) R.string.text_channel_hidden else R.string.text_channel_visible)
            // Checked means visible.
            view.findViewById<SwitchCompat>(R.id.switchChannelVisibility)!!.isChecked = !channel.isHidden
        }
    }
}
