package model

/** The kinds of content an update brings in, in the order a full update runs them. */
enum class ContentType(@JvmField val key: String) {
    FILMS("films"),
    SERIES("series"),
    CHANNELS("channels"),
    EPG("epg")
}
