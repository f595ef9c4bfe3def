// Parked part of androidx.media3.exoplayer.audio.c_2: the whole first-commit class, verbatim. Kinds 5 and 8 (playlist
// management title, edit-playlist load) are in c_2.kt; kinds 0-1 are Media3's own, the others wait for their screens.
package androidx.media3.exoplayer.audio

import android.util.Log
import androidx.media3.exoplayer.source.preload.PreloadMediaSource
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.GlobalSearchActivity
import com.albevo.wave_iptv.GroupListFragment
import com.albevo.wave_iptv.UpdateService
import app.callback2.DispatchHolder
import app.data.SessionManager2
import app.ui.EpgContentListener
import app.ui.GroupScrollRunnable

/**
 * One Runnable serves eleven branches: a picks the branch, c is cast to that branch's receiver,
 * and b carries an id, a request id or a cutoff. A receiver of the wrong type fails at the cast.
 */
class c_2(@JvmField val c: Any, @JvmField val b: Long, @JvmField val a: Int) : Runnable {

    // Search failure posted back for the given request (type 7)
    constructor(holder: DispatchHolder, requestId: Long, error: Exception) : this(holder, requestId, 7)

    override fun run() {
        when (a) {
            // Kinds 0 and 1 forward b to static helpers on the cast receiver's class.
            0 -> AudioRendererEventListener.EventDispatcher.e(c as AudioRendererEventListener.EventDispatcher, b)
            1 -> PreloadMediaSource.e(c as PreloadMediaSource, b)
            2 -> {
                val searchActivity = c as GlobalSearchActivity
                // A result for a request other than the current one is dropped before any state
                // changes.
                if (!searchActivity.isCurrentSearch(b)) return
                searchActivity.showToast(searchActivity.getString(R.string.text_erreur_lors_du_chargement_des_resultats))
                searchActivity.inProgress = false
                searchActivity.resultsAdapter.showLoadingFooter(false)
                // After the failure the loading flags and footer are reset, while hasMore is set
                // true rather than false.
                searchActivity.hasMore = true
                searchActivity.resultsAdapter.loadingMore = false
            }
            3 -> {
                val adapter = c as EpgContentListener
                val id = b
                // When this lookup returns null, including when recyclerView is null, focus is
                // left unchanged and only the miss is logged.
                val holder = adapter.recyclerView?.I(id)
                if (holder != null) {
                    android.util.Log.d("GridChannelAdapter", "updateProgram - Restoring focus to Item ID: $id")
                    holder.itemView.requestFocus()
                } else {
                    android.util.Log.d("GridChannelAdapter", "updateProgram - Could not find ViewHolder for Item ID: $id after update")
                }
            }
            4 -> {
                val fragment = c as GroupListFragment
                val id = b
                // -1 means there is no group to restore, and an id absent from groups also leads
                // to no scroll.
                if (id != -1L) {
                    val pos = fragment.groups.indexOfFirst { it.groupId == id }
                    if (pos != -1) {
                        // The scroll is posted to the RecyclerView's queue rather than run at
                        // once, with the found index as its position.
                        fragment.recyclerView.post(GroupScrollRunnable(fragment, pos, 2))
                    }
                }
            }
            5 -> {
                val activity = c as PlaylistManagementActivity
                val user = activity.userDao.getUserById(b)
                // A found user goes to ViewActionTask kind 4, otherwise FocusRunnable kind 2, both
                // on the UI thread after the DAO call.
                if (user != null) {
                    activity.runOnUiThread(ViewActionTask(activity, user, 4))
                } else {
                    activity.runOnUiThread(FocusRunnable(activity, 2))
                }
            }
            6 -> {
                val service = c as UpdateService
                val id = b
                try {
                    // b is the cutoff passed to deleteProgramsBefore. A failure is logged and then
                    // rethrown, so the caller of run() sees it.
                    val deleted = service.database.getEpgDao().deleteProgramsBefore(id)
                    android.util.Log.d("UpdateService", "✅ Nettoyage EPG terminé : $deleted programmes supprimés (> 7 jours passés)")
                } catch (e: Exception) {
                    android.util.Log.e("UpdateService", "❌ Erreur lors du nettoyage EPG", e)
                    throw e
                }
            }
            7 -> {
                // The receiver here is a DispatchHolder, and the search activity is reached
                // through its callback's owner.
                val callback = (c as DispatchHolder).callback
                val searchActivity = callback.owner as GlobalSearchActivity
                val id = b
                // A stale request id only logs. The current one clears loading, shows the search
                // error and resets paging flags.
                if (!searchActivity.isCurrentSearch(id)) {
                    Log.d("GlobalSearchActivity", "Erreur ignorée car requête périmée (requestId=$id)")
                } else {
                    searchActivity.showLoading(false)
                    searchActivity.showToast(searchActivity.getString(R.string.text_erreur_lors_de_la_recherche))
                    searchActivity.resultsAdapter.showLoadingFooter(false)
                    searchActivity.hasMore = true
                    searchActivity.inProgress = false
                }
            }
            8 -> {
                val viewModel = c as EditPlaylistViewModel
                val id = b
            
                val ui = viewModel.navigationEvent
                val error = viewModel.errorMessage
                val load = viewModel.isLoading
            
                try {
                    // currentPlaylist is set before the null check, so an unknown id leaves it
                    // null.
                    viewModel.currentPlaylist = viewModel.playlistDao.getPlaylistById(id)
                    val p = viewModel.currentPlaylist
            
                    if (p == null) {
                        // For a missing playlist the not-found text goes to errorMessage and null
                        // to navigationEvent before returning; finally still hands false to
                        // isLoading.
                        error.i(viewModel.d().getString(R.string.error_playlist_non_trouvee))
                        ui.i(null)
                        return
                    }
            
                    viewModel.playlistState.i(p)
                    viewModel.nameInput.i(p.name)
                    // A null type shows as "id" in selectedField, but the branches below test
                    // p.type, so a null type fills neither set of inputs.
                    viewModel.selectedField.i(p.type ?: "id")
            
                    var epg = p.epgUrl ?: ""
            
                    // The address is built only for "id" playlists with an empty epgUrl and three
                    // non-empty credentials; exceptions inside leave epg unchanged.
                    if (TextUtils.isEmpty(epg) &&
                        "id".equals(p.type, true)) {
            
                        try {
                            val server = p.serverUrl
                            val user = p.username
                            val pass = p.password
            
                            if (!TextUtils.isEmpty(server) &&
                                !TextUtils.isEmpty(user) &&
                                !TextUtils.isEmpty(pass)) {
            
                                val base =
                                    if (server!!.endsWith("/"))
                                        server.substring(0, server.length - 1)
                                    else server
            
                                // Example: serverUrl "s/", user "u" and pass "p" give
                                // "s/xmltv.php?username=u&password=p". Only one trailing slash is
                                // removed.
                                epg = "$base/xmltv.php?username=$user&password=$pass"
                            }
                        } catch (ignored: Exception) {}
                    }
            
                    viewModel.epgInput.i(epg)
            
                    // Each type branch blanks the other mode's inputs. The M3U branch replaces
                    // epgInput with the raw stored epgUrl.
                    if ("id".equals(p.type, true)) {
                        viewModel.serverUrlInput.i(p.serverUrl)
                        viewModel.usernameInput.i(p.username)
                        viewModel.passwordInput.i(p.password)
                        viewModel.urlInput.i("")
                    }
                    else if ("M3U".equals(p.type, true)) {
                        viewModel.urlInput.i(p.serverUrl)
                        viewModel.epgInput.i(p.epgUrl ?: "")
                        viewModel.serverUrlInput.i("")
                        viewModel.usernameInput.i("")
                        viewModel.passwordInput.i("")
                    }
            
                } catch (e: Exception) {
                    // Any exception, including one from the DAO, yields the generic loading error
                    // and a null navigation event.
                    error.i(viewModel.d().getString(R.string.error_chargement))
                    ui.i(null)
                } finally {
                    load.i(false)
                }
            }
            9 -> {
                val db = c as AppDatabase
                val id = b
                try {
                    // Content-hash rows are removed per playlist before the user. A failure on one
                    // playlist, or while listing them, is ignored so later steps still run.
                    for (p in db.getPlaylistDao().getPlaylistsByUser(id)) {
                        try { db.getContentHashDao().deletePlaylist(id, p.playlistId) } catch (ignored: Exception) {}
                    }
                } catch (ignored: Exception) {}
                // deleteUser sits outside the try, so its exceptions propagate to the caller of
                // run().
                db.getUserDao().deleteUser(id)
            }
            else -> {
                // Any a outside 0 to 9 lands here as a session update, with b as the playlist id
                // to activate.
                val sm = c as SessionManager2
                val currentUid = SessionManager2.readId(sm.prefs, "activeUserId")
                val id = b
                val db = sm.database
            
                /* === SÉCURITÉ: vérifier ownership === */
                if (currentUid != -1L && id != -1L) {
                    val p = db.getPlaylistDao().getPlaylistById(id)
                    // A playlist id with no row passes this check and is handled below by falling
                    // back to the default.
                    if (p != null && p.userOwnerId != currentUid) {
                        android.util.Log.e("SessionManager",
                            "ERREUR DE SÉCURITÉ: Tentative de définir la playlist $id qui appartient à l'utilisateur ${p.userOwnerId} alors que l'utilisateur actuel est $currentUid")
                        return
                    }
                }
            
                val prefs = sm.prefs
                // u re-reads the same key as currentUid and is then written back through
                // saveActiveUserId before the database is told.
                val u = SessionManager2.readId(prefs, "activeUserId")
                sm.saveActiveUserId(u)
            
                if (u != -1L) {
                    db.getUserDao().setActiveUser(u)
                }
            
                // With no active user the active playlist is cleared to -1. Otherwise an owned b
                // is activated in both the database and prefs, and any other case, including b of
                // -1 or an unknown id, selects the user's default.
                if (u == -1L) {
                    sm.saveActivePlaylistId(-1L)
                    android.util.Log.d("SessionManager", "UserID cible est NO_ID, donc pas de changement de playlist")
                } else {
                    if (id != -1L) {
                        val p = db.getPlaylistDao().getPlaylistById(id)
                        if (p != null && p.userOwnerId == u) {
                            db.getPlaylistDao().setActivePlaylist(u, id)
                            sm.saveActivePlaylistId(id)
                        } else {
                            sm.selectDefaultPlaylist(u)
                        }
                    } else {
                        sm.selectDefaultPlaylist(u)
                    }
                }
            
                // The logged ids are read back from prefs after the update, not taken from the
                // local variables.
                android.util.Log.i("SessionManager",
                    "setActivePlaylistId: Fin. Session -> User: ${SessionManager2.readId(prefs, "activeUserId")}, Playlist: ${SessionManager2.readId(prefs, "activePlaylistId")}")
            }        }
    }
}
