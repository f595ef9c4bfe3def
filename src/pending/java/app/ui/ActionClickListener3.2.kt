// Parked part of app.ui.ActionClickListener3: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of ActionClickListener3 when its target compiles.
import android.util.Log
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.ProgramGuideFragment
import com.albevo.wave_iptv.RemoteControlMappingFragment
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import app.search.SearchKeywordsHolder
import app.search.SearchKeywordsOwner
import app.iptv.util.ItemClickCallback
import app.iptv.util.ObjectHolder
import app.iptv.util.OptionItem
import app.customgroups.AddClickListener
import app.items.CategoryItem
import app.items.ChannelItem
import app.groups.GroupClickCallback

// in: override fun onClick(view: View?) {
            0 -> {
                val fragment = host as ProgramGuideFragment
                val item = payload as ProgramGuideSchedule
                ProgramGuideState.selectedSchedule = item
                fragment.onScheduleSelected(item)
            }


// in: override fun onClick(view: View?) {
            1 -> {
                val adapter = host as ProgramListAdapter2
                val holder = payload as ItemViewHolder2
                // The holder can be detached or mid-rebind, which gives NO_POSITION; clicks in
                // that state are ignored.
                val pos = holder.bindingAdapterPosition
                if (adapter.programClickListener != null && pos != RecyclerView.NO_POSITION) {
                    val item = adapter.getItemAt(pos) as EpgProgram
                    val now = System.currentTimeMillis()
                    // Recomputed at click time over the half-open range start <= now < end, so a
                    // program ending exactly now is no longer current.
                    item.isCurrent = item.startMs <= now && now < item.endMs
                    val popup = adapter.programClickListener as EpgPopupHelper
                    val activity = popup.activity
                    activity.hideChannelList()
                    // Only programs that have already ended can be replayed; a program not yet
                    // started falls through to the not-available toast.
                    var replayOk = System.currentTimeMillis() > item.endMs
                    if (item.isCurrent) {
                        val channel = activity.currentChannel
                        if (channel != null) {
                            activity.switchToChannel(channel)
                        } else {
                            Log.e("VideoPlayerActivity_TV", "ProgramList click (current program): currentChannelEntity est null, impossible de lancer le direct.")
                            androidx.media3.transformer.i_2.t(activity, R.string.toast_erreur_chane_active_non, activity, 0)
                        }
                    } else if (replayOk) {
                        val channel = activity.currentChannel
                        if (channel != null && channel.supportsReplay()) {
                            activity.playTimeshift(item)
                        } else {
                            Toast.makeText(activity, R.string.replay_not_available, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        androidx.media3.transformer.i_2.t(activity, R.string.toast_ce_programme_n_est_pas_encore_disponible, activity, 0)
                    }
                }
            }


// in: override fun onClick(view: View?) {
            3 -> (host as RemoteControlMappingFragment).onKeyRowClick(payload as PlayerKeyRow)

// in: override fun onClick(view: View?) {
            4 -> (host as RemoteControlMappingFragment).onViewRegistryClick(payload as ViewRegistry)

// in: override fun onClick(view: View?) {
            5 -> (host as RemoteControlMappingFragment).onSectionClick(payload as SectionState)

// in: override fun onClick(view: View?) {
            6 -> (host as SerieDetailsActivity).playEpisode((payload as EpisodeEntity))

// in: override fun onClick(view: View?) {
            11 -> {
                val tv = host as VideoPlayerActivity_TV
                tv.isReturningFromBackground = false
                tv.controlsLocked = false
                (payload as androidx.appcompat.app.AlertDialog).dismiss()
            }


// in: override fun onClick(view: View?) {
            13 -> {
                val listener = (host as SearchKeywordsOwner).parent.listener
                // With no listener set, the click does nothing; otherwise the keyword is set as
                // the query and submitted.
                if (listener != null) {
                    (listener as KeywordClickHandler).host.searchBar.setQuery((payload as String), true)
                }
            }


// in: override fun onClick(view: View?) {
            14 -> {
                (host as DeferredAction).run()
                // The single-slot array may still hold null if the dialog was never stored; the
                // action runs either way.
                val dialogRef = payload as Array<AlertDialog?>
                if (dialogRef[0] != null) dialogRef[0]!!.dismiss()
            }


// in: override fun onClick(view: View?) {
            15 -> (host as ItemClickCallback).invoke((payload as OptionItem).offsetMinutes, payload.isSystem)

// in: override fun onClick(view: View?) {
            16 -> (host as CustomGroupManagementActivity).onGroupViewClick((payload as TextView))

// in: override fun onClick(view: View?) {
            18 -> {
                val adapter = host as MultiViewAdapter
                (adapter.listener as AddClickListener).invoke((payload as CategoryItem))
            }


// in: override fun onClick(view: View?) {
            19 -> {
                val holder = host as ChannelListHolder
                (holder.onItemClick as (ChannelItem) -> Unit).invoke((payload as ChannelItem))
            }


// in: override fun onClick(view: View?) {
            else -> (host as GroupClickCallback).invoke((payload as GroupEntity))
