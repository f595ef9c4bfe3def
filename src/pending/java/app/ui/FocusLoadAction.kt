/*
 * Handles focus landing on a group in the EPG fragment's integrated menu. If that group's guide is
 * already on screen, it only reselects the group. Otherwise it makes the group active, saves it,
 * and starts a silent EPG load for the selected date. The token is checked with isStaleFocus at
 * the start and again before each load step, so a focus replaced by a newer one stops early. Each
 * branch that starts no IO job clears isSilentLoading again.
 */
package app.ui

import android.util.Log
import androidx.lifecycle.lifecycleScope
import app.date.GuideDate
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FocusLoadAction(
    private val fragment: EpgFragment,
    private val group: GroupEntity,
    private val token: Long
) : () -> Unit {
    override fun invoke() {
        val a = fragment
        val groupId = group.id
        if (a.isStaleFocus(token, groupId)) return
        val pendingId = CacheUtils.getLastGroupId()
        // The group is the pending focus only if it matches both the last group id saved in
        // CacheUtils and the active group. For example, saved 7, active 7 and group 7 gives true;
        // a null saved id gives false.
        val isPendingFocus = pendingId != null && groupId == pendingId && groupId == a.activeGroupId
        val suppress = a.suppressReload
        val inFocusMode = a.viewState == ViewState.Displayed
        val displayed = isPendingFocus && !suppress && inFocusMode
        val alreadyRendered = a.isAlreadyRendered(groupId, a.selectedDate)

        // The reload is skipped when the group is already displayed or its guide for this date is
        // already rendered. In that case only the selection, and for today the now indicator, are
        // refreshed.
        if (displayed || alreadyRendered) {
            a.logDebug("integratedMenu:skipReload", "group=$groupId alreadyRendered=$alreadyRendered displayed=$displayed")
            a.channelSelector?.selectGroup(group.id)
            if (a.selectedDate == GuideDate.today()) {
                a.nowIndicator?.setCurrentTime(System.currentTimeMillis())
            }
            return
        }

        // Suppression blocks the skip only once: clearing it lets a later focus on the same
        // pending group take the skip path.
        if (a.suppressReload) {
            a.suppressReload = false
        }

        a.markGroupSelected(groupId)
        a.headerTitle = group.customName ?: group.originalName
        a.applyGroup(group.id, group)
        try {
            // Errors while saving the last group id or showing the loading state are swallowed, so
            // the group switch still goes ahead.
            CacheUtils.saveLastGroupId(group.id)
            a.showLoadingState(false)
        } catch (_: Exception) {
        }

        val sessionManager = a.sessionManager
        val userId = sessionManager.currentUserId()
        // A user id of -1 is treated as no current user, so the per-user saves are skipped.
        if (userId != -1L) {
            sessionManager.saveLastGroup(userId, group.id)
        }

        a.channelSelector?.selectGroup(group.id)
        a.needsReload = true

        if (userId != -1L) {
            a.persistSession(userId, group.id, a.selectedDate)
        }

        // Silent EPG load for the focused group
        val date = a.selectedDate
        a.epgRendered = false
        a.isSilentLoading = true
        val playlistId = a.sessionManager.currentPlaylistId()
        val currentUserId = a.sessionManager.currentUserId()
        a.logDebug(
            "loadEpgDataSilently:start",
            "group=$groupId date=$date reason=integratedMenuFocus menuVisible=${a.isMenuVisible} currentState=${a.viewState}"
        )
        // The focus is checked again because the steps above changed fragment state before any
        // load begins.
        if (a.isStaleFocus(token, groupId)) {
            a.isSilentLoading = false
            a.logDebug("loadEpgDataSilently:staleFocus", "group=$groupId token=$token")
        } else if (playlistId != -1L && currentUserId != -1L) {
            // A job still running for the same user, group and date is cancelled so it does not
            // race the load started below.
            val running = a.epgLoadJobs[EpgLoadKey(currentUserId, groupId, date)]
            if (running != null && running.isActive) {
                running.cancel(null)
            }
            // The token is checked once more after the cancel, before a new job is launched.
            if (a.isStaleFocus(token, groupId)) {
                a.isSilentLoading = false
            } else if (a.isAlreadyRendered(groupId, date)) {
                a.isSilentLoading = false
                if (date == GuideDate.today()) {
                    a.refreshNowIndicator()
                }
                a.logDebug("loadEpgDataSilently:reuse", "group=$groupId date=$date")
            } else {
                // A cached guide for this user, group and date is applied instead of loading it
                // again; both paths run on the IO dispatcher in the view's lifecycle scope.
                val cached = a.findCachedEpg(currentUserId, groupId, date)
                if (cached != null) {
                    a.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        ApplyCachedEpgAction(a, playlistId, currentUserId, groupId, token, cached, date).run()
                    }
                } else {
                    a.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        LoadEpgAction(a, playlistId, currentUserId, groupId, token, date).run()
                    }
                }
            }
        } else {
            Log.e("com.albevo.wave_iptv.EpgFragment", "loadEpgDataSilently: User ID ou Playlist ID invalide.")
            a.isSilentLoading = false
            a.logDebug("loadEpgDataSilently:invalidSession", "group=$groupId")
        }
    }
}
