/*
 * Runs one of several small UI jobs, chosen by taskId, against a target held as Any. Each branch
 * casts target to the type it expects, so an id paired with the wrong target throws
 * ClassCastException. Ids with no branch, and id 8, do nothing. Branches 12 and 13 bring the
 * selected episode of the related list to the middle of the RecyclerView, and 13 also handles
 * focus. Branch 18 rebuilds the profile list with the active profile first, and branch 25 scales
 * an ImageView back to full size. Nothing is kept between runs besides the two constructor values,
 * so one instance can be posted again and again.
 */
package app.ui

import android.util.Log
import android.widget.ImageView
import com.myapp.wave.R
import com.albevo.wave_iptv.MyApplication
import com.albevo.wave_iptv.PlaylistSettingsFragment
import com.albevo.wave_iptv.entity.UserEntity
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import app.iptv.util.ConfigHolder
import com.albevo.wave_iptv.VideoPlayerActivity

class UiTaskRunnable(val target: Any, val taskId: Int) : Runnable {
    override fun run() {
        when(taskId) {
            4 -> MyApplication.runDeferredInit(target as MyApplication)
            // Task 8 is a no-op: it returns before doing any work.
            8 -> return
            9 -> {
                val fragment = target as PlaylistSettingsFragment
                fragment.checkUpdateState()
            }
            12 -> {
                // The target must be a ConfigHolder whose own target is the VideoPlayerActivity;
                // any other wrapped object throws ClassCastException.
                val activity = (target as ConfigHolder).target as VideoPlayerActivity
                val adapter = activity.episodeAdapter
                if (adapter != null) {
                    val recyclerView = activity.relatedRecyclerView
                    if (recyclerView != null) {
                        val index = adapter.selectedIndex
                        // -1 means no episode is selected; in that case the branch only logs.
                        if (index != -1) {
                            // The offset is half the list height minus half the item height, which
                            // centres the item. For example, a 600 px list and a 100 px item give
                            // 250. When findViewHolderForAdapterPosition(index) is null the item height counts as 0, giving 300.
                            val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                            if (layoutManager != null) {
                                // findViewHolderForAdapterPosition returns null when the row is
                                // not currently laid out, which is why the height term can fall
                                // back to 0.
                                layoutManager.scrollToPositionWithOffset(
                                    index,
                                    activity.relatedRecyclerView.height / 2 -
                                        (if (activity.relatedRecyclerView.findViewHolderForAdapterPosition(index) != null) activity.relatedRecyclerView.findViewHolderForAdapterPosition(index)!!.itemView.height / 2 else 0)
                                )
                                Log.d("VideoPlayerActivity",
                                    "[RelatedContent] Scroll vers l'index courant $index avec offset")
                                return
                            }
                            // Without a LinearLayoutManager no offset can be given, so the row is
                            // only scrolled into view, with no centring.
                            activity.relatedRecyclerView.scrollToPosition(index)
                            Log.d("VideoPlayerActivity",
                                "[RelatedContent] Scroll (fallback) vers l'index courant $index")
                            return
                        }
                        Log.d("VideoPlayerActivity",
                            "[RelatedContent] Aucun index courant trouv\u00e9 pour le scroll")
                        return
                    }
                }
                // Every path that has both an adapter and a RecyclerView returns earlier, so this
                // warning logs only when one of them is null.
                Log.w("VideoPlayerActivity", "[RelatedContent] Adapter ou RecyclerView null pour le scroll")
            }
            13 -> {
                // Unlike task 12, this branch also moves focus, and it does nothing, not even log,
                // when the adapter or RecyclerView is null.
                val task = target as VisibilityAnimationListener
                val activity = task.activity
                val adapter = activity.episodeAdapter
                if (adapter != null) {
                    val recyclerView = activity.relatedRecyclerView
                    if (recyclerView != null) {
                        val index = adapter.selectedIndex
                        if (index != -1) {
                            val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                            if (layoutManager != null) {
                                // A null view from findViewByPosition counts as height 0, so the offset becomes
                                // half the list height.
                                val itemView = layoutManager.findViewByPosition(index)
                                val itemHeight = itemView?.height ?: 0
                                layoutManager.scrollToPositionWithOffset(index, activity.relatedRecyclerView.height / 2 - itemHeight / 2)
                                Log.d("VideoPlayerActivity",
                                    "[RelatedContent] Scroll vers l'index courant $index avec offset")
                                // The follow-up runnable is posted rather than run inline, so it
                                // executes on a later main-loop turn; this path does not call
                                // requestFocus itself, unlike the fallback and the no-index paths.
                                activity.relatedRecyclerView.post(androidx.activity.o_2(task, layoutManager, index, 16))
                            } else {
                                activity.relatedRecyclerView.scrollToPosition(index)
                                Log.d("VideoPlayerActivity",
                                    "[RelatedContent] Scroll (fallback) vers l'index courant $index")
                                activity.relatedRecyclerView.requestFocus()
                            }
                        } else {
                            Log.d("VideoPlayerActivity",
                                "[RelatedContent] Pas d'index courant, focus sur RecyclerView")
                            activity.relatedRecyclerView.requestFocus()
                        }
                    }
                }
            }
            18 -> {
                val viewModel = target as ProfileSelectionViewModel
                val profiles = viewModel.profiles
                // activeSessions is read from the companion, not the instance, so every view model
                // uses the same exclusion set; any user whose id is in it is left out.
                val hiddenProfiles = ProfileSelectionViewModel.activeSessions
                val userDao = viewModel.userDao
                // On any exception the catch block logs and posts the filtered list in DAO order,
                // calling getAllUsers a second time; an exception from that second call is not
                // caught here.
                try {
                    val focusedProfileId = viewModel.sessionManager.getActiveUserId()
                    val allProfiles = userDao.getAllUsers() as List<UserEntity>
                    val visible = allProfiles.filterNot { hiddenProfiles.contains(it.userId) }
                    val orderedProfiles = mutableListOf<UserEntity>()
                    // -1 means no active user; an active id that was excluded or is missing from
                    // the DAO also gives null, and the visible order is kept as is.
                    val focusedProfile = if (focusedProfileId != -1L) visible.find { it.userId == focusedProfileId } else null

                    // Example: users [1, 2, 3, 4], excluded {2}, active 3 gives visible [1, 3, 4]
                    // and then ordered [3, 1, 4].
                    if (focusedProfile != null) {
                        orderedProfiles.add(focusedProfile)
                        visible.forEach { if (it.userId != focusedProfileId) orderedProfiles.add(it) }
                    } else {
                        orderedProfiles.addAll(visible)
                    }
                    // postValue hands the list to the main thread, so this branch may run off it;
                    // if several values are posted before dispatch, LiveData keeps only the last.
                    profiles.postValue(orderedProfiles)
                } catch (ex: Exception) { Log.e("ProfileSelectionVM", "Erreur lors du chargement/r\u00e9organisation des profils", ex); profiles.postValue((userDao.getAllUsers() as List<UserEntity>).filterNot { hiddenProfiles.contains(it.userId) }) }
            }
            // Task 25 returns the ImageView to scale 1 on both axes over 200 ms, starting from
            // whatever scale it has now.
            25 -> (target as ImageView).animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
        }
    }
}
