/*
 * Pairs an optional hex color string with a label string resource.
 */
package app.customgroups

data class ColorOption(
    val hex: String?,
    val labelRes: Int
)
