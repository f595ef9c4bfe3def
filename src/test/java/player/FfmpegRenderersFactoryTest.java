package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import iptvserver.IptvServer;

/**
 * Both players build ExoPlayer on FfmpegRenderersFactory. Without the FFmpeg extension (the
 * stand-in reports it unavailable) the platform decoders play a provider's film, picture and sound.
 */
@RunWith(RobolectricTestRunner.class)
public class FfmpegRenderersFactoryTest {

    @Test
    public void withoutFfmpegThePlatformDecodersPlayAFilm() throws Exception {
        PlaybackTestSupport.addDecoders();
        IptvServer server = IptvServer.start();
        Context context = ApplicationProvider.getApplicationContext();
        ExoPlayer player = new ExoPlayer.Builder(context, new FfmpegRenderersFactory(context, null, 1, false, false, false)).build();
        try {
            player.setMediaItem(MediaItem.fromUri(server.url() + "/movie/demo/demo/201.mp4"));
            player.prepare();
            player.play();
            assertTrue(PlaybackTestSupport.runUntil(player, () -> player.getCurrentPosition() >= 500, 15000));
            assertEquals(Player.STATE_READY, player.getPlaybackState());
            assertTrue(player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO));
            assertTrue(player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO));
        } finally {
            player.release();
            server.stop();
        }
    }
}
