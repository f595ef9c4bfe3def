// Parked part of app.ui.ClickWrapperListener: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of ClickWrapperListener when its target compiles.
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.util.Log
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.RecyclerView
import app.data.SessionManager2
import app.util.BackupResult
import app.util.EpgTimeUtils
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.ChannelVisibilityManagementFragment
import com.albevo.wave_iptv.EPGGuideActivity
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.GlobalSearchActivity
import com.albevo.wave_iptv.ProfileSelectionActivity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.entity.PlaylistEntity
import java.time.LocalDate
import org.threeten.bp.LocalDate as ThreeTenLocalDate

// in: override fun onClick(view: View) {
            0 -> {
                // Hands a TimezoneItem of kind 0 to the manager's executor, so the work runs there
                // rather than inside the click, and dismisses the dialog at once without waiting
                // for it.
                val ct = this.target as ChannelFavManager
                this.extra as AppCompatAlertDialog
                val combinaison = TimezoneItem(ct, 0)
                ct.executor.execute(combinaison)
                this.extra.dismiss()
            }


// in: override fun onClick(view: View) {
            1 -> {
                val ct = this.target as GroupSelectViewHolder
                val extra = this.extra as GroupSelectAdapter
                // The holder's current position is checked against NO_POSITION and the list size,
                // so clicks during a rebind or after the list shrank are ignored.
                val afficherGroupes = ct.bindingAdapterPosition
                if (afficherGroupes != RecyclerView.NO_POSITION && afficherGroupes < extra.groups.size) {
                    val groupe = extra.groups[afficherGroupes]
                    // The selected id is set before onGroupClick runs, so the callback already
                    // finds the new selection in the adapter.
                    extra.selectedGroupId = groupe.id
                    extra.onGroupClick.invoke(groupe)
                }
            }


// in: override fun onClick(view: View) {
            2 -> {
                val ct = this.target as FilterDialogHelper
                this.extra as AlertDialog
                val listener = ct.listener
                if (listener != null) {
                    val activity = listener.activity
                    val history = activity.channelHistory
                    // Clearing and saving happen under the history object's lock, so other code
                    // synchronizing on it never sees a cleared but unsaved list.
                    synchronized(history) {
                        (history.value as MutableList<*>).clear()
                        history.save()
                    }
                    androidx.media3.transformer.i_2.t(
                        activity,
                        R.string.toast_historique_effac,
                        activity,
                        0
                    )
                    // The adapter refresh is posted to the UI thread with a snapshot of the
                    // cleared history, and only when both the history and historyAdapter exist.
                    val currentHistory = activity.channelHistory
                    if (currentHistory != null && activity.historyAdapter != null) {
                        val afficherGroupes = currentHistory.snapshot()
                        activity.runOnUiThread(PlayerUiRunnable(activity, afficherGroupes, 2))
                    }
                }
                // Dismissed even when there is no listener, so the button always closes the
                // dialog.
                this.extra.dismiss()
            }


// in: override fun onClick(view: View) {
            3 -> {
                val ct = this.target as ChannelNavigatorAdapter
                this.extra as ChannelViewHolder2
                val d = ct.activity
                if (d != null) {
                    val afficherGroupes = this.extra.bindingAdapterPosition
                    if (afficherGroupes != RecyclerView.NO_POSITION) {
                        val channel = ct.getItemAt(afficherGroupes) as ChaineTVEntity?
                        try {
                            val groupId = ct.groupId
                            // Records the group: a positive id resets the cache, ignoring errors,
                            // and is stored; -1 and -999 are both stored as -999; any other id,
                            // such as 0, leaves the stored group unchanged.
                            if (groupId > 0) {
                                try {
                                    CacheUtils.reset()
                                } catch (e: Exception) {
                                }
                                CacheUtils.setLastGroupId(ct.groupId)
                            } else if (groupId == -1L || groupId == -999L) {
                                // -999 is the favourites group id
                                CacheUtils.setLastGroupId(-999L)
                            }
                            if (channel != null) {
                                CacheUtils.setLastChannelId(channel.id.toString())
                            }
                        } catch (e: Exception) {
                        }
                        // Reached whatever the caching steps above throw, because their exceptions
                        // are swallowed; channel may be null here.
                        d.onChannelClick(channel, afficherGroupes)
                    }
                }
            }


