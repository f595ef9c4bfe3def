package app.ui;

/**
 * Number of visible channels of one LIVE group (ChaineTVDao.getGroupChannelCounts).
 */
public class GroupChannelCount {
    public long groupId;
    public int channelCount;
}
