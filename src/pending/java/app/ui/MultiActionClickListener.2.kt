// Parked part of app.ui.MultiActionClickListener: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of MultiActionClickListener when its target compiles.
import android.app.Dialog
import app.browse.FilmRowAdapter
import app.remote.ActionRowViews
import app.remote.KeyRowViews
import app.settings.PlayerSettings
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.PreferencesFragment
import com.albevo.wave_iptv.ProgramGuideFragment
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.entity.GroupEntity

// in: override fun onClick(v: View) {
            0 -> {
                // Action 0 requires owner to be a FilmItemAdapter. Its selection is cleared before
                // the click is reported. Extra is the clicked View and goes with payload to
                // onFilmClicked, which is skipped when clickListener is null.
                val adapter = owner as FilmItemAdapter
                adapter.clearSelection()
                adapter.clickListener?.onFilmClicked(extra as View, payload)
            }

// in: override fun onClick(v: View) {
            1 -> {
                // Action 1 is the one the secondary constructor sets. Owner is the
                // GlobalSearchAdapter and extra is the view holder, whose adapterPosition is only
                // logged. Payload is the item handed to onItemClicked.
                val adapter = owner as GlobalSearchAdapter
                Log.d(
                    "GlobalSearchAdapter",
                    "OnClickListener attach\u00e9 et appel\u00e9 pour position " + (extra as GlobalSearchViewHolder).adapterPosition
                )
                adapter.onItemClicked(payload)
            }

// in: override fun onClick(v: View) {
            2 -> {
                // Action 2 does nothing when the adapter has no groupListener. Otherwise payload
                // is a GroupEntity that supplies the id, and extra is the group name as a String.
                val groupListener = (owner as GroupAdapter).groupListener
                if (groupListener != null) {
                    val groupId = (payload as GroupEntity).id
                    val groupName = extra as String
                    val activity = groupListener.activity
                    // The name is stored and loading is shown on the calling thread before
                    // GroupContentLoader is queued on backgroundExecutor. The indicator is
                    // therefore up before the loader can start.
                    activity.selectedGroupName = groupName
                    activity.loadingState.showLoading()
                    activity.backgroundExecutor.execute(GroupContentLoader(activity, groupId, groupName))
                }
            }

// in: override fun onClick(v: View) {
            3 -> {
                (owner as PreferencesFragment).requireContext().getSharedPreferences("wave_iptv_prefs", 0).edit()
                    .putBoolean("postponed_language_" + (payload as String), true).apply()
                (extra as androidx.appcompat.app.AlertDialog).dismiss()
            }

// in: override fun onClick(v: View) {
            4 -> {
                // Action 4 reads a FilterOption list from payload and preselects the fragment's
                // currentDayIndex. FilterSelectionCallback receives that index, the fragment,
                // extra as a View, the same list and the mode value 0.
                val fragment = owner as ProgramGuideFragment
                @Suppress("UNCHECKED_CAST")
                val dayFilterOptions = payload as ArrayList<FilterOption>
                val selectedIndex = fragment.currentDayIndex
                val context = v.context
                val title = fragment.getString(R.string.programguide_day_selector_title)
                // The titles keep the order of dayFilterOptions, so position i in titles and
                // element i of the list describe the same option.
                val titles = dayFilterOptions.map { it.displayTitle }
                ProgramGuideFragment.showFilterSelector(
                    context, title, titles, selectedIndex,
                    FilterSelectionCallback(selectedIndex, fragment, extra as View, dayFilterOptions, 0)
                )
            }

// in: override fun onClick(v: View) {
            5 -> {
                // Action 5 follows the same path for time-of-day options. It preselects
                // currentTimeOfDayIndex and passes the mode value 1 to FilterSelectionCallback.
                val fragment = owner as ProgramGuideFragment
                @Suppress("UNCHECKED_CAST")
                val timeOfDayFilterOptions = payload as List<FilterOption>
                val selectedIndex = fragment.currentTimeOfDayIndex
                val context = v.context
                val title = fragment.getString(R.string.programguide_day_time_selector_title)
                val titles = timeOfDayFilterOptions.map { it.displayTitle }
                ProgramGuideFragment.showFilterSelector(
                    context, title, titles, selectedIndex,
                    FilterSelectionCallback(selectedIndex, fragment, extra as View, timeOfDayFilterOptions, 1)
                )
            }

// in: override fun onClick(v: View) {
            6 -> {
                // Actions 6 to 8 go to RemoteControlMappingFragment. Payload is a row item whose
                // mapping is edited, and extra holds that row's views: KeyRowViews for keys and
                // shortcuts, ActionRowViews for actions.
                val fragment = owner as RemoteControlMappingFragment
                fragment.editKeyMapping((payload as KeyMappingItem).mapping, extra as KeyRowViews)
            }

// in: override fun onClick(v: View) {
            7 -> {
                val fragment = owner as RemoteControlMappingFragment
                fragment.editShortcutMapping((payload as ShortcutMappingItem).mapping, extra as KeyRowViews)
            }

// in: override fun onClick(v: View) {
            8 -> {
                val fragment = owner as RemoteControlMappingFragment
                fragment.editActionMapping((payload as ActionMappingItem).mapping, extra as ActionRowViews)
            }

