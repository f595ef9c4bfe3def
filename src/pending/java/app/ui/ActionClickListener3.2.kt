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
            2 -> {
                val adapter = host as RelatedContentAdapter
                if (adapter.playerActivity != null) {
                    val activity = adapter.playerActivity
                    // A film counts as the same content only while a film is playing, and an
                    // episode only while an episode is playing, so a film and an episode never
                    // match.
                    val isSameContent: Boolean = if (payload is FilmEntity && activity.film != null) {
                        payload.id == activity.film!!.id
                    } else if (payload is EpisodeEntity) {
                        activity.episode != null && payload.id == activity.episode!!.id
                    } else {
                        false
                    }
                    if (isSameContent) {
                        Toast.makeText(activity, activity.getString(R.string.toast_contenu_deja_en_cours), Toast.LENGTH_SHORT).show()
                        activity.hideRelatedContentPanel()
                    } else {
                        // Progress is saved and the player stopped before the intent extras are
                        // overwritten, so the progress still belongs to the item being left.
                        activity.hideRelatedContentPanel()
                        activity.savePlaybackProgress()
                        activity.player?.stop()
                        val handler: Handler = activity.handler
                        if (payload is FilmEntity) {
                            val film = payload
                            // Episode extras are cleared so the reload does not treat the film as
                            // an episode.
                            activity.intent.removeExtra("episodeId")
                            activity.intent.removeExtra("serieId")
                            activity.intent.removeExtra("episodeTitle")
                            activity.intent.removeExtra("container_extension")
                            activity.intent.putExtra("filmId", film.id)
                            activity.intent.putExtra("filmName", film.name)
                            // Reuses the existing data bundle if there is one, otherwise starts a
                            // new one.
                            val b = activity.intent.getBundleExtra("data") ?: Bundle()
                            b.putString("filmName", film.name)
                            activity.intent.putExtra("data", b)
                            // A related item always starts from zero instead of resuming.
                            activity.intent.putExtra("should_resume", false)
                            activity.intent.putExtra("start_position", 0L)
                            handler.post(PlayerActionTask(activity, film, 19))
                        } else if (payload is EpisodeEntity) {
                            val episode = payload
                            activity.intent.removeExtra("filmId")
                            activity.intent.removeExtra("filmName")
                            activity.intent.removeExtra("data")
                            activity.intent.putExtra("episodeId", episode.id)
                            // Stays -1 when the series id is empty or not numeric; for example
                            // "42" gives 42 and "abc" gives -1.
                            var serieNumeric = -1
                            try {
                                val sid = episode.serieId
                                if (!sid.isEmpty()) {
                                    serieNumeric = sid.toInt()
                                }
                            } catch (_: NumberFormatException) {
                            }
                            activity.intent.putExtra("serieId", serieNumeric)
                            activity.intent.putExtra("episodeTitle", episode.title)
                            activity.intent.putExtra("container_extension", episode.containerExtension)
                            activity.intent.putExtra("should_resume", false)
                            activity.intent.putExtra("start_position", 0L)
                            handler.post(PlayerActivityTask(activity, 2))
                        } else {
                            androidx.media3.transformer.i_2.s(activity, R.string.toast_type_contenu_non_reconnu, activity, 0)
                        }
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
            10 -> {
                val activity = host as VideoPlayerActivity
                val audioOffset = activity.pendingAudioOffset
                // With passthrough on, the offset is not applied. The dialog is dismissed in every
                // case, including when applying fails.
                if (!activity.audioPassthroughEnabled) {
                    val player: Player? = activity.player
                    if (player != null && activity.audioDelayProcessor != null) {
                        try {
                            // Clamped so a negative position never reaches the seek arithmetic.
                            val now = Math.max(0L, player.currentPosition)
                            val wasPlaying = player.isPlaying
                            activity.audioDelayProcessor?.setDelay(audioOffset)
                            // Briefly change the speed and restore it so the new offset takes effect
                            val currentParams = player.playbackParameters
                            // The temporary speed is always different from the current one, so the
                            // change is not skipped as a no-op.
                            player.playbackParameters = PlaybackParameters(if (currentParams.speed == 1.0f) 1.01f else 1.0f, currentParams.pitch)
                            player.playbackParameters = currentParams
                            // Rewinds 500 ms, clamped at 0. For example, 300 gives 0 (a 300 ms
                            // seek), but 5 gives 0 with only a 5 ms gap, so no seek is done.
                            val restartPos = Math.max(0L, now - 500L)
                            if (Math.abs(now - restartPos) > 10) {
                                player.seekTo(restartPos)
                                // After 50 ms the task is given the original position captured
                                // before the rewind.
                                activity.handler.postDelayed(SeekRestoreTask(activity, now, 1), 50L)
                            }
                            player.playWhenReady = wasPlaying
                            // The key is the episode id for series, otherwise the film id when it
                            // is positive. For example, film 1234 is stored as "offset_1234"; with
                            // neither id, nothing is saved.
                            var itemId = if (activity.isSeries) activity.currentEpisodeId else null
                            if (itemId == null) {
                                itemId = if (activity.filmId > 0) activity.filmId.toString() else null
                            }
                            if (!itemId.isNullOrEmpty()) {
                                val editor: SharedPreferences.Editor = activity.getSharedPreferences("AudioOffsetPrefs", Context.MODE_PRIVATE).edit()
                                editor.putLong("offset_" + itemId, audioOffset)
                                editor.apply()
                            }
                            // A zero offset shows the reset message instead of the formatted
                            // value.
                            val message = if (audioOffset == 0L) activity.getString(R.string.toast_decalage_audio_reinitialise) else activity.getString(R.string.toast_decalage_audio_format, audioOffset)
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                        } catch (_: Exception) {
                            androidx.media3.transformer.i_2.s(activity, R.string.toast_erreur_lors_de_lapplication_du_decalage_audio, activity, 0)
                        }
                    }
                } else {
                    androidx.media3.transformer.i_2.s(activity, R.string.audio_passthrough_offset_unavailable, activity, 0)
                }
                (payload as androidx.appcompat.app.AlertDialog).dismiss()
            }


// in: override fun onClick(view: View?) {
            11 -> {
                val tv = host as VideoPlayerActivity_TV
                tv.isReturningFromBackground = false
                tv.controlsLocked = false
                (payload as androidx.appcompat.app.AlertDialog).dismiss()
            }


// in: override fun onClick(view: View?) {
            12 -> {
                val holder = host as SearchKeywordsHolder
                val res = ObjectHolder.getInstance(holder.context)
                val existing: Set<String> = HashSet()
                val prefs = res.primary as SharedPreferences
                // The set returned by getStringSet must not be modified, so a copy is edited. A
                // missing key gives an empty set.
                val keywords = LinkedHashSet<String>(prefs.getStringSet("search_keywords", existing)!!)
                keywords.remove(payload as String)
                prefs.edit().putStringSet("search_keywords", keywords).apply()
                val liveData = res.secondary as androidx.lifecycle.e0_2<List<String>>
                // Observers get a new list built from the updated keywords.
                liveData.k(java.util.ArrayList(keywords))
                holder.dialog.dismiss()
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
