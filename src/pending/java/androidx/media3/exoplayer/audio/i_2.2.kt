// Parked part of androidx.media3.exoplayer.audio.i_2: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of i_2 when its target compiles.
import android.content.Context
import android.os.SystemClock
import android.widget.ImageView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.transformer.ExperimentalFrameExtractor
import androidx.work.impl.WorkDatabase
import collect.FixedList
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.core.Query
import com.google.firebase.firestore.core.ViewSnapshot
import com.albevo.wave_iptv.AppVersionFragment
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EPGEntity
import com.albevo.wave_iptv.GroupListFragment
import com.albevo.wave_iptv.PreferencesFragment
import com.albevo.wave_iptv.ProgramGuideGridView
import com.albevo.wave_iptv.UpdateService
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.entity.GroupEntity
import deferred.DeferredTask
import delivery.ObserveOnObserver
import history.FilmsHistoryAdapter
import history.HistoryItemHolder
import java.io.File
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger
import logging.LogBuilders
import mainthread.MainThread
import observers.ConsumerObserver
import singles.CallableSingle
import storage.BackupManager
import storage.BackupResult
import storage.PrefsHolder
import tasks.HistoryUpdateTask
import threads.BackgroundSchedulers
import tracing.LogLines
import ui.AppVersionUiTask
import ui.BackupFailureTask
import app.ui.ChannelFavManager
import app.ui.ChannelRow
import ui.EpgChannelAdapter
import ui.FavChannelItem
import ui.FilmLoadErrorHandler
import ui.FocusRequest
import ui.GroupAdapter
import ui.GroupListUiTask
import ui.GroupOrderTask
import ui.GuideMode
import ui.ImageLoader
import ui.ImageRequest
import ui.ProgramDetails
import ui.ProgramFocusAction
import ui.ProgramSlot
import ui.ProgramTimeTextTask
import ui.ResumeButtonErrorTask
import ui.SerieTitleTask
import work.WorkScheduler
import work.WorkSchedulers
import workconfig.WorkConfiguration
import workmodel.WorkId

// in: override fun run() {
            1 -> ExperimentalFrameExtractor.i(
                first as ExperimentalFrameExtractor?,
                second as androidx.concurrent.futures.k_2?,
                third as List<Long>?,
                fourth as MediaItem?
            )

// in: override fun run() {
            2 -> FirestoreClient.k(
                first as FirestoreClient?,
                second as Query?,
                third as List<Nothing>?,
                fourth as TaskCompletionSource<ViewSnapshot>?
            )

// in: override fun run() {
            3 -> {
                // Code 3 downloads an update package. first is the fragment, second a context, and
                // third and fourth are two strings passed straight to downloadApk.
                val appVersionFragment = first as AppVersionFragment
                val context = second as Context?
                val str = third as String?
                val str2 = fourth as String?
                try {
                    try {
                        val apk = appVersionFragment.downloadApk(context, str, str2)
                        // isAdded guards every requireActivity call, since requireActivity throws
                        // IllegalStateException once the fragment is detached. A detached fragment
                        // does not store the downloaded file.
                        if (appVersionFragment.isAdded) {
                            appVersionFragment.downloadedApk = apk
                            appVersionFragment.requireActivity()
                                .runOnUiThread(androidx.activity.r_2(appVersionFragment, apk, 26))
                        }
                    } catch (e2: Exception) {
                        // A failed download is logged and, if the fragment is still attached,
                        // reported through AppVersionUiTask mode 2.
                        Log.w("AppVersionFragment", "Erreur lors du téléchargement de l'APK", e2)
                        if (appVersionFragment.isAdded) {
                            appVersionFragment.requireActivity().runOnUiThread(AppVersionUiTask(appVersionFragment, 2))
                        }
                    }
                } finally {
                    // The finally runs after success and failure alike, so the download always
                    // ends in a known state. An attached fragment gets AppVersionUiTask mode 1 on
                    // the UI thread, while a detached one has isDownloading cleared directly.
                    if (appVersionFragment.isAdded) {
                        appVersionFragment.requireActivity().runOnUiThread(AppVersionUiTask(appVersionFragment, 1))
                    } else {
                        appVersionFragment.isDownloading = false
                    }
                }
            }

