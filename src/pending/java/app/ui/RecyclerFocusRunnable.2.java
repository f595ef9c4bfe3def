// Parked part of app.ui.RecyclerFocusRunnable: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of RecyclerFocusRunnable when its target compiles.
import app.customgroups.GridFocusRunnable;
import com.albevo.wave_iptv.VideoPlayerActivity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

// in: public final void run() {
            case 8:
                String[] strArr = VideoPlayerActivity.forcedSubtitleKeywords;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Without a layout manager the list itself takes focus.
                if (layoutManager == null) {
                    recyclerView.requestFocus();
                    break;
                } else {
                    View firstView = layoutManager.s(0);
                    if (firstView != null) {
                        firstView.requestFocus();
                        break;
                    } else {
                        // When s(0) returns null, nothing is focused in this run and a
                        // ContentLaunchTask is posted on the list instead.
                        recyclerView.post(new ContentLaunchTask(layoutManager, recyclerView, 20));
                        break;
                    }
                }

// in: public final void run() {
            case 9:
                int i2 = VideoPlayerActivity_TV.RATE_LIMIT_WAIT_SECONDS;
                // Without a layout manager nothing is focused; a null first view falls back to the
                // list itself.
                if (recyclerView.getLayoutManager() != null) {
                    View firstView2 = recyclerView.getLayoutManager().s(0);
                    if (firstView2 != null) {
                        firstView2.requestFocus();
                        break;
                    } else {
                        recyclerView.requestFocus();
                        break;
                    }
                }
                break;

// in: public final void run() {
            case 10:
                int i3 = VideoPlayerActivity_TV.RATE_LIMIT_WAIT_SECONDS;
                if (recyclerView.getLayoutManager() != null) {
                    View firstView3 = recyclerView.getLayoutManager().s(0);
                    if (firstView3 != null) {
                        firstView3.requestFocus();
                        break;
                    } else {
                        recyclerView.requestFocus();
                        break;
                    }
                }
                break;

// in: public final void run() {
            case 11:
                int i4 = VideoPlayerActivity_TV.RATE_LIMIT_WAIT_SECONDS;
                if (recyclerView.getLayoutManager() != null) {
                    View firstView4 = recyclerView.getLayoutManager().s(0);
                    if (firstView4 != null) {
                        firstView4.requestFocus();
                        break;
                    } else {
                        recyclerView.requestFocus();
                        break;
                    }
                }
                break;

// in: public final void run() {
            default:
                RecyclerView.LayoutManager layoutManager3 = recyclerView.getLayoutManager();
                // With no layout manager nothing happens; a null first view triggers o0(0) and a
                // posted GridFocusRunnable, with nothing focused in this run.
                if (layoutManager3 != null) {
                    View firstView6 = layoutManager3.s(0);
                    if (firstView6 != null) {
                        firstView6.requestFocus();
                    } else {
                        recyclerView.o0(0);
                        recyclerView.post(new GridFocusRunnable(layoutManager3, 1));
                    }
                }
                break;

// in: class body of RecyclerFocusRunnable
    /**
     * The activity argument is not kept; this constructor always selects mode 8.
     */
    public RecyclerFocusRunnable(VideoPlayerActivity videoPlayerActivity, RecyclerView recyclerView) {
        this.mode = 8;
        this.recyclerView = recyclerView;
    }

