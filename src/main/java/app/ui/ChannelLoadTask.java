/*
 * Resolves which channel entity a TV player activity is showing and posts it, with its current EPG
 * entry, to the UI thread through a DeferredEpgTask. The database instance is fetched first; if
 * that throws, or the EPG step throws, a TaskRunner2 of kind 15 carrying the stream URL and
 * channel name is posted instead. startTime and endTime are passed unchanged to every channel
 * query.
 */
package app.ui;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class ChannelLoadTask implements Runnable {
    public final String channelName;
    public final int channelId;
    public final long startTime;
    public final long endTime;
    public final String streamUrl;
    public final String tvgId;
    public final String title;
    public final VideoPlayerActivity_TV activity;

    /**
     * Parameter order differs from field order: tvgId comes before channelName, and title comes
     * last.
     */
    public ChannelLoadTask(VideoPlayerActivity_TV tVPlayerActivity, int channelId, long startTime, long endTime, String tvgId, String channelName, String streamUrl, String title) {
        this.activity = tVPlayerActivity;
        this.channelId = channelId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.tvgId = tvgId;
        this.channelName = channelName;
        this.streamUrl = streamUrl;
        this.title = title;
    }

    @Override
    public final void run() {
        String channelName = this.channelName;
        String streamUrl = this.streamUrl;
        String title = this.title;
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
        AppDatabase appDatabaseInstance;
        try {
            appDatabaseInstance = AppDatabase.getInstance(videoPlayerActivity_TV);
        } catch (Exception unused) {
            videoPlayerActivity_TV.runOnUiThread(new TaskRunner2(15, videoPlayerActivity_TV, streamUrl, channelName));
            return;
        }
        int id = this.channelId;
        long end = this.endTime;
        long start = this.startTime;
        ChaineTVEntity channel = null;
        // Look the channel up by id, then by tvgId, then by the id in the stream URL;
        // a failing lookup keeps what was found so far
        try {
            // A channelId of -1 skips the id lookup and goes straight to the tvgId search.
            if (id != -1) {
                channel = appDatabaseInstance.getChaineTVDao().findByIdForUser(id, start, end);
            }
            String tvgId = this.tvgId;
            if (channel == null && tvgId != null) {
                channel = appDatabaseInstance.getChaineTVDao().findByTvgIdForUser(start, end, tvgId);
            }
            if (channel == null) {
                // This step reads the videoUrl intent extra, not the streamUrl field, and parses
                // the extracted id as an integer; a non-numeric id leaves channel null.
                String baseName = VideoPlayerActivity_TV.extractStreamId(videoPlayerActivity_TV.getIntent().getStringExtra("videoUrl"));
                if (baseName != null) {
                    try {
                        channel = appDatabaseInstance.getChaineTVDao().findByIdForUser(Integer.parseInt(baseName), start, end);
                    } catch (NumberFormatException unused) {
                    }
                }
            }
        } catch (Exception unused2) {
        }
        try {
            // channel can still be null here when every lookup missed or threw; it is passed on as
            // is.
            EPGEntity epgEntityFindCurrentEpg = videoPlayerActivity_TV.findCurrentEpg(channel);
            videoPlayerActivity_TV.runOnUiThread(new DeferredEpgTask(videoPlayerActivity_TV, channel, channelName, epgEntityFindCurrentEpg, streamUrl, title, 1));
            return;
        } catch (Exception unused3) {
        }
        videoPlayerActivity_TV.runOnUiThread(new TaskRunner2(15, videoPlayerActivity_TV, streamUrl, channelName));
    }
}
