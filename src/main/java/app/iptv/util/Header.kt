package app.iptv.util

/**
 * Section title row in the TimezoneListItem list, placed between Option rows.
 */
data class Header(val title: String) : TimezoneListItem()
