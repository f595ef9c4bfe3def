package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import iptvserver.IptvServer;

/**
 * The live player's catch-up falls back to the path form /timeshift/USER/PASS/STREAM/START/DURATION/?output=m3u8:
 * HlsUrlDetector must take it for HLS (a live .ts is not), and the players' renderers and HTTP factory play it.
 */
@RunWith(RobolectricTestRunner.class)
public class TvPlayerSourceTest {

    @Test
    public void catchupPathFormIsHlsAndPlays() throws Exception {
        PlaybackTestSupport.addDecoders();
        IptvServer server = IptvServer.start();
        Context context = ApplicationProvider.getApplicationContext();
        String catchup = server.url() + "/timeshift/demo/demo/101/2026-12-16:10-00/60/?output=m3u8";
        assertTrue(HlsUrlDetector.isHlsUrl(catchup));
        assertFalse(HlsUrlDetector.isHlsUrl(server.url() + "/live/demo/demo/101.ts"));
        assertFalse(HlsUrlDetector.isHlsUrl(server.url() + "/timeshift/demo/demo/101/2026-12-16:10-00/60/101.ts"));
        DataSourceProvider provider = new DataSourceProvider(context);
        ExoPlayer player = new ExoPlayer.Builder(context, RenderersFactoryProvider.create(context, null)).build();
        try {
            player.setMediaSource(new HlsMediaSource.Factory(provider.getHttpDataSourceFactory())
                    .setLoadErrorHandlingPolicy(new LoadRetryPolicy())
                    .createMediaSource(MediaItem.fromUri(catchup)));
            player.prepare();
            player.play();
            assertTrue(PlaybackTestSupport.runUntil(player, () -> player.getCurrentPosition() >= 500, 15000));
        } finally {
            player.release();
            server.stop();
        }
    }

    /** A stream that fails to load is retried after at most a second, its segments at least 5 times. */
    @Test
    public void streamLoadErrorsRetryQuickly() {
        LoadRetryPolicy policy = new LoadRetryPolicy();
        LoadEventInfo event = new LoadEventInfo(0, new androidx.media3.datasource.DataSpec(android.net.Uri.parse("http://x/1.ts")), 0);
        MediaLoadData data = new MediaLoadData(C.DATA_TYPE_MEDIA);
        assertEquals(1000, policy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(event, data,
                new java.io.IOException("connection reset"), 3)));
        assertEquals(5, policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA));
    }
}