// in: override fun onClick(view: View) {
            4 -> {
                val ct = this.target as ChannelVisibilityHolder
                this.extra as ChannelVisibilityViewHolder
                val d = ct.listener as ChannelVisibilityManagementFragment?
                if (d != null) {
                    // Forwarded only when the holder has a listener; the toggle gets the row's
                    // current position and false.
                    d.onChannelToggle(this.extra.bindingAdapterPosition, false)
                }
            }


// in: override fun onClick(view: View) {
            5 -> {
                val ct = this.target as VideoPlayerActivity_TV
                this.extra as LocalDate
                // Rebuilds the clicked java.time date field by field as a ThreeTen date, so it can
                // be compared with and stored in selectedEpgDate.
                val date = ThreeTenLocalDate.of(
                    this.extra.year,
                    this.extra.monthValue,
                    this.extra.dayOfMonth
                )
                // Clicking the date already shown moves focus into the programme list and posts
                // PlayerActionRunnable kind 1, but only when the adapter has items.
                if (date == ct.selectedEpgDate) {
                    val programsList = ct.programsList
                    if (programsList != null) {
                        val adapter = ct.programsAdapter
                        if (adapter != null && adapter.itemCount > 0) {
                            programsList.requestFocus()
                            programsList.post(PlayerActionRunnable(ct, 1))
                        }
                    }
                } else {
                    ct.selectedEpgDate = date
                    val adapter = ct.programsAdapter
                    if (adapter != null) {
                        val selectedDate = VideoPlayerActivity_TV.toJavaLocalDate(date)
                        adapter.selectedDate = selectedDate
                        // Dates other than today clear the highlighted row with -1; for today the
                        // existing selection is kept.
                        if (selectedDate != LocalDate.now()) {
                            adapter.selectedPosition = -1
                        }
                    }
                    // Loading needs a current channel; without one, a warning is logged, the list
                    // is emptied and hidden, and the btn_information_de_chaine_manquante text is
                    // shown instead.
                    val channel = ct.currentChannelEntity
                    if (channel != null) {
                        ct.loadProgramsForDate(channel, date)
                    } else {
                        Log.w(
                            "VideoPlayerActivity_TV",
                            "Cannot load programs for selected date: currentChannelEntity is null"
                        )
                        val programsAdapter = ct.programsAdapter
                        if (programsAdapter != null) {
                            programsAdapter.submitList(ArrayList())
                        }
                        val emptyText = ct.programsEmptyText
                        if (emptyText != null) {
                            emptyText.text =
                                ct.getString(R.string.btn_information_de_chaine_manquante)
                            emptyText.visibility = View.VISIBLE
                        }
                        val programsList = ct.programsList
                        if (programsList != null) {
                            programsList.visibility = View.GONE
                        }
                    }
                }
            }


// in: override fun onClick(view: View) {
            6 -> {
                val ct = this.target as ChannelListHolder
                val extra = this.extra as ChaineTVEntity
                val context = ct.context
                // Only an EPGGuideActivity context plays the channel; with any other context the
                // click does nothing.
                if (context is EPGGuideActivity) {
                    // Replacing the item, preparing and setting playWhenReady starts the stream as
                    // soon as the player has buffered enough of it.
                    context.player.setMediaItem(MediaItem.fromUri(extra.streamUrl))
                    context.player.prepare()
                    context.player.setPlayWhenReady(true)
                }
            }


// in: override fun onClick(view: View) {
            7 -> {
                val ct = this.target as AlertDialog
                val epg = this.extra as EpgFragment
                // The dialog is closed and the player released before finishAffinity; activity is
                // null once the fragment is detached, and then only those first two steps happen.
                ct.dismiss()
                epg.releasePlayer()
                val activity = epg.activity
                if (activity != null) {
                    activity.finishAffinity()
                }
            }


