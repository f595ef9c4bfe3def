package app.ui

/**
 * The guide's two layouts: the channel list with its programmes, or the time grid. BROADCAST, the
 * first commit's third mode that GroupOrderChangedReceiver names, is shown as the list (EPG).
 */
enum class EpgViewMode { EPG, GRID, BROADCAST }
