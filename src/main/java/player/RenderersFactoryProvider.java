/*
 * Builds the player's renderer factory from stored preferences and device capabilities. create
 * reads the decoder preferences and checks whether the FFmpeg extension is present and whether
 * passthrough is both enabled and supported by the audio output. From these it derives audio and
 * video extension modes, then enables decoder fallback, applies decoder reuse and installs a
 * SoftwareDecoderSelector. Devices reporting kirkwood also get asynchronous queueing and decoder
 * reuse turned off. Setters that may be absent are called through reflection, so their absence is
 * logged rather than thrown.
 */
package player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import app.iptv.util.ObjectHolder;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

public abstract class RenderersFactoryProvider {
    /**
     * Lower-case MIME types for which SoftwareDecoderSelector hides platform decoders while FFmpeg
     * is available, so decoding falls to the extension renderers.
     */
    public static final HashSet SOFTWARE_DECODED_VIDEO_TYPES = new HashSet(Arrays.asList("video/mpeg", "video/mpeg2", "video/mp2p", "video/mp2t", "video/mp1", "video/x-ms-wmv", "video/x-wmv", "video/vc1", "video/wmv3"));

    /**
     * The argument means "reuse disabled", so the setter receives its negation: true turns reuse
     * off. A missing method or any other failure is only logged.
     */
    public static void applyDecoderReuse(FfmpegRenderersFactory renderersFactory, boolean z) {
        try {
            Method method = DefaultRenderersFactory.class.getMethod("setEnableDecoderReuse", Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(renderersFactory, Boolean.valueOf(!z));
            Log.d("RenderersFactoryProv", "Decoder reuse setting applied via reflection: " + (!z));
        } catch (NoSuchMethodException unused) {
            Log.w("RenderersFactoryProv", "Decoder reuse toggle unsupported on this ExoPlayer version; ignoring preference");
        } catch (Exception e) {
            Log.w("RenderersFactoryProv", "Failed to apply decoder reuse preference", e);
        }
    }

    public static FfmpegRenderersFactory create(Context context, DefaultAudioSink defaultAudioSink) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        // FFmpeg availability drives both extension modes below and whether the selector may
        // bypass MediaCodec.
        boolean isAvailable = FfmpegLibrary.isAvailable();
        ObjectHolder objectHolder = ObjectHolder.getInstance(applicationContext);
        // z is prefer software audio, z2 prefer software video and z3 disable HEVC hardware. Each
        // defaults to false when unset.
        boolean z = ((SharedPreferences) objectHolder.primary).getBoolean("prefer_software_audio_decoders", false);
        boolean z2 = ((SharedPreferences) objectHolder.primary).getBoolean("prefer_software_video_decoders", false);
        boolean z3 = ((SharedPreferences) objectHolder.primary).getBoolean("disable_hevc_hardware_decoders", false);
        boolean z4 = false;
        try {
            ObjectHolder objectHolder5 = ObjectHolder.getInstance(applicationContext);
            AudioCapabilities capabilities = AudioCapabilities.getCapabilities(applicationContext);
            if (((SharedPreferences) objectHolder5.primary).getBoolean("audio_passthrough_enabled", false) && capabilities != null) {
                // Encodings are probed in order, and the loop stops at the first one the output
                // reports as supported. An exception from one probe skips only that value.
                int[] iArr = {5, 6, 14, 7, 8};
                for (int i = 0; i < 5; i++) {
                    try {
                        if (capabilities.supportsEncoding(iArr[i])) {
                            z4 = true;
                            break;
                        }
                    } catch (Exception unused) {
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in this block leaves z4 false, so passthrough is treated as unavailable.
            Log.w("RenderersFactoryProv", "Unable to evaluate audio passthrough preference", e);
        }
        // The values follow DefaultRenderersFactory's OFF (0), ON (1) and PREFER (2). Audio is OFF
        // when FFmpeg is missing or passthrough is usable, otherwise PREFER if software audio is
        // preferred, else ON. Example: FFmpeg present, no passthrough and z false gives 1.
        int i2 = (!isAvailable || z4) ? 0 : z ? 2 : 1;
        // Video is PREFER only when FFmpeg is present and software video is preferred. Otherwise
        // it is ON, even without FFmpeg.
        int i3 = isAvailable && z2 ? 2 : 1;
        FfmpegRenderersFactory ffmpegRenderersFactory = new FfmpegRenderersFactory(applicationContext, defaultAudioSink, i2, isAvailable, z, z4);
        ffmpegRenderersFactory.setExtensionRendererMode(i3);
        // Fallback lets the player try the next decoder in the selector's list when one fails to
        // initialize.
        ffmpegRenderersFactory.setEnableDecoderFallback(true);
        try {
            // Wrapped separately so that a failing preference read does not stop the factory from
            // being built.
            ObjectHolder objectHolder6 = ObjectHolder.getInstance(applicationContext);
            applyDecoderReuse(ffmpegRenderersFactory, ((SharedPreferences) objectHolder6.primary).getBoolean("decoder_reuse_disabled", false));
        } catch (Exception e2) {
            Log.w("RenderersFactoryProv", "Unable to apply decoder reuse preference", e2);
        }
        ffmpegRenderersFactory.setMediaCodecSelector(new SoftwareDecoderSelector(isAvailable, z2, z3));
        // The name is matched case-insensitively against device, hardware or product. These
        // overrides run after the preference, so on such devices reuse ends up disabled whatever
        // decoder_reuse_disabled says.
        if ("kirkwood".equalsIgnoreCase(Build.DEVICE) || "kirkwood".equalsIgnoreCase(Build.HARDWARE) || "kirkwood".equalsIgnoreCase(Build.PRODUCT)) {
            try {
                Method method = DefaultRenderersFactory.class.getMethod("setEnableMediaCodecAsynchronousQueueing", Boolean.TYPE);
                method.setAccessible(true);
                method.invoke(ffmpegRenderersFactory, Boolean.FALSE);
                Log.i("RenderersFactoryProv", "Kirkwood quirk: async MediaCodec queueing disabled");
            } catch (NoSuchMethodException unused2) {
                Log.w("RenderersFactoryProv", "Kirkwood quirk: async queueing toggle unavailable on this ExoPlayer version");
            } catch (Exception e3) {
                Log.w("RenderersFactoryProv", "Kirkwood quirk: failed to disable async queueing", e3);
            }
            try {
                Method method2 = DefaultRenderersFactory.class.getMethod("setEnableDecoderReuse", Boolean.TYPE);
                method2.setAccessible(true);
                method2.invoke(ffmpegRenderersFactory, Boolean.FALSE);
                Log.i("RenderersFactoryProv", "Kirkwood quirk: decoder reuse disabled");
            } catch (NoSuchMethodException unused3) {
                Log.w("RenderersFactoryProv", "Kirkwood quirk: decoder reuse toggle unavailable on this ExoPlayer version");
            } catch (Exception e4) {
                Log.w("RenderersFactoryProv", "Kirkwood quirk: failed to disable decoder reuse", e4);
            }
        }
        return ffmpegRenderersFactory;
    }
}
