package app

/** What the guide shows in place of its channels while they are missing. */
enum class EpgScreenState { LOADING }
