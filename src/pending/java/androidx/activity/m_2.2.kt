// Parked part of androidx.activity.m_2: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of m_2 when its target compiles.
import android.app.Activity
import android.app.Application
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.appintro.AppIntroBase
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.core.TransactionRunner
import com.google.firebase.installations.FirebaseInstallations
import com.albevo.wave_iptv.AutoScrollTextView
import com.albevo.wave_iptv.ChannelVisibilityManagementFragment
import com.albevo.wave_iptv.EditPlaylistActivity
import com.albevo.wave_iptv.FavoriteChannelsFragment
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.GlobalSearchActivity
import com.albevo.wave_iptv.dao.ChaineFavoriteDao
import app.ui.UiTask
import app.ui.DatabaseHolder
import app.ui.SearchResult
import app.ui.UiActionRunnable
import app.ui.FocusProgramAction
import app.ui.PlaylistLoadTask
import app.ui.GlobalSearchAdapter
import app.ui.ChannelFavManager
import app.ui.SelectableItemHolder
import app.ui.TypedDelegate
import java.io.ByteArrayInputStream
import java.lang.reflect.Method
import java.nio.MappedByteBuffer
import java.util.concurrent.Semaphore
import o3.AuthDialogShowListener
import o4.g_2
import rc.f1_2
import rc.n1_2
import rc.u1_2

// in: override fun run() {
            0 -> {
                val owner = b as n_2
                // Takes the Runnable held in owner.b, runs it and clears the field, so running
                // this m_2 again does not repeat the work; when b is already null the branch does
                // nothing.
                val pending = owner.b
                if (pending != null) {
                    pending.run()
                    // The field is cleared only after run() returns, so an exception from the
                    // pending work leaves it set.
                    owner.b = null
                }
                return
            }

// in: override fun run() {
            1 -> {
                t_2.a(b as t_2)
                return
            }

// in: override fun run() {
            2 -> {
                val activity = b as Activity
                if (!activity.isFinishing) {
                    val sdk = Build.VERSION.SDK_INT
                    // From API 28 the platform recreate() is used directly; lower levels try the
                    // bracketed path below, and every way out of it that is not a return ends in
                    // the plain recreate() after the block.
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        // needsInvoke is 1 only on API 26 and 27. For example, on API 25 it is 0,
                        // so an absent reflective method d_2.f does not block the path, while on
                        // API 26 that method must have been found.
                        val needsInvoke = if (sdk != 26 && sdk != 27) 0 else 1
                        val method: Method? = androidx.core.app.d_2.f
                        kotlin.run l1@{
                            // The bracketed path runs only if the reflective method is present
                            // where it is needed and at least one of d_2.e or d_2.d is non-null;
                            // otherwise control drops straight to the plain recreate().
                            if ((needsInvoke == 0 || method != null) &&
                                    (androidx.core.app.d_2.e != null || androidx.core.app.d_2.d != null)) {
                                kotlin.run l2@{
                                    val callbacks: androidx.core.app.c_2
                                    val token: Any
                                    val thread: Any
                                    val application: Application
                                    try {
                                        // The token and the thread object are read from the
                                        // activity through the fields d_2.c and d_2.b; a null from
                                        // either leaves via l1 and ends in a plain recreate().
                                        token = androidx.core.app.d_2.c.get(activity) ?: return@l1
                                        thread = androidx.core.app.d_2.b.get(activity) ?: return@l1
                                        application = activity.application
                                        callbacks = androidx.core.app.c_2(activity)
                                        // The c_2 callbacks are registered before anything is
                                        // posted; if reading the fields or registering throws, l2
                                        // is left and the plain recreate() after the block still
                                        // runs.
                                        application.registerActivityLifecycleCallbacks(callbacks)
                                    } catch (error: Throwable) {
                                        return@l2
                                    }
                                    val handler: Handler = androidx.core.app.d_2.g
                                    try {
                                        val legacyFlag = 1
                                        // The first post on handler d_2.g carries the callbacks
                                        // and the token with flag 1 and is queued before the
                                        // recreate itself.
                                        handler.post(a5.c_2(callbacks, token, false, legacyFlag))
                                        try {
                                            // Because legacyFlag is 1, this test is true exactly
                                            // on API 26 and 27, the same levels for which
                                            // needsInvoke is 1.
                                            if ((if (sdk != 26 && sdk != 27) 0 else legacyFlag) != 0) {
                                                val integer = 0
                                                val falseValue = false
                                                // Nine arguments go to the reflective method on the
                                                // thread object: the token first, then fixed nulls,
                                                // a zero and false values in the order shown.
                                                val args = arrayOf<Any?>(token, null, null, integer, falseValue, null, null, falseValue, falseValue)
                                                method!!.invoke(thread, *args)
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            // The second post, with the application, the same
                                            // callbacks and flag 2, sits in finally, so it is
                                            // queued whether the invoke or recreate() succeeds or
                                            // throws.
                                            handler.post(a5.c_2(application, callbacks, false, 2))
                                        }
                                        // This return is reached only when the whole bracketed
                                        // sequence completed. Any throwable from it is swallowed
                                        // by the catch below, and the activity is then recreated
                                        // the plain way.
                                        return
                                    } catch (error: Throwable) {
                                        // fall back to a plain recreate below
                                    }
                                }
                            }
                        }
                        activity.recreate()
                    }
                }
                return
            }

