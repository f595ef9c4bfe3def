package app.iptv.util

/** A row of the timezone list: a [Header] title or a selectable [Option]. */
sealed class TimezoneListItem
