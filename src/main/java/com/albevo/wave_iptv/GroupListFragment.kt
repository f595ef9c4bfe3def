/*
 * Shows the current playlist's live groups as a list in which a click or long click opens a rename
 * dialog and the Up and Down buttons swap a group with its neighbour. loadGroups fills the shared
 * groups list, and the inner Adapter reads that list directly, so every change to it is followed
 * by a notify call. moveGroup changes the list first and then writes the new order. renameGroup
 * writes to the database first and changes the entity only once that succeeds. Database work runs
 * on the IO dispatcher inside the view's lifecycle scope, and each stored change ends with a
 * broadcast that carries the playlist id.
 */
package com.albevo.wave_iptv

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.SessionManager2
import broadcast.BroadcastHelper
import com.albevo.wave_iptv.entity.GroupEntity
import com.google.android.material.textfield.TextInputEditText
import com.myapp.wave.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The active playlist's live groups in their guide order: a group is renamed (click or long click)
 * and moved with Up and Down. Each change is stored and broadcast so the guide follows.
 */
class GroupListFragment : Fragment() {
    /**
     * Set in onViewCreated. Any load or write before that throws, because the property is
     * lateinit.
     */
    lateinit var database: AppDatabase
    /**
     * The Adapter's only data source, kept in display order. Its rows are addressed by index in
     * this list.
     */
    val groups = ArrayList<GroupEntity>()
    /**
     * Serializes the display-order passes of quick successive moves, so the updateDisplayOrder
     * calls of two moves never interleave.
     */
    private val orderLock = Mutex()
    private lateinit var recyclerView: RecyclerView
    /**
     * Re-read from the session on every access. Because of requireContext it throws once the
     * fragment is detached.
     */
    private val playlistId get() = SessionManager2.getInstance(requireContext()).getCurrentPlaylistId()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_group_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The !! makes a missing database fail here, before any list work starts.
        database = AppDatabase.getInstance(requireContext())!!
        recyclerView = view.findViewById<RecyclerView>(R.id.groupRecyclerView)!!
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = Adapter()
        loadGroups()
    }

    fun loadGroups() {
        // The view's lifecycle scope cancels the load when the view is destroyed, so the adapter
        // is never refreshed after that.
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) { database.getGroupDao().findByPlaylistAndType(playlistId, "LIVE") }
            // The list is cleared and refilled on the main thread only after the query returns, so
            // the adapter never sees a half-filled list.
            groups.clear()
            groups.addAll(loaded)
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /** Moves the group one place up (-1) or down (+1) and stores the new order of every group. */
    fun moveGroup(position: Int, delta: Int) {
        // For example, position 3 with delta -1 gives target 2. Position 0 with delta -1 gives -1,
        // which is out of range and returns here. A row without a binding position (-1) is
        // rejected the same way.
        val target = position + delta
        if (position !in groups.indices || target !in groups.indices) return
        java.util.Collections.swap(groups, position, target)
        recyclerView.adapter?.notifyItemMoved(position, target)
        // Rebinds the two swapped rows starting at the lower index, so swapping rows 2 and 3
        // rebinds rows 2 and 3.
        recyclerView.adapter?.notifyItemRangeChanged(minOf(position, target), 2)
        // Copies the list so the coroutine writes the order as it was at this move, even if later
        // moves swap entries again before it runs.
        val order = ArrayList(groups)
        viewLifecycleOwner.lifecycleScope.launch {
            orderLock.withLock { withContext(Dispatchers.IO) {
                // Every group gets its index as its display order, not only the two swapped ones,
                // so the stored orders run 0 to n-1. For example, the group that moved from 3 to 2
                // is stored as 2. The in-memory order field is set to the same value.
                order.forEachIndexed { i, g -> database.getGroupDao().updateDisplayOrder(i, g.id); g.order = i }
            } }
            // Sent only after all order writes finish, so a receiver that reads the database sees
            // the new order.
            notifyGuide("com.albevo.wave_iptv.ACTION_GROUP_ORDER_CHANGED")
        }
    }

    fun showRenameDialog(position: Int) {
        // A stale or missing position opens no dialog.
        val group = groups.getOrNull(position) ?: return
        val content = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_custom_group_text_input, null)
        val input = content.findViewById<TextInputEditText>(R.id.dialogInputEditText)!!
        // Prefills the custom name. If that is null or blank, the provider's original name is used
        // instead.
        input.setText(group.customName?.takeIf { it.isNotBlank() } ?: group.originalName)
        // The entered text is trimmed, and null text becomes an empty string before it reaches
        // renameGroup.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.btn_renommer)
            .setView(content)
            .setPositiveButton(R.string.btn_renommer) { _, _ -> renameGroup(group, input.text?.toString()?.trim() ?: "") }
            .setNegativeButton(R.string.text_annuler, null)
            .show()
    }

    /** Stores the group's new name; a blank name gives the provider's name back. */
    fun renameGroup(group: GroupEntity, name: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            // runCatching turns a failed write into the error toast instead of a crash, and the
            // entity is then left unchanged.
            val ok = withContext(Dispatchers.IO) { runCatching { database.getGroupDao().updateCategoryName(group.id, name) }.isSuccess }
            if (!ok) {
                Toast.makeText(requireContext(), R.string.error_erreur_lors_du_renommage, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The name is set in memory only after the write succeeded. A blank name displays as
            // originalName because of the blank check in onBindViewHolder.
            group.customName = name
            // Looks the row up by its current index, because moves may have shifted the group
            // since the dialog opened.
            recyclerView.adapter?.notifyItemChanged(groups.indexOf(group))
            Toast.makeText(requireContext(), R.string.ui_groupe_renomm_avec_succs, Toast.LENGTH_SHORT).show()
            notifyGuide("com.albevo.wave_iptv.ACTION_GROUP_NAME_CHANGED")
        }
    }

    private fun notifyGuide(action: String) {
        BroadcastHelper.getInstance(requireContext()).sendBroadcast(Intent(action).putExtra("extra_playlist_id", playlistId))
    }

    /**
     * An inner class, so it reads the fragment's groups list and calls its rename and move
     * methods.
     */
    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = groups.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_group_setting, parent, false)
            // Listeners are set once per holder. They read bindingAdapterPosition at click time,
            // so they follow moves without being set again.
            val holder = object : RecyclerView.ViewHolder(view) {}
            view.setOnClickListener { showRenameDialog(holder.bindingAdapterPosition) }
            view.setOnLongClickListener { showRenameDialog(holder.bindingAdapterPosition); true }
            // The row layout is shared with GroupVisibilityListFragment, which shows switches
            // instead. Only the move buttons are made visible here.
            view.findViewById<View>(R.id.btnMoveUp)!!.apply { visibility = View.VISIBLE }
                .setOnClickListener { moveGroup(holder.bindingAdapterPosition, -1) }
            view.findViewById<View>(R.id.btnMoveDown)!!.apply { visibility = View.VISIBLE }
                .setOnClickListener { moveGroup(holder.bindingAdapterPosition, 1) }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val group = groups[position]
            holder.itemView.findViewById<TextView>(R.id.tvGroupName)!!.text =
                group.customName?.takeIf { it.isNotBlank() } ?: group.originalName
        }
    }
}