// in: override fun run() {
            3 -> {
                val loader = b as androidx.emoji2.text.q_2
                val lock = loader.d
                // loader.d guards loader.h; when h is already null there is no receiver for the
                // result, so the font load is skipped entirely.
                synchronized(lock) {
                    if (loader.h == null) {
                        return
                    }
                }
                // Every failure below, including the RuntimeExceptions thrown on purpose, is
                // caught and becomes the value failure, which is reported through h.D instead of
                // escaping run().
                val failure: Throwable = try {
                    val fontInfo = loader.c()
                    val resultCode = fontInfo.e
                    if (resultCode == 2) {
                        synchronized(loader.d) {
                        }
                    }
                    // Any result code other than 0 aborts the load; for example, code 1 produces
                    // the message "fetchFonts result is not OK. (1)".
                    if (resultCode != 0) {
                        throw java.lang.RuntimeException("fetchFonts result is not OK. ("+resultCode+")")
                    }
                    val metadata: androidx.emoji2.text.t_2
                    try {
                        // On success the trace sections end in reverse order of opening. On a
                        // throw, each inner catch calls endSection before rethrowing and the outer
                        // catch calls one more, so buildTypeface is ended on both paths.
                        android.os.Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context: android.content.Context = loader.a
                        val fonts: Array<s0.h_2> = arrayOf(fontInfo)
                        a.a_2.c("TypefaceCompat.createFromFontInfo")
                        val typeface: Typeface? = try {
                            n0.f_2.a_3.h(context, fonts, 0)
                        } catch (error: Throwable) {
                            android.os.Trace.endSection()
                            throw error
                        }
                        android.os.Trace.endSection()
                        // The font file is mapped into a buffer through jd.ViewState.r; a null
                        // buffer and a null typeface both end in the same "Unable to open file."
                        // failure.
                        val buffer: MappedByteBuffer? = jd.ViewState.r(loader.a, fontInfo.a)
                        if (buffer == null || typeface == null) {
                            throw java.lang.RuntimeException("Unable to open file.")
                        }
                        metadata = try {
                            android.os.Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            androidx.emoji2.text.t_2(typeface, com.bumptech.glide.d_2.a0(buffer))
                        } catch (error: Throwable) {
                            android.os.Trace.endSection()
                            throw error
                        }
                        android.os.Trace.endSection()
                    } catch (error: Throwable) {
                        // close the buildTypeface section before reporting
                        android.os.Trace.endSection()
                        throw error
                    }
                    android.os.Trace.endSection()
                    // The metadata goes to h.E under the lock that guards h, and h is read again
                    // here because the loading above ran without the lock.
                    synchronized(loader.d) {
                        loader.h?.E(metadata)
                    }
                    // loader.b() runs after delivery here and after reporting on the failure path,
                    // in both cases outside the lock.
                    loader.b()
                    return
                } catch (t: Throwable) {
                    t
                }
                synchronized(loader.d) {
                    loader.h?.D(failure)
                }
                loader.b()
                return
            }

