/*
 * Builds the Media3 renderers for VideoPlayerActivity's player with no audio renderers. The audio
 * step adds nothing and only logs a warning, so audio tracks have no renderer and only video is
 * rendered. Video renderers come from the default implementation, but with the codec selector
 * returned by VideoPlayerActivity.selectCodecSelector in place of the one passed in.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.ArrayList;

public final class VideoRenderersFactory extends DefaultRenderersFactory {
		
		public final VideoPlayerActivity activity;

		/**
		 * The first parameter is not used; only the second becomes the super context and the
		 * stored activity.
		 */
		public VideoRenderersFactory(VideoPlayerActivity context, VideoPlayerActivity activity) {
			super(activity);
			this.activity = activity;
		}
		
		/**
		 * out is left unchanged, so the list of renderers passed on contains no audio renderer.
		 */
		@Override
		public final void buildAudioRenderers(Context ctx, int extensionRendererMode, MediaCodecSelector selector, boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
			// DÉSACTIVER COMPLÈTEMENT LES AUDIO RENDERERS
			Log.w("VideoPlayerActivity", "AudioRenderer: Mode vidéo seulement forcé (fallback)");
			// Ne pas ajouter d'audio renderer du tout
		}

		/**
		 * selectCodecSelector is called on every renderer build, so a result that depends on the
		 * activity's state reflects that state at build time.
		 */
		@Override
		public final void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector selector, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
			// The selector argument is replaced by the one from selectCodecSelector. Every
			// other parameter is passed through unchanged.
			super.buildVideoRenderers(context, extensionRendererMode, VideoPlayerActivity.selectCodecSelector(activity), enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out);
		}
	}
