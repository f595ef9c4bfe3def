package app.ui;

/**
 * A plain mutable holder with no validation of any field.
 */
public final class ChannelRow2 {
    public int index;
    public String label;
    public boolean visible;
    public int order;
    public int sortOrder;
    /** The M3U refresh's key and kept state (ChaineTVDao.getUserStates). */
    public String url;
    public boolean favorite;
}
