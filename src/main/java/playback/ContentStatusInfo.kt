package playback

/** The text of the live player's top metadata line (empty or null hides the line). */
class ContentStatusInfo(@JvmField val text: String?)
