// Parked part of androidx.activity.o_2: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of o_2 when its target compiles.
import app.ui.ChannelNavigatorAdapter
import app.ui.ChannelSwitchTask
import app.ui.FragmentHolder
import app.ui.GlobalSearchAdapter
import app.ui.ListScrollRunnable
import app.ui.ProgressTracker
import com.albevo.wave_iptv.GlobalSearchActivity
import com.albevo.wave_iptv.PlaylistSettingsFragment
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.utils.recyclerview.TopSnappingLinearLayoutManager

// in: override fun run() {
            0 -> run0(target as p_2, index, payload as com.bumptech.glide.h_2)

// in: override fun run() {
            1 -> run1(target as p_2, index, payload as IntentSender.SendIntentException)

// in: override fun run() {
            2 -> run2(target as CopyOnWriteArraySet<*>, index, payload as ListenerSet.Event<*>)

// in: override fun run() {
            3 -> run3(target as DrmSessionEventListener.EventDispatcher, payload as DrmSessionEventListener, index)

// in: override fun run() {
            4 -> run4(target as ChannelNavigatorAdapter, payload as ChaineTVEntity?, index)

// in: override fun run() {
            6 -> run6(target as RecyclerView, payload as ProgressTracker, index)

// in: override fun run() {
            7 -> run7(target as RecyclerView, index, payload as EpgFragment)

// in: override fun run() {
            8 -> {
                // target is a channel id to look up in gridAdapter. When the id is found, that
                // position is focused. When the id is null or not found (position -1), a
                // non-negative index is used instead, and a negative index changes nothing. For
                // example, an unknown id with index 3 tries position 3. Focus is only requested
                // when the grid's layout manager is a GridLayoutManager and s returns a view.
                val channelId = target as String?
                val epgFragment = payload as EpgFragment

                if (channelId != null) {
                    val gridAdapter = epgFragment.gridAdapter
                    val position = gridAdapter.findPosition(channelId)
                    if (position >= 0) {
                        epgFragment.gridRecyclerView?.layoutManager?.let { lm ->
                            val view = when (lm) {
                                is GridLayoutManager -> lm.s(position)
                                else -> null
                            }
                            view?.requestFocus()
                        }
                    } else if (index >= 0) {
                        epgFragment.gridRecyclerView?.layoutManager?.let { lm ->
                            val view = when (lm) {
                                is GridLayoutManager -> lm.s(index)
                                else -> null
                            }
                            view?.requestFocus()
                        }
                    }
                } else if (index >= 0) {
                    epgFragment.gridRecyclerView?.layoutManager?.let { lm ->
                        val view = when (lm) {
                            is GridLayoutManager -> lm.s(index)
                            else -> null
                        }
                        view?.requestFocus()
                    }
                }
            }

// in: override fun run() {
            9 -> run9(target as FilmsActivity, payload as GridLayoutManager, index)

// in: override fun run() {
            10 -> run10(target as FilmsActivity, payload as LinearLayoutManager, index)

// in: override fun run() {
            11 -> run11(target as GlobalSearchActivity, payload, index)

// in: override fun run() {
            12 -> run12(target as FragmentHolder, index, payload as String?)

// in: override fun run() {
            13 -> run13(target as FragmentHolder, payload, index)

// in: override fun run() {
            15 -> run15(target as SplashActivity, index, payload as Runnable?)

// in: override fun run() {
            17 -> run17(target as VideoPlayerActivity_TV, index, payload as LinearLayoutManager?)

// in: override fun run() {
            18 -> run18(target as VideoPlayerActivity_TV, index, payload as ArrayList<ChaineTVEntity?>)

// in: override fun run() {
            19 -> run19(target as TopSnappingLinearLayoutManager, index, payload as RecyclerView?)

// in: override fun run() {
            else -> run20(target as callbacks.ResultForwarder, index, payload as Serializable?)

