package common;

import com.albevo.wave_iptv.SeriesSummaryScrollView;

/**
 * The series summary's auto-scroll steps: kinds 0 and 1 start scrolling (after the start delay,
 * or on becoming visible again), kind 2 schedules the first start once the text is laid out, and
 * kind 4 ends a pass: back to the top, and the next pass after the resume delay.
 */
public final class ScrollActionRunnable implements Runnable {
    public final SeriesSummaryScrollView view;
    public final int kind;

    public ScrollActionRunnable(SeriesSummaryScrollView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                view.scheduleAutoScroll();
                return;
            case 4:
                view.stopScrolling();
                view.scrollTo(0, 0);
                if (view.autoScrollEnabled) view.postDelayed(new ScrollActionRunnable(view, 0), view.resumeDelay);
                return;
            default:
                view.startScrolling();
        }
    }
}
