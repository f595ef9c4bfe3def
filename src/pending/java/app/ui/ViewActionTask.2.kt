// Parked part of app.ui.ViewActionTask: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of ViewActionTask when its target compiles.
import android.app.Dialog
import android.text.TextUtils
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.LinearLayoutManager
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.PlaylistGeneralFragment
import com.albevo.wave_iptv.ProgramGuideFragment
import com.albevo.wave_iptv.SeriesSummaryScrollView
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager
import java.time.LocalDate
import java.time.ZoneId
import app.cooldown.IdValidator
import app.dialog.DateFormatter
import app.iptv.util.TimeZoneGuard
import keymap.KeyCommand
import app.scan.QrScanResult

// in: override fun run() {
            1 -> {
                // Kind 1 shows a long toast: the QR error string directly followed by the scanned
                // text.
                val activity = target as M3ULoadingActivity
                Toast.makeText(activity, activity.getString(R.string.toast_error_qr) + (argument as QrScanResult).text, Toast.LENGTH_LONG).show()
            }

// in: override fun run() {
            2 -> {
                // Kind 2 shows the authentication error dialog with the argument as its message.
                // Both buttons only dismiss it, and focus goes to Retry once it is shown.
                val pm = target as PlaylistManager
                val activity = pm.activity
                val builder = AlertDialog.Builder(activity)
                val dialogView = activity.layoutInflater.inflate(R.layout.dialog_authentication_error, null)
                builder.setView(dialogView)
                val tvMessage = dialogView.findViewById<TextView>(R.id.tvAuthErrorMessage)
                val btnRetry = dialogView.findViewById<Button>(R.id.btnRetryAuth)
                val btnCancel = dialogView.findViewById<Button>(R.id.btnCancelAuth)

                tvMessage.setText(argument as String)
                val dialog = builder.create()

                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                btnRetry.setOnClickListener {
                    dialog.dismiss()
                }
                btnCancel.setOnClickListener {
                    dialog.dismiss()
                }
                dialog.setOnShowListener {
                    btnRetry.requestFocus()
                }

                dialog.setCancelable(true)
                dialog.setOnCancelListener {
                }
                dialog.show()
            }

// in: override fun run() {
            3 -> {
                // Kind 3 fills the last-update label with its string, a space and the argument,
                // then makes it visible. Nothing happens if the fragment is not added or the label
                // is null.
                val fragment = target as PlaylistGeneralFragment
                if (fragment.isAdded) {
                    fragment.lastUpdateLabel?.let {
                        it.text = fragment.getString(R.string.ui_derniere_mise_a_jour) + " " + (argument as String)
                        fragment.lastUpdateLabel?.visibility = View.VISIBLE
                    }
                }
            }

// in: override fun run() {
            11 -> {
                // Kind 11 resets translationY to 0 and alpha to 1 before clearing animating and
                // calling onAnimationEnd, so the callback sees the switcher in its resting state.
                val viewSwitcher = target as ViewSwitcher
                val fragment = argument as ProgramGuideFragment
                viewSwitcher.translationY = 0f
                viewSwitcher.alpha = 1f
                fragment.animating = false
                fragment.onAnimationEnd()
            }

// in: override fun run() {
            12 -> {
                // Kind 12 requests focus on the itemView of the holder that H returns for the
                // argument index. If there is no such view, or it did not take focus, a warning is
                // logged and the grid itself is focused.
                val fragment = target as ProgramGuideFragment
                val index = argument as Int
                val vh = fragment.programGrid.H(index)
                vh?.itemView?.requestFocus()
                // hasFocus catches a focus request that was made but refused.
                if (vh?.itemView == null || !vh.itemView.hasFocus()) {
                    Log.w(ProgramGuideFragment.N, "JumpToLive: Impossible de donner le focus au ViewHolder à l'index $index, focus sur la grille.")
                    fragment.programGrid.requestFocus()
                }
            }

// in: override fun run() {
            15 -> {
                // Kind 15 passes the scroll view and the BufferType argument to repeatText.
                val scrollView = target as SeriesSummaryScrollView
                SeriesSummaryScrollView.repeatText(scrollView, argument as TextView.BufferType)
            }

