package app.ui;

/**
 * A plain mutable holder, and nothing here checks that end follows start.
 */
public final class ProgramWindow {
    public int id;
    public long start;
    public long end;
    public boolean live;
    /** A film's URL and watch state, which the M3U refresh keeps (FilmDao.getUserStates). */
    public String url;
    public long watchPosition;
    public long duration;
    public boolean watched;
}
