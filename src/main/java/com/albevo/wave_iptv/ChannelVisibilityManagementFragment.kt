/*
 * Loads the current playlist's groups of type LIVE into groups, which a horizontal adapter draws
 * as tabs, and selects the first once they are loaded. selectGroup records the group id that marks
 * the activated tab, scrolls the row, and swaps in a new ChannelVisibilityListFragment for that
 * group through the child fragment manager. The hint view is shared: this fragment writes the
 * no-group hint, and the child list reaches the view through parentFragment for its premium hint.
 */
package com.albevo.wave_iptv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.o_2
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.SessionManager2
import com.albevo.wave_iptv.entity.GroupEntity
import com.myapp.wave.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings drawer's channel management section: the live groups in a row, the chosen one
 * centred (o_2 kind 5); below, its channels (a ChannelVisibilityListFragment), where they are
 * hidden, sorted and renamed.
 */
class ChannelVisibilityManagementFragment : Fragment() {
    val groups = ArrayList<GroupEntity>()
    /**
     * -1 until a group is selected; onBindViewHolder compares each group's id with it to mark the
     * activated tab.
     */
    var selectedGroupId = -1L
    var hintView: TextView? = null
    lateinit var groupAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
    lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_channel_visibility_management, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        hintView = view.findViewById<TextView>(R.id.channelVisibilityHint)!!
        groupAdapter = Adapter()
        recyclerView = view.findViewById<RecyclerView>(R.id.channelGroupList)!!
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = groupAdapter
        // Read on the main thread before the IO work, since requireContext needs the fragment
        // attached.
        val playlistId = SessionManager2.getInstance(requireContext()).getCurrentPlaylistId()
        val database = AppDatabase.getInstance(requireContext())!!
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) { database.getGroupDao().findByPlaylistAndType(playlistId, "LIVE") }
            groups.clear()
            groups.addAll(loaded)
            groupAdapter.notifyDataSetChanged()
            // With no LIVE group no child list is added, and only the hint shows.
            if (groups.isEmpty()) showHint(R.string.help_channel_visibility_no_group) else selectGroup(0)
        }
    }

    fun showHint(text: Int) {
        hintView?.setText(text)
    }

    /** Shows the channels of the group at the position in the right-hand list. */
    fun selectGroup(position: Int) {
        // getOrNull drops NO_POSITION (-1) from a click on an unbound holder.
        val group = groups.getOrNull(position) ?: return
        selectedGroupId = group.id
        // Every tab is rebound so the previous one loses its activated state.
        groupAdapter.notifyDataSetChanged()
        recyclerView.post(o_2(this, recyclerView.layoutManager, position, 5))
        // Each selection builds a fresh list fragment, which loads its channels anew. commitNow
        // carries out the replace at once instead of scheduling it.
        childFragmentManager.beginTransaction().replace(R.id.channelListContainer,
            ChannelVisibilityListFragment().apply { arguments = Bundle().apply { putLong("arg_group_id", group.id) } }).commitNow()
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = groups.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_group_setting, parent, false)
            // A tab of the row: as wide as its name.
            view.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            view.findViewById<View>(R.id.tvGroupName)!!.layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val holder = object : RecyclerView.ViewHolder(view) {}
            view.setOnClickListener { selectGroup(holder.bindingAdapterPosition) }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val group = groups[position]
            holder.itemView.isActivated = group.id == selectedGroupId
            // A blank custom name counts as none, so the original name shows.
            holder.itemView.findViewById<TextView>(R.id.tvGroupName)!!.text =
                group.customName?.takeIf { it.isNotBlank() } ?: group.originalName
        }
    }
}