// in: override fun run() {
            17 -> {
                // Kind 17 builds a new iptv_database instance and assigns it to the service. A
                // failure closing the previous instance is ignored, so the assignment still
                // happens.
                val updateService = target as UpdateService
                val latch = argument as CountDownLatch
                try {
                    val builder = d3.a_2.k(updateService.applicationContext, AppDatabase::class.java, "iptv_database")
                    builder.l = false
                    builder.m = true
                    val newDatabase = builder.c() as AppDatabase
                    // The previous instance is closed only after the new one is built. Failures on
                    // the previous instance are ignored, so the new instance is still assigned.
                    if (updateService.database != null) {
                        try {
                            updateService.database!!.d()
                        } catch (e: Exception) { }
                    }
                    updateService.database = newDatabase
                    val editor = updateService.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
                    // The initialized flag is written only if the build above succeeded; any
                    // exception skips it and is logged.
                    editor.putBoolean("database_initialized", true)
                    UpdateService.commitPreferences(editor)
                } catch (e: Exception) {
                    Log.e("UpdateService", "Database initialization failed", e)
                } finally {
                    // countDown sits in finally, so a waiting thread is released on success and on
                    // failure alike.
                    latch.countDown()
                }
            }

// in: override fun run() {
            18 -> {
                // Kind 18 looks up the series by the episode's seriesId and shows its creator on
                // the main handler. The view is hidden when creator is null or empty, or when the
                // lookup throws.
                val tv = argument as TextView
                val activity = target as VideoPlayerActivity
                val mainHandler = activity.handler
                try {
                    val episode = activity.episode
                    val serieEntity = AppDatabase.getInstance(activity.applicationContext).getSerieDao().getById(episode.seriesId)
                    val seriesName = serieEntity?.creator
                    mainHandler.post(Runnable {
                        // Skipped once the activity is destroyed or finishing. The error path
                        // posts without this check.
                        if (!activity.isDestroyed && !activity.isFinishing) {
                            tv.text = seriesName ?: ""
                            tv.visibility = if (seriesName.isNullOrEmpty()) View.GONE else View.VISIBLE
                        }
                    })
                } catch (e: Exception) {
                    mainHandler.post(Runnable {
                        tv.visibility = View.GONE
                    })
                }
            }

// in: override fun run() {
            20 -> {
                // Kind 20 focuses the view that s(0) returns. If that is null, focus goes to the
                // RecyclerView given as argument.
                val manager = target as RecyclerView.LayoutManager
                val countNext = argument as RecyclerView
                val firstCompletelyVisibleItemView = manager.s(0)
                if (firstCompletelyVisibleItemView != null) {
                    firstCompletelyVisibleItemView.requestFocus()
                } else {
                    countNext.requestFocus()
                }
            }

// in: override fun run() {
            24 -> {
                val activity = target as VideoPlayerActivity_TV
                // Kind 24 works out today's date in the time zone from TimeZoneGuard. If the
                // argument date equals today, the selected category gets focus; any other day uses
                // position 0.
                val today = LocalDate.now(ZoneId.of(TimeZoneGuard.getInstance(activity).getTimeZoneId()))
                val isFocusOnCategories = (argument as LocalDate).equals(today)
                val categoryList = activity.categoryListView
                val useToday = activity.channelAdapter5
                if (categoryList != null && useToday != null) {
                    val layoutManager = categoryList.getLayoutManager() as LinearLayoutManager?
                    if (layoutManager != null) {
                        // NO_POSITION becomes 0, and a position past the end is clamped to the
                        // last item. Example: with 5 items and a selected position of 7, the
                        // target becomes 4.
                        var firstVisibleItemPosition = if (isFocusOnCategories) useToday.selectedPosition else 0
                        if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                            firstVisibleItemPosition = 0
                        }
                        if (useToday.itemCount > 0 && firstVisibleItemPosition >= useToday.itemCount) {
                            firstVisibleItemPosition = Math.max(0, useToday.itemCount - 1)
                            Log.w("VideoPlayerActivity_TV", "focusProgramListAfterDayChange: Position cible ($firstVisibleItemPosition) invalide, ajustée.")
                        }
                        // With no items, the list itself gets focus and no scroll is made.
                        if (useToday.itemCount == 0) {
                            categoryList.requestFocus()
                        } else {
                            layoutManager.H0(firstVisibleItemPosition)
                            // After 150 ms, the view at the target position gets focus, or the
                            // list does if that view is null. Nothing happens if the activity is
                            // finishing by then.
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (activity.isFinishing) return@postDelayed
                                val viewToFocus = layoutManager.s(firstVisibleItemPosition)
                                if (viewToFocus != null) {
                                    viewToFocus.requestFocus()
                                } else {
                                    categoryList.requestFocus()
                                }
                            }, 150L)
                        }
                    }
                }
            }

