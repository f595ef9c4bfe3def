package db

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide holder of the content-update state that the screens read (the live guide's host
 * keeps the database in use while an update runs). Only the members the built callers use.
 */
class UpdateRepository private constructor(val context: Context) {
    val updateManager = UpdateManager()

    class UpdateManager {
        val updateState = MutableStateFlow(UpdateStatus(false))
    }

    data class UpdateStatus(val isUpdating: Boolean)

    companion object {
        @Volatile
        private var instance: UpdateRepository? = null

        fun getInstance(context: Context): UpdateRepository =
            instance ?: synchronized(this) {
                instance ?: UpdateRepository(context.applicationContext).also { instance = it }
            }
    }
}
