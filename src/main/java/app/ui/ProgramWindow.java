package app.ui;

/**
 * A plain mutable holder, and nothing here checks that end follows start.
 */
public final class ProgramWindow {
    public int id;
    public long start;
    public long end;
    public boolean live;
}