// in: class body of o_2
    private fun run0(registry: f.i_2, requestCode: Int, syncResult: com.bumptech.glide.h_2) {
        // A request code with no entry in registry.a yields a null key, and the method then does
        // nothing.
        val key = registry.a[requestCode] as String?
        if (key != null) {
            val callbackAndContract = registry.e[key] as f.e_2?
            val result = syncResult.a
            // When the entry from e is missing or has no a, the result is kept in f_3 under key
            // and the key is dropped from g. Otherwise the callback runs only if key was still in
            // d, so it fires at most once for each time key is added to d.
            if (callbackAndContract?.a == null) {
                registry.g.remove(key)
                registry.f_3[key] = result
            } else {
                @Suppress("UNCHECKED_CAST")
                val callback = callbackAndContract.a as f.b_2<Any?>
                if (registry.d.remove(key)) {
                    callback.onActivityResult(result)
                }
            }
        }
    }

// in: class body of o_2
    private fun run1(registry: f.i_2, requestCode: Int, exception: IntentSender.SendIntentException) {
        // A failed IntentSender launch is turned into a cancelled result for requestCode. The
        // Intent carries the intent-sender-request action, with the exception as an extra.
        registry.a(requestCode, Activity.RESULT_CANCELED,
            Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception))
    }

// in: class body of o_2
    private fun run2(listeners: CopyOnWriteArraySet<*>, eventFlag: Int, event: ListenerSet.Event<*>) {
        // Listener set, flag and event are handed unchanged to ListenerSet.a when this Runnable
        // runs.
        ListenerSet.a(listeners, eventFlag, event)
    }

// in: class body of o_2
    private fun run3(dispatcher: DrmSessionEventListener.EventDispatcher, listener: DrmSessionEventListener, state: Int) {
        // Dispatcher, listener and state are handed unchanged to EventDispatcher.c.
        DrmSessionEventListener.EventDispatcher.c(dispatcher, listener, state)
    }

