package com.albevo.wave_iptv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
 * The settings drawer's channel management section: the live groups on the left; the chosen
 * group's channels (a ChannelVisibilityListFragment) on the right, where they are hidden, sorted
 * and renamed.
 */
class ChannelVisibilityManagementFragment : Fragment() {
    val groups = ArrayList<GroupEntity>()
    var selectedGroupId = -1L
    var hintView: TextView? = null
    lateinit var groupAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_channel_visibility_management, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        hintView = view.findViewById<TextView>(R.id.channelVisibilityHint)!!
        groupAdapter = Adapter()
        view.findViewById<RecyclerView>(R.id.channelGroupList)!!.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = groupAdapter
        }
        val playlistId = SessionManager2.getInstance(requireContext()).getCurrentPlaylistId()
        val database = AppDatabase.getInstance(requireContext())!!
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) { database.getGroupDao().findByPlaylistAndType(playlistId, "LIVE") }
            groups.clear()
            groups.addAll(loaded)
            groupAdapter.notifyDataSetChanged()
            if (groups.isEmpty()) showHint(R.string.help_channel_visibility_no_group) else selectGroup(0)
        }
    }

    fun showHint(text: Int) {
        hintView?.setText(text)
    }

    /** Shows the channels of the group at the position in the right-hand list. */
    fun selectGroup(position: Int) {
        val group = groups.getOrNull(position) ?: return
        selectedGroupId = group.id
        groupAdapter.notifyDataSetChanged()
        childFragmentManager.beginTransaction().replace(R.id.channelListContainer,
            ChannelVisibilityListFragment().apply { arguments = Bundle().apply { putLong("arg_group_id", group.id) } }).commitNow()
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = groups.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_group_setting, parent, false)
            val holder = object : RecyclerView.ViewHolder(view) {}
            view.setOnClickListener { selectGroup(holder.bindingAdapterPosition) }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val group = groups[position]
            holder.itemView.isActivated = group.id == selectedGroupId
            holder.itemView.findViewById<TextView>(R.id.tvGroupName)!!.text =
                group.customName?.takeIf { it.isNotBlank() } ?: group.originalName
        }
    }
}
