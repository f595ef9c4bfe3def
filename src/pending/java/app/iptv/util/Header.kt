package app.iptv.util

/**
 * Section title row in the TimezonListItem list, placed between Option rows.
 */
data class Header(val title: String) : TimezonListItem()