// in: override fun onClick(view: View) {
            8 -> {
                val epg = this.extra as ProgramGuideSchedule
                val ct = this.target as EpgFragment
                // The programme is handed on first and the details panel is closed after, so
                // onProgramSelected runs while the details are still open.
                ct.onProgramSelected(epg)
                ct.closeProgramDetails()
            }


// in: override fun onClick(view: View) {
            10 -> {
                val extra = this.extra as ChaineTVEntity?
                val ct = this.target as ChannelFavManager
                val context = ct.context
                val playerHost = ct.playerHost
                // Each step has its own try, so a failure in flagging, caching or broadcasting
                // never stops the channel switch at the end.
                try {
                    playerHost.activity.nextSwitchFromFavorites = true
                    Log.d(
                        "ChannelFavManager",
                        "[Fav-Click] markNextSwitchFromFavorites set, channelId=" + (if (extra != null) extra.id else -1)
                    )
                } catch (e: Exception) {
                }
                try {
                    // -999 is the favourites group id
                    CacheUtils.setLastGroupId(-999L)
                    if (extra != null) {
                        CacheUtils.setLastChannelId(extra.id.toString())
                    }
                    val identifiantListeLecture =
                        SessionManager2.getInstance(context.applicationContext).getCurrentPlaylistId()
                    val broadcastManager =
                        LocalBroadcastManager.getInstance(context.applicationContext)
                    // A local broadcast asks for an EPG preload of the current playlist with group
                    // -999, plus the channel id as a string when known; it is sent before the
                    // switch.
                    val intent =
                        Intent("com.albevo.wave_iptv.ACTION_PRELOAD_EPG")
                    intent.putExtra("extra_playlist_id", identifiantListeLecture)
                    intent.putExtra("extra_group_id", -999L)
                    if (extra != null) {
                        intent.putExtra("extra_channel_id", extra.id.toString())
                    }
                    broadcastManager.sendBroadcast(intent)
                    Log.d(
                        "ChannelFavManager",
                        "[Fav-Click] Broadcast preload sent for FAVORITES_GROUP_ID, playlist=$identifiantListeLecture"
                    )
                } catch (e: Exception) {
                }
                // extra may be null here; the switch and close run whatever happened in the try
                // blocks above.
                playerHost.activity.switchToChannel(extra)
                ct.close()
            }


// in: override fun onClick(view: View) {
            12 -> {
                val ct = this.target as FilmsGroupsAdapter
                this.extra as FilmsGroupViewHolder
                val afficherGroupes = this.extra.bindingAdapterPosition
                // Same guard as kind 1: NO_POSITION and positions past the group list are ignored.
                if (afficherGroupes != RecyclerView.NO_POSITION && afficherGroupes < ct.groups.size) {
                    val groupe = ct.groups[afficherGroupes]
                    ct.selectedGroupId = groupe.getId()
                    Log.d(
                        "FilmsGroupsAdapter",
                        "Groupe sélectionné (clic): " + groupe.getOriginalName() + " (ID: " + groupe.getId() + ")"
                    )
                    val listenerGroupe = ct.groupListener
                    if (listenerGroupe != null) {
                        // The listener's value must be a FilmsActivity; selectGroup receives the
                        // group, true, null, a FilmsGroupRunnable of kind 2 and a
                        // FilmsLoadCallback of kind 0.
                        val activity = listenerGroupe.value as FilmsActivity
                        val position = FilmsLoadCallback(0)
                        activity.selectGroup(
                            groupe,
                            true,
                            null,
                            FilmsGroupRunnable(activity, groupe, 2),
                            position
                        )
                    }
                    // Redraws the clicked row so it reflects the new selectedGroupId; this runs
                    // whether or not a listener exists.
                    ct.notifyItemChanged(afficherGroupes)
                }
            }


// in: override fun onClick(view: View) {
            13 -> {
                val ct = this.target as FilmItemHolder
                this.extra as FilmItemViewHolder
                val listener = ct.clickListener
                if (listener != null) {
                    // NO_POSITION is logged as an error, while other positions outside films are
                    // dropped without a log; nothing happens at all when there is no click
                    // listener.
                    val interpolation = this.extra.adapterPosition
                    if (interpolation != RecyclerView.NO_POSITION) {
                        if (interpolation >= 0 && interpolation < ct.films.size) {
                            listener.onFilmClick(interpolation)
                        }
                    } else {
                        Log.e("FilmsAdapter", "Position invalide (NO_POSITION) dans onClick")
                    }
                }
            }


