package app.ui

/** One channel row of the guide: id (the channel's id as text), shown name, logo, stream, XMLTV id. */
data class ChannelRow(
    val id: String,
    val name: CharSequence,
    val logoUrl: String?,
    val url: String?,
    val tvgId: String?,
    val hasTimeshift: Boolean,
)
