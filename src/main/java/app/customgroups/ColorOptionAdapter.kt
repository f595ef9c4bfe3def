/*
 * Renders each color option as a row with its label text and a swatch view. An option with no hex
 * gets a transparent swatch drawn as an outlined box in the secondary text color. Any other option
 * gets a swatch filled with its parsed color.
 */
package app.customgroups

import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import com.myapp.wave.R
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

/** Adapter that renders [ColorOption] items with a color swatch and label. */
class ColorOptionAdapter(
    private val activity: CustomGroupManagementActivity,
    context: android.content.Context,
    private val items: List<ColorOption>
) : ArrayAdapter<ColorOption>(context, 0, items) {
    override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
        // Reuses the recycled row when one is given; otherwise inflates a new row without
        // attaching it, since the list attaches it itself.
        val itemView = convertView ?: activity.getLayoutInflater().inflate(R.layout.dialog_item_color_option, parent, false)
        val colorOption = items[position]
        val labelView = itemView.findViewById<android.widget.TextView>(R.id.tvColorLabel)!!
        val swatchView = itemView.findViewById<android.view.View>(R.id.viewColorPreview)!!

        labelView.setText(colorOption.labelRes)

        // Tint or reset the color swatch drawable
        val swatchBackground = swatchView.background
        val hexColor = colorOption.hex
        // A null, empty or whitespace-only hex means no color, so the swatch stays see-through and
        // only its outline shows.
        if (hexColor.isNullOrBlank()) {
            if (swatchBackground is android.graphics.drawable.GradientDrawable) {
                // Mutating first keeps the change on this row only, because drawables loaded from
                // one resource share their state.
                swatchBackground.mutate()
                val textColor = ContextCompat.getColor(context, R.color.text_secondary)
                swatchBackground.setColor(android.graphics.Color.TRANSPARENT)
                // The outline is 3 pixels wide.
                swatchBackground.setStroke(3, textColor)
            } else {
                swatchView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
        } else {
            // parseColor throws on a malformed value; runCatching turns that into white, so one
            // bad hex still renders a row.
            val parsedColor = runCatching { android.graphics.Color.parseColor(hexColor) }.getOrDefault(android.graphics.Color.WHITE)
            if (swatchBackground is android.graphics.drawable.GradientDrawable) {
                swatchBackground.mutate()
                swatchBackground.setColor(parsedColor)
                // The stroke uses the same color as the fill, so a colored swatch looks solid
                // rather than outlined.
                swatchBackground.setStroke(3, parsedColor)
            } else {
                swatchView.setBackgroundColor(parsedColor)
            }
        }
        return itemView
    }
}
