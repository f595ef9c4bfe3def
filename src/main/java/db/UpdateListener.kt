package db

/** Listener of a running content update, kept in UpdateService.callbacks while it is bound. */
interface UpdateListener {
    fun onUpdateStatus(progress: Int, status: String)

    fun onUpdateComplete(message: String, success: Boolean)
}