// in: override fun onClick(view: View) {
            14 -> {
                val ct = this.target as GlobalSearchActivity
                val extra = this.extra as AlertDialog
                // The dialog closes before this activity and the ones below it in its task that
                // share its affinity finish.
                extra.dismiss()
                ct.finishAffinity()
            }


// in: override fun onClick(view: View) {
            15 -> {
                val ct = this.target as EpgPresenter
                // extra is passed on untyped, exactly as it was stored.
                ct.onItemClick(this.extra)
            }


// in: override fun onClick(view: View) {
            16 -> {
                val ct = this.target as ChannelListHolder
                // The listener's fields b and c are read as the EpgPresenter and the EPGEntity for
                // this row; a null listener makes the click do nothing.
                val programHost = ct.listener as androidx.media3.exoplayer.analytics.a_2?
                if (programHost != null) {
                    val presenter = programHost.b as EpgPresenter
                    val channel = this.extra as ChaineTVEntity
                    val timeshiftAvailable = channel.supportsTimeshift()
                    val now = System.currentTimeMillis()
                    val program = programHost.c as EPGEntity
                    // Start and end are parsed with EpgTimeUtils.parseToMillis and compared with
                    // the current clock; upcoming is checked first.
                    val upcoming = now < EpgTimeUtils.parseToMillis(program.startTime)
                    val ended = now > EpgTimeUtils.parseToMillis(program.endTime)
                    val context = presenter.context
                    // Upcoming programmes, and finished ones without timeshift, ask before opening the live channel
                    if (upcoming) {
                        // The message joins string resources with the title and the formatted
                        // start time; confirming runs ChannelDialogListener kind 2 and cancelling
                        // does nothing.
                        AppCompatAlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.dialog_programme_a_venir))
                            .setMessage(
                                context.getString(R.string.dialog_ce_programme) + program.title +
                                    context.getString(R.string.dialog_commencera) +
                                    EpgTimeUtils.formatTime(program.startTime) +
                                    context.getString(R.string.dialog_voulez_vous_ouvrir_la_chaine)
                            )
                            .setPositiveButton(
                                context.getString(R.string.dialog_ouvrir_la_chaine),
                                ChannelDialogListener(presenter, channel, 2)
                            )
                            .setNegativeButton(context.getString(R.string.text_annuler), null)
                            .show()
                    } else if (ended && !timeshiftAvailable) {
                        // Here the confirmation goes to ChannelDialogListener kind 3.
                        AppCompatAlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.dialog_timeshift_non_disponible))
                            .setMessage(context.getString(R.string.dialog_ce_programme_est_termine_et_cette_chaine_ne_prend))
                            .setPositiveButton(
                                context.getString(R.string.dialog_ouvrir_la_chaine_en_direct),
                                ChannelDialogListener(presenter, channel, 3)
                            )
                            .setNegativeButton(context.getString(R.string.text_annuler), null)
                            .show()
                    } else {
                        // Reached for a running programme, or an ended one on a timeshift channel:
                        // for a 20:00–21:00 show, a click at 20:30 passes null, while at 21:30 it
                        // passes the programme.
                        presenter.openChannel(channel, if (ended) program else null)
                    }
                }
            }


// in: override fun onClick(view: View) {
            17 -> {
                val extra = this.extra as GridChannelAdapter
                // Here target is the programme and extra the adapter; a null programme makes the
                // click do nothing.
                val epg0 = this.target as ProgramGuideSchedule?
                if (epg0 != null) {
                    Log.d("GridChannelAdapter", "Clicked on program: " + epg0.title + ", passing to listener")
                    extra.onProgramClick.invoke(epg0)
                }
            }