// in: class body of o_2
    private fun run4(navigatorAdapter: ChannelNavigatorAdapter, channel: ChaineTVEntity?, index: Int) {
        // Runs when navigator focus lands on a channel. It records the channel and position on the
        // player and applies the selection while a channel change is under way. When the position
        // is the playing one, it shows EPG data from the cache or schedules a load.
        val player = navigatorAdapter.player
        player.navigatorFocusedChannel = channel

        val pos = index
        player.channelAdapter3?.setFocusedPosition(pos)

        // The selection is applied only while isChannelChanging is set, the adapter's list is
        // non-empty and an active playlist id exists (-1 means none).
        if (player.isChannelChanging) {
            val currentAdapter = player.channelAdapter3
            if (currentAdapter != null) {
                val currentList = currentAdapter.a.f
                if (currentList != null && currentList.isNotEmpty()) {
                    val activePlaylistId = player.getActivePlaylistId()
                    if (activePlaylistId != -1L) {

                        // The group id is chosen in this order. Favourites pass -999. A custom
                        // group passes its context id when that id is positive. Otherwise the
                        // adapter's group id is used if it is -999 or positive, then a positive
                        // context id, then the current channel's group, and -1 when there is no
                        // current channel. For example, not favourites, not custom, adapter group
                        // 0 and context 12 give 12.
                        val groupIdToParamPass: Long

                        if (player.isFromFavorites) {
                            groupIdToParamPass = -999L
                        } else if (player.isCustomGroup && player.currentGroupContextId > 0) {
                            groupIdToParamPass = player.currentGroupContextId
                        } else {
                            val adapterGroupId = player.getCurrentGroupId()
                            if (adapterGroupId == -999L || adapterGroupId > 0) {
                                groupIdToParamPass = adapterGroupId
                            } else if (player.currentGroupContextId > 0) {
                                groupIdToParamPass = player.currentGroupContextId
                            } else {
                                // Repli sur le groupe de la chaîne courante
                                groupIdToParamPass = player.currentChannelEntity?.groupId ?: -1L
                            }
                        }

                        player.applyChannelSelection(currentList, pos, groupIdToParamPass, activePlaylistId)
                    }
                }
            }
        }

        val playingAdapter = player.channelAdapter3
        // EPG work happens only for the position the adapter reports as playing. Other focused
        // positions just update the focus and selection above.
        if (playingAdapter != null && pos == playingAdapter.playingPosition) {

            player.prepareEpgPanel()
            val nowMs = System.currentTimeMillis()

            // Essayer de charger les données EPG récentes du cache pour l'affichage initial
            val cachedEpgData = player.getCachedEpg(
                nowMs,
                VideoPlayerActivity_TV.epgCacheKey(channel, player.getActivePlaylistId())
            )

            // A cache hit fills the EPG list immediately. The list views are toggled only when
            // epgAdapter2 exists, but the loading view is hidden in both cases.
            if (cachedEpgData != null) {

                if (player.epgAdapter2 != null) {
                    player.epgLoadingView?.visibility = View.GONE
                    player.epgEmptyView?.visibility = View.GONE
                    player.epgRecyclerView?.visibility = View.VISIBLE

                    // The second element of the cached pair is copied into a new ArrayList before
                    // it goes to the adapter.
                    val cachedEpgList = ArrayList(cachedEpgData.second as Collection<*>)

                    player.epgAdapter2?.setPrograms(cachedEpgList)

                    if (player.epgRecyclerView != null && player.epgAdapter2 != null && !cachedEpgList.isEmpty()) {
                        val posMap = player.findCurrentProgramIndex(cachedEpgList)
                        player.epgAdapter2?.setCurrentProgramIndex(posMap)
                        // The index of the current program is stored on the adapter. Scrolling to
                        // it is queued on the EPG list through ListScrollRunnable instead of
                        // running inline.
                        player.epgRecyclerView?.post(ListScrollRunnable(player, posMap, 7))
                    }
                }
                player.epgLoadingView?.visibility = View.GONE

            } else {
                val playerToUpdateEpg = player
                // On a cache miss, the load task is stored in pendingEpgUpdate before it runs or
                // is posted, so the same object is what runs now or what the handler receives.
                playerToUpdateEpg.pendingEpgUpdate = ChannelSwitchTask(player, channel, 4)

                // Anti-rebond : délai plus long si les changements se succèdent rapidement
                val nowActualTime = SystemClock.uptimeMillis()
                val previousRequestTime = playerToUpdateEpg.lastEpgRequestTime

                // lastEpgRequestTime is updated on every call. The first request (stored time 0)
                // runs at once. Later requests wait 110 ms when they come within 220 ms of the
                // previous one, and 15 ms otherwise. For example, requests at 1000 and 1150 ms
                // uptime are 150 ms apart, which is at most 220, so the second waits 110 ms.
                val effectiveDelay = if (previousRequestTime == 0L) {
                    playerToUpdateEpg.lastEpgRequestTime = nowActualTime
                    0L
                } else {
                    playerToUpdateEpg.lastEpgRequestTime = nowActualTime
                    if (nowActualTime - previousRequestTime <= 220L) 110L else 15L
                }

                if (effectiveDelay <= 0L) {
                    // This inline path is reached only when no earlier request time was recorded,
                    // because the later delays are always 15 or 110 ms.
                    playerToUpdateEpg.pendingEpgUpdate.run()
                } else {
                    playerToUpdateEpg.epgHandler.postDelayed(playerToUpdateEpg.pendingEpgUpdate, effectiveDelay)
                }
            }
        }
        // pendingFocusTask is cleared on every path through this method, whether or not any EPG
        // work ran.
        navigatorAdapter.pendingFocusTask = null
    }

// in: class body of o_2
    private fun run5(fragment: ChannelVisibilityManagementFragment, lm: LinearLayoutManager, position: Int) {
        // When s returns a view, the offset that centres it goes to v1. For example, a 1080 px
        // list and a 280 px view give 400. When s returns null, nothing happens.
        val view = lm.s(position)

        if (view != null) {
            val viewWidth = view.width
            val parentWidth = fragment.recyclerView.width
            val centerOffset = (parentWidth - viewWidth) / 2
            lm.v1(position, centerOffset)
        }
    }

