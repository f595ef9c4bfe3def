// Stand-in for the Media3 FFmpeg extension's FfmpegAudioRenderer (media3-decoder-ffmpeg is not served): without
// the native library it supports no format, so the player always picks another renderer.
package androidx.media3.decoder.ffmpeg;

import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;

public final class FfmpegAudioRenderer
        extends DecoderAudioRenderer<Decoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException>> {

    public FfmpegAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(eventHandler, eventListener, audioSink);
    }

    @Override
    public String getName() {
        return "FfmpegAudioRenderer";
    }

    @Override
    protected int supportsFormatInternal(Format format) {
        return C.FORMAT_UNSUPPORTED_TYPE;
    }

    @Override
    protected Decoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException> createDecoder(Format format, CryptoConfig cryptoConfig)
            throws DecoderException {
        throw new DecoderException("The FFmpeg library is not available");
    }

    @Override
    protected Format getOutputFormat(Decoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException> decoder) {
        throw new IllegalStateException("The FFmpeg library is not available");
    }
}
