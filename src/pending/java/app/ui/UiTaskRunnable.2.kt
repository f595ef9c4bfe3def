// Parked part of app.ui.UiTaskRunnable: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of UiTaskRunnable when its target compiles.
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.work.CoroutineWorker
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.textfield.TextInputLayout
import com.albevo.wave_iptv.GroupVisibilityFragment
import com.albevo.wave_iptv.ProgramGuideRowGridView
import com.albevo.wave_iptv.SynopsisAutoScrollView
import com.albevo.wave_iptv.onboarding.slides.WelcomeSlideFragment
import common.ProgramProgress
import common.RelatedScrollTask
import player.SynopsisResetTask
import widgets.MarqueeTask
import java.time.LocalDate

// in: override fun run() {
            0 -> (target as EpgGridAdapter).notifyDataSetChanged()

// in: override fun run() {
            1 -> {
                val adapter = target as ChannelAdapter
                // An empty item list skips the call; otherwise every row is marked changed so each
                // bound view rebinds.
                if (adapter.items.size > 0) {
                    adapter.notifyItemRangeChanged(0, adapter.items.size)
                }
            }

// in: override fun run() {
            2 -> {
                // Focus goes to the child that already holds it, otherwise to the first child,
                // otherwise to the RecyclerView itself.
                val fragment = (target as GroupListFocusTask).fragment
                val recyclerView = fragment.groupList
                val focusedChild = recyclerView.focusedChild
                if (focusedChild != null) {
                    focusedChild.requestFocus()
                } else if (recyclerView.childCount > 0) {
                    recyclerView.getChildAt(0)?.requestFocus()
                } else {
                    recyclerView.requestFocus()
                }
            }

// in: override fun run() {
            3 -> {
                val fragment = target as GroupVisibilityFragment
                val recyclerView = fragment.groupList
                // With no children yet, no row gets focus, but focusSection is still set to 1
                // before refreshFocus runs, so the refresh works from section 1.
                if (recyclerView.childCount > 0) recyclerView.getChildAt(0).requestFocus()
                fragment.focusSection = 1
                fragment.refreshFocus()
            }

// in: override fun run() {
            5 -> {
                // The bare cast smart-casts target for the next line and throws if it is not a
                // ProgressTracker; every queued update is then dispatched in list order.
                target as ProgressTracker
                target.updates.forEach { it.dispatch() }
            }

// in: override fun run() {
            6 -> ProgramGuideRowGridView.refreshRow((target as ProgramGuideRowTask).rowGridView)

// in: override fun run() {
            7 -> {
                val adapter = target as ProgramListAdapter
                val date = adapter.date

                // Progress tracking applies only to today's schedule; a null date or any other day
                // leaves the adapter untouched.
                if (date != null && date == LocalDate.now()) {
                    // An out-of-range currentIndex, including the -1 set below when no program is
                    // live, stops the task before getItem is called.
                    if (adapter.currentIndex < 0 || adapter.currentIndex >= adapter.itemCount) return

                    val currentItem = adapter.getItem(adapter.currentIndex)
                    val now = System.currentTimeMillis()
                    val endTime = currentItem.endTime
                    val mainHandler = adapter.mainHandler
                    val context = adapter.activity

                    // The comparison is strict, so at exactly endTime the program still counts as
                    // running and only gets a progress update.
                    if (now > endTime) {
                        // Le programme actuel est terminé : rechercher le nouveau programme en cours
                        val programs = adapter.schedule.programs
                        var newCurrentIndex = -1
                        // The first live program wins. Example: the program at currentIndex 3
                        // ended at 20:00, it is now 20:05 and program 4 is live; the isCurrent
                        // flags move from 3 to 4, currentIndex becomes 4, and a ProgramRowUpdate
                        // carrying 3 and 4 is posted to the main handler.
                        for (i in 0 until programs.size) {
                            val p = programs[i]
                            val g = ProgramProgress.compute(context, p.startTime, p.endTime)
                            if (g != null && g.isLive) {
                                currentItem.isCurrent = false
                                p.isCurrent = true
                                val previousIndex = adapter.currentIndex
                                adapter.currentIndex = i
                                newCurrentIndex = i
                                mainHandler.post(ProgramRowUpdate(previousIndex, i, 1, adapter))
                                break
                            }
                        }

                        // When no program is live, currentIndex becomes -1 so later runs stop at
                        // the bounds check, while the old item keeps isCurrent set.
                        if (newCurrentIndex == -1) {
                            adapter.currentIndex = -1
                        }
                        return
                    }

                    // Le programme actuel est toujours en cours : mise à jour du progrès
                    val g = ProgramProgress.compute(context, currentItem.startTime, endTime)
                    // A program that ProgramProgress does not report as live sends 0 rather than a
                    // stale percentage.
                    val currentProgress = if (g != null && g.isLive) g.percent else 0
                    mainHandler.post(androidx.media3.exoplayer.audio.b_2(adapter, currentProgress, 9))
                }
            }

// in: override fun run() {
            9 -> {
                val fragment = target as PlaylistSettingsFragment
                fragment.refreshUpdateState()
            }

// in: override fun run() {
            10 -> {
                val view = (target as androidx.leanback.app.p_2).b as SynopsisAutoScrollView
                // Only a view paused at the bottom and not stopped is reset: it jumps to the top
                // at once, clears isScrollingDown, and reposts its scrollRunnable on its handler
                // to start the next cycle.
                if (view.reachedBottom && !view.isStopped) {
                    Log.d("SynopsisAutoScrollView", "scrollRunnable : fin pause bas, retour haut instantan\u00e9")
                    view.scrollTo(0, 0)
                    view.isScrollingDown = false
                    val b = view.mainHandler
                    val c = view.scrollRunnable
                    b.post(c)
                }
            }

