package app.ui;

/** UI-thread action on the films grid adapter. Kind 2 empties it before a group is loaded. */
public final class FilmsAdapterTask implements Runnable {
    public final FilmItemHolder adapter;
    public final int kind;

    public FilmsAdapterTask(FilmItemHolder adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) adapter.clear();
    }
}
