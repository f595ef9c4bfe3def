// Parked part of app.update.DispatchRunnable: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of DispatchRunnable when its target compiles.
import android.content.Context
import android.widget.ImageView
import androidx.work.impl.model.WorkSpec
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.core.ComponentProvider
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.remote.GrpcMetadataProvider
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.SerieEntity
import app.ui.EpisodeAdapter
import app.ui.ImageLoader
import app.ui.InsertOrReplaceAdapter
import history.ItemListAdapter
import history.ItemUpdateRunnable
import history.ItemViewHolder
import work.Failure
import work.PeriodicWorkRequest
import work.ResultSuccess
import work.WorkRequest
import work.WorkState
import workmanager.WorkManagerHelper
import state.ViewState
import workmodel.WorkNameEntry

// in: override fun run() {
            1 -> {
                // Kind 1 passes the owner and all four arguments straight to FirestoreClient.t; an
                // argument of any other type fails its cast with ClassCastException before the
                // call.
                FirestoreClient.t(
                    owner as FirestoreClient,
                    first as TaskCompletionSource<*>,
                    second as Context,
                    third as ComponentProvider,
                    fourth as GrpcMetadataProvider
                )
            }

// in: override fun run() {
            2 -> {
                val loader = owner as ImageLoader
                val imageView = first as ImageView
                val url = second as String
                val title = third as String
                val subtitle = fourth as String
                // The image is requested only if EpisodeAdapter.isValidTarget accepts the view
                // when the task runs; otherwise the task ends without loading anything.
                if (EpisodeAdapter.isValidTarget(imageView)) {
                    loader.helper.loadImage(imageView, url, null, title, subtitle)
                }
            }

// in: override fun run() {
            3 -> {
                val activity = owner as VideoPlayerActivity
                val serieId = first as String
                val ratingBar = second as RatingBar
                val descriptionView = third as TextView
                val container = fourth as LinearLayout
                val handler = activity.handler
                try {
                    val database = AppDatabase.getInstance(activity.applicationContext)
                    val serie = database.getSerieDao().getSerieById(serieId)
                    // A serie that is not found gives a null description, which is still posted to
                    // the handler rather than treated as an error.
                    val description = serie?.description
                    handler.post(
                        androidx.media3.exoplayer.audio.i_2(20, description, ratingBar, descriptionView, container)
                    )
                } catch (ex: Exception) {
                    // Any exception from the database lookup posts a runnable that hides the
                    // container instead of showing the result.
                    handler.post(HideLayoutRunnable(container, 1))
                }
            }

// in: override fun run() {
            4 -> {
                val adapter = owner as ItemListAdapter
                val database = first as AppDatabase?
                val serie = second as SerieEntity
                val holder = third as ItemViewHolder
                val activity = fourth as FilmsActivity
                // A null database skips the write silently, with nothing logged and no refresh.
                if (database != null) {
                    try {
                        // A closed database also skips both the write and the row refresh.
                        if (database.isOpen) {
                            database.getSerieDao().updateSerie(serie)
                            val position = holder.adapterPosition
                            // A position of -1 leaves no row to refresh, so the write stands but
                            // the UI is not told.
                            if (position != -1) {
                                // The refresh runs through the activity's UI thread; serie updates
                                // use ItemUpdateRunnable kind 1 and film updates use kind 0.
                                activity.runOnUiThread(ItemUpdateRunnable(adapter, position, 1))
                            }
                        }
                    } catch (ex: Exception) {
                        // The error is logged and swallowed, so a failed write produces no refresh
                        // and nothing reaches the caller.
                        Log.e("FilmsHistoryAdapter", "Erreur lors de la mise à jour de la série en base", ex)
                    }
                }
            }

// in: override fun run() {
            5 -> {
                val adapter = owner as ItemListAdapter
                val database = first as AppDatabase?
                val film = second as FilmEntity
                val holder = third as ItemViewHolder
                val activity = fourth as FilmsActivity
                if (database != null) {
                    try {
                        if (database.isOpen) {
                            // Same flow as the serie branch above, but through the film DAO and
                            // with refresh kind 0.
                            database.getFilmDao().updateFilm(film)
                            val position = holder.adapterPosition
                            if (position != -1) {
                                activity.runOnUiThread(ItemUpdateRunnable(adapter, position, 0))
                            }
                        }
                    } catch (ex: Exception) {
                        Log.e("FilmsHistoryAdapter", "Erreur lors de la mise à jour du film en base", ex)
                    }
                }
            }

// in: override fun run() {
            else -> {
                // Updates the single periodic work registered under this name, or enqueues it anew
                val workManager = owner as WorkManagerHelper
                val name = first as String
                val operation = second as InsertOrReplaceAdapter
                // enqueueNew is the fallback used when no updatable entry exists or when the
                // existing one was cancelled.
                val enqueueNew = third as () -> Unit
                val workRequest: WorkRequest = fourth as PeriodicWorkRequest
                val dao = workManager.workDatabase.z()
                val entries = dao.f(name)
                // More than one entry under the name means a chain of work, which this update
                // refuses; the operation gets a Failure, and nothing is enqueued or changed.
                if (entries.size > 1) {
                    val failure = Failure(UnsupportedOperationException("Can't apply UPDATE policy to the chains of work."))
                    // Each refusal sets the state and returns, so neither enqueueNew nor the
                    // update runs afterwards.
                    operation.setState(failure)
                    return
                }
                // With no entry under the name there is nothing to update, so enqueueNew runs
                // instead.
                val workNameEntry = entries.firstOrNull() as WorkNameEntry?
                if (workNameEntry == null) {
                    enqueueNew.invoke()
                } else {
                    val workSpecId = workNameEntry.id
                    val workSpecFromDb = dao.u(workSpecId)
                    // An entry whose id has no stored spec is reported as a Failure whose message
                    // names both the id and the name.
                    if (workSpecFromDb == null) {
                        val ex = IllegalStateException(
                            androidx.media3.transformer.i_2.n(
                                "WorkSpec with ", workSpecId, ", that matches a name \"", name, "\", wasn't found"
                            )
                        )
                        val failure = Failure(ex)
                        operation.setState(failure)
                        return
                    }
                    // When this check fails the update is refused, because, as the message says,
                    // the stored worker's type must match the periodic request.
                    if (!workSpecFromDb.d()) {
                        val failure = Failure(UnsupportedOperationException("Can't update OneTimeWorker to Periodic Worker. Update operation must preserve worker's type."))
                        operation.setState(failure)
                        return
                    }
                    // A cancelled entry is not updated in place: its id goes to dao.a, and then
                    // enqueueNew runs.
                    if (workNameEntry.state == WorkState.CANCELLED) {
                        dao.a(workSpecId)
                        enqueueNew.invoke()
                    } else {
                        val updatedSpec = WorkSpec.b(workRequest.workSpec, workNameEntry.id, null, null, null, 0, 0L, 0, 0, 0L, 0, 8388606)
                        try {
                            // Every outcome is reported through operation.setState: ResultSuccess
                            // once updateWorkImpl returns, otherwise the caught Throwable wrapped
                            // in a Failure.
                            ViewState.updateWorkImpl(
                                workManager.processor,
                                workManager.workDatabase,
                                workManager.configuration,
                                workManager.schedulers,
                                updatedSpec,
                                workRequest.tags
                            )
                            operation.setState(ResultSuccess.INSTANCE)
                        } catch (ex: Throwable) {
                            operation.setState(Failure(ex))
                        }
                    }
                }
            }