// in: class body of o_2
    private fun run6(programGuideGrid: RecyclerView, progressTracker: ProgressTracker, position: Int) {
        // The grid takes focus first if it lacks it. Focus is then narrowed to a program inside
        // the row at position.
        if (!programGuideGrid.hasFocus()) {
            programGuideGrid.requestFocus()
        }

        // H may return no holder. Then focusTarget and row are null, and the last branch focuses
        // the grid itself.
        val headerHolder = programGuideGrid.H(position)
        val focusTarget: View? = headerHolder?.itemView

        val row = focusTarget?.findViewById<RecyclerView>(R.id.row)
        if (row != null) {
            val now = System.currentTimeMillis()

            val idx = progressTracker.findProgramIndex(position, now)

            // When no program matches the current time, the row's first item is used. An empty row
            // gives -1, and the header view takes focus instead. For example, findProgramIndex
            // returning -1 for a row of 5 items gives 0.
            val finalIdx = if (idx >= 0) {
                idx
            } else {
                val count = row.adapter?.itemCount ?: 0
                if (count > 0) 0 else -1
            }

            if (finalIdx >= 0) {
                val lm = row.layoutManager as? LinearLayoutManager
                // When the row's layout manager is not linear, first and last are both 0, so only
                // index 0 counts as visible.
                val first = lm?.f1() ?: 0
                val last = lm?.g1() ?: 0

                if (finalIdx in first..last) {
                    // Déjà visible → focus direct
                    row.H(finalIdx)?.itemView?.requestFocus()
                } else {
                    // Sinon défiler jusqu'à l'item puis focus différé
                    row.o0(finalIdx)

                    // After o0, the target may still have no holder, so focus is retried 150 ms
                    // later. If H still returns null then, nothing is focused.
                    row.postDelayed({
                        row.H(finalIdx)?.itemView?.requestFocus()
                    }, 150)
                }
            } else {
                focusTarget?.requestFocus()
            }
        } else {
            // The elvis fallback applies only when focusTarget is null, because requestFocus
            // itself returns a non-null Boolean.
            focusTarget?.requestFocus() ?: programGuideGrid.requestFocus()
        }
    }

// in: class body of o_2
    private fun run7(recyclerView: RecyclerView, position: Int, epgFragment: EpgFragment) {
        // When H returns no holder, the pending flag is never raised, and the failure branch below
        // still writes false to it.
        val vh = recyclerView.H(position)

        // Important: mettre le flag AVANT la demande de focus
        if (vh != null) {
            epgFragment.isFocusRestorePending = true
        }

        val v = vh?.itemView
        val canFocus = v?.requestFocus() ?: false

        // The restore time is taken from uptime, and updateEpg runs only on this success path.
        if (canFocus) {
            epgFragment.hasFocusRestored = true
            epgFragment.lastFocusRestoreTime = SystemClock.uptimeMillis()

            // Mettre à jour l'EPG seulement après avoir confirmé que le focus a été obtenu
            epgFragment.updateEpg()
        } else {
            // Annuler le flag si le focus a échoué
            epgFragment.isFocusRestorePending = false
        }
    }

// in: class body of o_2
    private fun run9(activity: FilmsActivity, layoutManager: GridLayoutManager, position: Int) {
        // Both film branches defer to focusItemAt. Kind 9 passes a grid layout manager and kind 10
        // passes a linear one.
        activity.focusItemAt(layoutManager, position)
    }

// in: class body of o_2
    private fun run10(activity: FilmsActivity, layoutManager: LinearLayoutManager, position: Int) {
        activity.focusItemAt(layoutManager, position)
    }

