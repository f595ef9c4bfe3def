// Parked part of app.ui.EpgFragmentTask: branches whose targets (EpgFragment members of the first commit's guide) are not in the build, verbatim.

// in: imports
import android.content.SharedPreferences
import android.util.Log
import android.widget.TextView
import androidx.media3.transformer.i_2
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.ProgramGuideFragment
import datetime.LocalTimeResolver
import datetime.ProgramDate
import datetime.TimeZoneProvider

// in: when (action) of run()
            // ── Détail de progression sur le thread UI (case 15) ───────────
            15 -> {
                // Action 15 moves work onto the UI thread by posting a new task with action 13 for
                // the same fragment through runOnUiThread; when the fragment has no activity,
                // nothing is posted and the detail progress is not refreshed.
                f.activity?.runOnUiThread(EpgFragmentTask(13, fragment))
            }

            13 -> {
                // updateDetailProgress runs before detailProgress is read, so the snapshot is the
                // value just computed; if it is still null, no view is touched.
                f.updateDetailProgress()
                val statsSnapshot = f.detailProgress
                if (statsSnapshot != null) {
                    // Binding needs all three views (bar, container, text); if the fragment view
                    // is gone or any id is not found, the nested lets skip binding without error.
                    f.view?.findViewById<ProgressBar>(R.id.programguide_detail_progress)?.let { progressBar ->
                        f.view?.findViewById<View>(R.id.programguide_detail_progress_container)?.let { container ->
                            f.view?.findViewById<TextView>(R.id.programguide_detail_progress_text)?.let { text ->
                                f.bindDetailProgress(statsSnapshot, progressBar, container, text)
                            }
                        }
                    }
                }
            }

            /**
             * Action 1 is also the delayed target that action 14 posts when the selected date is
             * today.
             */
            1 -> f.focusCurrentProgram()

            // ── resetInsideTabsFocus (case 10) ─────────────────────────────
            10 -> f.resetInsideTabsFocus()

            // ── applyFocusFallback (case 14) ───────────────────────────────
            14 -> {
                // The focus fallback acts only when no channelsJob is held and no channel load is
                // running; otherwise the whole action does nothing and focus stays where it is.
                if (f.channelsJob == null && !f.isChannelLoadInProgress()) {
                    try {
                        // Cas du mode favoris - focus prioritaire sur la chaîne courante
                        if (ChannelCache.isFavoritesMode && f.favoritesFilterActive) {
                            Log.d("com.albevo.wave_iptv.EpgFragment", "applyFocusFallback: Mode favoris détecté, tentative de focus sur la chaîne courante")

                            val currentChannelId = ChannelCache.currentChannelId()
                            if (!currentChannelId.isNullOrEmpty()) {
                                // The id is parsed to Int and back to String, so a non-numeric id
                                // such as "abc" is logged and turns into null, skipping the direct
                                // focus attempt and going straight to the general fallback.
                                val channelId = try {
                                    currentChannelId.toInt()
                                } catch (e: NumberFormatException) {
                                    Log.e("com.albevo.wave_iptv.EpgFragment", "applyFocusFallback: ID chaîne invalide: $currentChannelId", e)
                                    null
                                }

                                if (channelId != null) {
                                    if (f.focusChannel(channelId.toString())) {
                                        Log.d("com.albevo.wave_iptv.EpgFragment", "applyFocusFallback: Focus réussi sur la chaîne $channelId en mode favoris")
                                        // This return leaves run() itself, so the general fallback
                                        // below is skipped only when focusChannel reports success.
                                        return // Sortir avec succès
                                    } else {
                                        Log.w("com.albevo.wave_iptv.EpgFragment", "applyFocusFallback: Impossible de trouver la chaîne $channelId en mode favoris, fallback général")
                                    }
                                }
                            }

                            // Fallback général si échec
                            if (f.channelsJob == null && !f.isChannelLoadInProgress()) {
                                f.focusCurrentProgram()
                            }
                        }
                        // CAS GÉNÉRAL
                        else if (f.initialFocusPending && !f.initialFocusBlocked && f.viewMode == EpgViewMode.EPG) {
                            if (!f.buttonsLockHeld) f.setButtonsLocked(true)
                            f.view?.postDelayed(EpgFragmentTask(0, f), 600)
                        } else if (f.viewMode == EpgViewMode.EPG && f.pendingTopFocus) {
                            // Focus différé
                            f.pendingTopFocus = false
                            // pendingTopFocus is cleared first so this deferred focus happens
                            // once; for today the current program is focused 200 ms later through
                            // action 1, for any other date the default view gets focus at once.
                            if (f.selectedDate == ProgramDate.now()) {
                                f.view?.postDelayed(EpgFragmentTask(1, f), 200)
                            } else {
                                f.defaultFocusView?.requestFocus()
                            }
                        } else {
                            // In GRID mode a still-pending initial focus is dropped here, so a
                            // later action 14 no longer takes the branch that posts action 0.
                            if (f.initialFocusPending && f.viewMode == EpgViewMode.GRID) f.initialFocusPending = false
                            // The target is the grid list in GRID mode and the programs list
                            // otherwise; nothing happens if it is null or already holds focus.
                            val targetList = if (f.viewMode == EpgViewMode.GRID) f.gridRecycler else f.programsRecycler()
                            if (targetList != null && !targetList.hasFocus()) {
                                // The first child takes focus when the list has children; an empty
                                // list takes focus on itself.
                                if (targetList.childCount > 0) {
                                    targetList.getChildAt(0)?.requestFocus()
                                } else {
                                    targetList.requestFocus()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception is logged and swallowed, so a failed focus attempt does
                        // not escape the posted runnable.
                        Log.e("com.albevo.wave_iptv.EpgFragment", "applyFocusFallback: Erreur.", e)
                    }
                }
            }

            // ── fetchDataFromServer (case 18) ──────────────────────────────
            18 -> {
                // fetchPending is cleared only after fetchDataFromServer returns, so it stays set
                // for the whole call.
                f.fetchDataFromServer()
                f.fetchPending = false
            }

            // Focus initial différé (case 0)
            0 -> {
                // If loading is still running, initialFocusPending stays true, which lets the next
                // action 14 post this step again.
                if (f.channelsJob == null && !f.isChannelLoadInProgress()) {
                    f.applyInitialFocus()
                    f.initialFocusPending = false
                }
            }

            8 -> f.refreshGuideState()

            17 -> {
                // Runs only while the fragment is added and not detached.
                if (f.isAdded && !f.isDetached) {
                    f.applyInitialFocus()
                    // Any earlier pending focus runnable is removed from mainHandler before a new
                    // one is stored, so only the latest EpgFragmentPostTask with action 2 runs,
                    // 300 ms later, and the stored reference lets the next call cancel it.
                    val previous = f.pendingFocusRunnable
                    val handler = f.mainHandler
                    if (previous != null) {
                        handler.removeCallbacks(previous)
                    }
                    val next = EpgFragmentPostTask(2, f)
                    f.pendingFocusRunnable = next
                    handler.postDelayed(next, 300L)
                }
            }

            19 -> {
                // Unlike actions 23 and 27, this rebind needs channelsJob to be set and the
                // fragment to be added.
                if (f.channelsJob != null && f.isAdded) {
                    f.rebindVisibleRows()
                }
            }

            20 -> f.updateRowHeights()

            // ── PROLONGATION VERTICALE DES GUIDES (case 21) ──────────────────
            // Relance le bind des lignes de programmes visibles.
            21 -> {
                // When the programs list does not use a LinearLayoutManager, the action does
                // nothing.
                val lm = f.programsRecycler().layoutManager as? LinearLayoutManager
                if (lm != null) {
                    val firstVisible = lm.f1()
                    val lastVisible  = lm.g1()
                    // The loop runs only when the value from f1() does not exceed the value from
                    // g1().
                    if (firstVisible <= lastVisible) {
                        for (pos in firstVisible..lastVisible) {
                            // Positions whose holder from H is not a ProgramGuideViewHolder, or
                            // whose item has no inner R.id.row list, are skipped; each inner
                            // ProgramRowAdapter found is refreshed completely with
                            // notifyDataSetChanged.
                            val holder = f.programsRecycler().H(pos)
                                as? ProgramGuideViewHolder ?: continue
                            val innerRecycler = holder.itemView
                                .findViewById<RecyclerView>(R.id.row) ?: continue
                            (innerRecycler.adapter as? ProgramRowAdapter)
                                ?.notifyDataSetChanged()
                        }
                    }
                }
            }

            // ── LE FILET DE SÉCURITÉ DU RECALIBRAGE (case 22) ─────────────
            22 -> {
                // Si le focus est sur une vue visible, on ne fait rien.
                val currentFocus = f.activity?.currentFocus
                // isShown is false when the focused view or any ancestor is not visible or the
                // view is not attached, so the rebind also runs when focus sits on a hidden view.
                if (currentFocus == null || !currentFocus.isShown) {
                    f.rebindVisibleRows() // Seulement si aucun focus visible
                }
            }

            // ── REBIND D'URGENCE (Cas 23) ──
            23 -> {
                // No rebind happens during a view-mode transition or while no channelsJob is set.
                if (!f.isViewModeTransition() && f.channelsJob != null) {
                    f.rebindVisibleRows()
                }
            }

            24 -> { // enableEpgButtons
                if (f.isAdded && !f.isDetached) {
                    // The buttons are unlocked only when no separate lock is held; the cooldown
                    // flag, its start time and the delay are reset to zero regardless.
                    if (!f.buttonsLockHeld) f.setButtonsLocked(false)
                    f.buttonsCooldown = false
                    f.buttonsCooldownStart = 0
                    f.setButtonsDelay(0)
                }
            }

            4 -> {
                // Same guard as action 0, but it focuses the current program instead of applying
                // the initial focus.
                if (f.channelsJob == null) {
                    if (!f.isChannelLoadInProgress()) {
                        f.focusCurrentProgram()
                    }
                }
            }

            /**
             * Actions 3 and 16 run the same channel list refresh.
             */
            3   -> f.refreshChannelList()
            16  -> f.refreshChannelList()

            /**
             * Switching to GRID saves day, time slot and date first, and action 6 later restores
             * these saved values.
             */
            5 -> { // Passage à GRID

                // 1. Sauvegarder l'état EPG pour y revenir
                f.savedDay = f.selectedDay
                f.savedTimeOfDay = f.selectedTimeOfDay
                f.savedDate = f.selectedDate

                // 2. Infos temporelles
                val cal    = TimeZoneProvider.now()
                // Récupère l'heure dans le fuseau horaire sélectionné par l'utilisateur
                val hour   = LocalTimeResolver.of(cal, f.timeZone).getHour()
                // The hour is bucketed into slots: before 12 gives 0, 12 to 18 gives 1, 19 and
                // later gives 2; for example 18:40 gives 1 and 19:05 gives 2.
                val oT     = if (hour < 12) 0 else if (hour < 19) 1 else 2
                val oD     = f.selectedDay
                val nD     = f.todayIndex
                // Vérifie si le jour ou le créneau (Matin/Soir) a changé
                val dayC   = oD != nD
                val timeC  = f.selectedTimeOfDay != oT

                if (dayC) {
                    f.selectedDay     = nD
                    f.selectedDate     = ProgramDate.now()
                    f.selectDay(nD)
                }
                if (timeC) {
                    f.selectedTimeOfDay = oT
                    f.updateTimeOfDayFilter()
                }
                // Rafraîchir la liste des chaînes si nécessaire
                if (dayC || timeC) {
                    // When the day or the slot changed, the channel list is marked invalid,
                    // cleared and the guide reloaded for selectedDate, which was just set to today
                    // if the day changed.
                    f.channelListValid = false // Force rafraîchir la liste
                    f.clearChannels(false)
                    f.loadGuide(f.selectedDate)
                }

                // 4. Mise à jour UI immédiate
                f.updateTimeLabel(false)
                // Grid loading is switched on here and cleared at the end of this action only when
                // no reload was started.
                f.setGridLoading(true)
                f.updateViewModeIcon() // Met à jour l'icône active
                f.updateFilterButtons()
                ProgramGuideFragment.refreshHeader(f, false, 2)
                i_2.r(AppPreferences.getInstance(f.requireContext()).preferences as SharedPreferences, "viewMode", true)

                // 5. Flags d'état
                f.isSwitchingMode         = false
                // gridDate and gridTimeRange record the date and range the grid is built for.
                f.gridDate = f.selectedDate
                f.gridTimeRange = f.currentTimeRange()

                val today = ProgramDate.now()

                // 6. Verrouiller les filtres de jour et de moment de la journée
                f.view?.findViewById<View>(R.id.programguide_day_filter)?.apply {
                    // Both filters are dimmed and made non-clickable and non-focusable; if one
                    // held focus, focus moves to defaultFocusView so it is not left on a disabled
                    // control, and action 6 unlocks them again.
                    alpha = 0.5f
                    isClickable = false
                    isFocusable = false
                    if (hasFocus()) f.defaultFocusView?.requestFocus()
                }
                f.view?.findViewById<View>(R.id.programguide_time_of_day_filter)?.apply {
                    alpha = 0.5f
                    isClickable = false
                    isFocusable = false
                    if (hasFocus()) f.defaultFocusView?.requestFocus()
                }

                f.updateDateHeader(today)
                f.applyGridPosition(f.gridStartPosition())

                // Charger la date du jour si elle diffère de la date affichée
                if (f.selectedDate != today) {
                    f.loadGuide(today)
                } else if (!dayC && !timeC) {
                    f.setGridLoading(false)
                }
            }

            6 -> { // retourNormal (restore)
                f.updateViewModeIcon() // Met à jour l'icône active
                f.updateFilterButtons()
                // isSwitchingMode is cleared and the channel list marked invalid before the saved
                // state is restored.
                i_2.r(AppPreferences.getInstance(f.requireContext()).preferences as SharedPreferences, "viewMode", false)
                f.isSwitchingMode         = false
                f.channelListValid         = false

                // Déverrouiller les boutons de filtre
                f.unlockDateFilters()
                // 1. Restaurer l'état EPG sauvegardé
                f.savedDay?.let { day ->
                    f.selectedDay = day
                    // savedDate is applied only inside the savedDay block, so a saved date without
                    // a saved day is not restored.
                    f.savedDate?.let { f.selectedDate = it }
                    f.selectDay(day)
                }
                // Each saved value is restored only when it is non-null, so a missing value keeps
                // the current selection.
                f.savedTimeOfDay?.let {
                    f.selectedTimeOfDay = it
                    f.updateTimeOfDayFilter()
                }
                // 2. Update UI
                f.updateTimeLabel(true)
                // The guide is reloaded for the restored date, or for the current one when nothing
                // was saved.
                f.loadGuide(f.selectedDate)

                //clear temp
                f.savedDay = null
                f.savedTimeOfDay = null
                f.savedDate     = null

                // The timeline jumps to the current wall-clock time and the now marker is updated.
                val nowEpg = System.currentTimeMillis()
                f.timeline.jumpTo(nowEpg)
                f.updateNowMarker()
            }

            7 -> {
                // The adapter is emptied before the error state is shown; the message depends on
                // whether selectedCategory equals the favorites string.
                f.guideAdapter?.setData(emptyList(), emptyMap())
                if (f.selectedCategory == f.getString(R.string.favoris)) {
                    f.showState(ErrorState(f.getString(R.string.text_vous_navez_aucune_chaine_en_favori)))
                } else {
                    f.showState(ErrorState(f.getString(R.string.programguide_error_fetching_content)))
                }
            }

            25 -> {
                // Actions 25 and 2 both expand the channel list panel, and only when it is not
                // already expanded.
                if (!EpgFragment.isPanelExpanded(f.channelListPanel)) f.setChannelListExpanded(true)
            }

            26 -> { // Focus grille (Focus différé vers les cellules de la grille)
                try {
                    val viewManager = f.gridRecycler?.layoutManager
                    // With no grid list or a layout manager that is not a GridLayoutManager,
                    // position 0 is used; when H returns no holder there, the grid list itself
                    // takes focus.
                    val firstCompletelyVisiblePosition = (viewManager as? GridLayoutManager)?.f1() ?: 0
                    val focusable = f.gridRecycler?.H(firstCompletelyVisiblePosition)?.itemView ?: f.gridRecycler
                    focusable?.requestFocus()
                } catch (e: Exception) {
                    // Fallback
                    f.gridRecycler?.requestFocus()
                }
            }

            27 -> {
                // Unlike actions 19 and 23, this rebind has no condition.
                f.rebindVisibleRows()
            }

            2 -> {
                if (!EpgFragment.isPanelExpanded(f.channelListPanel)) f.setChannelListExpanded(true)
            }

            // Retour au programme en cours en mode EPG
            9 -> {
                // Only in EPG mode; a failing jumpTo is logged and does not escape the runnable.
                if (f.viewMode == EpgViewMode.EPG) {
                    try {
                        f.timeline.jumpTo(System.currentTimeMillis())
                    } catch (e: Exception) {
                        Log.e("com.albevo.wave_iptv.EpgFragment", "[EPG-FavRestore] jumpTo courant échoué après snap intempestif", e)
                    }
                }
            }


// in: when (action) of run()
            12 -> { // Retry
                f.reload("retry")
            }

            else -> {
                // Every action code not listed above lands here.
                try {
                    // With no channels in the timeline, the menu button takes focus instead.
                    if (f.timeline.channels.size > 0) {
                        val now = System.currentTimeMillis()

                        // Trouver l'index de la colonne qui contient l'heure actuelle
                        val targetColumnIndex = f.timeline.findProgramIndex(0, now)

                        // Revenir à la première ligne
                        f.programsRecycler().o0(0)

                        // Scroller vers l'index exact de la programmation "en cours"
                        if (targetColumnIndex >= 0) {
                            // o0 is called with 0 on the programs list, then with the found index
                            // on the inner R.id.row list of the holder at position 0, if H returns
                            // one.
                            val parentAdapterPosition = f.programsRecycler()
                                .H(0)?.itemView?.findViewById<RecyclerView>(R.id.row)
                            parentAdapterPosition?.o0(targetColumnIndex)
                        } else {
                            // Fallback si la colonne exacte n'est pas trouvée
                            f.timeline.jumpTo(now)
                        }
                    } else {
                        // Si liste vide, on focus le bouton menu
                        f.view?.findViewById<View>(R.id.menuChainesClickable)?.requestFocus()
                    }
                } catch (e: Exception) {
                    // Ignorer
                }
            }
