// Parked part of app.ui.ActionClickListener2: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of ActionClickListener2 when its target compiles.
import android.app.Dialog
import android.content.DialogInterface
import androidx.media3.exoplayer.audio.i_2
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.PreferencesFragment
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import ga.ItemListAdapter
import app.iptv.util.ObjectHolder

// in: override fun onClick(view: View?) {
            0 -> {
                val holder = owner as FilmItemHolder
                if (holder.callback != null) {
                    if (arg1 as Boolean) {
                        val manager = FavoritesManager.getInstance(holder.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as FilmEntity).id, 2))
                    } else {
                        val manager = FavoritesManager.getInstance(holder.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as FilmEntity).id, 0))
                    }
                    (holder.callback as FilmsActivity).setFavoriteState(arg3, !(arg1 as Boolean))
                }
                // Runs even when no callback is set, so the item is redrawn either way.
                holder.refresh()
            }
            // Same as kind 0, but for a series id and with different task codes.

// in: override fun onClick(view: View?) {
            1 -> {
                val holder = owner as FilmItemHolder
                if (holder.callback != null) {
                    if (arg1 as Boolean) {
                        val manager = FavoritesManager.getInstance(holder.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as SerieEntity).id, 3))
                    } else {
                        val manager = FavoritesManager.getInstance(holder.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as SerieEntity).id, 5))
                    }
                    (holder.callback as FilmsActivity).setFavoriteState(arg3, !(arg1 as Boolean))
                }
                holder.refresh()
            }
            // Opens a time picker seeded with the stored selection. The 12/24-hour mode follows
            // IptvUtils.isTwentyFourHourTime for the given context.

// in: override fun onClick(view: View?) {
            2 -> {
                val fragment = owner as PlaylistSettingsFragment
                val selection = arg2 as TimeSelection
                val timeView = arg3 as TextView
                val listener = PlaylistTimeSetListener(fragment, selection, timeView)
                val hour = selection.hour
                val minute = selection.minute
                val context = arg1 as Context
                val twentyFour = IptvUtils.isTwentyFourHourTime(context)
                TimePickerDialog(context, listener, hour, minute, twentyFour).show()
            }
            // Accordion toggle. arg1 is the section, arg2 its arrow (rotated to 180 when opening,
            // 0 when closing), and arg3 the view the follow-up task is posted to.

// in: override fun onClick(view: View?) {
            3 -> {
                val fragment = owner as PlaylistSettingsFragment
                val section = arg1 as ViewGroup
                val visible = section.visibility == View.VISIBLE
                (arg2 as ImageView).animate().rotation(if (visible) 0.0F else 180.0F).setDuration(300L).start()
                if (visible) {
                    section.visibility = View.GONE
                    // Collapsing the options section also clears autoUpdateScheduled.
                    if (section == fragment.optionsContent) {
                        fragment.autoUpdateScheduled = false
                    }
                } else {
                    // Opening the update section while an update runs restores the last saved
                    // status text and progress from "IPTVPrefs". The isAdded and context checks
                    // come first because requireContext throws once the fragment is detached.
                    if (section == fragment.updateContent && fragment.isAdded && fragment.context != null) {
                        try {
                            fragment.autoUpdateScheduled = false
                            if (fragment.activity is SettingsActivity) {
                                val updateService: UpdateService? = (fragment.activity as SettingsActivity).updateService
                                if (updateService != null && updateService.isUpdating) {
                                    fragment.disableUpdateUi()
                                    val sharedPreferences: SharedPreferences =
                                        fragment.requireContext().getSharedPreferences("IPTVPrefs", 0)
                                    val string: String? = sharedPreferences.getString(
                                        "last_update_status",
                                        fragment.getString(R.string.btn_mise_a_jour_en_cours)
                                    )
                                    // Defaults to 0 when no progress has been saved yet.
                                    val progress: Int = sharedPreferences.getInt("last_update_progress", 0)
                                    val statusView: TextView? = fragment.statusText
                                    statusView?.setText(string)
                                    val progressView: ProgressBar? = fragment.progressBar
                                    progressView?.progress = progress
                                }
                            }
                        } catch (exception: Exception) {
                        }
                    }
                    // Only one section stays open: every other visible section is collapsed and
                    // its arrow reset to 0.
                    if (fragment.connectionContent != section && fragment.connectionContent.visibility == View.VISIBLE) {
                        fragment.connectionContent.visibility = View.GONE
                        fragment.connectionArrow.animate().rotation(0.0F).setDuration(300L).start()
                    }
                    if (fragment.updateContent != section && fragment.updateContent.visibility == View.VISIBLE) {
                        fragment.updateContent.visibility = View.GONE
                        fragment.updateArrow.animate().rotation(0.0F).setDuration(300L).start()
                    }
                    if (fragment.optionsContent != section && fragment.optionsContent.visibility == View.VISIBLE) {
                        fragment.optionsContent.visibility = View.GONE
                        fragment.optionsArrow.animate().rotation(0.0F).setDuration(300L).start()
                    }
                    section.visibility = View.VISIBLE
                    val target = arg3 as View
                    // Posted after the section is made visible, so the task runs after this click
                    // handler returns, on the view's message queue.
                    target.post(ViewActionTask(fragment, target, 6))
                }
            }
            // Applies the chosen language first, then closes the picker dialog.

