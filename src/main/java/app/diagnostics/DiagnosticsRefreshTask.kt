/*
 * Rebuilds the live player's diagnostics report once a second while isActive[0] is true and the
 * activity is not finishing. Formats, counters and errors come from the collector, with the
 * player's own formats as a fallback. Each run writes seven sections to their text views and joins
 * them into one report. Only when the report differs from lastReport[0] is a QR bitmap encoded on
 * the executor and posted back through the handler. The task reposts itself, so stopping it takes
 * clearing isActive, removing its callbacks and shutting the executor down, as
 * DiagnosticsDismissListener does.
 */
package app.diagnostics

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.ExecutorService

/**
 * The diagnostics dialog's refresh: every second, while the dialog is open, the report (video,
 * audio, stream, device, player, network) is rebuilt from the player and the collector and shown;
 * when it changed, the support QR code carries the new report.
 */
class DiagnosticsRefreshTask(
    private val collector: ImageLoader,
    private val isActive: BooleanArray,
    private val activity: VideoPlayerActivity_TV,
    private val player: ExoPlayer?,
    private val passthrough: Boolean,
    private val passthroughPreferred: Boolean,
    private val passthroughAllowed: Boolean,
    private val capabilities: AudioCapabilities?,
    private val url: String?,
    private val summaryText: TextView?,
    private val videoText: TextView?,
    private val audioText: TextView?,
    private val streamText: TextView?,
    private val deviceText: TextView?,
    private val playerText: TextView?,
    private val networkText: TextView?,
    private val lastReport: Array<String?>,
    private val executor: ExecutorService,
    private val handler: Handler,
    private val qrCaption: TextView?,
    private val qrImage: ImageView?,
) : Runnable {
    override fun run() {
        // Checked first, so a run already queued when the dialog closes neither touches the views
        // nor reposts itself, which ends the loop.
        if (!isActive[0] || activity.isFinishing) return
        // Player state is read on the main thread; only the QR code is drawn on the worker.
        val video = describe(collector.videoFormat ?: player?.videoFormat)
        // The audio line adds the audio session id and passthrough flags; the max channels line
        // appears only when capabilities were given.
        val audio = describe(collector.audioFormat ?: player?.audioFormat) +
            "\nsession ${collector.audioSessionId}, passthrough ${if (passthrough) "on" else "off"}" +
            " (preferred $passthroughPreferred, supported $passthroughAllowed)" +
            (capabilities?.let { "\nmax channels ${it.maxChannelCount}" } ?: "")
        val stream = (url ?: "-") + "\nlive ${player?.isCurrentMediaItemLive ?: false}"
        val device = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val playerState = if (player == null) "-" else
            "${stateName(player.playbackState)}, playing ${player.isPlaying}, position ${player.currentPosition} ms, " +
                "buffered ${player.totalBufferedDuration} ms, dropped frames ${collector.droppedFrames}" +
                (collector.lastError?.let { ", error $it" } ?: "")
        val network = "bitrate ${collector.bitrateEstimate} bit/s, loaded ${collector.bytesLoaded} bytes"
        // For example, "READY • video/avc, avc1.64001F, 1920x1080, 25.0 fps".
        val summary = if (player == null) "-" else "${stateName(player.playbackState)} \u2022 $video"
        summaryText?.text = summary
        videoText?.text = video
        audioText?.text = audio
        streamText?.text = stream
        deviceText?.text = device
        playerText?.text = playerState
        networkText?.text = network
        val report = listOf(summary, video, audio, stream, device, playerState, network).joinToString("\n")
        // The position and buffered values sit in the report, so during playback it usually
        // changes every second and the QR code is re-encoded about that often.
        if (report != lastReport[0]) {
            lastReport[0] = report
            // An executor that DiagnosticsDismissListener already shut down would reject new work,
            // so encoding is skipped once it is shut down.
            if (qrImage != null && !executor.isShutdown) {
                executor.execute {
                    val bitmap = qrBitmap(report)
                    handler.post {
                        // isActive is checked again because the dialog may have closed during
                        // encoding; a null bitmap leaves the previous QR code as it was.
                        if (isActive[0] && bitmap != null) {
                            qrImage.setImageBitmap(bitmap)
                            qrImage.visibility = View.VISIBLE
                            qrCaption?.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        handler.postDelayed(this, 1000L)
    }

    private fun describe(format: Format?): String {
        if (format == null) return "-"
        val parts = ArrayList<String>()
        format.sampleMimeType?.let { parts.add(it) }
        format.codecs?.let { parts.add(it) }
        // Only width gates this part; the height is printed as it stands.
        if (format.width > 0) parts.add("${format.width}x${format.height}")
        // Media3 marks unset fields with Format.NO_VALUE (-1), so these positive checks leave out
        // unknown values.
        if (format.frameRate > 0f) parts.add("${format.frameRate} fps")
        if (format.channelCount > 0) parts.add("${format.channelCount} ch")
        if (format.sampleRate > 0) parts.add("${format.sampleRate} Hz")
        if (format.bitrate > 0) parts.add("${format.bitrate} bit/s")
        return parts.joinToString(", ")
    }

    /**
     * Every other value, STATE_ENDED included, is shown as ENDED.
     */
    private fun stateName(state: Int): String = when (state) {
        Player.STATE_IDLE -> "IDLE"
        Player.STATE_BUFFERING -> "BUFFERING"
        Player.STATE_READY -> "READY"
        else -> "ENDED"
    }

    private fun qrBitmap(text: String): Bitmap? =
        try {
            // If the report cannot be encoded, for example because it is too long for a QR code,
            // the exception is caught and no bitmap is shown.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
            val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
            for (x in 0 until matrix.width) {
                for (y in 0 until matrix.height) {
                    bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            bitmap
        } catch (e: Exception) {
            null
        }
}
