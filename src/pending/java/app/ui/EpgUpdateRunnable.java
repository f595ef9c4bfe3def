/*
 * Periodic and one-shot tasks for the programme guide fragment, chosen by mode. Mode 0 refreshes
 * the data once if the fragment is still attached. Mode 1 runs every 10 seconds while isRunning
 * holds, refreshing the grid and checking for the idle timeout. Mode 2 runs every 300 ms while
 * scrolling is watched and calls finishScroll once scrolling has settled. Any other mode updates
 * the detail progress of the selected schedule and reposts itself every 60 seconds. The loops
 * repost this same instance; modes 1 and 2 end when their guard fails, while the default reposts
 * unconditionally.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.EpgFragment;

public final class EpgUpdateRunnable implements Runnable {

    public final int mode;

    public final EpgFragment fragment;

    public EpgUpdateRunnable(int mode, EpgFragment epgFragment) {
        this.mode = mode;
        this.fragment = epgFragment;
    }

    @Override
    public final void run() {
        android.view.View view;
        TextView textView = null;
        EpgFragment epgFragment = this.fragment;
        switch (this.mode) {
            case 0:
                // The refresh runs only if the fragment is still added and not detached.
                if (epgFragment.isAdded() && !epgFragment.isDetached()) {
                    epgFragment.refreshData();
                }
                break;
            case 1:
                if (epgFragment.isRunning) {
                    if (epgFragment.viewMode == EpgViewMode.GRID) {
                        epgFragment.refreshGrid();
                    }
                    if (epgFragment.viewMode == EpgViewMode.GRID && epgFragment.isAdded()) {
                        // For example, with a 5-minute idle timeout, a last interaction 6 minutes
                        // ago and no active user, onIdleTimeout runs. Otherwise pendingIdleRefresh
                        // is set instead.
                        if (System.currentTimeMillis() - epgFragment.lastInteractionTime <= epgFragment.idleTimeoutMs || epgFragment.isUserActive) {
                            epgFragment.pendingIdleRefresh = true;
                        } else {
                            epgFragment.onIdleTimeout();
                        }
                    }
                    // isRunning is checked again because the calls above may have cleared it.
                    if (epgFragment.isRunning) {
                        Handler handler = epgFragment.refreshHandler;
                        // A lastUpdateTime of 0 means never updated. The value is refreshed once
                        // 60 seconds have passed, while the loop itself reposts every 10 seconds
                        // in both branches.
                        if (epgFragment.lastUpdateTime == 0 || System.currentTimeMillis() - epgFragment.lastUpdateTime >= 60000) {
                            epgFragment.lastUpdateTime = System.currentTimeMillis();
                            handler.postDelayed(this, 10000L);
                            break;
                        } else {
                            handler.postDelayed(this, 10000L);
                            break;
                        }
                    }
                }
                break;
            case 2:
                if (epgFragment.isScrollWatching && epgFragment.isAdded() && !epgFragment.isDetached()) {
                    boolean scrolling = EpgFragment.isScrolling(epgFragment.scrollTarget);
                    long uptimeMillis = SystemClock.uptimeMillis();
                    RecyclerView recyclerView = epgFragment.programRecycler;
                    // While the user drags, the idle clock is pushed forward and the check repeats
                    // 300 ms later.
                    if (epgFragment.isDragging) {
                        epgFragment.lastScrollTime = uptimeMillis;
                        if (epgFragment.isScrollWatching) {
                            epgFragment.scrollHandler.postDelayed(this, 300L);
                            break;
                        }
                    } else {
                        if (scrolling) {
                            epgFragment.scrollPending = true;
                            epgFragment.lastScrollTime = uptimeMillis;
                        } else {
                            boolean recyclerBusy = true;
                            // Scrolling counts as settled only when a scroll is pending, more than
                            // scrollIdleMs has passed since the last motion, and recyclerBusy is
                            // false. For example, with scrollIdleMs 500, a last motion at 1000 and
                            // now 1600, the gap of 600 exceeds 500. recyclerBusy stays true only
                            // when programRecycler exists and S() returns true.
                            boolean withinIdleWindow = uptimeMillis - epgFragment.lastScrollTime <= epgFragment.scrollIdleMs;
                            if (recyclerView == null || !recyclerView.S()) {
                                recyclerBusy = false;
                            }
                            if (epgFragment.scrollPending && !withinIdleWindow && !recyclerBusy) {
                                // Settling ends the loop: there is no repost, and
                                // pendingScrollTask is cleared.
                                epgFragment.finishScroll(true);
                                epgFragment.pendingScrollTask = null;
                                break;
                            }
                        }
                        if (epgFragment.isScrollWatching) {
                            epgFragment.scrollHandler.postDelayed(this, 300L);
                        }
                    }
                } else {
                    // Once watching stops or the fragment is gone, the loop ends without a repost
                    // and pendingScrollTask is cleared.
                    epgFragment.pendingScrollTask = null;
                }
                break;
            default:
                ProgramGuideSchedule programGuideSchedule = epgFragment.selectedSchedule;
                if (programGuideSchedule != null) {
                    // Each lookup is guarded because getView returns null after the fragment's
                    // view is destroyed. In that case the missing widgets are passed as null.
                    View view2 = epgFragment.getView();
                    ProgressBar progressBar = view2 != null ? (ProgressBar) view2.findViewById(R.id.programguide_detail_progress) : null;
                    View view3 = epgFragment.getView();
                    if (view3 != null) {
                        view = view3.findViewById(R.id.programguide_detail_progress_container);
                    } else {
                        view = null;
                    }
                    View view4 = epgFragment.getView();
                    if (view4 != null) {
                        textView = (TextView) view4.findViewById(R.id.programguide_detail_progress_text);
                    }
                    epgFragment.showDetailProgress(programGuideSchedule, progressBar, view, textView);
                }
                // Reposts every minute even when no schedule is selected, so a schedule selected
                // later is picked up on a later run.
                epgFragment.detailRefreshHandler.postDelayed(this, 60000L);
                break;
        }
    }
}