// in: override fun run() {
            4 -> {
                // Code 4 refreshes the program data of favorite channel rows. second holds adapter
                // positions, third the EPG channel id expected at each position (same index), and
                // fourth the fresh EPG entries keyed by channel id.
                val channelFavManager = first as ChannelFavManager
                val activity = channelFavManager.activity
                // A finishing or destroyed activity gets no updates.
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                val adapter = channelFavManager.adapter ?: return
                // items is built from the adapter's current data, so each position is checked
                // against it below.
                val items = ChannelFavManager.toItemList(adapter.a.f)
                val positions = second as ArrayList<Int>
                val epgIds = third as ArrayList<String?>
                var i = 0
                while (i < positions.size) {
                    val intValue = positions[i]
                    val str4 = epgIds[i]
                    // When the first adapter item has view type 0, adapter positions run one ahead
                    // of items. Position 5 maps to items[4], and position 0 maps to -1, which the
                    // bounds check skips.
                    val itemIndex = if (channelFavManager.adapter.getItemViewType(0) == 0) {
                        intValue - 1
                    } else {
                        intValue
                    }
                    if (itemIndex >= 0 && itemIndex < items.size) {
                        val favItem = items[itemIndex] as FavChannelItem
                        // The row is only touched if it still holds the channel the position was
                        // recorded for, so a list that changed meanwhile never receives another
                        // channel's program.
                        if (Objects.equals(favItem.channel.epgChannelId, str4)) {
                            val epg = (fourth as HashMap<String?, EPGEntity?>)[str4]
                            // A missing EPG entry is compared as the not-available text, so a row
                            // already showing that text counts as having an unchanged title.
                            val sameTitle = Objects.equals(
                                favItem.programTitle,
                                if (epg != null) epg.title
                                else activity.getString(R.string.text_information_non_disponible)
                            )
                            var needsFullRebind = !sameTitle
                            // With equal titles, the start and stop strings are parsed in UTC with
                            // the yyyyMMddHHmmss Z pattern (fourteen digits, a space, a zone
                            // offset) and compared to the row's millisecond times. A mismatch or a
                            // parse error forces a full rebind.
                            if (sameTitle && epg != null) {
                                try {
                                    val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault())
                                    simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                                    val start = simpleDateFormat.parse(epg.start).time
                                    val stop = simpleDateFormat.parse(epg.stop).time
                                    needsFullRebind = !(favItem.programStart == start && favItem.programEnd == stop)
                                } catch (e: Exception) {
                                    needsFullRebind = true
                                }
                            }
                            // A full rebind replaces the program and redraws the row without a
                            // payload. Otherwise only the progress changes, and the
                            // PAYLOAD_PROGRESS_UPDATE payload lets the adapter do a partial bind.
                            if (needsFullRebind) {
                                favItem.updateProgram(epg)
                                channelFavManager.adapter.notifyItemChanged(intValue)
                                LogLines.appendAndLog(
                                    StringBuilder("[FAV] notifyItemChanged (rebind complet) pos=")
                                        .append(intValue).append(", titre="),
                                    favItem.programTitle, "ChannelFavManager"
                                )
                            } else {
                                favItem.updateProgress()
                                val favAdapter = channelFavManager.adapter
                                // The payload notification is sent only for positions within the
                                // adapter's item count.
                                if (intValue >= 0 && intValue < favAdapter.itemCount) {
                                    favAdapter.notifyItemChanged(intValue, "PAYLOAD_PROGRESS_UPDATE")
                                }
                                LogBuilders.appendAndLog(
                                    kotlin.collections.a_2.o(
                                        intValue,
                                        "[FAV] notifyItemChangedWithPayload (progression seule) pos=",
                                        ", progress="
                                    ),
                                    favItem.progress, "ChannelFavManager"
                                )
                            }
                        }
                    }
                    i++
                }
            }