// in: override fun run() {
            4 -> {
                val owner = b as androidx.lifecycle.j0_2
                // Counter b decides the pause step and counter a decides the stop step; ON_STOP is
                // sent only after pause has been recorded in c.
                val count = owner.b
                val registry = owner.f
                // With b = 0 and a = 0, one run sends ON_PAUSE then ON_STOP and sets both c and d.
                // With b = 0 and a = 1, only ON_PAUSE is sent. With b = 1, a = 0 and c already
                // true, only ON_STOP is sent.
                if (count == 0) {
                    owner.c = true
                    registry.e(androidx.lifecycle.n_2.ON_PAUSE)
                }
                if (owner.a == 0 && owner.c) {
                    registry.e(androidx.lifecycle.n_2.ON_STOP)
                    owner.d = true
                }
                return
            }

// in: override fun run() {
            5 -> {
                DefaultAnalyticsCollector.R(b as DefaultAnalyticsCollector)
                return
            }

// in: override fun run() {
            6 -> {
                AdsMediaSource.d(b as AdsMediaSource)
                return
            }

// in: override fun run() {
            8 -> {
                // An m_2 with this selector is registered in a() as a listener on worker.k, so the
                // job built there receives a(null) through the executor given there when worker.k
                // runs its listeners.
                val job: u1_2 = b as n1_2
                job.a(null)
                return
            }

// in: override fun run() {
            9 -> {
                g_2.b(b as ByteArrayInputStream)
                return
            }

// in: override fun run() {
            10 -> {
                val drawable = b as c4.x_2
                // The semaphore L serialises calls to layer.r with the value from drawable.b.a();
                // nothing happens when drawable.r is null.
                val semaphore: Semaphore = drawable.L
                val layer = drawable.r
                if (layer != null) {
                    var acquired = false
                    try {
                        semaphore.acquire()
                        // acquired is set only after acquire() returns, so finally releases only a
                        // permit that was actually taken. An interrupt while waiting skips the
                        // update without a release, which would otherwise add a spare permit.
                        acquired = true
                        layer.r(drawable.b.a())
                    } catch (e: InterruptedException) {
                        // interrupted: skip this update
                    } finally {
                        if (acquired) {
                            semaphore.release()
                        }
                    }
                }
                return
            }

// in: override fun run() {
            12 -> {
                AppIntroBase.r(b as AppIntroBase)
                return
            }

// in: override fun run() {
            13 -> {
                (b as ListenerRegistration).remove()
                return
            }

// in: override fun run() {
            14 -> {
                TransactionRunner.b(b as TransactionRunner)
                return
            }

// in: override fun run() {
            15 -> {
                FirebaseInstallations.d(b as FirebaseInstallations)
                return
            }

// in: override fun run() {
            16 -> {
                val tracker = b as f8.UrlValidationResult
                tracker.b = false
                val behavior = tracker.e as SideSheetBehavior<*>
                val dragHelper = behavior.l
                // While the drag helper's h() returns true, the target state c is handed back to
                // tracker.a. Otherwise behavior.x(c) is applied only when behavior.k equals 2, and
                // any other k leaves the sheet untouched.
                if (dragHelper != null && dragHelper.h()) {
                    tracker.a(tracker.c)
                } else if (behavior.k == 2) {
                    behavior.x(tracker.c)
                }
                return
            }

// in: override fun run() {
            17 -> {
                (b as AutoScrollTextView).startScrolling()
                return
            }

// in: override fun run() {
            18 -> {
                val manager = (b as TypedDelegate).target as ChannelFavManager
                // update() is skipped while the manager is not active, so a post that arrives for
                // an inactive manager has no effect.
                if (manager.active) {
                    manager.update()
                }
                return
            }

