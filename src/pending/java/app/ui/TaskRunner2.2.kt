// Parked part of app.ui.TaskRunner2: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of TaskRunner2 when its target compiles.
import alerts.AlertBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import broadcast.BroadcastHelper
import callbacks.LoggingFallback
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.GroupVisibilityListFragment
import com.albevo.wave_iptv.PreferencesFragment
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.entity.EpisodeProgressEntity
import com.albevo.wave_iptv.onboarding.AppIntroActivity
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment
import delivery.DeliveryBackend
import details.DetailsLoader
import details.DetailsReadyConsumer
import details.LoadingCallback
import dialog.AppDialog
import epg.EpgDate
import focus.RequestFocusTask
import futures.SettableResult
import intro.AvatarClickListener
import intro.FirstUserSetupClickListener
import intro.IntroDismissListener
import app.onboarding.LoadM3UTask
import keyboard.KeyboardUtils
import lists.IndexList
import logging.WorkLogger
import prefs.GroupVisibilityStore
import app.transport.TransportDispatcher
import store.EventStore
import transport.TransportEvent
import transport.TransportPayload
import tutorial.TutorialBackListener
import tutorial.TutorialNextListener
import util.BitmapCache
import util.FocusButtonsTask
import util.QrCodeCallback
import app.iptv.util.UrlUtils
import work.ExecutionListener
import work.WorkProcessor
import work.WorkWrapper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer

// in: override fun run() {
            0 -> {
                // Task 0 shows a programme guide schedule. A null data falls back to the
                // fragment's current schedule; if that is also null, nothing happens.
                val fragment = target as EpgFragment
                var selection = data as ProgramGuideSchedule?

                if (selection == null) {
                    selection = fragment.currentSchedule
                    if (selection == null) {
                        return
                    }
                }

                // payload is passed along as an optional String, together with the fragment and
                // the resolved schedule.
                EpgFragment.showSchedule(fragment, selection, payload as String?)
            }

// in: override fun run() {
            1 -> {
                // Task 1 loads an episode thumbnail only if EpisodeAdapter.canLoad accepts the
                // ImageView. The last three arguments are always null.
                val adapter = target as EpisodeImageBinder
                val imageView = data as ImageView

                if (EpisodeAdapter.canLoad(imageView)) {
                    val url = payload as String?
                    adapter.episodeAdapter.loadThumbnail(imageView, url, null, null, null)
                }
            }


// in: override fun run() {
            3 -> {

                // Task 3 opens film details. It records the position of the focused row, caches a
                // copy of that row's thumbnail under the film id, then starts the details screen
                // for a result.
                val fragment = target as FilmsActivity
                val entityFilm = data as FilmEntity
                val filmIntent = payload as Intent?
                val currentFocusedView = fragment.filmsRecycler.focusedChild

                if (currentFocusedView != null) {
                    //  Hold the POSITION, not the view
                    fragment.lastFocusedPosition = RecyclerView.L(currentFocusedView)

                    //  Cache a copy of the thumbnail for the details screen
                    val imageView =
                        currentFocusedView.findViewById<ImageView>(R.id.ivFilmThumbnail)
                    if (imageView != null) {
                        val drawable = imageView.drawable
                        if (drawable is BitmapDrawable) {

                            val bitmapToCache = drawable.bitmap

                            // Copying a recycled bitmap fails, so the bitmap is checked to be
                            // present and not recycled before anything is cached.
                            if (bitmapToCache != null && !bitmapToCache.isRecycled) {
                                val cache = BitmapCache.instance
                                val filmId = entityFilm.id
                                if (!bitmapToCache.isRecycled) {
                                    // Makes an immutable copy with the source config, or ARGB_8888
                                    // when the config is null. A null copy is simply not cached.
                                    val copy = bitmapToCache.copy(
                                        bitmapToCache.config ?: Bitmap.Config.ARGB_8888,
                                        false
                                    )
                                    if (copy != null) {
                                        // Writes happen under the map's own lock. The key is the
                                        // film id as a string, so id 42 is stored under "42".
                                        synchronized(cache.bitmaps) {
                                            cache.bitmaps.put(filmId.toString(), copy)
                                        }
                                    }
                                }
                            }

                        }

                    }

                }

                //  Launch the details Activity
                fragment.selectedFilmView = null

                // The flag is set before the launch. Request code 2 tells this launch apart in the
                // activity's result callback.
                fragment.isOpeningDetails = true


                fragment.startActivityForResult(filmIntent, 2)
            }

