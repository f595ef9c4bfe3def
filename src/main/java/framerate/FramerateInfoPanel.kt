/*
 * Builds the live player's frame-rate line from two parts, the format description and the chosen
 * display rate, and pushes it to the top metadata overlay. The setters change the fields and then
 * call Display.refresh, which rebuilds the whole line each time. reset clears both texts but
 * neither refreshes the overlay nor changes active.
 */
package framerate

import androidx.media3.common.Format
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import playback.ContentStatusInfo
import java.util.Locale

/**
 * The live player's frame rate line: the video format and, once chosen, the display rate, shown
 * through the top metadata overlay.
 */
class FramerateInfoPanel(private val activity: VideoPlayerActivity_TV) {
    @JvmField var formatInfo: String = ""
    @JvmField var selection: String = ""
    @JvmField var active: Boolean = false
    @JvmField val display = Display()

    inner class Display {
        fun refresh() {
            val parts = ArrayList<String>()
            if (formatInfo.isNotEmpty()) parts.add(formatInfo)
            // The selection is shown only while active, so setActive(false) hides it without
            // losing it.
            if (active && selection.isNotEmpty()) parts.add(selection)
            // Parts are joined with a bullet; with both parts empty the overlay gets an empty
            // string.
            activity.updateTopMetadata(ContentStatusInfo(parts.joinToString(" \u2022 ")))
        }
    }

    fun reset() {
        formatInfo = ""
        selection = ""
    }

    fun setActive(active: Boolean) {
        this.active = active
        display.refresh()
    }

    fun showSelection(label: String, frameRate: Float) {
        // Locale.US keeps a decimal point in every locale: the label "Display" with 50f gives
        // "Display 50.000 Hz".
        selection = String.format(Locale.US, "%s %.3f Hz", label, frameRate)
        active = true
        display.refresh()
    }

    companion object {
        /** "1920x1080 25 fps video/avc", or "" with no format. */
        @JvmStatic
        fun describeFormat(format: Format?): String {
            if (format == null) return ""
            val parts = ArrayList<String>()
            // A width or height of 0 or less counts as unknown and is left out, as is a frame rate
            // of 0 or less.
            if (format.width > 0 && format.height > 0) parts.add("${format.width}x${format.height}")
            if (format.frameRate > 0f) parts.add(String.format(Locale.US, "%.3f fps", format.frameRate))
            format.sampleMimeType?.let { parts.add(it) }
            return parts.joinToString(" ")
        }
    }
}
