package app.ui;

/**
 * A step of the live player's favourites panel (ChannelFavManager) run on the UI thread, by kind.
 * Kind 4: the time zone changed, so the list redraws its programme times.
 */
public final class ControlsRefreshTask implements Runnable {
    public final ChannelFavManager manager;
    public final int kind;

    public ControlsRefreshTask(ChannelFavManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 4 && manager.adapter != null) {
            manager.adapter.notifyDataSetChanged();
        }
    }
}