// in: override fun onClick(v: View) {
            9 -> {
                val activity = owner as VideoPlayerActivity
                val checked = (payload as Switch).isChecked
                // Action 9 acts only when the switch differs from passthroughEnabled. The dialog
                // in extra is dismissed in every case.
                if (checked != activity.passthroughEnabled) {
                    // The capabilities are read fresh. If the read throws, the warning is logged,
                    // they become null and the toggle continues.
                    try {
                        activity.audioCapabilities = AudioCapabilities.getCapabilities(activity)
                    } catch (e: Exception) {
                        Log.w(
                            "VideoPlayerActivity",
                            "Impossible de rafra\u00eechir les capacit\u00e9s audio avant changement de passthrough",
                            e
                        )
                        activity.audioCapabilities = null
                    }
                    // Only enabling passes the capabilities through withPassthroughEncodings.
                    // Disabling keeps the fresh value, or null.
                    if (checked) {
                        activity.audioCapabilities = VideoPlayerActivity.withPassthroughEncodings(activity.audioCapabilities)
                    }
                    // The change flag, the stored setting and passthroughEnabled are all updated
                    // before releasePlayer, so they agree when restartPlayer runs with the reason
                    // passthrough-toggle.
                    activity.audioConfigChanged = true
                    PlayerSettings.getInstance(activity).setAudioPassthrough(checked)
                    activity.passthroughEnabled = checked
                    activity.releasePlayer()
                    Toast.makeText(activity, activity.getString(R.string.audio_passthrough_restart_notice), Toast.LENGTH_SHORT)
                        .show()
                    activity.restartPlayer("passthrough-toggle")
                }
                (extra as androidx.appcompat.app.AlertDialog).dismiss()
            }

// in: override fun onClick(v: View) {
            10 -> {
                val tv = owner as VideoPlayerActivity_TV
                // Action 10 takes the first element of the LongArray payload, normalizes it with
                // normalizeDuration and stores the result as selectedDuration.
                tv.selectedDuration = VideoPlayerActivity_TV.normalizeDuration((payload as LongArray)[0])
                // Removing durationRunnable from the handler means no queued run of it happens
                // after this explicit choice. Clearing durationPending keeps the flag consistent
                // with that.
                tv.handler.removeCallbacks(tv.durationRunnable)
                tv.durationPending = false
                tv.applyDuration(tv.selectedDuration)
                tv.updateDurationLabel()
                (extra as androidx.appcompat.app.AlertDialog).dismiss()
            }

// in: override fun onClick(v: View) {
            11 -> {
                val tv = owner as VideoPlayerActivity_TV
                val checked = (payload as Switch).isChecked
                // Action 11 changes nothing when the switch matches passthroughEnabled. The dialog
                // in extra is dismissed in every case.
                if (checked != tv.passthroughEnabled) {
                    // If passthroughSupported is already false, enabling is refused with a long
                    // toast and the stored setting is left alone. Disabling always goes on to the
                    // recheck.
                    if (!tv.passthroughSupported && checked) {
                        Toast.makeText(tv, tv.getString(R.string.audio_passthrough_toggle_error), Toast.LENGTH_LONG).show()
                    } else {
                        try {
                            tv.audioCapabilities = AudioCapabilities.getCapabilities(tv)
                        } catch (e: Exception) {
                            Log.w(
                                "VideoPlayerActivity_TV",
                                "Impossible de rafra\u00eechir les capacit\u00e9s audio avant changement de passthrough",
                                e
                            )
                            tv.audioCapabilities = null
                        }
                        // Support is recomputed. It is true as soon as any entry of
                        // PASSTHROUGH_ENCODINGS passes supportsEncoding, an exception from a
                        // single check is skipped, and null capabilities give false. For example,
                        // if the first encoding throws and the second is supported, supported
                        // becomes true and the loop stops there.
                        val capabilities = tv.audioCapabilities
                        // Le passthrough est possible si au moins un encodage est pris en charge
                        var supported = false
                        if (capabilities != null) {
                            for (encoding in VideoPlayerActivity_TV.PASSTHROUGH_ENCODINGS) {
                                try {
                                    if (capabilities.supportsEncoding(encoding)) {
                                        supported = true
                                        break
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        }
                        // The recomputed value is stored even when disabling, so a later enable
                        // attempt meets the early check with the current answer.
                        tv.passthroughSupported = supported
                        // If enabling fails the recheck, false is stored and the player is not
                        // restarted. Otherwise the choice is stored and the player is restarted
                        // without a reason argument.
                        if (checked && !supported) {
                            Toast.makeText(tv, tv.getString(R.string.audio_passthrough_toggle_error), Toast.LENGTH_LONG).show()
                            PlayerSettings.getInstance(tv).setAudioPassthrough(false)
                            tv.passthroughEnabled = false
                        } else {
                            PlayerSettings.getInstance(tv).setAudioPassthrough(checked)
                            tv.passthroughEnabled = checked
                            Toast.makeText(tv, tv.getString(R.string.audio_passthrough_restart_notice), Toast.LENGTH_SHORT).show()
                            tv.restartPlayer()
                        }
                    }
                }
                (extra as androidx.appcompat.app.AlertDialog).dismiss()
            }

// in: override fun onClick(v: View) {
            12 -> {
                // Action 12 first closes the Dialog held in payload. It then plays extra, a
                // ChaineTVEntity, through the adapter's host, which must be a
                // VideoPlayerActivity_TV.
                val adapter = owner as ChannelListAdapter
                (payload as Dialog).dismiss()
                (adapter.host as VideoPlayerActivity_TV).playChannel(extra as ChaineTVEntity)
            }

// in: override fun onClick(v: View) {
            13 -> {
                // Action 13 does the same as action 0, but with a FilmRowAdapter as owner.
                val adapter = owner as FilmRowAdapter
                adapter.clearSelection()
                adapter.clickListener?.onFilmClicked(extra as View, payload)
            }

// in: class body of MultiActionClickListener
    constructor(holder: GlobalSearchViewHolder, adapter: GlobalSearchAdapter, item: Any?) {
        // Builds an action 1 listener from a search result. Each field gets exactly the type that
        // action 1 casts it to: the adapter as owner, the holder as extra and the item as payload.
        action = 1
        owner = adapter
        extra = holder
        payload = item
    }