// in: override fun run() {
            11 -> (target as VideoPlayerTask).activity.refreshPlayerUi()

// in: override fun run() {
            12 -> {
                val activity = (target as RelatedScrollTask).activity
                val adapter = activity.relatedAdapter
                if (adapter != null) {
                    val recyclerView = activity.relatedRecyclerView
                    if (recyclerView != null) {
                        val index = adapter.currentIndex
                        if (index != -1) {
                            val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                            if (layoutManager != null) {
                                // The second argument is half the list height minus half the
                                // height of H(index)'s item view, or minus 0 when H returns null;
                                // for example, an 800 px list and a 120 px row give 340.
                                layoutManager.v1(
                                    index,
                                    activity.relatedRecyclerView.height / 2 -
                                        (if (activity.relatedRecyclerView.H(index) != null) activity.relatedRecyclerView.H(index).itemView.height / 2 else 0)
                                )
                                Log.d("VideoPlayerActivity",
                                    "[RelatedContent] Scroll vers l'index courant $index avec offset")
                                return
                            }
                            // Without a LinearLayoutManager, o0 receives only the index, with no
                            // offset.
                            activity.relatedRecyclerView.o0(index)
                            Log.d("VideoPlayerActivity",
                                "[RelatedContent] Scroll (fallback) vers l'index courant $index")
                            return
                        }
                        Log.d("VideoPlayerActivity",
                            "[RelatedContent] Aucun index courant trouv\u00e9 pour le scroll")
                        return
                    }
                }
                // Reached only when the adapter or RecyclerView is null, since every other path
                // returns first.
                Log.w("VideoPlayerActivity", "[RelatedContent] Adapter ou RecyclerView null pour le scroll")
            }

// in: override fun run() {
            13 -> {
                // This branch does nothing, not even log, when the adapter or RecyclerView is
                // null.
                val task = target as RelatedFocusTask
                val activity = task.activity
                val adapter = activity.relatedAdapter
                if (adapter != null) {
                    val recyclerView = activity.relatedRecyclerView
                    if (recyclerView != null) {
                        val index = adapter.currentIndex
                        if (index != -1) {
                            val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                            if (layoutManager != null) {
                                val itemView = layoutManager.s(index)
                                // A null view from s counts as height 0, so the offset falls back
                                // to half the list height.
                                val itemHeight = itemView?.height ?: 0
                                layoutManager.v1(index, activity.relatedRecyclerView.height / 2 - itemHeight / 2)
                                Log.d("VideoPlayerActivity",
                                    "[RelatedContent] Scroll vers l'index courant $index avec offset")
                                // Posted instead of run inline, so it runs on a later main-loop
                                // turn; this path does not request focus itself, unlike the
                                // fallback and the no-index paths.
                                activity.relatedRecyclerView.post(androidx.activity.o_2(task, layoutManager, index, 16))
                            } else {
                                activity.relatedRecyclerView.o0(index)
                                Log.d("VideoPlayerActivity",
                                    "[RelatedContent] Scroll (fallback) vers l'index courant $index")
                                activity.relatedRecyclerView.requestFocus()
                            }
                        } else {
                            Log.d("VideoPlayerActivity",
                                "[RelatedContent] Pas d'index courant, focus sur RecyclerView")
                            activity.relatedRecyclerView.requestFocus()
                        }
                    }
                }
            }

// in: override fun run() {
            14 -> {
                val activity = (target as SynopsisResetTask).activity
                val scrollView = activity.synopsisView
                // The synopsis view goes back to its starting state: any running scroll is
                // cancelled, the position is set to the top, and both flags are cleared. Clearing
                // isStopped matters because task 10 only restarts a view that is not stopped.
                scrollView.cancelScroll()
                scrollView.scrollTo(0, 0)
                scrollView.isScrollingDown = false
                scrollView.isStopped = false
                // The GlobalLayoutTask is added after the reset, so it fires on a layout pass that
                // follows the jump to the top.
                scrollView.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutTask(scrollView, 3))
            }

// in: override fun run() {
            15 -> {
                val fragment = target as TvPlayerTask
                fragment.activity.startAsyncTasks()
            }

// in: override fun run() {
            16 -> (target as TvPlayerTask).activity.optionsContainer.getChildAt(0)?.requestFocus()

// in: override fun run() {
            17 -> (target as MarqueeTask).view.isSelected = true

// in: override fun run() {
            19 -> (target as CarouselLayoutManager).o1()

// in: override fun run() {
            20 -> (target as k8.c_2).t(true)

// in: override fun run() {
            21 -> {
                val delegate = target as k8.h_2
                val popupShowing = delegate.h.isPopupShowing
                // isPopupShowing is read once, so the value passed to t and the one stored in m
                // are the same.
                delegate.t(popupShowing)
                delegate.m = popupShowing
            }

// in: override fun run() {
            22 -> (target as TextInputLayout).d.requestLayout()

// in: override fun run() {
            23 -> {
                val picker = target as la.m_2
                picker.l(-1L)
                picker.i(-1L)
            }

// in: override fun run() {
            27 -> {
                val worker = target as CoroutineWorker
                if (worker.f.a is z3.a_2) worker.e.a(null)
            }

// in: override fun run() {
            28 -> {
                val holder = target as pb.h_2
                val task = holder.d
                if (task != null) {
                    val host = task.state as nb.v1_2
                    // The task is started only while c and b of its host are both false.
                    if (!host.c && !host.b) {
                        task.start()
                    }
                }
                // holder.c is cleared in every case, whether d was null, started or skipped.
                holder.c = null
            }

// in: override fun run() {
            else -> (target as pb.l3_2).e()