// in: override fun onClick(view: View) {
            18 -> {
                val ct = this.target as MiniListHolder
                // The listener must be both a Fragment and a MiniListCallback, and it receives the
                // holder's adapter position unchanged.
                val fragment = ct.listener as Fragment?
                if (fragment != null) {
                    (fragment as MiniListCallback).onMiniListItemClick((this.extra as MiniListViewHolder).adapterPosition)
                }
            }


// in: override fun onClick(view: View) {
            19 -> {
                val ct = this.target as GroupNavigatorAdapter
                this.extra as GroupViewHolder4
                val groupe = ct.activity
                if (groupe != null) {
                    val afficherGroupes = this.extra.bindingAdapterPosition
                    if (afficherGroupes != RecyclerView.NO_POSITION) {
                        // The row item must be a non-null GroupEntity or !! throws
                        // NullPointerException; onGroupClick receives the position and the group
                        // id.
                        val itemGroupe = (ct.getItemAt(afficherGroupes) as GroupEntity?)!!
                        if (itemGroupe.customName != null) itemGroupe.customName else itemGroupe.originalName
                        groupe.onGroupClick(afficherGroupes, itemGroupe.id)
                    }
                }
            }


// in: override fun onClick(view: View) {
            20 -> {
                val ct = this.target as NavigatorAdapter
                this.extra as MiniEpgViewHolder
                val activity = ct.activity
                if (activity != null) {
                    val afficherGroupes = this.extra.bindingAdapterPosition
                    if (afficherGroupes != RecyclerView.NO_POSITION) {
                        // Marks the row selected first, then handles the cache, then calls the
                        // activity.
                        ct.setSelectedPosition(afficherGroupes)
                        try {
                            // When a last group id is stored, it is stored again and a positive
                            // one also resets the cache; any exception is ignored so the click
                            // still reaches onProgramClick.
                            val timestampFin = CacheUtils.getLastGroupId()
                            if (timestampFin != null) {
                                CacheUtils.setLastGroupId(timestampFin)
                                if (timestampFin > 0) {
                                    CacheUtils.reset()
                                }
                            }
                        } catch (e: Exception) {
                        }
                        activity.onProgramClick(ct.getItemAt(afficherGroupes) as EPGEntity?, afficherGroupes)
                    }
                }
            }


// in: override fun onClick(view: View) {
            21 -> {
                val ct = this.target as PlaylistState
                // The state object is flipped first and the checkbox copies it, so the model holds
                // the value and the widget only mirrors it.
                ct.checked = !ct.checked
                (this.extra as CheckBox).isChecked = ct.checked
            }