// in: override fun onClick(view: View?) {
            4 -> {
                (owner as PreferencesFragment).changeLanguage(arg1 as String, arg2 as String)
                (arg3 as androidx.appcompat.app.AlertDialog).dismiss()
            }

// in: override fun onClick(view: View?) {
            5 -> {
                val waitSeconds = VideoPlayerActivity_TV.RATE_LIMIT_WAIT_SECONDS
                val context = owner as VideoPlayerActivity_TV
                val items = arrayOfNulls<String>(3)
                val selected = arg1 as IntArray
                val objectHolder = arg2 as ObjectHolder
                val modeView = arg3 as TextView
                // This task only runs through the dismiss listener, whether the dialog is closed
                // by a choice or by cancel.
                val dismissTask = i_2(23, context, selected, objectHolder, modeView)
                val builder = androidx.appcompat.app.AlertDialog.Builder(context, R.style.TransparentDialogTheme)
                items[0] = context.getString(R.string.hdr_mode_auto)
                items[1] = context.getString(R.string.hdr_mode_prefer_hdr)
                items[2] = context.getString(R.string.hdr_mode_force_sdr)
                // The stored mode is clamped to 0..2, so a bad value still selects an existing
                // item: 5 becomes 2 and -1 becomes 0.
                val max =
                    Math.max(
                        0,
                        Math.min((ObjectHolder.getInstance(context).primary as SharedPreferences).getInt("hdr_mode_tv", 0), 2)
                    )
                builder.setTitle(R.string.hdr_mode_title)
                builder.setSingleChoiceItems(items, max, ChoiceClickListener(context, 2))
                builder.setNegativeButton(R.string.ui_cancel, null as DialogInterface.OnClickListener?)
                val dialog: Dialog = builder.create()
                // The window is set here, after create() and before show().
                dialog.getWindow()!!.setBackgroundDrawableResource(R.drawable.rounded_dialog_background)
                dialog.setOnDismissListener(DialogDismissListener(dismissTask, 1))
                dialog.show()
            }
            // Same series toggle as kind 1, but driven from the adapter, which is notified
            // afterwards.

// in: override fun onClick(view: View?) {
            6 -> {
                val adapter = owner as ItemListAdapter
                if (adapter.filmsCallback != null) {
                    if (arg1 as Boolean) {
                        val manager = FavoritesManager.getInstance(adapter.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as SerieEntity).id, 3))
                    } else {
                        val manager = FavoritesManager.getInstance(adapter.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as SerieEntity).id, 5))
                    }
                    (adapter.filmsCallback as FilmsActivity).setFavoriteState(arg3, !(arg1 as Boolean))
                }
                adapter.notifyChanged()
            }
            // Same film toggle as kind 0, but driven from the adapter.

// in: override fun onClick(view: View?) {
            7 -> {
                val adapter = owner as ItemListAdapter
                if (adapter.filmsCallback != null) {
                    if (arg1 as Boolean) {
                        val manager = FavoritesManager.getInstance(adapter.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as FilmEntity).id, 2))
                    } else {
                        val manager = FavoritesManager.getInstance(adapter.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as FilmEntity).id, 0))
                    }
                    (adapter.filmsCallback as FilmsActivity).setFavoriteState(arg3, !(arg1 as Boolean))
                }
                adapter.notifyChanged()
            }
            // Opens the URI in the chosen app only, by pinning its package. arg3 holds the chooser
            // dialog in slot 0, which may still be null.
