/*
 * Extends the default renderer factory so that audio renderers use an injected sink and a fixed
 * extension mode, and may add an FFmpeg audio renderer. All of its flags are fixed at
 * construction; RenderersFactoryProvider.create computes them from preferences, FFmpeg
 * availability and passthrough support.
 */
package player;

import android.content.Context;
import android.os.Handler;

import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import java.util.ArrayList;

public final class FfmpegRenderersFactory extends DefaultRenderersFactory {
    public final boolean audioPassthrough;
    public final DefaultAudioSink audioSink;
    public final boolean ffmpegAvailable;
    public final boolean preferSoftwareAudio;
    /**
     * Extension renderer mode used for audio in place of the mode the framework passes to
     * buildAudioRenderers.
     */
    public final int rendererMode;

    public FfmpegRenderersFactory(Context context, DefaultAudioSink defaultAudioSink, int i, boolean z, boolean z2, boolean z3) {
        super(context);
        this.audioSink = defaultAudioSink;
        this.rendererMode = i;
        this.ffmpegAvailable = z;
        this.preferSoftwareAudio = z2;
        this.audioPassthrough = z3;
    }

    @Override // androidx.media3.exoplayer.DefaultRenderersFactory
    public final void buildAudioRenderers(Context context, int i, MediaCodecSelector mediaCodecSelector, boolean z, AudioSink audioSink, Handler handler, AudioRendererEventListener audioRendererEventListener, ArrayList arrayList) {
        // The injected sink wins when it is non-null, otherwise the framework's sink is used.
        // Whichever is chosen is shared by the default renderers and the FFmpeg renderer below.
        AudioSink defaultAudioSink = this.audioSink;
        if (defaultAudioSink == null) {
            defaultAudioSink = audioSink;
        }
        // The incoming mode argument i is deliberately replaced by rendererMode.
        super.buildAudioRenderers(context, this.rendererMode, mediaCodecSelector, z, defaultAudioSink, handler, audioRendererEventListener, arrayList);
        // All three conditions must hold. Because the renderer is appended after the ones the
        // superclass added, it is tried after them.
        if (this.ffmpegAvailable && this.preferSoftwareAudio && !this.audioPassthrough) {
            arrayList.add(new FfmpegAudioRenderer(handler, audioRendererEventListener, defaultAudioSink));
        }
    }
}
