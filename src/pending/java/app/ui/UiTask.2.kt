// Parked part of app.ui.UiTask: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of UiTask when its target compiles.
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.PlaylistSettingsFragment
import kotlin.jvm.internal.Ref

// in: override fun run() {
            3 -> {
                // Branch 3 brings focus back, in an EpgFragment, to the channel whose id is the
                // String payload. It looks up that id's index in channelAdapter, then scrolls
                // either the list or the grid, depending on viewMode. If the id is missing, or
                // anything in the block throws, it calls focusFallback instead.
                val obj = this.target as EpgFragment
                val str = this.payload as String
                try {
                    // The index lives in a Ref.IntRef rather than a plain local because the same
                    // box is passed to ScrollToChannelTask in the list branch.
                    val intRef = Ref.IntRef()
                    // i is never changed. It serves as the "not found" value that the search
                    // result is compared with.
                    var i = -1
                    intRef.element = -1
                    // This is a linear scan that stops at the first match, so with duplicate ids
                    // the lowest index wins. Null items are skipped. If an item is not a
                    // ChannelRow, the cast throws and the catch below ends in focusFallback.
                    val size = obj.channelAdapter.items.size
                    var i2 = 0
                    while (true) {
                        if (i2 >= size) {
                            break
                        }
                        val item = obj.channelAdapter.getItem(i2) as ChannelRow?
                        if (item != null && item.id == str) {
                            intRef.element = i2
                            break
                        }
                        i2++
                    }
                    if (intRef.element != i) {
                        // Ordinal 0 takes the list path at the bottom and ordinal 1 the grid path.
                        // Any other ordinal scrolls nothing and does not fall back either.
                        val modeOrdinal = obj.viewMode.ordinal
                        if (modeOrdinal != 0) {
                            if (modeOrdinal == 1) {
                                val gridAdapter = obj.gridAdapter
                                if (gridAdapter != null) {
                                    // The grid looks the id up through its own adapter instead of
                                    // reusing the channelAdapter index. That index only decides
                                    // whether this path runs at all.
                                    val indexOf = gridAdapter.positionOf(str)
                                    if (indexOf >= 0) {
                                        obj.gridView?.scrollToPosition(indexOf)
                                        // The scroll goes first. The focus request is posted so
                                        // that it runs as a later main-thread message, after the
                                        // scroll has been handled.
                                        obj.gridView?.post(FocusRunnable(obj, indexOf, 1))
                                    } else {
                                        Log.w(
                                            "com.albevo.wave_iptv.EpgFragment",
                                            "Focus GRID (Cache): Position non trouvée pour $str"
                                        )
                                        // When the grid has no position for the id, focus goes to
                                        // its first child. If the grid has no children, focus is
                                        // left where it was.
                                        if ((obj.gridView?.childCount ?: 0) > 0) {
                                            obj.gridView?.let {
                                                it.getChildAt(0)?.requestFocus()
                                                Unit
                                            }
                                        }
                                    }
                                    Unit
                                } else {
                                    Log.w(
                                        "com.albevo.wave_iptv.EpgFragment",
                                        "Focus GRID (Cache): gridAdapter non initialisé."
                                    )
                                }
                            }
                        } else {
                            // List mode scrolls to the found index, then posts ScrollToChannelTask
                            // with the same IntRef that holds the index.
                            obj.requireChannelList().scrollToPosition(intRef.element)
                            obj.requireChannelList()
                                .post(ScrollToChannelTask(obj, intRef, 0))
                        }
                    } else {
                        Log.w(
                            "com.albevo.wave_iptv.EpgFragment",
                            "restoreFocusBasedOnCache (post): Impossible de trouver l'index pour $str. Fallback focus."
                        )
                        obj.focusFallback()
                    }
                } catch (e: Exception) {
                    // An exception takes the same fallback as a missing id, after logging it with
                    // its stack trace.
                    Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur focus (Cache)", e)
                    obj.focusFallback()
                }
                // This runs after the try/catch, so it applies on success and on failure alike. It
                // clears restoringFocus only when flag is false; with flag true the field keeps
                // its value.
                if (!this.flag) {
                    obj.restoringFocus = false
                }
                Unit
            }

// in: override fun run() {
            8 -> {
                // Branch 8 handles an update result for the PlaylistSettingsFragment held in a
                // FragmentHolder. The payload is an optional message.
                val obj =
                    (this.target as FragmentHolder).fragment as PlaylistSettingsFragment
                // When the fragment is not added, or is detached, the whole branch does nothing,
                // including the log line.
                if (obj.isAdded && !obj.isDetached) {
                    obj.enableUpdateUi()
                    // A null message is passed on as null and logged with no suffix. For example,
                    // "Done" logs "...UPDATE_PROGRESS: Done", while null logs
                    // "...UPDATE_PROGRESS".
                    val message = this.payload as String?
                    obj.showUpdateResult(message, this.flag, false)
                    // flag goes to showUpdateResult, and when it is true it also triggers a reload
                    // of the general playlist screen.
                    if (this.flag) {
                        obj.refreshPlaylistGeneral()
                    }
                    Log.d(
                        "FadeMove",
                        "Réception broadcast UPDATE_PROGRESS" + if (message == null) "" else ": $message"
                    )
                }
                Unit
            }