// in: override fun run() {
            19 -> {
                val fragment = b as ChannelVisibilityManagementFragment
                // The channel list is loaded on the calling thread and the favourite check
                // follows; both results then go to the UI thread together.
                val list = fragment.channelRepository.loadChannels(fragment.groupId)
                val dao: ChaineFavoriteDao? = fragment.favoriteDao
                // isFavorite is true only when a DAO exists, neither id is -1 and the count is
                // above zero. For example, playlistId 5 with groupId -1 gives false without a
                // query, and an exception from the count also gives false.
                isFavorite = if (dao != null) {
                    val playlistId = fragment.playlistId
                    if (playlistId != -1L) {
                        val groupId = fragment.groupId
                        if (groupId != -1L) {
                            try {
                                dao.countFavoriteChannels(playlistId, groupId) > 0
                            } catch (e: Exception) {
                                false
                            }
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                } else {
                    false
                }
                // isAdded is checked first because requireActivity() throws when the fragment is
                // not attached to an activity.
                if (fragment.isAdded) {
                    fragment.requireActivity().runOnUiThread(UiTask(fragment, isFavorite, list, 2))
                }
                return
            }

// in: override fun run() {
            21 -> {
                val context: android.content.Context = (b as PlaylistLoadTask).context
                // A duration of 0 is Toast.LENGTH_SHORT, and the text comes from the string
                // resource through the same context.
                android.widget.Toast.makeText(context, context.getString(R.string.toast_erreur_playlist), 0).show()
                return
            }

// in: override fun run() {
            22 -> {
                val activity = b as EditPlaylistActivity
                activity.inputField.requestFocus()
                if (activity.inputField.text != null) {
                    val field: TextInputEditText = activity.inputField
                    // Selecting at the text length places the caret after the last character
                    // without selecting anything; for "abc" it goes to index 3. The null check
                    // above is what makes the !! hold.
                    field.setSelection(field.text!!.length)
                }
                return
            }

// in: override fun run() {
            24 -> {
                val focusProgram = b as FocusProgramAction
                focusProgram.invoke()
                return
            }

// in: override fun run() {
            25 -> {
                // When H(0) yields no holder, nothing takes focus and the step simply ends.
                val holder = (b as FavoriteChannelsFragment).recyclerView.H(0)
                if (holder != null) {
                    holder.itemView.requestFocus()
                }
                return
            }

// in: override fun run() {
            26 -> {
                val holder = b as DatabaseHolder
                val activity = holder.host as FilmsActivity
                val view = activity.findDefaultFocusView()
                if (view != null) {
                    activity.currentFocus
                    view.requestFocus()
                    val currentFocus = activity.currentFocus
                    if (currentFocus != null) {
                        currentFocus.id
                    }
                    // Only when a default focus view was found, a UiActionRunnable with selector
                    // 19, the same holder and that view is posted on the activity's handler to run
                    // 100 ms later.
                    activity.handler.postDelayed(UiActionRunnable(holder, view, 19), 100L)
                }
                return
            }

// in: override fun run() {
            28 -> {
                (b as SelectableItemHolder).view.setSelected(true)
                return
            }

// in: override fun run() {
            else -> {
                val activity = (b as androidx.leanback.app.h_2).b as GlobalSearchActivity
                val resultsList: RecyclerView? = activity.resultsList
                // The result list, its adapter and its layout manager must all exist, or the scan
                // is skipped; backPressedCallback is still cleared at the end either way.
                if (resultsList != null && activity.resultsAdapter != null && resultsList.layoutManager != null) {
                    // The layout manager is cast to GridLayoutManager, so any other manager type
                    // throws here.
                    val layoutManager: LinearLayoutManager = activity.resultsList!!.layoutManager as GridLayoutManager
                    // f1() and g1() give the bounds of the scanned range, and -1 from either means
                    // no scan; for example, 3 and 6 scan positions 3, 4, 5 and 6 inclusive.
                    var position = layoutManager.f1()
                    val last = layoutManager.g1()
                    if (position != -1 && last != -1) {
                        while (position <= last) {
                            val adapter = activity.resultsAdapter!!
                            if (position >= 0) {
                                val items = adapter.items
                                // Each position is checked against the current item count, so with
                                // 5 items a range ending at 6 just skips positions 5 and 6.
                                if (position < items.size) {
                                    val item: Any? = items.get(position)
                                    val typeName = if (item != null) item.javaClass.simpleName else "null"
                                    val isFilm = item is FilmEntity
                                    val loaded = adapter.loadedKeys
                                    val loading = adapter.loadingKeys
                                    if (isFilm) {
                                        val film = item as FilmEntity
                                        val key = GlobalSearchAdapter.filmKey(film)
                                        val incomplete = GlobalSearchAdapter.isIncomplete(film)
                                        val isLoading = loading.contains(key)
                                        val isLoaded = loaded.contains(key)
                                        android.util.Log.d("GlobalSearchAdapter", kotlin.collections.a_2.o(position,
                                                "[triggerFilmLoad] Pos: ", ", Type: FilmEntity, Name: ").append(film.name)
                                                .append(", Incomplete: ").append(incomplete).append(", Loading: ").append(isLoading)
                                                .append(", Loaded: ").append(isLoaded).toString())
                                        // A load starts only for an incomplete film whose key is
                                        // in neither loadingKeys nor loadedKeys, so a film already
                                        // requested or already loaded is not requested again by a
                                        // later scan.
                                        if (incomplete && !isLoading && !isLoaded) {
                                            android.util.Log.d("GlobalSearchAdapter",
                                                    "[triggerFilmLoad] Chargement n\u00e9cessaire pour film: ".plus(film.name)
                                                            .plus(" (pos: ").plus(position).plus(")"))
                                            adapter.loadFilm(film, key)
                                        } else {
                                            android.util.Log.v("GlobalSearchAdapter",
                                                    "[triggerFilmLoad] Pas de chargement pour film: ".plus(film.name)
                                                            .plus(" (raison: Incomplete=").plus(incomplete).plus(", Loading=").plus(
                                                                    isLoading).plus(", Loaded=").plus(isLoaded).plus(")"))
                                        }
                                    } else if (item is SearchResult) {
                                        val result = item as SearchResult
                                        // A search result counts only when its type equals "film",
                                        // ignoring case, and its wrapped item is a FilmEntity. It
                                        // then goes through the same key and state checks as a
                                        // bare FilmEntity.
                                        if ("film".equals(result.type, ignoreCase = true)) {
                                            val data = result.item
                                            if (data is FilmEntity) {
                                                val film = data
                                                val key = GlobalSearchAdapter.filmKey(film)
                                                val incomplete = GlobalSearchAdapter.isIncomplete(film)
                                                val isLoading = loading.contains(key)
                                                val isLoaded = loaded.contains(key)
                                                android.util.Log.d("GlobalSearchAdapter", kotlin.collections.a_2.o(position,
                                                        "[triggerFilmLoad] Pos: ", ", Type: SearchResult(Film), Name: ")
                                                        .append(film.name).append(", Incomplete: ").append(incomplete).append(", Loading: ")
                                                        .append(isLoading).append(", Loaded: ").append(isLoaded).toString())
                                                if (incomplete && !isLoading && !isLoaded) {
                                                    android.util.Log.d("GlobalSearchAdapter",
                                                            "[triggerFilmLoad] Chargement n\u00e9cessaire pour SearchResult film: ".plus(
                                                                    film.name).plus(" (pos: ").plus(position).plus(")"))
                                                    adapter.loadFilm(film, key)
                                                } else {
                                                    android.util.Log.v("GlobalSearchAdapter",
                                                            "[triggerFilmLoad] Pas de chargement pour SearchResult film: ".plus(
                                                                    film.name).plus(" (raison: Incomplete=").plus(incomplete).plus(
                                                                    ", Loading=").plus(isLoading).plus(", Loaded=").plus(
                                                                    isLoaded).plus(")"))
                                                }
                                            }
                                        }
                                    } else {
                                        // Any other item type is only logged at verbose level and
                                        // never triggers a load.
                                        android.util.Log.v("GlobalSearchAdapter",
                                                "[triggerFilmLoad] Pos: ".plus(position)
                                                        .plus(", Type: ").plus(typeName)
                                                        .plus(" -> Ignor\u00e9 pour chargement film."))
                                    }
                                }
                            }
                            position++
                        }
                    }
                }
                // backPressedCallback is cleared on every run of this branch, whether or not the
                // scan took place.
                activity.backPressedCallback = null
                return
            }

// in: class body of m_2
    private fun a() {
        val worker = b as ConstraintTrackingWorker
        // When worker.k.a is already a z3.a_2, the method does nothing.
        if (worker.k.a !is z3.a_2) {
            // The delegate class name is read from the worker's input under the
            // ARGUMENT_CLASS_NAME key. A null, non-string or empty value fails worker.k with
            // FailureResult.
            val argument = worker.b.b.a.get("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME")
            val className: String? = argument as? String
            val logger = o3.r_2.d()
            if (className == null || className.length == 0) {
                logger.b(b4.a_2.a, "No worker to delegate to.")
                val future = worker.k
                future.i(o3.FailureResult())
            } else {
                val context = worker.a
                val parameters = worker.e
                // AuthDialogShowListener.a builds the delegate from the context, the class name
                // and the same parameters; a null result also ends in FailureResult.
                worker.l = AuthDialogShowListener.a(context, className, parameters)
                if (worker.l == null) {
                    logger.a(b4.a_2.a, "No worker to delegate to.")
                    val future = worker.k
                    future.i(o3.FailureResult())
                } else {
                    val workManager = p3.o_2.L(worker.a)
                    val dao: WorkSpecDao = workManager.d.z()
                    val id = worker.b.a.toString()
                    // The WorkSpec is looked up by the worker's id string; without one the
                    // constraints cannot be checked, so the future fails.
                    val spec: WorkSpec? = dao.u(id)
                    if (spec == null) {
                        val future = worker.k
                        future.i(o3.FailureResult())
                    } else {
                        val trackers = workManager.k
                        val tracker = rb.d_2(trackers)
                        val dispatcher: f1_2 = workManager.e.b
                        val job = t3.i_2.a(tracker, spec, dispatcher, worker)
                        // The job listener is attached before the delegate starts, so whichever
                        // path later completes worker.k (success, retry or failure) also runs
                        // selector 8 for this job.
                        worker.k.addListener(m_2(job, 8), i.g0_2(3))
                        // tracker.a(spec) decides whether the delegate starts now; when it returns
                        // false, the worker requests a retry instead of failing.
                        if (tracker.a(spec)) {
                            logger.a(b4.a_2.a, "Constraints met for delegate ".plus(className))
                            try {
                                val delegate = worker.l
                                val innerFuture = delegate!!.c()
                                // The delegate's own future is bridged back through r_2 with
                                // selector 12, on the executor worker.b.e.
                                innerFuture.addListener(r_2(worker, innerFuture, 12), worker.b.e)
                            } catch (error: Throwable) {
                                val tag = b4.a_2.a
                                val message = androidx.media3.transformer.i_2.m("Delegated worker ", className,
                                        " threw exception in startWork.")
                                // 3 equals android.util.Log.DEBUG, so the stack trace is logged
                                // only when the logger level a is DEBUG or lower.
                                if (logger.a <= 3) {
                                    android.util.Log.d(tag, message, error)
                                }
                                // worker.j is read under worker.f. If it is set when startWork
                                // threw, the worker requests a retry; otherwise the failure is
                                // final.
                                synchronized(worker.f) {
                                    if (worker.j) {
                                        logger.a(tag, "Constraints were unmet, Retrying.")
                                        val future = worker.k
                                        future.i(o3.RetryResult())
                                    } else {
                                        val future = worker.k
                                        future.i(o3.FailureResult())
                                    }
                                }
                            }
                        } else {
                            logger.a(b4.a_2.a, "Constraints not met for delegate " + className + ". Requesting retry.")
                            val future = worker.k
                            future.i(o3.RetryResult())
                        }
                    }
                }
            }
        }
    }

// in: class body of m_2
    private fun b() {
        val task = b as c4.d0
        // task.d holds either a value in a or an error in b; when d itself is null, no listener is
        // called.
        val result = task.d
        if (result != null) {
            val value = result.a
            if (value != null) {
                synchronized(task) {
                    // Listeners are copied into a new ArrayList before the loop, so a listener
                    // that adds or removes listeners inside onResult does not disturb the
                    // iteration; the task object serves as the lock.
                    for (listener in ArrayList(task.a)) {
                        listener.onResult(value)
                    }
                }
            } else {
                val error = result.b
                synchronized(task) {
                    val list = ArrayList(task.b)
                    // With no failure listener registered, the error goes to o4.b_2.c with a fixed
                    // message instead of being dropped.
                    if (list.isEmpty()) {
                        o4.b_2.c("Lottie encountered an error but no failure listener was added:", error)
                    } else {
                        for (listener in list) {
                            listener.onResult(error)
                        }
                    }
                }
            }
        }
    }

// in: override fun run() {
            7 -> {
                a()
                return
            }

// in: override fun run() {
            11 -> {
                b()
                return
            }

// in: override fun run() {
            27 -> {
                val holder = b as b3.o_2
                val activity = holder.c as FilmsActivity
                // Content is refreshed before updateFocus, so the focus step runs against the
                // refreshed views.
                activity.refreshContent()
                FilmsActivity.updateFocus(activity)
                return
            }
