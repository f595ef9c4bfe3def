/*
 * Delivers the outcome of a group lock check to an EpgFragment (mode 0) or a FilmsActivity (mode
 * 1). The public constructors fix the mode together with the matching owner and callback types.
 * For the fragment, a false result marks the range on the repository and runs onGranted. A true
 * result either opens an unlock dialog or shows a locked placeholder and runs onLocked. For the
 * activity, every argument is handed to a runnable on its UI thread.
 */
package app.ui

import app.data.FilmDaoImpl
import app.util.TextFieldUtils
import com.myapp.wave.R
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.entity.GroupEntity

/**
 * mode must match the runtime types of owner, callback and fallback, because applyResult casts
 * them according to mode.
 */
class GroupUnlockTask private constructor(
    val mode: Int,
    val owner: Any,
    val channelFilter: Long?,
    val group: GroupEntity,
    val repository: FilmDaoImpl,
    val rangeStart: Long,
    val rangeEnd: Long,
    val callback: Any,
    val requiresUnlock: Boolean,
    val fallback: Any?,
) {
    constructor(
        fragment: EpgFragment,
        channelFilter: Long?,
        group: GroupEntity,
        repository: FilmDaoImpl,
        rangeStart: Long,
        rangeEnd: Long,
        onGranted: Function0<*>,
        requiresUnlock: Boolean,
        onLocked: GroupLockedAction?,
    ) : this(0, fragment, channelFilter, group, repository, rangeStart, rangeEnd, onGranted, requiresUnlock, onLocked)

    constructor(
        activity: FilmsActivity,
        channelFilter: Long?,
        group: GroupEntity,
        repository: FilmDaoImpl,
        rangeStart: Long,
        rangeEnd: Long,
        onGranted: Runnable,
        requiresUnlock: Boolean,
        onLocked: Runnable,
    ) : this(1, activity, channelFilter, group, repository, rangeStart, rangeEnd, onGranted, requiresUnlock, onLocked)

    fun applyResult(result: Boolean) {
        val updateListener = owner as? EpgFragment

        // Any mode other than 0 takes the activity branch.
        when (mode) {
            0 -> {
                val listener = callback as Function0<*>
                // If the fragment is missing or detached, no callback runs.
                if (updateListener == null || !updateListener.isAdded) {
                    return
                }

                // When isRequestStale reports true for this filter and group, neither callback
                // runs.
                if (!updateListener.isRequestStale(channelFilter, group.id)) {
                    if (!result) {
                        // Clears the flag set by the locked branch below and hides its placeholder
                        // before granting access.
                        if (updateListener.markChannelListWithRange) {
                            updateListener.markChannelListWithRange = false
                            updateListener.listEgp(HiddenPlaceholder)
                        }
                        repository.markChannelListWithProgram(rangeStart, rangeEnd, group.id)
                        listener.invoke()
                    } else if (requiresUnlock) {
                        TextFieldUtils.filterFilmsByRange(
                            updateListener.requireActivity(),
                            rangeStart,
                            updateListener.getString(
                                R.string.dialog_unlock_group_title,
                                updateListener.groupDisplayName(group),
                            ),
                            updateListener.getString(
                                R.string.dialog_unlock_group_message,
                            ),
                            updateListener.getString(
                                R.string.dialog_unlock_group_button,
                            ),
                            UnlockConfirmListener(
                                updateListener,
                                channelFilter,
                                group,
                                repository,
                                rangeStart,
                                rangeEnd,
                                listener,
                            ),
                            androidx.fragment.app.g_2(
                                6, updateListener, channelFilter, group, fallback as GroupLockedAction?
                            ),
                            null,
                        )
                    } else if (!updateListener.isRequestStale(channelFilter, group.id)) {
                        // Records that the locked placeholder is shown, so a later false result
                        // hides it again.
                        updateListener.markChannelListWithRange = true
                        val message = updateListener.getString(
                            R.string.text_group_locked_placeholder,
                            updateListener.groupDisplayName(group),
                        )
                        updateListener.listEgp(TextPlaceholder(message))
                        (fallback as GroupLockedAction?)?.invoke()
                    }
                }
            }

            else -> {
                val activity = owner as FilmsActivity
                // fallback is cast to a non-null Runnable here, so mode 1 needs a non-null
                // onLocked; result is forwarded unchanged.
                activity.runOnUiThread(
                    FilmGroupUnlockRunnable(
                        activity,
                        channelFilter,
                        group,
                        result,
                        repository,
                        rangeStart,
                        rangeEnd,
                        callback as Runnable,
                        requiresUnlock,
                        fallback as Runnable,
                    )
                )
            }
        }
    }
}
