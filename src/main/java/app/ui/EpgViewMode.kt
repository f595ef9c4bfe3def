package app.ui

/** The guide's two layouts: the channel list with its programmes, or the time grid. */
enum class EpgViewMode { EPG, GRID }
