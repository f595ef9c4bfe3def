/*
 * Holds a minute offset with its display label and description.
 */
package app.iptv.util

data class OffsetEntry(
    val offsetMinutes: Int,
    val label: String,
    val description: String,
)
