// Parked part of app.callback.TaggedCallback: the whole first-commit class, verbatim. Its activity-result member (the
// profile editor's return from the playlist import) is in TaggedCallback.kt; the other interfaces, mostly library
// callbacks (Media3, Firebase, Play services) and the M3U updater's, wait here.
package app.callback


import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.database.android.AndroidAppCheckTokenProvider
import com.google.firebase.database.android.AndroidAuthTokenProvider
import com.google.firebase.firestore.auth.FirebaseAuthCredentialsProvider
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.functions.PublisherStream
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent

import app.ui.EpgItemHandler
import app.ui.GlobalSearchAdapter
import app.ui.ProgramStatus
import app.ui.SearchMapper



import subtitle.CueCollector

import activityresult.ActivityResultData
import activityresult.ActivityResultListener

import mapping.ParseTargets

import consumer.ResultConsumer

import util.LogUtils

/**
 * Each interface method casts target, and often its argument, to the types it expects and forwards
 * them. So an instance is only usable through the methods whose casts match what target holds. A
 * mismatch throws at the cast. kind is read only by accept (10, 11, 27, 28), transform (23),
 * handle (16, 17) and then(Task) (19). Every other method ignores it.
 */
class TaggedCallback(
    val target: Any?,
    val kind: Int
) : OnSuccessListener<Any?>, ListenerSet.IterationFinishedEvent<Any>, AsyncFunction<Any?, Any?>,
    DefaultTrackSelector.TrackInfo.Factory<Nothing>,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory, BinarySearchSeeker.SeekTimestampConverter,
    ReorderingBufferQueue.OutputConsumer<ParsableByteArray>,
    Consumer<Any?>, Deferred.DeferredHandler<Any?>, Continuation<Any?, Any?>, OnCompleteListener<Any?>,
    SuccessContinuation<Any?, Any?>, ParseTargets, ActivityResultListener, ResultConsumer {

    /**
     * kind picks how target and result are cast, and anything unlisted falls to the last branch.
     */
    override fun accept(result: Any?) {
        when (kind) {
            10 -> {
                // Kinds 10 and 11 both require the argument to be a CuesWithTiming, differing only
                // in what target must be.
                val obj = target as SubtitleExtractor
                val result = result as CuesWithTiming
                SubtitleExtractor.a(obj, result)
            }
            11 -> {
                val obj = target as CueCollector
                val result = result as CuesWithTiming
                obj.addCues(result)
            }
            // Kinds 27 and 28 pass the argument through uncast, so any value, including null,
            // reaches invoke.
            27 -> {
                val obj = target as EpgItemHandler

                obj.invoke(result)
            }
            28 -> {
                val obj = target as ProgramStatus

                obj.invoke(result)
            }
            else -> {
                // Every other kind ignores the argument and only shows a short toast through the
                // adapter's context.
                val obj = target as GlobalSearchAdapter

                Toast.makeText(obj.context, obj.context.getString(R.string.toast_erreur_lors_de_la_recherche_de_la_chaine), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Ignores kind. target must be a ListenableFuture, and input goes along with it unchanged.
     */
    override fun apply(input: Any?): ListenableFuture<Any?> {
        // Call r(), the method in SimpleBasePlayer
        return SimpleBasePlayer.r(
            target as ListenableFuture<*>, input
        )
    }

    /**
     * Only kind 23 is singled out; every other value, not just one, is treated as the
     * search-mapper case.
     */
    override fun transform(obj: Any?): Any? {
        when (kind) {
            23 -> {
                val obj2 = target as EventGDTLogger
                // For kind 23 the input must be a SessionEvent, and the result of EventGDTLogger.a
                // is returned as is.
                val obj_cast = obj as SessionEvent
                return EventGDTLogger.a(
                    obj2,
                    obj_cast
                )
            }
            else -> {
                val mapper = target as SearchMapper

                // invoke's result is returned unchanged, so a null from the mapper comes back as
                // null.
                return mapper.invoke(obj)
            }
        }
    }

    /**
     * Ignores kind; the timestamp and buffer go to FragmentedMp4Extractor.c together with target,
     * untouched.
     */
    override fun consume(p1: Long, p2: ParsableByteArray) {
        FragmentedMp4Extractor.c(
            target as FragmentedMp4Extractor, p1, p2
        )
    }

    /**
     * target here is a DefaultTrackSelector.Parameters, not a selector. The returned list is cast
     * unchecked, so nothing verifies its element types at this point.
     */
    override fun create(p1: Int, p2: TrackGroup, p3: IntArray): List<Nothing> {
        @Suppress("UNCHECKED_CAST")
        return DefaultTrackSelector.b(
            target as DefaultTrackSelector.Parameters, p1, p2, p3
        ) as List<Nothing>
    }

    /**
     * Ignores kind; target must be a RandomTrackSelection.Factory and the definition is forwarded
     * unchanged.
     */
    override fun createAdaptiveTrackSelection(lambda: ExoTrackSelection.Definition): ExoTrackSelection {
        return RandomTrackSelection.Factory.a(
            target as RandomTrackSelection.Factory, lambda
        )
    }

    /**
     * 16 and 17 pick the two database token providers; every other kind is taken as the Firestore
     * credentials case rather than rejected.
     */
    override fun handle(p1: Provider<Any?>) {
        when (kind) {
            16 -> {
                AndroidAppCheckTokenProvider.b(
                    target as AndroidAppCheckTokenProvider,
                    p1
                )
            }
            17 -> {
                AndroidAuthTokenProvider.d(
                    target as AndroidAuthTokenProvider,
                    p1
                )
            }
            else -> {
                FirebaseAuthCredentialsProvider.b(
                    target as FirebaseAuthCredentialsProvider,
                    p1
                )
            }
        }
    }

    /**
     * input must be a Player.Listener; flags are passed on without inspection.
     */
    override fun invoke(input: Any, flags: FlagSet) {
        val listener = input as Player.Listener
        SimpleBasePlayer.s(
            target as SimpleBasePlayer, listener, flags
        )
    }

    /**
     * The argument is typed Any? but must be an ActivityResultData, or the cast throws before any
     * handling.
     */
    override fun onActivityResult(obj: Any?) {
        val result = obj as ActivityResultData

        val activity = target as AddEditProfileActivity

        // Text, result code and tag are passed separately, with the message prefix already ending
        // in a space.
        LogUtils.logWithCode(
            StringBuilder(activity.getString(R.string.log_retour_de_m3uloadingactivity_avec_code) + " "),
            result.resultCode,
            "AddEditProfileAct"
        )

        // -1 doubles as the default for getLongExtra, so a missing new_playlist_id looks the same
        // as an unset one.
        var newPlaylistId: Long = -1
        var newPlaylistName: String? = null
        val resultData = result.data

        if (result.resultCode == Activity.RESULT_OK && resultData != null) {
            newPlaylistId = resultData.getLongExtra("new_playlist_id", -1)
            newPlaylistName = resultData.getStringExtra("new_playlist_name")
            Log.d("AddEditProfileAct", "Résultat OK initial: playlistId=$newPlaylistId, playlistName=$newPlaylistName")
        }

        // Only a pending profile id leads to the session, toast and task handling; -1 skips
        // straight to passing the code through.
        if (activity.originalUserId != -1L) {
            // Example: RESULT_OK with new_playlist_id=12 and name "News" updates the session for
            // the pending user with playlist 12. It then shows the combined success toast and
            // closes with RESULT_OK.
            if (result.resultCode == Activity.RESULT_OK && resultData != null && newPlaylistId != -1L) {
                SessionManager2.getInstance(activity)
                    .updateSession(activity.originalUserId, newPlaylistId)

                val userName = if (activity.nameInput.text != null) activity.nameInput.text.toString() else ""
                // A null or empty name selects the message that mentions only the user name.
                val toastMsg = if (newPlaylistName != null && !newPlaylistName.isEmpty()) {
                    activity.getString(
                        R.string.toast_profile_and_playlist_created_success,
                        userName,
                        newPlaylistName
                    )
                } else {
                    activity.getString(R.string.toast_profile_created_success, userName)
                }
                Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show()
                Log.i("AddEditProfileAct", "Ajout Profil+Playlist terminé. Session MAJ. Fermeture AddEditProfileActivity.")

                activity.clearNameFocus()
                activity.setResult(Activity.RESULT_OK)
                activity.finish()

            } else if (result.resultCode == Activity.RESULT_OK && resultData != null && newPlaylistId == -1L) {
                // Playlist non enregistrée ou enregistrement playlist échoué
                Toast.makeText(activity, activity.getString(R.string.toast_profile_created_playlist_failed), Toast.LENGTH_LONG).show()

                // Example: RESULT_OK with data but no new_playlist_id reads -1 and lands here. It
                // shows the failure toast, queues a ProfileTask for the pending user with 1 on the
                // view model's executor, and closes with RESULT_CANCELED.
                val executor = activity.viewModel.executor

                val task = ProfileTask(activity.viewModel, activity.originalUserId, 1)

                executor.execute(task)

                activity.clearNameFocus()
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            } else {
                // Covers every non-OK code and an OK result without data; the same task is queued
                // as in the branch above.
                Toast.makeText(activity, activity.getString(R.string.toast_playlist_add_cancelled), Toast.LENGTH_LONG).show()
                val executor = activity.viewModel.executor

                val task = ProfileTask(activity.viewModel, activity.originalUserId, 1)

                executor.execute(task)


                activity.clearNameFocus()
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            }
            // Reset after all three branches so the next result starts without a pending profile.
            activity.originalUserId = -1 // Réinitialiser l'ID original

        } else {
            // With no pending profile, only RESULT_OK is forwarded as is; every other code becomes
            // RESULT_CANCELED.
            if (result.resultCode == Activity.RESULT_OK) {
                activity.setResult(Activity.RESULT_OK)
            } else {
                activity.setResult(Activity.RESULT_CANCELED)
            }
            activity.clearNameFocus()
            activity.finish()
        }
    }

    /**
     * Ignores kind; target must be a PublisherStream and receives the whole completed task.
     */
    override fun onComplete(p1: Task<Any?>) {
        PublisherStream.a(
            target as PublisherStream, p1
        )
    }

    /**
     * Both branches cast target to SuccessHandler and invoke it, so every kind behaves the same
     * here.
     */
    override fun onSuccess(obj: Any?) {
        when (kind) {
            0, 1, 2 -> {
                val handler = target as SuccessHandler

                handler.invoke(obj)
            }
            else -> {
                val handler = target as SuccessHandler

                handler.invoke(obj)
            }
        }
    }

    /**
     * SuccessContinuation's then: p1 must be a ConfigContainer and target a
     * ConfigFetchHandler.FetchResponse.
     */
    override fun then(p1: Any?): Task<Any?> {
        return ConfigFetchHandler.b(target as ConfigFetchHandler.FetchResponse, p1 as ConfigContainer)
    }

    /**
     * Continuation's then: kind 19 treats target as a Transaction; every other kind expects target
     * to be a Task.
     */
    override fun then(p1: Task<Any?>): Any? {
        when (kind) {
            19 -> {
                val obj2 = target as Transaction

                return Transaction.a(
                    obj2,
                    p1
                )
            }
            else -> {
                return FirebaseRemoteConfig.d(
                    target as Task<*>,
                    p1
                )
            }
        }
    }

    /**
     * Converts microseconds to a FLAC sample number using the stream's sample rate. For example,
     * at 44100 Hz, 1,000,000 µs gives sample 44100.
     */
    override fun timeUsToTargetTime(p1: Long): Long {
        return (target as FlacStreamMetadata).getSampleNumber(p1)
    }


}
