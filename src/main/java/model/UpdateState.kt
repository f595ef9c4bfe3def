package model

/** Where the content update stands, as the playlist settings show it. */
enum class UpdateStatus { IDLE, RUNNING, COMPLETED, FAILED }

/** A failed update's message, and whether trying again may help. */
class UpdateError(message: String?, val isRetryable: Boolean) : Exception(message)

/**
 * The playlist settings' view of a content update (UpdateViewModel.updateState): the overall run,
 * and per category whether it takes part, its count so far (-1 = not started), its last status and
 * whether it is done.
 */
data class UpdateState(
    @JvmField val isRunning: Boolean = false,
    @JvmField val status: String = "",
    @JvmField val progress: Int = 0,
    @JvmField val phase: UpdateStatus = UpdateStatus.IDLE,
    @JvmField val error: UpdateError? = null,
    @JvmField val enabledCategories: Map<ContentType, Boolean> = emptyMap(),
    @JvmField val categoryProgress: Map<ContentType, Int> = emptyMap(),
    @JvmField val categoryStatus: Map<ContentType, String> = emptyMap(),
    @JvmField val categoryDone: Map<ContentType, Boolean> = emptyMap(),
)
