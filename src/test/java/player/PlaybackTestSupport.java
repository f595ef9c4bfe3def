package player;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.media3.common.Player;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * For tests that play the stand-in server's media: Robolectric's MediaCodec shadows get an H.264
 * and an AAC decoder (each copies its input to its output), and the main looper is run until a
 * player condition holds.
 */
public final class PlaybackTestSupport {
    private PlaybackTestSupport() {
    }

    public static void addDecoders() {
        addDecoder("test.decoder.avc", "video/avc", true);
        addDecoder("test.decoder.aac", "audio/mp4a-latm", false);
    }

    private static void addDecoder(String name, String mime, boolean video) {
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> {
            int n = Math.min(in.remaining(), out.remaining());
            // Sound comes out in whole PCM frames: the sink's volume ramp after a segment joint reads them whole.
            if (!video) n -= n % 16;
            for (int i = 0; i < n; i++) out.put(in.get());
            in.position(in.limit());
        }));
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        if (video) {
            // High, Baseline and Constrained Baseline (the stand-in's clip), up to level 5.1.
            int[] profiles = {MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                    MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline};
            MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profiles.length];
            for (int i = 0; i < profiles.length; i++) {
                levels[i] = new MediaCodecInfo.CodecProfileLevel();
                levels[i].profile = profiles[i];
                levels[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
            }
            caps.setProfileLevels(levels)
                    .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build());
    }

    /** Runs the main looper until the condition holds or the player fails; false after timeoutMs. */
    public static boolean runUntil(Player player, BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (player.getPlayerError() != null) throw player.getPlayerError();
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return true;
    }
}
