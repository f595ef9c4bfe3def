// Parked part of app.ui.RecyclerFocusRunnable: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of RecyclerFocusRunnable when its target compiles.
import app.customgroups.GridFocusRunnable;
import com.albevo.wave_iptv.VideoPlayerActivity;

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

