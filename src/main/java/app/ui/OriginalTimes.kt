package app.ui

/** A schedule's times as the provider gave them, before they were clipped to the guide's window. */
data class OriginalTimes(val startMillis: Long, val endMillis: Long)
