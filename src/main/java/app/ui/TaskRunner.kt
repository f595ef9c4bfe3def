package app.ui


import android.content.Context
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.myapp.wave.R
import com.google.firebase.database.DatabaseError
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment
import app.iptv.util.ConfigHolder
import com.albevo.wave_iptv.entity.PlaylistEntity
import com.albevo.wave_iptv.viewmodels.PlaylistManagementViewModel
import api.XtreamClient
import validation.IdValidator
import viewmodel.PlaylistAuthCallback
import com.albevo.wave_iptv.entity.UserEntity
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel

/** Runs one of several small actions, selected by [kind], on [target] with [argument]. */
class TaskRunner(@JvmField val target: Any?, @JvmField val argument: Any?, @JvmField val kind: Int) : Runnable {
    /**
     * Each kind expects its own types for target and argument, and the casts in each branch throw
     * ClassCastException when a caller pairs them wrongly. Any kind not listed below falls through
     * to the final branch.
     */
    override fun run() {
        when (kind) {
            6 -> {
                val vm = target as PlaylistManagementViewModel
                val pl = argument as PlaylistEntity
                // Ids flagged by IdValidator are ignored. The loading set stops a second fetch for
                // an id that is still pending.
                if (IdValidator.isOnCooldown(pl.playlistId).not()) {
                    val loading = vm.pendingKeys
                    if (!loading.contains(pl.playlistId)) {
                        val placeholder = vm.playlistCache[pl.playlistId]
                        if (placeholder != null) {
                            val cache = vm.contentCache
                            val cached = cache[pl.playlistId]
                            // Cached text that is blank counts as missing.
                            if (cached != null && cached.trim().isNotEmpty()) {
                                vm.updateCachedPlaylist(cached, placeholder.isSelected, pl.playlistId)
                            } else if ("id" == pl.type && pl.serverUrl != null && pl.username != null && pl.password != null &&
                                pl.serverUrl.isNotEmpty() && pl.username.isNotEmpty()) {
                                // The id is marked as loading before connecting, so calls made
                                // while the request is pending stop at the contains check.
                                loading.add(pl.playlistId)
                                try {
                                    val client = XtreamClient(pl.serverUrl, pl.username, pl.password)
                                    client.connectAsync().whenComplete(PlaylistAuthCallback(vm, placeholder, pl, client))
                                } catch (e: Exception) {
                                    // If creating the client or starting the connection throws,
                                    // the cached text or naText is shown and the id is unmarked.
                                    vm.updateCachedPlaylist(cache[pl.playlistId] ?: placeholder.notAvailableText, placeholder.isSelected, pl.playlistId)
                                    loading.remove(pl.playlistId)
                                }
                            } else {
                                vm.updateCachedPlaylist(placeholder.notAvailableText, placeholder.isSelected, pl.playlistId)
                            }
                        }
                    }
                }
            }
            28 -> {
                val v = target as android.view.View; val activity = argument as CustomGroupManagementActivity
                // A detached view has no window to take input, so the whole keyboard request is
                // skipped until the view is attached.
                if (v.isAttachedToWindow) {
                    if (v is android.widget.TextView) {
                        v.isCursorVisible = true
                        if (v is com.google.android.material.textfield.TextInputEditText) {
                            // Any exception from selectAll is dropped so that the keyboard is
                            // still requested.
                            runCatching { v.selectAll() }
                        }
                    }
                    activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE).let {
                        (it as? android.view.inputmethod.InputMethodManager) ?: null
                    }?.let { imm ->
                        imm.viewClicked(v)
                        // When the implicit request is refused, the input connection is restarted
                        // and the keyboard is asked for again with SHOW_FORCED.
                        if (!imm.showSoftInput(v, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)) {
                            imm.restartInput(v)
                            imm.showSoftInput(v, android.view.inputmethod.InputMethodManager.SHOW_FORCED)
                        }
                    }
                }
            }
            7 -> {
                val user = argument as UserEntity
                val vm = target as ProfileSelectionViewModel
                val errorEvent = vm.mutableMessage
                try {
                    val activePlaylists = vm.playlistDao.getPlaylistsByUser(user.userId) as List<PlaylistEntity>
                    // A user with no playlists at all gets a different message than one whose
                    // playlists are all inactive.
                    if (activePlaylists.isEmpty()) {
                        errorEvent.postValue(vm.getString2(R.string.profile_selection_error_user_has_no_playlist))
                        return
                    }
                    val isActivePlaylists = activePlaylists.filter { it.isActive }
                    if (isActivePlaylists.isEmpty()) {
                        errorEvent.postValue(vm.getString2(R.string.profile_selection_error_user_has_no_active_playlist))
                    } else if (isActivePlaylists.size == 1) {
                        val playlist = isActivePlaylists.first()
                        vm.updateSession(user.userId, playlist.playlistId)
                        vm.sessionUpdated.postValue(java.lang.Boolean.TRUE)
                    } else {
                        vm.selectedProfile.postValue(user.userId)
                        vm.activePlaylists.postValue(isActivePlaylists)
                    }
                } catch (e: Exception) {
                    Log.e("ProfileSelectionVM", "Erreur lors de la s\u00e9lection du profil", e)
                    errorEvent.postValue(vm.getString2(R.string.profile_selection_error_select_profile_generic))
                }
            }
            20 -> ((target as ConfigHolder).target as ConnectionMenuSlideFragment).onboardingActivity?.showQrCodeError("Error processing QR code data: " + (argument as Exception).message)
            2 -> if ((target as LinearLayout).isEnabled) { target.requestFocus() } else { (argument as LinearLayout).requestFocus() }
            19 -> {
                val fragment = (target as ConfigHolder).target as ConnectionMenuSlideFragment
                fragment.qrStatusText?.setText(R.string.qr_status_error)
                if (fragment.onboardingActivity != null) {
                    val string = fragment.getString(R.string.toast_erreur_de_connexion_a_la_base_de_donnees, (argument as DatabaseError).message)
                    // For example, a retryCount of 3 adds "(Tentatives épuisées: 3/3)". Below 3,
                    // the plain message is used.
                    val message = if (fragment.firebaseRetryCount >= 3) "$string (Tentatives \u00e9puis\u00e9es: ${fragment.firebaseRetryCount}/3)" else string
                    fragment.onboardingActivity?.showQrCodeError(message)
                }
            }
        }
    }
}
