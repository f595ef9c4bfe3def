/*
 * Runs one of two deferred jobs picked by a, with c as the receiver and b as an id. Kind 5 looks
 * up a user by id and hands either that user or a fallback focus task to the UI thread. Kind 8
 * loads a playlist by id and fans its fields out into the edit view model's observable inputs,
 * building an EPG address for "id" playlists that lack one. Any other a throws
 * IllegalArgumentException.
 */
package androidx.media3.exoplayer.audio

import android.text.TextUtils
import com.myapp.wave.R
import com.albevo.wave_iptv.PlaylistManagementActivity
import com.albevo.wave_iptv.viewmodels.EditPlaylistViewModel
import app.ui.FocusRunnable
import app.ui.ViewActionTask

/**
 * Runnable that branches on a, casts c to the receiver that branch expects, and passes it b.
 * Here: 5 names the profile in the playlist management title (b is the user id), 8 loads a
 * playlist into the edit form (b is the playlist id). The other branches wait in c_2.2.kt. A
 * mismatched c throws ClassCastException when run.
 */
class c_2(@JvmField val c: Any, @JvmField val b: Long, @JvmField val a: Int) : Runnable {

    // Kind 8 runs on the view model's executor, so its values are posted to the main thread.
    override fun run() {
        when (a) {
            5 -> {
                val activity = c as PlaylistManagementActivity
                val user = activity.userDao.getUserById(b)
                // A found user goes to ViewActionTask kind 4, and a null lookup falls back to
                // FocusRunnable kind 2; both go through runOnUiThread.
                if (user != null) {
                    activity.runOnUiThread(ViewActionTask(activity, user, 4))
                } else {
                    activity.runOnUiThread(FocusRunnable(activity, 2))
                }
            }
            8 -> {
                val viewModel = c as EditPlaylistViewModel
                val id = b
            
                val ui = viewModel.navigationEvent
                val error = viewModel.errorMessage
                val load = viewModel.isLoading
            
                try {
                    // currentPlaylist is stored before the null check, so an unknown id leaves it
                    // null for later readers of the view model.
                    viewModel.currentPlaylist = viewModel.playlistDao.getPlaylistById(id)
                    val p = viewModel.currentPlaylist
            
                    // For a missing playlist the not-found text and a null navigation event are
                    // posted, and the finally block still clears isLoading.
                    if (p == null) {
                        error.postValue(viewModel.getApplication<android.app.Application>().getString(R.string.error_playlist_non_trouvee))
                        ui.postValue(null)
                        return
                    }
            
                    viewModel.playlistState.postValue(p)
                    viewModel.nameInput.postValue(p.name)
                    // A null type shows as "id" in selectedField, but the branches below test
                    // p.type itself, so a null type fills neither set of inputs.
                    viewModel.selectedField.postValue(p.type ?: "id")
            
                    var epg = p.epgUrl ?: ""
            
                    // The address is derived only for "id" playlists (any letter case) whose
                    // epgUrl is null or empty and whose three credentials are all non-empty. Any
                    // exception inside leaves epg as it was.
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
            
                                // One trailing slash is dropped: server "s/", user "u" and pass
                                // "p" give "s/xmltv.php?username=u&password=p".
                                epg = "$base/xmltv.php?username=$user&password=$pass"
                            }
                        } catch (ignored: Exception) {}
                    }
            
                    viewModel.epgInput.postValue(epg)
            
                    // Each branch blanks the other mode's inputs. M3U also reposts epgInput with
                    // the raw stored value, replacing the one posted above.
                    if ("id".equals(p.type, true)) {
                        viewModel.serverUrlInput.postValue(p.serverUrl)
                        viewModel.usernameInput.postValue(p.username)
                        viewModel.passwordInput.postValue(p.password)
                        viewModel.urlInput.postValue("")
                    }
                    else if ("M3U".equals(p.type, true)) {
                        viewModel.urlInput.postValue(p.serverUrl)
                        viewModel.epgInput.postValue(p.epgUrl ?: "")
                        viewModel.serverUrlInput.postValue("")
                        viewModel.usernameInput.postValue("")
                        viewModel.passwordInput.postValue("")
                    }
            
                } catch (e: Exception) {
                    error.postValue(viewModel.getApplication<android.app.Application>().getString(R.string.error_chargement))
                    ui.postValue(null)
                } finally {
                    // isLoading goes false on every exit, including the early return and the catch
                    // path.
                    load.postValue(false)
                }
            }
            else -> throw IllegalArgumentException("c_2 kind $a")
        }
    }
}