// in: class body of UiTask
            0 -> {
                // Branch 0 saves one channel's visibility (flag) for the fragment's playlist and
                // user, then reloads the channels.
                val obj = this.target as ChannelVisibilityListFragment
                val entry = this.payload as ChannelEntry
                obj.channelDao.updateChannelVisibility(obj.playlistId, entry.id, obj.userId, this.flag)
                obj.reloadChannels()
                // requireActivity throws when the fragment is not attached, so the follow-up task
                // of kind 10 is only sent to the UI thread while isAdded holds.
                if (obj.isAdded) {
                    obj.requireActivity().runOnUiThread(ChannelVisibilityTask(obj, 10))
                }
                Unit
            }
            1 -> {
                // Branch 1 replaces the fragment's channel list with the payload and sets
                // showHidden to flag.
                val obj = this.target as ChannelVisibilityListFragment
                val newChannels = (this.payload as List<ChannelEntry?>)
                // Emptiness is read before clear() so the check at the end can spot an
                // empty-to-filled change. A first load of 5 channels posts the kind-9 task; a
                // reload from 5 to 7 does not.
                val isEmpty = obj.channels.isEmpty()
                obj.showHidden = this.flag
                obj.channels.clear()
                obj.channels.addAll(newChannels)
                // Selection is reset to -1 because the old positions no longer refer to the same
                // channels once the list is replaced.
                obj.adapter.setSelectedPosition(-1)
                val filterViewModel = obj.sortViewModel
                // The sort order for groupId comes from the view model. If the view model is null,
                // or its value is null, SortOrder.NONE is applied.
                val currentSortOrder =
                    (filterViewModel?.sortOrder(obj.groupId)?.value as SortOrder?) ?: SortOrder.NONE
                obj.applySortOrder(currentSortOrder, false)
                obj.updateSelectionUi()
                obj.updateEmptyView()
                if (isEmpty && (!obj.channels.isEmpty())) {
                    obj.recyclerView.post(ChannelVisibilityTask(obj, 9))
                }
                Unit
            }
            2 -> {
                // Branch 2 rebuilds the group list: an optional favourites pseudo-group first,
                // then only the LIVE groups from the payload.
                val obj = this.target as ChannelVisibilityManagementFragment
                val arrayList = obj.groups
                arrayList.clear()
                if (this.flag) {
                    val groupEntity = GroupEntity()
                    // The favourites entry is added only when flag is true. It gets id -999, order
                    // Int.MIN_VALUE, is visible, and uses the favourites string as both its custom
                    // and its original name.
                    groupEntity.id = -999L
                    groupEntity.playlistId =
                        obj.playlistId
                    groupEntity.userId =
                        obj.userId
                    groupEntity.type =
                        "LIVE"
                    val string: String = obj.getString(R.string.tab_chaines_favorites)
                    groupEntity.customName =
                        string
                    groupEntity.originalName =
                        string
                    groupEntity.isVisible =
                        true
                    groupEntity.order =
                        Int.MIN_VALUE
                    arrayList.add(groupEntity)
                }
                for (groupEntity2 in this.payload as List<GroupEntity>) {
                    // The type is compared ignoring case, so "live" and "Live" are kept. Other
                    // types are dropped, and so is a null type, since the comparison returns false
                    // for it.
                    if ("LIVE".equals(groupEntity2.type, ignoreCase = true)) {
                        arrayList.add(groupEntity2)
                    }
                }
                // The first group whose id equals selectedGroupId gives the index. With no match
                // the index stays -1.
                val selectedGroupId = obj.selectedGroupId
                var indexOfFirst = -1
                if (arrayList.isNotEmpty()) {
                    val iterator2 = arrayList.iterator()
                    var index = 0
                    while (true) {
                        if (!iterator2.hasNext()) {
                            break
                        }
                        if ((iterator2.next() as GroupEntity).id == selectedGroupId) {
                            indexOfFirst = index
                            break
                        } else {
                            index++
                        }
                    }
                }
                // With no match, lastSelectedPosition is clamped to the last index. For example, 7
                // with 4 groups gives min(7, 3) = 3. A negative value such as -1 passes through
                // min unchanged and ends up as 0 below.
                if (indexOfFirst == -1) {
                    if (arrayList.isNotEmpty()) {
                        indexOfFirst = Math.min(
                            obj.lastSelectedPosition,
                            Math.max(
                                0,
                                arrayList.size - 1
                            )
                        )
                    }
                }
                val adapter = obj.groupAdapter
                var indexToSelect = indexOfFirst
                // The adapter is never given a negative position. A -1 index highlights row 0.
                adapter.setSelectedPosition(if (indexToSelect >= 0) indexToSelect else 0)
                obj.groupAdapter.notifyDataSetChanged()
                // For a non-empty list, selectGroup gets the found or clamped index, or 0 when
                // that index is negative.
                if (arrayList.isNotEmpty()) {
                    if (indexToSelect >= 0) {
                        obj.selectGroup(indexToSelect, true)
                        Unit
                    } else {
                        obj.selectGroup(0, true)
                        Unit
                    }
                } else {
                    // With no groups at all, help text is shown and the list pane is replaced by a
                    // ChannelVisibilityListFragment for group id -1. commitNow applies that change
                    // before returning.
                    obj.showHelp(R.string.help_channel_visibility_no_group)
                    obj.getChildFragmentManager().beginTransaction().replace(
                        R.id.channelListContainer,
                        ChannelVisibilityListFragment().apply {
                            arguments = Bundle().apply { putLong("arg_group_id", -1L) }
                        }
                    ).commitNow()
                    Unit
                }
                Unit
            }
            4 -> {
                // Branches 4 and 5 show the same favourites toast for a film or a series: the
                // added text when flag is true, the removed text otherwise, each with the title.
                // Duration 0 is Toast.LENGTH_SHORT.
                val obj = this.target as FilmsActivity
                val movie = this.payload as FilmEntity
                Toast.makeText(
                    obj,
                    if (this.flag) obj.getString(
                        R.string.item_added_to_favorites,
                        movie.title
                    ) else obj.getString(R.string.item_removed_from_favorites, movie.title),
                    0
                ).show()
                Unit
            }
            5 -> {
                val obj = this.target as FilmsActivity
                val series = this.payload as SerieEntity
                Toast.makeText(
                    obj,
                    if (this.flag) obj.getString(
                        R.string.item_added_to_favorites,
                        series.title
                    ) else obj.getString(R.string.item_removed_from_favorites, series.title),
                    0
                ).show()
                Unit
            }
            6 -> {
                // Branch 6 reports a failed visibility save through a toast built from the Context
                // payload, then passes flag to restoreVisibility.
                val obj = this.target as GroupVisibilityListFragment
                val context = this.payload as Context
                Toast.makeText(
                    context,
                    context.getString(R.string.toast_erreur_sauvegarde_visibilit),
                    0
                ).show()
                obj.restoreVisibility(this.flag)
                Unit
            }
            7 -> {
                // Branch 7 reports a playlist-general result. With flag true it hides loading and
                // shows success with the String payload. With flag false it only shows the error,
                // and loading is not hidden here.
                val obj = (this.target as FragmentHolder).fragment as PlaylistGeneralFragment
                val link = this.payload as String
                if (this.flag) {
                    obj.hideLoading()
                    obj.showSuccess(link)
                } else {
                    obj.showError(link)
                }
                Unit
            }
            9 -> {
                // Branch 9 does nothing once the activity is finishing or destroyed. Otherwise it
                // sets the category list's item animator from the payload (which may be null) and
                // makes the list visible (0 is View.VISIBLE).
                val obj = this.target as VideoPlayerActivity_TV
                if (!obj.isFinishing && !obj.isDestroyed) {
                    obj.categoryListView.setItemAnimator(this.payload as RecyclerView.ItemAnimator?)
                    obj.categoryListView.setVisibility(0)
                    // Focus moves to the category list only when inEpgMode and flag are both true.
                    if (obj.inEpgMode) {
                        if (this.flag) {
                            obj.focusCategoryList(true)
                            Unit
                        } else {
                            Unit
                        }
                    } else {
                        Unit
                    }
                }
                Unit
            }

// in: class body of UiTask
            else -> {
                // The else branch saves a profile. With flag true the user is inserted and the new
                // row id is posted to avatarStatus. With flag false the user is updated, made the
                // session's current user, and null is posted to saveStatus.
                val viewModel = this.target as AddEditProfileViewModel
                val userDao = viewModel.userDao
                val user = this.payload as UserEntity
                try {
                    if (this.flag) {
                        val userId = userDao.insertUser(user)
                        // postValue can be called from any thread; the value reaches observers
                        // later on the main thread.
                        viewModel.avatarStatus.postValue(userId)
                    } else {
                        userDao.updateUser(user)
                        val userId = user.getUserId()
                        viewModel.sessionManager.setCurrentUserId(userId)
                        viewModel.saveStatus.postValue(null)
                    }
                } catch (e: Exception) {
                    // On an exception nothing is posted, so observers of avatarStatus and
                    // saveStatus see no new value. The error is only logged.
                    Log.e(
                        "AddEditProfileVM",
                        "Erreur lors de la sauvegarde/mise à jour du profil",
                        e
                    )
                }
            }