// in: class body of o_2
    private fun run11(activity: GlobalSearchActivity, item: Any?, position: Int) {

        // resultsRecyclerView is dereferenced with !!, so it must be set when this runs. Without
        // an adapter, nothing happens.
        if (activity.resultsRecyclerView!!.adapter != null) {
            // Three attempts run in order, and each returns on success. First the saved position
            // if it is still below the item count, then the item's key looked up in searchAdapter,
            // then the first visible grid item. For example, a saved position of 40 after the list
            // shrank to 30 skips straight to the key lookup.
            val currentItemCount = activity.resultsRecyclerView!!.adapter!!.itemCount

            // ===== MÉTHODE 1 : Utiliser l'index sauvegardé (le plus précis) =====
            if (position != RecyclerView.NO_POSITION && position < currentItemCount) {

                val viewHolder = activity.resultsRecyclerView!!.H(position)
                // A missing or non-focusable holder falls through to the next attempt instead of
                // returning.
                if (viewHolder != null && viewHolder.itemView?.isFocusable == true) {
                    viewHolder.itemView!!.requestFocus()
                    "GlobalSearchActivity".let { tag ->
                        Log.d(tag, "loadMoreResults - Focus RESTAURÉ (par position) sur: $position")
                    }
                    return
                }
            }

            // ===== MÉTHODE 2 : Si l'index ne marche pas, chercher par ID =====
            if (item != null && activity.searchAdapter != null) {

                // The key from GlobalSearchAdapter.itemKey finds the item's new position even
                // after the list was reloaded in a different order.
                val keyToFind = GlobalSearchAdapter.itemKey(item)
                val foundPosition = activity.searchAdapter!!.positionOfKey(keyToFind)

                if (foundPosition != RecyclerView.NO_POSITION) {

                    val viewHolder = activity.resultsRecyclerView!!.H(foundPosition)
                    if (viewHolder != null && viewHolder.itemView?.isFocusable == true) {
                        viewHolder.itemView!!.requestFocus()
                        "GlobalSearchActivity".let { tag ->
                            Log.d(tag, "loadMoreResults - Focus RESTAURÉ (par ID) sur: $foundPosition")
                        }
                        return
                    }
                }
            }

            // ===== MÉTHODE 3 : Fallback - Focus sur le premier item visible =====
            "GlobalSearchActivity".let { tag ->
                val layoutManager = activity.resultsRecyclerView!!.layoutManager
                // The last fallback applies only to a GridLayoutManager. If no visible item
                // qualifies, focus stays wherever it was.
                if (layoutManager is GridLayoutManager) {
                    val firstVisibleItem = layoutManager.f1()
                    if (firstVisibleItem != RecyclerView.NO_POSITION) {
                        val viewHolder = activity.resultsRecyclerView!!.H(firstVisibleItem)
                        if (viewHolder != null && viewHolder.itemView?.isFocusable == true) {
                            viewHolder.itemView!!.requestFocus()
                            Log.w(tag, "loadMoreResults - Focus RESTAURÉ (fallback) sur première visible: $firstVisibleItem")
                        }
                    }
                }
            }
        }
    }

// in: class body of o_2
    private fun run12(holder: FragmentHolder, progress: Int, message: String?) {
        // holder.fragment must be a PlaylistGeneralFragment, or the cast throws
        // ClassCastException. The update itself matches kind 14.
        val fragment = holder.fragment as PlaylistGeneralFragment
        fragment.updateProgress(progress, message)
    }

// in: class body of o_2
    private fun run13(holder: FragmentHolder, payload: Any?, progress: Int) {
        val message = payload as String?
        val fragment = holder.fragment as PlaylistSettingsFragment
        // Updates are dropped while the fragment is not added or is detached, so a callback that
        // arrives after it leaves the screen does nothing.
        if (fragment.isAdded && !fragment.isDetached) {
            if (!fragment.isProgressShown) {
                fragment.showProgress()
            }
            // A null message keeps the previous text, while the progress bar still takes the new
            // value.
            fragment.progressMessageView?.let { tvMessage ->
                if (message != null) {
                    tvMessage.text = message
                }
            }
            fragment.progressBar?.progress = progress
        }
    }