// in: override fun run() {
            25 -> {
                // Kind 25 opens the quality chooser for the argument list. The current channel's
                // entry is preselected by matching id, and position 0 is used when there is no
                // current channel or no match. Any exception is swallowed, so a failure shows no
                // dialog.
                val renditions = argument as List<ChaineTVEntity>
                val activity = target as VideoPlayerActivity_TV
                try {
                    val dialog = Dialog(activity)
                    dialog.setContentView(R.layout.dialog_quality_chooser)
                    dialog.setCancelable(true)
                    val recyclerView = dialog.findViewById<RecyclerView>(R.id.rvQualityVariants)
                    recyclerView.setLayoutManager(StickyFocusLinearLayoutManager())
                    recyclerView.setAdapter(PlaylistAdapter2(activity, renditions, dialog, 3))
                    var selectedPosition = 0
                    val current = activity.currentChannel
                    if (current != null) {
                        for (i in renditions.indices) {
                            if (renditions[i].id == current.id) {
                                selectedPosition = i
                                break
                            }
                        }
                    }
                    // Posted so the focus request runs after the RecyclerView has had its chance
                    // to lay out the rows.
                    recyclerView.post { recyclerView.getLayoutManager()?.s(selectedPosition)?.requestFocus() }
                    dialog.show()
                } catch (e: Exception) { }
            }

// in: override fun run() {
            26 -> {
                // isPreviewing is set before handleRemoteAction runs, so the command is handled
                // with the flag already true.
                val activity = target as VideoPlayerActivity_TV
                activity.isPreviewing = true
                val command = argument as KeyCommand
                activity.handleRemoteAction(command)
            }

// in: override fun run() {
            27 -> {
                // Kind 27 sets the channel name. TextUtils.isEmpty is true for null or empty text,
                // and either hides the view.
                val activity = target as VideoPlayerActivity_TV
                val channelNameView = activity.channelNameView2
                if (channelNameView != null) {
                    val name = argument as String
                    channelNameView.setText(name)
                    channelNameView.setVisibility(if (TextUtils.isEmpty(name)) View.GONE else View.VISIBLE)
                }
            }

// in: override fun run() {
            28 -> {
                // Kind 28 focuses the view that s returns for the helper's position. Nothing
                // happens when the RecyclerView has no layout manager or s returns null.
                val position = target as ScrollFocusHelper
                val targetView = argument as RecyclerView
                val vh: View?
                if (targetView.getLayoutManager() != null) {
                    vh = (targetView.getLayoutManager() as RecyclerView.LayoutManager).s(position.position)
                } else {
                    vh = null
                }
                vh?.requestFocus()
            }

// in: override fun run() {
            else -> {
                // Every kind not matched above ends here and does the same as kind 28, so an
                // unexpected kind still casts target to ScrollFocusHelper and argument to
                // RecyclerView.
                val position = target as ScrollFocusHelper
                val targetView = argument as RecyclerView
                val vh: View?
                if (targetView.getLayoutManager() != null) {
                    vh = (targetView.getLayoutManager() as RecyclerView.LayoutManager).s(position.position)
                } else {
                    vh = null
                }
                vh?.requestFocus()
            }
