/*
 * Reacts to player errors on VideoPlayerActivity by trying recoveries in a fixed order and
 * stopping at the first that applies. The order is an HTTP retry for certificate failures, a
 * return to the original URL after a parser failure, recovery for a data-source failure, a decoder
 * fallback, and then a general recovery. Audio sink failures are only logged, and errors that
 * arrive while the activity is exiting or finishing are ignored. Every retry or recovery is run
 * through runOnUiThread.
 */
package app.ui;

import android.util.Log;

import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.audio.AudioSink;

import com.albevo.wave_iptv.VideoPlayerActivity;

import java.security.cert.CertPathValidatorException;

import javax.net.ssl.SSLHandshakeException;

public final class VideoPlayerErrorListener implements Player.Listener {
	public final VideoPlayerActivity activity;

	public VideoPlayerErrorListener(VideoPlayerActivity videoPlayerActivity) {
		this.activity = videoPlayerActivity;
	}

	@Override // androidx.media3.common.Player.Listener
	public final void onPlayerError(PlaybackException playbackException) {
		VideoPlayerActivity videoPlayerActivity = this.activity;
		if (videoPlayerActivity.isExiting || videoPlayerActivity.isFinishing()) {
			Log.d("VideoPlayerActivity", "[PLAYER-ERROR] Ignoré (arrêt volontaire ou activité en fermeture)");
			return;
		}
		Log.e("VideoPlayerActivity", "Erreur de lecture: " + playbackException.getMessage());
		String message = playbackException.getMessage();
		// Type checks use the innermost cause. The message checks catch certificate failures whose
		// type was wrapped or lost.
		Throwable rootCause = VideoPlayerActivity.getRootCause(playbackException);
		Log.d("VideoPlayerActivity", "DEBUG SSL - Error message: " + message);
		Log.d("VideoPlayerActivity", "DEBUG SSL - Root cause type: ".concat(rootCause.getClass().getSimpleName()));
		boolean isSslError = rootCause instanceof SSLHandshakeException
				|| rootCause instanceof CertPathValidatorException
				|| (message != null && message.contains("SSLHandshakeException"))
				|| (message != null && message.contains("CertPathValidatorException"))
				|| (message != null && message.contains("Trust anchor for certification path not found"));
		Log.d("VideoPlayerActivity", "DEBUG SSL - isSSLError: " + isSslError);
		if (isSslError) {
			// Retry the same stream over plain HTTP when the HTTPS handshake fails.
			String stringExtra = videoPlayerActivity.getIntent().getStringExtra("videoUrl");
			// Only an https videoUrl from the launch intent qualifies; any other error falls
			// through to the later checks. The log shows only the first 50 characters of the new
			// URL.
			if (stringExtra != null && stringExtra.startsWith("https://")) {
				String httpUrl = stringExtra.replace("https://", "http://");
				Log.w("VideoPlayerActivity", "Erreur SSL détectée, tentative fallback HTTP: " + httpUrl.substring(0, Math.min(50, httpUrl.length())) + "...");
				videoPlayerActivity.runOnUiThread(new RetryPlaybackRunnable(this, httpUrl, 0));
				return;
			}
		}
		if (rootCause instanceof ParserException && videoPlayerActivity.autoResumeAllowed && videoPlayerActivity.currentUrl != null) {
			Log.w("VideoPlayerActivity", "[HLS-FALLBACK] ParserException sur M3U8 - retour à l'URL originale MKV");
			String originalUrl = videoPlayerActivity.currentUrl;
			// Clearing currentUrl before retrying means a second parser error on the original URL
			// no longer matches this branch.
			videoPlayerActivity.currentUrl = null;
			videoPlayerActivity.runOnUiThread(new RetryPlaybackRunnable(this, originalUrl, 1));
			return;
		}
		if (playbackException.getCause() != null && playbackException.getCause().getMessage() != null
				&& playbackException.getCause().getMessage().contains("setDataSourceCallback failed")) {
			Log.e("VideoPlayerActivity", "Erreur setDataSourceCallback (0x80000000) - URL probablement invalide ou inaccessible");
			videoPlayerActivity.runOnUiThread(new PlaybackRecoveryRunnable(this, 0));
			return;
		}
		// When tryDecoderFallback returns true it has taken the error, so nothing else runs.
		if (VideoPlayerActivity.tryDecoderFallback(videoPlayerActivity, playbackException)) {
			return;
		}
		// An error whose cause is an AudioSink.InitializationException, or whose message mentions
		// AudioTrack or AudioSink, is logged without posting any recovery.
		if (!(playbackException.getCause() instanceof AudioSink.InitializationException)
				&& (message == null || (!message.contains("AudioTrack") && !message.contains("AudioSink")))) {
			videoPlayerActivity.runOnUiThread(new PlaybackRecoveryRunnable(this, 1));
		} else {
			Log.e("VideoPlayerActivity", "Erreur audio critique détectée: " + playbackException.getMessage());
			Log.e("VideoPlayerActivity", "Cause: " + (playbackException.getCause() != null ? playbackException.getCause().getMessage() : "Inconnue"));
		}
	}
}