// in: override fun run() {
            4 -> {
                // Task 4 reports adding content to a custom group. Null data means the database
                // call threw, false means the content already existed, and true means it was
                // added.
                val fragment = target as FilmsActivity
                val success = data as Boolean?
                val groupName = payload as String?

                if (success == null) {
                    // Cas où l'appel DB a échoué (exception)
                    Toast.makeText(
                        fragment,
                        fragment.getString(R.string.custom_groups_add_to_group_error, groupName),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // On success, listeners are notified first, then the toast is shown, and the
                    // groups are refreshed last.
                    if (success) {
                        CustomGroupsNotifier.notifyChanged()

                        Toast.makeText(
                            fragment,
                            fragment.getString(R.string.custom_groups_add_to_group_success, groupName),
                            Toast.LENGTH_SHORT
                        ).show()
                        fragment.refreshGroups()
                    } else {
                        Toast.makeText(fragment, R.string.custom_groups_toast_content_exists, Toast.LENGTH_SHORT).show()
                    }
                }

            }

// in: override fun run() {
            5 -> {
                // Task 5 looks up a playlist by data's id and deletes the links for payload's
                // group id. It then posts one follow-up task to the main handler based on the
                // outcome.
                val ItemId = data as Long
                val GroupId = payload as Long
                val fragment = target as FilmsActivity
                val db = AppDatabase.getInstance(fragment.applicationContext)
                // Without a database, the follow-up with code 8 is posted and nothing else runs.
                if (db == null) {
                    fragment.mainHandler.post(FilmsActivityTask(fragment, 8))
                    return
                }
                var plf: PlaylistEntity? = null

                // Both steps swallow failures. A failed lookup leaves plf null, and a failed
                // delete does not stop an already loaded playlist from being used.
                try {
                    //  1. Récupérer la playlist
                    plf = db.getPlaylistDao().getPlaylistById(ItemId)

                    try {
                        //  2. Supprimer le lien dans la base de données
                        db.groupLinkDao().deleteByGroupId(GroupId)
                    } catch (e: Exception) {
                    }

                } catch (e: Exception) {
                }

                // Only a playlist of type "id" with URL, username and password all present leads
                // to the credentials task. Missing credentials post code 11; any other playlist,
                // or a failed lookup, posts code 12.
                if (plf != null && "id" == plf.type) {
                    val baseUrl = plf.serverUrl
                    val username = plf.username
                    val password = plf.password
                    if (baseUrl != null && username != null && password != null) {
                        fragment.mainHandler.post(CredentialsTask(fragment, baseUrl, username, password, 1))
                    } else {
                        fragment.mainHandler.post(FilmsActivityTask(fragment, 11))
                    }
                } else {
                    fragment.mainHandler.post(FilmsActivityTask(fragment, 12))
                }
            }


// in: override fun run() {
            6 -> {
                val item = data
                // Task 6 sends one search result to the loader that matches its runtime type,
                // together with the query.
                val fragment = target as GlobalSearchAdapter

                val mainHandler = fragment.mainHandler
                val query = payload as String?


                try {
                    if (item is FilmEntity) {
                        val movie = item

                        fragment.loadFilm(movie, query)


                    } else if (item is SerieEntity) {
                        val series = item
                        fragment.loadSerie(series, query)

                    } else if (item is ChaineTVEntity) {
                        val tv = item

                        fragment.loadChannel(tv, query)

                    } else {
                        // For an unsupported type, and likewise on any exception, the pending
                        // counter is decremented and loading is cleared before a refresh is
                        // posted, so the request is still counted as finished.
                        fragment.pendingRequests--
                        fragment.isLoading = false
                        mainHandler.post(SearchRefreshTask(fragment, 0))
                    }

                } catch (e: Exception) {
                    Log.e(
                        "GlobalSearchAdapter", "Erreur lors du traitement de l'appel API", e
                    )
                    fragment.pendingRequests--
                    fragment.isLoading = false
                    mainHandler.post(SearchRefreshTask(fragment, 0))
                }

            }

// in: override fun run() {
            7 -> {
                // Task 7 installs a loaded group-visibility map into the shared store cache, then
                // refreshes the list if an adapter exists.
                val fragment = target as GroupVisibilityListFragment
                @Suppress("UNCHECKED_CAST")
                val sanitizedLoadedMap = data as Map<String, Boolean>? ?: emptyMap()
                val store = GroupVisibilityStore.getInstance(fragment.requireContext())
                // The entry is keyed by playlist and profile and holds a new ConcurrentHashMap
                // built from the loaded map, so later changes to the passed map are not seen
                // through the cache.
                @Suppress("UNCHECKED_CAST")
                (store.visibilityCache as ConcurrentHashMap<Any, Any>).put(
                    GroupVisibilityStore.cacheKey(fragment.playlistId, fragment.profileId),
                    ConcurrentHashMap(sanitizedLoadedMap)
                )

                if (fragment.adapter != null) {
                    @Suppress("UNCHECKED_CAST")
                    val newGroupList = payload as ArrayList<Nothing>

                    // The existing list is cleared and refilled in place rather than replaced, and
                    // the whole adapter is notified afterwards.
                    fragment.groups.clear()
                    fragment.groups.addAll(newGroupList)

                    fragment.adapter.notifyDataSetChanged()
                    fragment.updateSummary()

                    // An empty list selects state 6; any other size selects state 5.
                    val stateToSet = if (fragment.groups.isEmpty()) 6 else 5

                    fragment.setState(stateToSet)
                }

            }

// in: override fun run() {
            8 -> {
                // Task 8 toggles a film or series in the watchlist for the session's user and
                // playlist. The boolean result is reported to payload's Consumer.
                val context = target as Context
                @Suppress("UNCHECKED_CAST")
                val actionCallback = payload as Consumer<Boolean>
                val itemToAdd = data
                var result = false
                try {
                    val db = AppDatabase.getInstance(context)
                    val creds = SessionManager2.getInstance(context)
                    val userId = creds.getUserId()
                    val playlistId = creds.getPlaylistId()

                    // Items that are neither FilmEntity nor SerieEntity touch nothing and report
                    // false.
                    when (itemToAdd) {
                        is FilmEntity -> {
                            result =
                                db.watchlistDao().toggleItem(
                                    "MOVIE",
                                    itemToAdd.id.toString(),
                                    userId,
                                    playlistId
                                )
                        }

                        is SerieEntity -> {

                            result =
                                db.watchlistDao().toggleItem(
                                    "SERIE",
                                    itemToAdd.id.toString(),
                                    userId,
                                    playlistId
                                )
                        }

                    }

                } catch (e: Exception) {
                    // Any exception, including one from the database or session lookups, reports
                    // false and returns. The callback is therefore invoked exactly once on either
                    // path.
                    Handler(Looper.getMainLooper()).post {
                        actionCallback.accept(
                            false
                        )
                    }
                    return
                }
                val finalResult = result
                // The toggle's result is passed through unchanged. Both reports are posted to the
                // main looper, whatever thread ran this task.
                Handler(Looper.getMainLooper()).post { actionCallback.accept(finalResult) }
            }

// in: override fun run() {
            9 -> {
                // Task 9 shows the save-error toast, dismisses the progress dialog, then completes
                // the loading flow with failure values.
                val activity = target as M3ULoadingActivity
                val errorMessage: String = activity.getString(
                    R.string.toast_erreur_lors_de_la_sauvegarde_du_profil
                )
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show()
                val progressDialog = data as AppDialog
                progressDialog.dismiss()
                val wizard = payload as LoadingFlow
                wizard.complete(false, false, null, -1L, false)
            }

// in: override fun run() {
            10 -> {
                // Task 10 focuses a preference row. target is the array of names and payload the
                // selected name, matched ignoring case, so "English" matches "english" at its
                // index.
                val array = target as Array<String>
                val childId = payload as String?
                val index = array.indexOfFirst { it.equals(childId, ignoreCase = true) }
                // No match does nothing. When a match has no view holder, the RecyclerView itself
                // takes focus instead of the row.
                if (index >= 0) {
                    val recyclerView = data as RecyclerView
                    val vh = recyclerView.H(index)
                    vh?.itemView?.requestFocus() ?: recyclerView.requestFocus()
                }
            }

// in: override fun run() {
            13 -> {
                // Task 13 broadcasts that an episode's progress was reset: progress 0 and not
                // watched. It keeps the duration stored in data, and the episode id comes from
                // payload.
                val fragment = target as VideoPlayerActivity
                val what = payload as String?
                val intent =
                    Intent("episode_progress_updated")
                intent.putExtra("episodeId", what)
                intent.putExtra("progress", 0L)
                intent.putExtra("duration", (data as EpisodeProgressEntity).duration)
                intent.putExtra("isWatched", false)
                BroadcastHelper.getInstance(
                    fragment
                ).send(intent)
            }

// in: override fun run() {
            15 -> {
                // Task 15 sets title and subtitle independently. A null value keeps the current
                // text, and a missing view is skipped.
                val activity = target as VideoPlayerActivity_TV
                val title = payload as String?
                if (title != null) {
                    activity.titleView?.text = title
                }
                val subtitle = data as String?
                if (subtitle != null) {
                    activity.subtitleView?.text = subtitle
                }
            }

// in: override fun run() {
            16 -> {
                // Task 16 decides whether the quality button shows. It counts streams that share
                // the channel's tvgId in the current playlist and posts the count and visibility
                // to the UI thread.
                val c1 = target as VideoPlayerActivity_TV

                val plfId: Long
                val channel: ChaineTVEntity?
                var tvgId: String? = null
                var rows: List<*>? = null

                try {
                    val db = AppDatabase.getInstance(c1)
                    plfId = c1.getPlaylistId()
                    channel = data as ChaineTVEntity?
                    tvgId = channel?.tvgId

                    Log.d("VideoPlayerActivity_TV", "QualityCheck: playlist=$plfId, tvgId=$tvgId")

                    // A null or blank tvgId, or a playlist id of -1L, skips the query and hides
                    // the button.
                    if (tvgId == null || tvgId.trim { it <= ' ' }.isEmpty() || plfId == -1L) {
                        Log.d(
                            "VideoPlayerActivity_TV",
                            "QualityCheck: tvgId vide ou playlistId invalide. Bouton masqu\u00e9."
                        )
                        rows = null
                    } else {
                        val p = 10

                        rows = db.getChaineTVDao().findByTvgId(p, tvgId, plfId)
                    }

                } catch (e: Exception) {
                    Log.e("VideoPlayerActivity_TV", "QualityCheck: erreur DB", e)
                    rows = null
                }

                // Bouton visible si au moins deux flux
                var visible = false
                // The button is visible only with two or more rows. For example, one row gives
                // count 1 and hidden, and a database error gives count 0 and hidden.
                if (rows != null && rows.size >= 2) {
                    visible = true
                }

                val finalRows = rows

                // Rows are loaded off the UI thread. The updater receives 0 as the count when rows
                // is null, and payload as the button view.
                c1.runOnUiThread(
                    QualityButtonUpdater(
                        finalRows?.size ?: 0,
                        payload as View?,
                        visible
                    )
                )
            }

// in: override fun run() {
            17 -> {
                // Task 17 focuses the entry of the track that is currently selected, or the first
                // entry when none is.
                @Suppress("UNCHECKED_CAST")
                val list = data as ArrayList<TrackItem>
                val recycler = payload as RecyclerView

                var selectedIndex = -1
                for (i in 0 until list.size) {
                    val orig = list[i]
                    if (orig.group.isTrackSelected(orig.trackIndex)) {
                        selectedIndex = i
                        break
                    }
                }

                // Index 0 is the fallback. If no child exists at that position the RecyclerView
                // takes focus, and without a layout manager nothing is focused.
                if (selectedIndex < 0) selectedIndex = 0
                if (recycler.layoutManager != null) {
                    val child = recycler.layoutManager!!.s(selectedIndex)
                    if (child != null) {
                        child.requestFocus()
                    } else {
                        recycler.requestFocus()

                    }

                }

            }

// in: override fun run() {
            18 -> {
                // Task 18 shows the programme-guide error state. It does so only while the
                // activity is alive and the failed request still matches the current channel and
                // date.
                val activity = target as VideoPlayerActivity_TV
                val program = data as ChaineTVEntity
                val date = payload as EpgDate?

                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                // A changed channel or date means the error belongs to an older request. For
                // example, switching channels before the error arrives leaves the new channel's
                // views untouched.
                if (activity.currentChannel == null || program.tvgId != activity.currentChannel!!.tvgId || date != activity.currentDate) {
                    Log.w(
                        "VideoPlayerActivity_TV",
                        "Error UI Update Aborted: Channel or Date changed while fetching. Current Channel: ${activity.currentChannel?.tvgId}/${activity.currentDate}, Error for: ${program.tvgId}/$date"
                    )
                    return
                }

                // Loading and list views are hidden and the error text is shown. Each view may be
                // absent and is then skipped.
                if (activity.epgLoadingView != null) activity.epgLoadingView!!.visibility = View.GONE
                if (activity.epgErrorView != null) {
                    activity.epgErrorView!!.text =
                        activity.getString(R.string.btn_erreur_chargement_programmes)
                    activity.epgErrorView!!.visibility = View.VISIBLE
                }
                if (activity.epgListView != null) activity.epgListView!!.visibility = View.GONE

                // Vider la liste des programmes
                val adapter = activity.programAdapter
                if (adapter != null) {
                    // The adapter gets an empty list for this channel, so older programmes do not
                    // stay on screen behind the error.
                    adapter.setPrograms(ArrayList(), program)
                }
            }

// in: override fun run() {
            19 -> {
                // Task 19 opens details for a film or series, fetching more information first only
                // when a field is missing. Any other item, or a context that is not FilmsActivity,
                // does nothing.
                val item = data
                val activity = target as DetailsLoader
                val context = activity.context
                val callback = payload as LoadingCallback?
                if (item is FilmEntity) {
                    val film = item as FilmEntity
                    if (context is FilmsActivity) {
                        val ca = context as FilmsActivity

                        // Vérification si les données sont complètes pour éviter l'appel réseau
                        if (!(film.plot.isNullOrEmpty() || film.cast.isNullOrEmpty() || film.director.isNullOrEmpty()
                                    || film.genre.isNullOrEmpty() || film.releaseDate.isNullOrEmpty()
                                    || film.rating.isNullOrEmpty() || film.duration <= 0 || film.backdropUrl
                                .isNullOrEmpty() || film.trailerUrl.isNullOrEmpty())
                        ) {
                            // Données complètes -> Ouverture directe sans message
                            ca.openFilmDetails(film)
                            // A film counts as complete only when plot, cast, director, genre,
                            // release date, rating, backdrop and trailer are all non-empty and
                            // duration is positive. Any gap goes to the worker.
                            return
                        }

                        // Données incomplètes -> Appel du Worker
                        val h = ca.infoWorker
                        // Without an info worker, nothing opens. On success the consumer gets the
                        // fetched result with mode 0; failures go to LoggingFallback with code 12.
                        if (h != null) {
                            h.fetchFilmInfo(film.id)
                                .thenAccept(DetailsReadyConsumer(activity, film, ca, callback, 0))
                                .exceptionally(LoggingFallback(12))
                        }
                    }
                } else if (item is SerieEntity) {
                    val serie = item as SerieEntity
                    if (context is FilmsActivity) {
                        val ca = context as FilmsActivity

                        // Vérification si les données sont complètes pour éviter l'appel réseau
                        if (!(serie.plot.isNullOrEmpty() || serie.cast.isNullOrEmpty() || serie.genre.isNullOrEmpty())) {
                            // Données complètes -> Ouverture directe sans message
                            ca.openSerieDetails(serie)
                            // A series needs only plot, cast and genre to skip the fetch.
                            return
                        }

                        // Données incomplètes -> Appel du Worker
                        val h = ca.infoWorker
                        // Follows the same path as films, with mode 1 and fallback code 13.
                        if (h != null) {
                            h.fetchSerieInfo(serie.id)
                                .thenAccept(DetailsReadyConsumer(activity, serie, ca, callback, 1))
                                .exceptionally(LoggingFallback(13))
                        }
                    }
                }
            }

// in: override fun run() {
            20 -> {
                // Task 20 makes the target view focusable, including in touch mode, then after 50
                // ms hands both buttons to FocusButtonsTask.
                val button = data as Button?
                val visibleButton = payload as Button?
                val view = target as View
                view.isFocusable = true
                view.isFocusableInTouchMode = true
                view.postDelayed(FocusButtonsTask(button, visibleButton, 0), 50)
            }

// in: override fun run() {
            21 -> {
                // Task 21 receives the playlist name in data and the resolved URL in payload.
                val activity = target as AppIntroActivity
                val playlistName: String? = data as String?
                val resolvedUrl: String? = payload as String?
                val safeUrl: String = UrlUtils.redact(resolvedUrl)
                Log.d("AppIntroActivity", "[PROCESS URL] Short URL resolved to: $safeUrl")
                // The redacted form is only for the log above; processUrl receives the original
                // URL.
                activity.processUrl(resolvedUrl, playlistName)
            }

// in: override fun run() {
            24 -> {
                // Task 24 passes the account and the secret read by the QR callback to the slide's
                // listener.
                val account: String? = data as String?
                val fragment: ConnectionMenuSlideFragment =
                    (target as QrCodeCallback).fragment as ConnectionMenuSlideFragment
                val secretKeyResult: String? = payload as String?
                if (secretKeyResult != null) {
                    try {
                        fragment.listener.onQRCodeDataReceived(account, secretKeyResult)
                    } catch (e: Exception) {
                        Log.e("ConnectionMenuSlideFragment", "Error calling listener.onQRCodeDataReceived", e)
                    }
                } else {
                    // secretKey absent
                    try {
                        fragment.listener.onQRCodeDataReceived(account, null as String?)
                    } catch (e: Exception) {
                        Log.e("ConnectionMenuSlideFragment", "Error calling listener.onQRCodeDataReceived", e)
                    }
                }
            }


// in: override fun run() {
            25 -> {
                // Task 25 finishes one unit of work. It waits for the reschedule result,
                // unregisters the wrapper if it is still current, and informs listeners, all under
                // the dispatcher lock after the wait.
                val dispatcher = target as WorkProcessor
                val rescheduleFuture = data as SettableResult<*>
                val runnable = payload as WorkWrapper
                var enabled = true
                try {
                    // get blocks until the result is set. If the wait is interrupted or the future
                    // failed, enabled stays true.
                    enabled = rescheduleFuture.get() as Boolean
                } catch (e: InterruptedException) {
                } catch (e: ExecutionException) {
                }
                synchronized(dispatcher.lock) {
                    val generationalId = android.support.v4.media.session.h_2.n(runnable.workSpec)
                    val workSpecId = generationalId.workSpecId
                    // The comparison is by identity, so a newer wrapper registered under the same
                    // id stays in place.
                    if (dispatcher.getWrapper(workSpecId) === runnable) {
                        dispatcher.removeWrapper(workSpecId)
                    }
                    WorkLogger.get().debug(
                        WorkProcessor.TAG,
                        WorkProcessor::class.java.simpleName + " " + workSpecId + " executed; reschedule = " + enabled
                    )
                    @Suppress("UNCHECKED_CAST")
                    for (listener in dispatcher.listeners as ArrayList<ExecutionListener>) {
                        // Listeners are called in list order while the lock is still held.
                        listener.onExecuted(generationalId, enabled)
                    }
                }
            }


// in: override fun run() {
            else -> {
                // The default branch hides the keyboard for up to two inputs, then dismisses the
                // dialog only if it is showing.
                KeyboardUtils.hide(target as EditText?)
                KeyboardUtils.hide(data as EditText?)
                val dialog = payload as AppDialog
                if (dialog.isShowing) dialog.dismiss()
            }

// in: class body of TaskRunner2
    constructor(
        fragment: PreferencesFragment?,
        names: Array<String>?,
        selected: String?,
        recyclerView: RecyclerView?
    ) : this(names, recyclerView, selected, 10)


// in: class body of TaskRunner2
    constructor(
        dispatcher: TransportDispatcher?,
        event: TransportEvent?,
        callback: com.google.firebase.perf.transport.a_2?,
        transportPayload: TransportPayload?
    ) : this(dispatcher, event, transportPayload, 26)


// in: class body of TaskRunner2
            22 -> {
                // Task 22 runs the dialog flow that follows a playlist load.
                this.handleLoadFinished()
            }
            26 -> {
                // Task 26 hands a transport event to its backend.
                this.scheduleTransportEvent()
            }

// in: class body of TaskRunner2
    /** Shows the dialogs that follow a finished playlist load, or ends the onboarding sequence. */
    private fun handleLoadFinished() {
        // target is the load task, data the saved playlist or null, and payload the success flag.
        // Every path unwraps success with !!, so a null flag throws.
        val task = target as LoadM3UTask
        val playlist = data as PlaylistEntity?
        val success = payload as Boolean?
        if (playlist != null) {
            androidx.media3.transformer.i_2.w(
                StringBuilder("DEBUG: createdDefaultUserInThisTask=")
                    .append(task.activity.createdDefaultUserInThisTask)
                    .append(", currentUserId=").append(task.currentUserId)
                    .append(", success=").append(success)
                    .append(", shouldStop=").append(task.shouldStop)
                    .append(", wasContentProcessed="),
                task.wasContentProcessed,
                "LoadM3UTask"
            )
            val activity = task.activity
            val isAdditional = activity.isAdditionalPlaylist
            // The order of checks decides the outcome. An additional playlist without dialogs
            // finishes at once, then a new profile gets naming, then first-user setup, and
            // anything else gets naming only.
            if (isAdditional && !activity.showDialogsForAdditional) {
                Log.d("LoadM3UTask", "Additional playlist - finishing directly without dialogs")
                task.activity.finishSequence(
                    success!!, task.shouldStop, playlist, task.playlistId, task.wasContentProcessed
                )
            } else if (activity.newProfileId != -1L && !isAdditional) {
                Log.d("LoadM3UTask", "New profile - showing playlist naming dialog")
                task.activity.showPlaylistNamingDialog(playlist, success!!, task.shouldStop, task.wasContentProcessed)
            } else if (activity.createdDefaultUserInThisTask && task.currentUserId != -1L) {
                Log.d("LoadM3UTask", "Affichage du dialogue de configuration utilisateur")
                val intro = task.activity
                val userId = task.currentUserId
                val successValue: Boolean = success!!
                val shouldStop = task.shouldStop
                val contentProcessed = task.wasContentProcessed
                val playlistId = playlist.playlistId
                // A finishing or destroyed activity gets no dialog. The sequence finishes directly
                // with the same values the dialog would have passed on.
                if (intro.isFinishing || intro.isDestroyed) {
                    Log.w(
                        "AppIntroActivity",
                        "Activity not ready to show first user setup dialog, finishing sequence directly"
                    )
                    intro.finishSequence(successValue, shouldStop, playlist, playlistId, contentProcessed)
                } else {
                    intro.hideLoading()
                    val builder = AlertDialog.Builder(intro)
                    val view = intro.layoutInflater.inflate(R.layout.dialog_first_user_setup, null)
                    builder.setView(view)
                    val nameInput = view.findViewById<TextInputEditText>(R.id.etFirstProfileName)
                    val nameLayout = view.findViewById<TextInputLayout>(R.id.tilFirstProfileName)
                    val avatarList = view.findViewById<RecyclerView>(R.id.rvFirstAvatars)
                    val confirmButton = view.findViewById<Button>(R.id.btnConfirmFirstSetup)
                    nameInput.setText(intro.getString(R.string.btn_profil_principal))
                    // The first avatar is preselected to match the adapter's initial state.
                    intro.selectedAvatarIndex = 0
                    val avatars = Arrays.asList(
                        R.drawable.profil6, R.drawable.profil8, R.drawable.profil9,
                        R.drawable.profil10, R.drawable.profil11, R.drawable.profil12, R.drawable.profil13,
                        R.drawable.profil14, R.drawable.profil15, R.drawable.profil16, R.drawable.profil17,
                        R.drawable.profil18, R.drawable.profil20, R.drawable.profil21, R.drawable.profil22,
                        R.drawable.profil23, R.drawable.profil1, R.drawable.profil2, R.drawable.profil3,
                        R.drawable.profil4, R.drawable.profil5
                    )
                    intro.avatarAdapter = AvatarAdapter(ArrayList(avatars), AvatarClickListener(intro, 2))
                    avatarList.layoutManager = LinearLayoutManager(0)
                    avatarList.adapter = intro.avatarAdapter
                    avatarList.setHasFixedSize(true)
                    val dialog = builder.create()
                    // The dialog is stored on the activity before its listeners are attached and
                    // before it is shown.
                    intro.firstUserDialog = dialog
                    if (dialog.window != null) {
                        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                    }
                    confirmButton.setOnClickListener(
                        FirstUserSetupClickListener(
                            intro, nameInput, nameLayout, userId, dialog, playlist,
                            successValue, shouldStop, contentProcessed
                        )
                    )
                    // It cannot be cancelled, so it closes only through code such as the confirm
                    // listener. IntroDismissListener runs on every dismissal.
                    dialog.setCancelable(false)
                    dialog.setOnDismissListener(IntroDismissListener(intro, 1))
                    dialog.show()
                    // The name field gets focus after show, and starts filled with the default
                    // profile name.
                    nameInput.requestFocus()
                }
            } else {
                Log.d("LoadM3UTask", "Affichage du dialogue de nommage playlist uniquement")
                task.activity.showPlaylistNamingDialog(playlist, success!!, task.shouldStop, task.wasContentProcessed)
            }
        } else {
            // A null playlist finishes directly, with null and the task's own playlist id.
            task.activity.finishSequence(success!!, task.shouldStop, null, task.playlistId, task.wasContentProcessed)
        }
    }


// in: class body of TaskRunner2
    private fun scheduleTransportEvent() {
        // data names the backend and carries the event wrapper, payload is the event to send, and
        // target is the dispatcher.
        val wrapper = data as TransportEvent
        val transportId = wrapper.backendName
        val event = this.payload as TransportPayload
        val manager = target as TransportDispatcher
        val logger = TransportDispatcher.logger

        try {
            val transport = manager.backendRegistry.get(transportId)
            // An unregistered backend is logged and the event goes no further.
            if (transport == null) {
                val errorMsg = "Transport backend '$transportId' is not registered"
                logger.warning(errorMsg)
                IllegalArgumentException(errorMsg)
            } else {
                // The backend prepares the event first. The prepared result and the original
                // wrapper are then run inside the store's critical section.
                val prepared = (transport as DeliveryBackend).prepare(event)
                (manager.guard as EventStore).runCriticalSection(
                    androidx.media3.exoplayer.hls.a_2(manager, wrapper, prepared, 8)
                )
            }
        } catch (ex: Exception) {
            // Any failure in lookup, preparation or the critical section is logged with its
            // message, and the event is dropped.
            logger.warning("Error scheduling event ${ex.message}")
        }
    }

// in: class body of TaskRunner2

            27 -> {
                // Task 27 shows the custom group tutorial.
                this.showGroupTutorialDialog()
            }

// in: class body of TaskRunner2
    private fun showGroupTutorialDialog() {
        // target is the activity, data its SharedPreferences, and payload the preference key that
        // the skip and next listeners use.
        val activity = target as CustomGroupManagementActivity
        val sharedPreferenceKey = payload as String
        // A finishing or destroyed activity gets no dialog.
        if (activity.isFinishing || activity.isDestroyed) return
        val prefs = data as SharedPreferences

        val contentView = activity.layoutInflater.inflate(R.layout.dialog_custom_group_tutorial, null)
        val viewFlipper: ViewFlipper = contentView.findViewById(R.id.tutorialViewFlipper)
        val tvCounter: TextView = contentView.findViewById(R.id.tvTutorialCounter)
        val btnSkip: MaterialButton = contentView.findViewById(R.id.btnTutorialSkip)
        val btnPrev: MaterialButton = contentView.findViewById(R.id.btnTutorialBack)
        val btnNext: MaterialButton = contentView.findViewById(R.id.btnTutorialNext)

        // Indicateurs de step (bas du dialog)
        val indicators = listOf(
            contentView.findViewById<View>(R.id.indicatorStep1),
            contentView.findViewById<View>(R.id.indicatorStep2),
            contentView.findViewById<View>(R.id.indicatorStep3)
        )
        // At least one step is assumed, so an empty flipper still gives a count of 1.
        val stepCount: Int = kotlin.math.max(viewFlipper.childCount, 1)
        // A single shared step index is given to the back listener, the next listener and the
        // initial update, so all three read and change the same current step.
        val currentStepHolder = Ref.IntRef()

        // Build Material alert dialog
        val alertBuilder = AlertBuilder(activity).setView(contentView)
        alertBuilder.setCancelable(true)
        val dialog = activity.createDialog(alertBuilder)
        // Besides skip, the dialog also closes on back or on a touch outside it.
        dialog.setCanceledOnTouchOutside(true)

        // Actions
        btnSkip.setOnClickListener(ActionClickListener2(10, activity, prefs, sharedPreferenceKey, dialog))
        btnPrev.setOnClickListener(
            TutorialBackListener(
                stepCount,
                tvCounter,
                viewFlipper,
                btnPrev,
                btnNext,
                activity,
                indicators,
                currentStepHolder
            )
        )
        btnNext.setOnClickListener(
            TutorialNextListener(
                currentStepHolder,
                stepCount,
                activity,
                prefs,
                sharedPreferenceKey,
                dialog,
                viewFlipper,
                tvCounter,
                btnPrev,
                btnNext,
                indicators
            )
        )
        // Sets the counter, page, buttons and indicators for the starting step before the dialog
        // appears.
        CustomGroupManagementActivity.updateTutorialStep(
            stepCount,
            tvCounter,
            viewFlipper,
            btnPrev,
            btnNext,
            activity,
            indicators,
            currentStepHolder
        ) //  Init UI state

        // Focus on Next is requested 120 ms after show, not immediately.
        dialog.show()
        // Focus initial différé
        btnNext.postDelayed(
            RequestFocusTask(
                btnNext,
                3
            ), 120
        )
    }