// in: class body of o_2
    private fun run15(activity: SplashActivity, mode: Int, nextStep: Runnable?) {
        // Durée minimale d'affichage du splash selon le mode
        val elapsedTimeSinceSplashStart = SystemClock.elapsedRealtime() - activity.splashStartTime
        // The splash must stay up for 2800 ms in mode 2 and 4200 ms in any other mode. For
        // example, mode 1 with 1500 ms elapsed leaves 2700 ms, and the result never drops below 0.
        val remainingDelay = Math.max(
            0L,
            (if (mode == 2) 2800L else 4200L) - elapsedTimeSinceSplashStart
        )

        // The next step is built before the branch. When a delay is needed, any earlier
        // pendingNavigation is removed from handler first, so only the latest one fires.
        val runnable = android.support.v4.os.d_2(activity, nextStep, mode, 2)
        if (remainingDelay > 0L) {
            val pending = activity.pendingNavigation
            val handler = activity.handler
            if (pending != null) {
                handler.removeCallbacks(pending)
            }
            activity.pendingNavigation = runnable
            handler.postDelayed(runnable, remainingDelay)
        } else {
            runnable.run()
        }
    }

// in: class body of o_2
    private fun run16(listener: VisibilityAnimationListener, index: Int, layoutManager: LinearLayoutManager) {
        // When s returns null, index and the two message pieces go to i_2.q, and focus moves to
        // relatedContentRecyclerView.
        val viewToFocus = layoutManager.s(index)

        if (viewToFocus != null) {
            Log.d("VideoPlayerActivity", "[RelatedContent] Tentative de focus sur l'item à l'index $index")
            viewToFocus.requestFocus()
        } else {
            androidx.media3.transformer.i_2.q(index, "[RelatedContent] Item à l'index ",
                " non trouvé après scroll pour focus. Focus sur RV.", "VideoPlayerActivity")
            listener.activity.relatedContentRecyclerView.requestFocus()
        }
    }

// in: class body of o_2
    private fun run17(activity: VideoPlayerActivity_TV, index: Int, layoutManager: LinearLayoutManager?) {
        // List, layout manager and adapter are read from the activity when this runs, not when the
        // task was built. If any of them is null, only a warning is logged and nothing is focused.
        val rvForDelayedFocus = activity.programRecyclerView
        val lmForDelayedFocus = rvForDelayedFocus?.layoutManager
        val adapterForDelayedFocus = activity.programAdapter

        if (rvForDelayedFocus != null && lmForDelayedFocus != null && adapterForDelayedFocus != null) {
            // An index at or past the adapter's item count falls back to focusing the whole list.
            // For example, index 12 with 10 programs focuses the list.
            if (index >= adapterForDelayedFocus.itemCount) {
                "VideoPlayerActivity_TV".let { tag ->
                    androidx.media3.transformer.i_2.q(index,
                        "focusProgramListAfterDayChange (delayed): Position cible ", " devenue invalide.", tag)
                }
                rvForDelayedFocus.requestFocus() // Focus fallback
                return
            }

            // index est la position voulue pour le focus
            val viewToFocusDelayed = layoutManager!!.s(index)

            if (viewToFocusDelayed != null) {
                viewToFocusDelayed.requestFocus()
            } else {
                "VideoPlayerActivity_TV".let { tag ->
                    androidx.media3.transformer.i_2.q(index,
                        "focusProgramListAfterDayChange (delayed): Vue non trouvée à index ", ". Focus sur RV.", tag)
                }
                rvForDelayedFocus.requestFocus() // Focus fallback
            }
        } else {
            "VideoPlayerActivity_TV".let { tag ->
                Log.w(tag, "focusProgramListAfterDayChange (delayed): RV, LM ou Adapter devenu null.")
            }
        }
    }