// in: override fun run() {
            5 -> {
                // Code 5 does the same refresh for the guide's channel rows. first is the adapter,
                // second the row positions, third the channel at each position (same index), and
                // fourth the EPG entries keyed by channel id.
                val positions = second as ArrayList<Int>
                val channels = third as ArrayList<ChaineTVEntity?>
                val epgByChannel = fourth as HashMap<String?, EPGEntity?>
                val channelAdapter = first as EpgChannelAdapter
                // The adapter's isUpdating flag is reset in the finally, so it is cleared on every
                // exit, including the early returns.
                val isUpdating = channelAdapter.isUpdating
                try {
                    // Without a recycler view or a context there is nothing to update.
                    if (channelAdapter.recyclerView == null || channelAdapter.context == null) {
                        return
                    }
                    val list = channelAdapter.a.f ?: return
                    if (list.isEmpty()) {
                        return
                    }
                    var i2 = 0
                    while (i2 < positions.size) {
                        val num = positions[i2]
                        // Positions outside the list, and indexes past the end of channels, are
                        // skipped rather than failing.
                        if (num >= 0 && num < list.size && i2 < channels.size) {
                            val item = list[num]
                            if (item is ChannelRow) {
                                val program = item.program
                                val chaineTVEntity = channels[i2]
                                if (program != null && chaineTVEntity != null) {
                                    val str5 = chaineTVEntity.epgChannelId
                                    // Channels with a null or empty EPG id are never updated.
                                    if (str5 != null && !str5.isEmpty()) {
                                        val ePGEntity2 = epgByChannel[chaineTVEntity.epgChannelId]
                                        val j = program.startTime
                                        val j2 = program.endTime
                                        val str6 = program.title
                                        var j3 = 0L
                                        var j4 = 0L
                                        // The comparison values default to the not-available title
                                        // with zero start and end, which is the state a row
                                        // without EPG data is reset to below.
                                        var string2: String? =
                                            channelAdapter.context.getString(R.string.text_information_non_disponible)
                                        if (ePGEntity2 != null) {
                                            try {
                                                val simpleDateFormat2 =
                                                    SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault())
                                                simpleDateFormat2.timeZone = TimeZone.getTimeZone("UTC")
                                                simpleDateFormat2.timeZone = TimeZone.getTimeZone("UTC")
                                                j3 = simpleDateFormat2.parse(ePGEntity2.start).time
                                                j4 = simpleDateFormat2.parse(ePGEntity2.stop).time
                                                string2 = ePGEntity2.title
                                            } catch (e3: Exception) {
                                                // Unparseable times keep the default title and zero times.
                                            }
                                        }
                                        // Equal title, start and end mean the row already shows
                                        // this program, so only its progress is recomputed and a
                                        // payload notification sent. For example, a row with no
                                        // EPG entry that already shows the not-available title
                                        // with zero times takes this path.
                                        if (Objects.equals(str6, string2) && j == j3 && j2 == j4) {
                                            program.progress = program.computeProgress(channelAdapter.context)
                                            if (num >= 0 && num < channelAdapter.itemCount) {
                                                channelAdapter.notifyItemChanged(num, "PAYLOAD_PROGRESS_UPDATE")
                                            }
                                        } else {
                                            // Otherwise the program is replaced and the row gets a
                                            // full notifyItemChanged. New EPG data is applied and
                                            // cached under the channel id; with no entry, the row
                                            // is reset to the not-available defaults and its cache
                                            // entry removed.
                                            val epgCache = channelAdapter.epgCache
                                            if (ePGEntity2 != null) {
                                                EpgChannelAdapter.applyEpg(program, ePGEntity2)
                                                epgCache.put(chaineTVEntity.epgChannelId, ePGEntity2)
                                            } else {
                                                program.title =
                                                    channelAdapter.context.getString(R.string.text_information_non_disponible)
                                                program.startTime = 0L
                                                program.endTime = 0L
                                                program.progress = 0
                                                epgCache.remove(chaineTVEntity.epgChannelId)
                                            }
                                            if (num >= 0 && num < channelAdapter.itemCount) {
                                                channelAdapter.notifyItemChanged(num)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        i2++
                    }
                } finally {
                    isUpdating.set(false)
                }
            }

// in: override fun run() {
            8 -> {
                // Code 8 tries to focus the first item of the group list. first is the layout
                // manager, second the fragment, third the group adapter and fourth the recycler
                // view.
                val epgFragment3 = second as EpgFragment
                val groupAdapter = third as GroupAdapter
                val epgRecyclerView2 = fourth as RecyclerView
                val layoutManager = first as LinearLayoutManager?
                val firstItemView = layoutManager?.s(0)
                if (firstItemView != null) {
                    // isFocusingFirstItem is set before requestFocus, so it is already true while
                    // that call runs. It is cleared again if focus is refused.
                    epgFragment3.isFocusingFirstItem = true
                    val hasFocus = firstItemView.requestFocus()
                    if (hasFocus) {
                        epgFragment3.firstItemFocused = true
                        // A successful focus records the uptime-clock time it happened at and then
                        // notifies the fragment.
                        epgFragment3.firstItemFocusedAt = SystemClock.uptimeMillis()
                        epgFragment3.onFirstItemFocused()
                    } else {
                        epgFragment3.isFocusingFirstItem = false
                    }
                    if (hasFocus && groupAdapter.groups.size > 0) {
                        val group = groupAdapter.groups[0] as GroupEntity
                    }
                } else {
                    // With no first item view yet, the attempt is retried 150 ms later through
                    // DeferredTask mode 27, using the same arguments.
                    Log.w("com.albevo.wave_iptv.EpgFragment", "focusFirstItem - Premier ViewHolder non trouvé, retry")
                    epgRecyclerView2.postDelayed(DeferredTask(layoutManager, epgFragment3, epgRecyclerView2, 27), 150L)
                }
            }

// in: override fun run() {
            10 -> {
                // Code 10 completes a pending row focus request. first is the fragment, second the
                // guide grid, third the row position and fourth the request. A detached fragment,
                // or one without a view, does nothing.
                val epgFragment4 = first as EpgFragment
                val guideGrid = second as ProgramGuideGridView
                val focusRequest = fourth as FocusRequest
                if (epgFragment4.isAdded && epgFragment4.view != null) {
                    val rowPosition = third as Int
                    val itemView = guideGrid.H(rowPosition)?.itemView
                    if (itemView == null) {
                        // While the row has no view the request keeps retrying, until more than
                        // rowFocusTimeoutMs has passed since startedAt. It then ends as failed
                        // with reason row-missing.
                        if (SystemClock.uptimeMillis() - focusRequest.startedAt > epgFragment4.rowFocusTimeoutMs) {
                            epgFragment4.finishFocusRequest("row-missing", false)
                        } else {
                            epgFragment4.scheduleRowFocusRetry()
                        }
                    } else if (epgFragment4.guideMode != GuideMode.EPG) {
                        if (!guideGrid.hasFocus()) {
                            guideGrid.requestFocus()
                        }
                        itemView.requestFocus()
                        epgFragment4.finishFocusRequest("non-epg", true)
                    } else {
                        val programRow = itemView.findViewById<RecyclerView>(R.id.row)
                        if (programRow != null && programRow.adapter != null) {
                            val timeFocus = System.currentTimeMillis()
                            val intRef = Ref.IntRef()
                            // In EPG mode the target is the program at the current wall-clock time
                            // in this row. A negative index falls back to 0 if the row has any
                            // items, and otherwise stays negative.
                            intRef.element = epgFragment4.programGuideModel.findProgramIndexAt(rowPosition, timeFocus)
                            if (intRef.element < 0) {
                                if ((programRow.adapter?.itemCount ?: 0) > 0) {
                                    intRef.element = 0
                                }
                            }
                            val layoutManager = programRow.layoutManager as? LinearLayoutManager
                            // Without a linear layout manager the visible range cannot be read, so
                            // the row itself takes focus.
                            if (layoutManager == null) {
                                if (!guideGrid.hasFocus()) {
                                    guideGrid.requestFocus()
                                }
                                itemView.requestFocus()
                                epgFragment4.finishFocusRequest("no-layout-manager", true)
                            } else {
                                val focusAction = ProgramFocusAction(
                                    layoutManager, intRef, guideGrid, epgFragment4, focusRequest, itemView
                                )
                                val firstVisible = layoutManager.f1()
                                val lastVisible = layoutManager.g1()
                                val target = intRef.element
                                // A target between firstVisible and lastVisible is focused now.
                                // Otherwise o0 is called with the target and the focus action runs
                                // 80 ms later. For example, with items 3 to 8 visible, target 5 is
                                // focused at once and target 12 is deferred.
                                if (firstVisible <= target && target <= lastVisible) {
                                    focusAction.invoke()
                                } else {
                                    programRow.o0(target)
                                    programRow.postDelayed(androidx.activity.m_2(focusAction, 24), 80L)
                                }
                            }
                        } else {
                            // A row without a program list or adapter is focused as a whole, with
                            // reason row-only.
                            if (!guideGrid.hasFocus()) {
                                guideGrid.requestFocus()
                            }
                            itemView.requestFocus()
                            epgFragment4.finishFocusRequest("row-only", true)
                        }
                    }
                }
            }

// in: override fun run() {
            11 -> {
                // Code 11 formats a program's start and end times and hands them, with the program
                // title, to the UI thread. Nothing is posted once the fragment has no activity.
                val epgFragment6 = first as EpgFragment
                val programSlot = second as ProgramSlot
                val formatDuration = epgFragment6.formatTimeRange(programSlot.start, programSlot.end)
                val programDetails = third as ProgramDetails
                val activity = epgFragment6.activity
                if (activity != null) {
                    val textView = fourth as TextView?
                    val title = programDetails.title
                    activity.runOnUiThread(ProgramTimeTextTask(textView, formatDuration, epgFragment6, title, 2))
                }
            }

// in: override fun run() {
            12 -> {
                // Code 12 starts an image load only when canLoadInto accepts the target view;
                // third and fourth are passed through to load.
                val imageRequest = first as ImageRequest
                val imageView = second as ImageView?
                if (ImageLoader.canLoadInto(imageView)) {
                    imageRequest.imageLoader.load(imageView, third as String?, null, null, fourth as String?)
                }
            }

// in: override fun run() {
            13 -> {
                // Code 13 opens a film. second is the film id, third a key, and fourth a string
                // passed to openFilmDetails.
                val filmsActivity = first as FilmsActivity
                val filmId = second as Long
                val key = third as String?
                if (filmId == -1L) {
                    // An id of -1 means the film must be loaded by key first. The load is
                    // subscribed on BackgroundSchedulers.io and its result or error is observed on
                    // the main-thread scheduler.
                    val loadFilm = androidx.media3.datasource.d_2(filmsActivity, key, 7)
                    val single = CallableSingle(loadFilm, 1).subscribeOn(BackgroundSchedulers.io)
                    val mainScheduler = MainThread.scheduler()
                    val onLoaded = androidx.media3.exoplayer.analytics.a_2(filmsActivity, key, 16)
                    val onError = FilmLoadErrorHandler(filmsActivity, 3)
                    val observer = ConsumerObserver(onLoaded, onError)
                    try {
                        // A NullPointerException from subscribeActual is rethrown as is. Any other
                        // throwable is passed to h_2.I and then rethrown wrapped in a
                        // NullPointerException that keeps it as the cause.
                        single.subscribeActual(ObserveOnObserver(observer, mainScheduler))
                    } catch (e: NullPointerException) {
                        throw e
                    } catch (e: Throwable) {
                        android.support.v4.media.session.h_2.I(e)
                        val npe = NullPointerException("subscribeActual failed")
                        npe.initCause(e)
                        throw npe
                    }
                    filmsActivity.disposables.add(observer)
                } else {
                    // With a known id, the selection is recorded before the details open.
                    filmsActivity.selectedFilmId = filmId
                    filmsActivity.openFilmDetails(filmId, key, fourth as String?)
                }
            }

// in: override fun run() {
            14 -> {
                // Code 14 saves the group order. first is the fragment, second the type name used
                // in logs, third the ordered groups, and fourth the executor that is shut down at
                // the end.
                val str7 = second as String?
                val groupList = third as ArrayList<*>
                val executorService = fourth as ExecutorService
                val groupListFragment = first as GroupListFragment
                try {
                    run saveOrder@{
                        try {
                            Log.d("GroupListFragment", "Sauvegarde en arrière-plan de l'ordre pour le type: $str7")
                            // An empty list leaves the run block at once, with no write and no
                            // success notification.
                            if (groupList.isEmpty()) {
                                return@saveOrder
                            }
                            // The write is handed to database.r with GroupOrderTask mode 27. Any
                            // exception is logged, reported with GroupListUiTask mode 2 while an
                            // activity is attached, and skips the success report.
                            groupListFragment.database.r(GroupOrderTask(groupListFragment, groupList, 27))
                        } catch (e4: Exception) {
                            Log.e(
                                "GroupListFragment",
                                "Erreur lors de la sauvegarde en arrière-plan de l'ordre pour le type: $str7",
                                e4
                            )
                            if (groupListFragment.isAdded && groupListFragment.activity != null) {
                                groupListFragment.activity!!.runOnUiThread(GroupListUiTask(groupListFragment, 2))
                            }
                            return@saveOrder
                        }
                        // Success is reported with GroupListUiTask mode 1 only while the fragment
                        // is attached and has a context.
                        if (groupListFragment.isAdded && groupListFragment.context != null) {
                            groupListFragment.activity!!.runOnUiThread(GroupListUiTask(groupListFragment, 1))
                        }
                    }
                } finally {
                    // The executor is shut down in the finally on every path, so it accepts no
                    // further tasks; tasks already submitted still run.
                    executorService.shutdown()
                }
            }

// in: override fun run() {
            15 -> {
                // Code 15 makes a manual backup. first is the fragment, second a context, third
                // the status view and fourth the preferences. While the fragment is attached,
                // success hands the result to a new i_2 with code 16 on the UI thread, and failure
                // goes to BackupFailureTask.
                val context2 = second as Context?
                val textView2 = third as TextView?
                val prefs = fourth as SharedPreferences?
                val preferencesFragment = first as PreferencesFragment
                try {
                    BackupManager.initialize(context2)
                    val backupResult = BackupManager.createBackup(context2)
                    if (preferencesFragment.isAdded) {
                        preferencesFragment.requireActivity()
                            .runOnUiThread(i_2(16, preferencesFragment, textView2, backupResult, prefs))
                    }
                } catch (e5: Exception) {
                    Log.e("PreferencesFragment", "Manual backup failed", e5)
                    if (preferencesFragment.isAdded) {
                        preferencesFragment.requireActivity()
                            .runOnUiThread(BackupFailureTask(preferencesFragment, textView2, 1))
                    }
                }
            }

// in: override fun run() {
            16 -> {
                // Code 16 shows the result of code 15. The status view, if present, gets the
                // backup file name and an updated status, and a toast with the same message is
                // shown either way.
                val preferencesFragment2 = first as PreferencesFragment
                val textView3 = second as TextView?
                val backupResult = third as BackupResult
                if (textView3 != null) {
                    textView3.text = preferencesFragment2.getString(
                        R.string.prefs_backup_success, (backupResult.file as File).name
                    )
                    preferencesFragment2.updateBackupStatus(textView3, fourth as SharedPreferences?)
                }
                Toast.makeText(
                    preferencesFragment2.requireContext(),
                    preferencesFragment2.getString(R.string.prefs_backup_success, (backupResult.file as File).name),
                    Toast.LENGTH_LONG
                ).show()
            }

// in: override fun run() {
            18 -> {
                // Code 18 inserts one batch of guide entries. third is a one-element array holding
                // the running total, and fourth the count of batches still pending.
                val updateService = first as UpdateService
                val batch = second as ArrayList<EPGEntity>?
                val insertedCount = third as IntArray
                val pendingBatches = fourth as AtomicInteger
                // The inserting thread runs at background priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                try {
                    // A stopped service skips the insert, but the batch is still counted as done.
                    if (updateService.isRunning()) {
                        val u = updateService.insertEpgBatch(batch)
                        if (u > 0) {
                            // The total array is shared between batches, so updates lock on it.
                            // The log fires only when the total hits an exact multiple of 10000;
                            // with batches of 3000, the totals 3000, 6000, 9000 and 12000 never
                            // log.
                            synchronized(insertedCount) {
                                insertedCount[0] += u
                                if (insertedCount[0] % 10000 == 0) {
                                    Log.d("UpdateService", "[EPG] ${insertedCount[0]} programmes insérés")
                                }
                            }
                        }
                    }
                } catch (e6: Exception) {
                    Log.e("UpdateService", "[EPG] Erreur insertion batch", e6)
                } finally {
                    // Decrementing in the finally means every batch lowers the pending count once,
                    // even after an error.
                    pendingBatches.decrementAndGet()
                }
            }

// in: override fun run() {
            21 -> {
                // This code 21 looks the series up with getSerieById and shows its name. It falls
                // back to the third argument when the series or its name is missing or the lookup
                // throws, and the text reaches the view through the main handler.
                val str8 = second as String?
                val str9 = third as String?
                val textView = fourth as TextView?
                val activity = first as VideoPlayerActivity
                val handler2 = activity.mainHandler
                try {
                    val serie = AppDatabase.getInstance(activity.applicationContext).getSerieDao().getSerieById(str8)
                    val name = serie?.name
                    val str10 = if (serie != null && name != null && !name.isEmpty()) serie.name else str9
                    handler2.post(SerieTitleTask(str10, textView, 3))
                } catch (e7: Exception) {
                    handler2.post(SerieTitleTask(str9, textView, 4))
                }
            }

// in: override fun run() {
            else -> {
                // Any other code reschedules work. Each scheduler first cancels the work spec id
                // taken from second, then WorkSchedulers.schedule runs with the configuration, the
                // database and the same schedulers.
                val schedulers = first as List<WorkScheduler>
                for (scheduler in schedulers) {
                    scheduler.cancel((second as WorkId).workSpecId)
                }
                WorkSchedulers.schedule(third as WorkConfiguration?, fourth as WorkDatabase?, schedulers)
            }

// in: override fun run() { when/switch (branches) of i_2
            0 -> DefaultAudioSink.c(
                first as AudioTrack?,
                second as AudioSink.Listener?,
                third as Handler?,
                fourth as AudioSink.AudioTrackConfig?
            )
            /**
             * Code 6 focuses a program in a row. first is the fragment, second the row's recycler
             * view, third the program index and fourth a fallback view.
             */
            6 -> {
                val epgFragment = first as EpgFragment
                val programIndex = third as Ref.IntRef
                // Nothing happens while another focus request is pending or focus is being
                // restored.
                if (epgFragment.pendingFocusRequest == null && !epgFragment.isRestoringFocus()) {
                    if (!epgFragment.programGuideGrid().hasFocus()) {
                        epgFragment.programGuideGrid().requestFocus()
                    }
                    val rowRecyclerView = second as RecyclerView
                    val layoutManager = rowRecyclerView.layoutManager as? LinearLayoutManager
                    // With no linear layout manager both bounds are 0, so only index 0 counts as
                    // visible, and the null-safe chain then skips the focus call.
                    val firstVisible = layoutManager?.f1() ?: 0
                    val lastVisible = layoutManager?.g1() ?: 0
                    val target = programIndex.element
                    if (firstVisible <= target && target <= lastVisible) {
                        layoutManager?.s(target)?.requestFocus()
                    } else {
                        // An index outside the visible range is retried 80 ms later as code 9,
                        // with the layout manager in place of the recycler view.
                        rowRecyclerView.postDelayed(
                            i_2(9, epgFragment, layoutManager, programIndex, fourth as View?),
                            80L
                        )
                    }
                }
            }
            7 -> {
                // Code 7 focuses the grid, then the item at the program index in the recycler view
                // from second. It falls back to the view in fourth when that item has no view.
                val programGuideGrid = first as View
                val programIndex = third as Ref.IntRef
                if (!programGuideGrid.hasFocus()) {
                    programGuideGrid.requestFocus()
                }
                val itemView = (second as RecyclerView).H(programIndex.element)?.itemView
                if (itemView != null) {
                    itemView.requestFocus()
                    return
                }
                (fourth as View?)?.requestFocus()
            }
            9 -> {
                val epgFragment = first as EpgFragment
                val programIndex = third as Ref.IntRef
                // Code 9 repeats the pending-request and restoring checks, since either may have
                // changed during the 80 ms delay.
                if (epgFragment.pendingFocusRequest == null && !epgFragment.isRestoringFocus()) {
                    if (!epgFragment.programGuideGrid().hasFocus()) {
                        epgFragment.programGuideGrid().requestFocus()
                    }
                    // The view from the layout manager is preferred, then the fallback view; with
                    // neither, nothing is focused.
                    val layoutManager = second as LinearLayoutManager?
                    val target = layoutManager?.s(programIndex.element) ?: (fourth as View?) ?: return
                    target.requestFocus()
                }
            }
            17 -> this.setupStartResumeButton()

// in: override fun run() { when/switch (branches) of i_2
            22 -> {
                // Code 22 passes the episode list, the current episode and a string to the episode
                // adapter, and logs an error instead when the adapter is not set.
                val relatedContentAdapter = (first as VideoPlayerActivity).episodeAdapter
                if (relatedContentAdapter != null) {
                    relatedContentAdapter.updateEpisodes(
                        second as ArrayList<EpisodeEntity>?, third as EpisodeEntity?, fourth as String?
                    )
                } else {
                    Log.e(
                        "VideoPlayerActivity",
                        "[RelatedContent] relatedContentAdapter est null lors de la mise à jour des épisodes !"
                    )
                }
            }
            23 -> this.refreshHdrModeLabel()
            24 -> this.attachPlayerView()
            25 -> this.addFilmToHistory()
            26 -> this.addSerieToHistory()

// in: class body of i_2
    private fun refreshHdrModeLabel() {
        // Reads hdr_mode_tv, defaulting to 0, and stores the value in the shared array so the
        // caller sees the current mode. The label, if present, shows the matching text.
        val activity = first as VideoPlayerActivity_TV
        val hdrMode = ((third as PrefsHolder).prefs as SharedPreferences).getInt("hdr_mode_tv", 0)
        (second as IntArray)[0] = hdrMode
        val hdrLabel = fourth as TextView?
        if (hdrLabel != null) {
            hdrLabel.text = activity.getHdrModeLabel(hdrMode)
        }
    }

    private fun attachPlayerView() {
        // The shared flag makes the player attach only once, however many times this runs, because
        // it is set before the call.
        val attached = second as BooleanArray
        if (!attached[0]) {
            attached[0] = true
            VideoPlayerActivity_TV.attachPlayer(third as PlayerView?, fourth as ExoPlayer?)
        }
    }

    /**
     * Records a film in the history on a new thread (HistoryUpdateTask mode 5) and opens the film.
     * first is the history adapter, second the film, third the item holder and fourth the
     * activity.
     */
    private fun addFilmToHistory() {
        val film = second as FilmEntity?
        val holder = third as HistoryItemHolder?
        val filmsActivity = fourth as FilmsActivity
        val historyAdapter = first as FilmsHistoryAdapter
        val context = historyAdapter.context
        // Database errors are only logged, and an unavailable database skips the history update;
        // either way the film still opens.
        try {
            if (AppDatabase.isAvailable(context)) {
                val database = AppDatabase.getInstance(context)
                Thread(HistoryUpdateTask(historyAdapter, database, film, holder, filmsActivity, 5)).start()
            }
        } catch (e: Exception) {
            Log.e("FilmsHistoryAdapter", "Erreur lors de l'accès à la base de données", e)
        }
        filmsActivity.openFilm(film)
    }

    /**
     * Works like addFilmToHistory but for a series, using HistoryUpdateTask mode 4 and openSerie.
     */
    private fun addSerieToHistory() {
        val serie = second as SerieEntity?
        val holder = third as HistoryItemHolder?
        val filmsActivity = fourth as FilmsActivity
        val historyAdapter = first as FilmsHistoryAdapter
        val context = historyAdapter.context
        try {
            if (AppDatabase.isAvailable(context)) {
                val database = AppDatabase.getInstance(context)
                Thread(HistoryUpdateTask(historyAdapter, database, serie, holder, filmsActivity, 4)).start()
            }
        } catch (e: Exception) {
            Log.e("FilmsHistoryAdapter", "Erreur lors de l'accès à la base de données", e)
        }
        filmsActivity.openSerie(serie)
    }
