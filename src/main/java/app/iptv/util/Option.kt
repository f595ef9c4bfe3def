/*
 * A TimezoneListItem row carrying a minute offset with selection and system flags.
 */
package app.iptv.util

data class Option(
    val offsetMinutes: Int,
    val title: String,
    val subtitle: String? = null,
    val isSelected: Boolean,
    val isSystem: Boolean,
) : TimezoneListItem()