// in: class body of o_2
    private fun run18(activity: VideoPlayerActivity_TV, index: Int, chaineTVEntities: ArrayList<ChaineTVEntity?>) {
        // Mettre à jour les variables UI
        activity.favoriteChannelIds.clear()
        // favoriteChannelIds is rebuilt from scratch from the given list, and null entries are
        // skipped.
        chaineTVEntities.forEach { channel ->
            if (channel != null) {
                activity.favoriteChannelIds.add(channel.id)
            }
        }

        // Passage du ChannelCache en mode favoris
        Log.d("ChannelCache", "=== setFavoritesMode CALLED ===")
        Log.d("ChannelCache", "setFavoritesMode: Activation du mode favoris avec ${chaineTVEntities.size} chaînes")
        // With an invalid session, ChannelCache's mode and channels stay as they were. The index,
        // the group fields and the current channel below are still set.
        if (!ChannelCache.isSessionValid()) {
            Log.e("ChannelCache", "setFavoritesMode: Session invalide, opération IGNORÉE")
        } else {
            // originalGroupKey is saved only when entering favourites mode from outside it, so
            // repeated calls keep the group to return to.
            if (!ChannelCache.isFavoritesMode) {
                ChannelCache.originalGroupKey = ChannelCache.currentGroupKey
                Log.d("ChannelCache", "setFavoritesMode: Sauvegarde du groupe original: '${ChannelCache.originalGroupKey}'")
            }
            ChannelCache.isFavoritesMode = true
            // -999 is the group id used for favourites here, the same value kind 4 passes when
            // isFromFavorites is set.
            ChannelCache.currentGroupKey = "groupId:-999"
            ChannelCache.groupKeyListener.onGroupChanged("groupId:-999")
            ChannelCache.setChannels(chaineTVEntities)
            // A failure in selectGroup is swallowed. The mode, group key and channels are already
            // set by then.
            try {
                ChannelCache.selectGroup(-999L)
            } catch (e: Exception) {
            }
            Log.i("ChannelCache", "setFavoritesMode: Mode favoris activé avec ${chaineTVEntities.size} chaînes")
            Log.d("ChannelCache", "=== setFavoritesMode FINISHED ===")
        }
        // The cache index is set whether or not the session was valid.
        ChannelCache.setCurrentIndex(index)

        // Mettre à jour les informations de groupe UI
        try {
            activity.currentGroupId = -999L
            activity.currentGroupName = activity.getString(R.string.favoris) // Nom du groupe Favoris
        } catch (e: Exception) {
        }

        // Initialiser la chaîne courante pour l'UI UNIQUEMENT si l'index est valide
        if (index >= 0 && index < chaineTVEntities.size) {
            // The current channel changes only for an index inside the list. For example, index 5
            // with 5 channels leaves currentChannelEntity as it was.
            val favoriteChannel = chaineTVEntities[index]
            activity.setCurrentChannel(favoriteChannel) // Met à jour currentChannelEntity
            Log.d("VideoPlayerActivity_TV",
                "initializeFavoritesCache (UI): currentChannelEntity initialisé avec: " +
                    "${VideoPlayerActivity_TV.channelName(activity.currentChannelEntity)} (ID: ${activity.currentChannelEntity?.id})")
        }
        // The flag is set even when the session was invalid or the index was out of range.
        activity.isFavoritesCacheInitialized = true

        Log.i("VideoPlayerActivity_TV",
            "initializeFavoritesCache (UI): Cache favoris initialisé avec ${chaineTVEntities.size} chaînes, index=$index")
    }

// in: class body of o_2
    private fun run19(manager: TopSnappingLinearLayoutManager, position: Int, recyclerView: RecyclerView?) {
        // snapToTop is called only when s returns a view, and a null recyclerView is passed
        // through unchanged.
        val view = manager.s(position)
        if (view != null) {
            manager.snapToTop(recyclerView, view, false)
        }
    }

// in: class body of o_2
    private fun run20(forwarder: callbacks.ResultForwarder, code: Int, value: Serializable?) {
        // code and value reach forwarder.receiver.deliver unchanged.
        forwarder.receiver.deliver(code, value)
    }