// in: override fun onClick(view: View) {
            23 -> {
                val ct = this.target as PreferencesFragment
                // When the feature is locked, showFeatureLockedDialog is called with the presets
                // title and no picker is shown.
                if (!ct.isFeatureUnlocked) {
                    ct.showFeatureLockedDialog(ct.getString(R.string.prefs_presets))
                } else {
                    val items = arrayOf(
                        ct.getString(R.string.prefs_preset_default),
                        ct.getString(R.string.prefs_preset_exo),
                        ct.getString(R.string.prefs_preset_chrome),
                        ct.getString(R.string.prefs_preset_vlc)
                    )
                    val values = arrayOf(
                        "Wave-IPTV/1.0 ExoPlayer/Media3",
                        "ExoPlayer/Media3 (Android)",
                        "Mozilla/5.0 (Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome Mobile Safari/537.36",
                        "VLC/3.0.20 LibVLC/3.0.20"
                    )
                    AppCompatAlertDialog.Builder(ct.requireContext())
                        .setTitle(ct.getString(R.string.prefs_presets))
                        .setItems(items, androidx.media3.ui.o_2(this.extra as EditText, values, 4))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
            }

            // PreferencesFragment

// in: override fun onClick(view: View) {
            25 -> {
                var afficherGroupes = 0
                val digits = intArrayOf(90, 95, 98, 100)
                val labels = arrayOfNulls<String>(digits.size)
                val ct = this.target as PreferencesFragment
                this.extra as TextView
                val chiffre = IptvUtils.getWatchedThreshold(ct.requireContext())
                for (i in digits.indices) {
                    labels[i] = String.format(Locale.getDefault(), "%d%%", digits[i])
                    if (digits[i] == chiffre) {
                        afficherGroupes = i
                    }
                }
                val builder = AppCompatAlertDialog.Builder(ct.requireContext())
                builder.setTitle(R.string.prefs_watched_threshold_dialog)
                // ThresholdChoiceListener receives the fragment, the offered percentages, the
                // value view and 2; a stored threshold outside the list leaves 90% preselected.
                val choixCourant = ThresholdChoiceListener(
                    ct,
                    digits,
                    this.extra,
                    2
                )
                builder.setSingleChoiceItems(labels, afficherGroupes, choixCourant)
                builder.setNegativeButton(android.R.string.cancel, null).show()
            }


// in: override fun onClick(view: View) {
            26 -> {
                // The target must implement TimezoneSelectListener, or the cast throws on click.
                val extra = this.extra as TimezoneOption
                (this.target as TimezoneSelectListener).onTimezoneSelected(extra)
            }


// in: override fun onClick(view: View) {
            27 -> {
                val ct = this.target as ProfileSelectionActivity
                // Dismisses, then clears both the selected profile and the selected playlist;
                // setValue must run on the main thread, which is where click callbacks run.
                val extra = this.extra as AlertDialog
                extra.dismiss()
                val profileSelectionViewModel = ct.viewModel
                profileSelectionViewModel.selectedProfile.setValue(null)
                profileSelectionViewModel.selectedPlaylist.setValue(null)
            }


// in: override fun onClick(view: View) {
            28 -> {
                val listenerPast = this.target as PlaylistSelectListener?
                if (listenerPast != null) {
                    val selected = this.extra as PlaylistEntity?
                    val activity = listenerPast.activity
                    // Only a non-null selection changes the active playlist and sets RESULT_OK;
                    // either way the dialog in dialogHolder[0] is dismissed if it is present.
                    if (selected != null) {
                        activity.playlistStore.setActivePlaylist(selected.playlistId)
                        activity.setResult(Activity.RESULT_OK)
                    }
                    val dialog = listenerPast.dialogHolder[0]
                    dialog?.dismiss()
                }
            }


// in: override fun onClick(view: View) {
            else -> {
                // Any kind not matched by a branch lands here, so its target must be a
                // PlaylistSelectListener or null.
                val listenerPast = this.target as PlaylistSelectListener?
                if (listenerPast != null) {
                    val activity = listenerPast.activity
                    // Acts only when the value read through d() is non-null: a k_2 task built from
                    // the view model, the chosen playlist, that id and 8 runs on the view model's
                    // executor.
                    val sessionIdentifiantListeLecture =
                        activity.viewModel.pendingPlaylistId.d() as Long?
                    if (sessionIdentifiantListeLecture != null) {
                        val playlistPastViewModel = activity.viewModel
                        val playlistId: Long = sessionIdentifiantListeLecture
                        val r_searchVm = androidx.media3.exoplayer.video.k_2(
                            playlistPastViewModel,
                            this.extra as PlaylistEntity?,
                            playlistId,
                            8
                        )
                        playlistPastViewModel.executor.execute(r_searchVm)
                    }
                    val dialog = listenerPast.dialogHolder[0]
                    dialog?.dismiss()
                }
            }

// in: class body of ClickWrapperListener
    // kind 22
    constructor(fragment: PreferencesFragment, preferences: SharedPreferences, icon: ImageView) {
        // Keeps the preferences and the icon that branch 22 casts back.
        this.kind = 22
        this.target = preferences
        this.extra = icon
    }

    // kind 23
    constructor(fragment: PreferencesFragment, backup: BackupResult, userAgentField: EditText) {
        // Stores the fragment and the field that branch 23 reads.
        this.kind = 23
        this.target = fragment
        this.extra = userAgentField
    }

    // kind 20
    constructor(adapter: NavigatorAdapter, holder: MiniEpgViewHolder, program: EPGEntity) {
        // Stores the adapter and the holder that branch 20 casts back; the holder supplies the
        // clicked position.
        this.kind = 20
        this.target = adapter
        this.extra = holder
    }
