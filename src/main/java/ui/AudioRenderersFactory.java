/*
 * Extends Media3's DefaultRenderersFactory and overrides two hooks: the audio sink builder, whose
 * context and flags it ignores, and the video renderer builder, which swaps in another codec
 * selector and passes every other argument through.
 */
package ui;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.ArrayList;

/**
 * The VOD player's renderers: audio goes through the player's own sink (audio delay processor,
 * passthrough with PCM fallback) and video decoders come from its codec selector.
 */
public final class AudioRenderersFactory extends DefaultRenderersFactory {
    public final VideoPlayerActivity activity;

    public AudioRenderersFactory(Context context, VideoPlayerActivity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        // The context and both flags are not used; the sink is whatever the activity's static
        // helper builds.
        return VideoPlayerActivity.buildAudioSink(activity);
    }

    @Override
    protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector selector, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
        // Only the selector argument changes; the superclass still adds its default video
        // renderers to out.
        super.buildVideoRenderers(context, extensionRendererMode, VideoPlayerActivity.selectCodecSelector(activity), enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out);
    }
}
