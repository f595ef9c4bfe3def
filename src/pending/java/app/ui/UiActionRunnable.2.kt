// Parked part of app.ui.UiActionRunnable: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of UiActionRunnable when its target compiles.
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.FavoriteChannelsFragment
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.GroupListFragment
import com.albevo.wave_iptv.GroupVisibilityListFragment
import com.albevo.wave_iptv.LoadingActivity
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.dao.ParentalCodeDao
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.entity.UserEntity
import app.data.FilmDaoImpl
import app.data.SessionManager2
import dates.ProgramDate
import imageload.ImageOptions
import imagescale.CropTransformation
import imagescale.ScaleStrategy
import kotlin.math.max

// in: override fun run() {
            0 -> {
                // Requests focus on the itemView of whatever rv.H returns for the index; a null
                // result leaves focus where it was.
                val rv = target as RecyclerView
                val index = payload as Int
                rv.H(index)?.itemView?.requestFocus()
            }

// in: override fun run() {
            1 -> {
                val fragment = target as EpgFragment
                val tv = payload as TextView
                // Both schedule bounds are read through !!, so a null currentSchedule throws here,
                // while the title tolerates a null schedule or program.
                val timeStr = fragment.formatRange(fragment.currentSchedule!!.startsAtMillis, fragment.currentSchedule!!.endsAtMillis)
                val titleStr = fragment.currentSchedule?.program?.title
                // The text update is handed to the activity's UI thread; once the fragment is
                // detached, activity is null and nothing is posted.
                fragment.activity?.runOnUiThread(TextUpdateRunnable(tv, timeStr, fragment, titleStr, 1))
            }

// in: override fun run() {
            2 -> {
                val fragment = target as EpgFragment
                val query = payload as String
                // Forwards the query unchanged to the grid adapter's filter; an empty string is
                // passed through as is.
                fragment.gridAdapter.setFilter(query)
            }

// in: override fun run() {
            3 -> {
                val fragment = target as EpgFragment
                val programDate = payload as ProgramDate
                // Selection is cleared first, in every view mode, before any date or focus
                // handling.
                fragment.resetSelection()
                // Only grid mode re-syncs the date. If the payload date is today, the date UI is
                // refreshed without animation; otherwise dateChanged is cleared and today is
                // applied and loaded. Example: payload yesterday in GRID gives applyDate(today)
                // then loadDate(today).
                if (fragment.viewMode == EpgViewMode.GRID) {
                    val today = ProgramDate.today()
                    if (programDate == today) {
                        fragment.updateDateUi(animate = false)
                    } else {
                        fragment.dateChanged = false
                        fragment.applyDate(today)
                        fragment.loadDate(today)
                    }
                }
                val pendingId = fragment.pendingFocusId
                // -1 means no pending id. The id is reset to -1 before the request, so it is sent
                // once, and only when no pendingFocus object exists yet.
                if (pendingId != -1 && fragment.pendingFocus == null) {
                    val nStr = pendingId.toString()
                    fragment.pendingFocusId = -1
                    val playlistId = fragment.sessionManager.playlistId()
                    fragment.requestEpg(nStr, "updateData", fragment.channelId, playlistId)
                }
                fragment.logEvent("updateData")
                // With pendingFocus still set, finishUpdate is not called here. Without one,
                // finishUpdate runs unless focus is locked and the fragment is not ready; in that
                // case the branch returns before the debug log below.
                if (fragment.pendingFocus == null) {
                    if (!fragment.focusLocked || fragment.ready) {
                        fragment.finishUpdate()
                    } else {
                        return
                    }
                }
                fragment.logDebug("updateEpgDataAndFocus:postUpdate", "pendingFocus=${fragment.pendingFocus != null}")
            }

// in: override fun run() {
            4 -> {
                val fragment = target as EpgFragment
                val schedule = payload as ProgramGuideSchedule
                fragment.showSchedule(schedule)
            }

// in: override fun run() {
            5 -> {
                val rv = target as RecyclerView
                // The cast is nullable, so a null payload removes the RecyclerView's item
                // animator.
                val animator = payload as RecyclerView.ItemAnimator?
                rv.itemAnimator = animator
            }

// in: override fun run() {
            6 -> {
                val fragment = target as FavoriteChannelsFragment
                val list = payload as List<ChannelEntity>
                // The contents are replaced, the selection is reset to -1 and loading is cleared
                // before refresh and a full notifyDataSetChanged.
                fragment.items.clear()
                fragment.items.addAll(list)
                fragment.selectedIndex = -1
                fragment.loading = false
                fragment.refresh()
                fragment.adapter.notifyDataSetChanged()
                // The follow-up post to listView happens only when at least one item arrived; an
                // empty list posts nothing more.
                if (fragment.items.isNotEmpty()) {
                    fragment.listView.post(androidx.activity.m_2(fragment, 25))
                }
            }

// in: override fun run() {
            7 -> {
                val manager = target as MovieFavoriteSync
                val callback = payload as FavoritesCallback
                // Fills manager.channelFavorites at most once per user and playlist pair. Every
                // path, including a caught exception, ends by running callback.
                val context = manager.context
                try {
                    val db = AppDatabase.getInstance(context)
                    val session = SessionManager2.getInstance(context)
                    val userId = session.userId()
                    val playlistId = session.playlistId()

                    // Cache hit: the list is already loaded for the same userId and playlistId, so
                    // there is no database read.
                    if (manager.channelFavoritesLoaded && manager.cachedUserId == userId && manager.cachedPlaylistId == playlistId) {
                        callback.run()
                        return
                    }

                    // cachedUserId and cachedPlaylistId are shared by all three lists and are
                    // about to change, so a new user or playlist drops the movie and series loaded
                    // flags. Example: cached (1, 5), session (2, 5) sets both flags to false.
                    if (manager.cachedUserId != userId || manager.cachedPlaylistId != playlistId) {
                        manager.movieFavoritesLoaded = false
                        manager.seriesFavoritesLoaded = false
                    }
                    manager.channelFavorites.let {
                        // -1 from the session means there is no user or playlist. The list is
                        // emptied, marked loaded and keyed to (-1, -1), so a later call where both
                        // are -1 hits the cache check above.
                        if (userId != -1L && playlistId != -1L) {
                            it.clear()
                            it.addAll(db.getChaineFavoriteDao().getFavoriteChannels(userId, playlistId))
                            manager.channelFavoritesLoaded = true
                            manager.cachedUserId = userId
                            manager.cachedPlaylistId = playlistId
                            Log.d("FavoritesManager", "[CACHE] Chaînes favorites chargées pour User=$userId, Playlist=$playlistId: ${it.size}")
                        } else {
                            it.clear()
                            manager.channelFavoritesLoaded = true
                            manager.cachedUserId = -1L
                            manager.cachedPlaylistId = -1L
                            callback.run()
                            return
                        }
                    }
                } catch (e: Exception) {
                    // A failed load is only logged. The list may already be cleared, the loaded
                    // flag keeps its earlier value, and the callback still runs below.
                    Log.e("FavoritesManager", "Erreur lors du chargement du cache chaînes favorites", e)
                }
                callback.run()
            }

// in: override fun run() {
            8 -> {
                // Same flow as the channel loader, applied to movieFavorites and the movie
                // favourite DAO.
                val manager = target as MovieFavoriteSync
                val callback = payload as FavoritesCallback
                val context = manager.context
                try {
                    val db = AppDatabase.getInstance(context)
                    val session = SessionManager2.getInstance(context)
                    val userId = session.userId()
                    val playlistId = session.playlistId()

                    if (manager.movieFavoritesLoaded && manager.cachedUserId == userId && manager.cachedPlaylistId == playlistId) {
                        callback.run()
                        return
                    }

                    // Here the channel and series flags are the ones dropped when the user or
                    // playlist changed.
                    if (manager.cachedUserId != userId || manager.cachedPlaylistId != playlistId) {
                        manager.channelFavoritesLoaded = false
                        manager.seriesFavoritesLoaded = false
                    }
                    manager.movieFavorites.let {
                        if (userId != -1L && playlistId != -1L) {
                            it.clear()
                            it.addAll(db.getMovieFavoriteDao().getFavoriteMovies(userId, playlistId))
                            manager.movieFavoritesLoaded = true
                            manager.cachedUserId = userId
                            manager.cachedPlaylistId = playlistId
                            // Logged only after the cache keys now match the session, so the next
                            // call with the same pair returns early.
                            Log.d("FavoritesManager", "[CACHE] Films favoris chargés pour User=$userId, Playlist=$playlistId: ${it.size}")
                        } else {
                            it.clear()
                            manager.movieFavoritesLoaded = true
                            manager.cachedUserId = -1L
                            manager.cachedPlaylistId = -1L
                            callback.run()
                            return
                        }
                    }
                } catch (e: Exception) {
                    Log.e("FavoritesManager", "Erreur lors du chargement du cache films favoris", e)
                }
                callback.run()
            }

// in: override fun run() {
            9 -> {
                // Same flow again, for seriesFavorites and the series favourite DAO.
                val manager = target as MovieFavoriteSync
                val callback = payload as FavoritesCallback
                val context = manager.context
                try {
                    val db = AppDatabase.getInstance(context)
                    val session = SessionManager2.getInstance(context)
                    val userId = session.userId()
                    val playlistId = session.playlistId()

                    if (manager.seriesFavoritesLoaded && manager.cachedUserId == userId && manager.cachedPlaylistId == playlistId) {
                        callback.run()
                        return
                    }

                    // Here the channel and movie flags are the ones dropped when the user or
                    // playlist changed.
                    if (manager.cachedUserId != userId || manager.cachedPlaylistId != playlistId) {
                        manager.channelFavoritesLoaded = false
                        manager.movieFavoritesLoaded = false
                    }
                    manager.seriesFavorites.let {
                        if (userId != -1L && playlistId != -1L) {
                            it.clear()
                            it.addAll(db.getSerieFavoriteDao().getFavoriteSeries(userId, playlistId))
                            manager.seriesFavoritesLoaded = true
                            manager.cachedUserId = userId
                            manager.cachedPlaylistId = playlistId
                            Log.d("FavoritesManager", "[CACHE] Séries favorites chargées pour User=$userId, Playlist=$playlistId: ${it.size}")
                        } else {
                            it.clear()
                            manager.seriesFavoritesLoaded = true
                            manager.cachedUserId = -1L
                            manager.cachedPlaylistId = -1L
                            callback.run()
                            return
                        }
                    }
                } catch (e: Exception) {
                    Log.e("FavoritesManager", "Erreur lors du chargement du cache séries favorites", e)
                }
                callback.run()
            }

// in: override fun run() {
            13 -> {
                val activity = target as FilmDetailsActivity
                val e = payload as Exception
                // Unlike the load-error branch, this shows a short toast without checking
                // isFinishing, then logs the exception with its stack.
                Toast.makeText(activity, activity.getString(R.string.toast_error_updating_favorites), Toast.LENGTH_SHORT).show()
                Log.e("FilmDetailsActivity", "Erreur lors de la mise à jour des favoris", e)
            }

// in: override fun run() {
            14 -> {
                val activity = target as FilmDetailsActivity
                val film = payload as FilmEntity
                try {
                    // Unlike the plain film update branch, a failure here is caught and only
                    // logged as a warning, so run returns normally.
                    activity.database.getFilmDao().updateFilm(film)
                } catch (e: Exception) {
                    Log.w("FilmDetailsActivity", "persistFilmUpdate: échec de la mise à jour du film", e)
                }
            }

// in: override fun run() {
            15 -> {
                val activity = target as FilmsActivity
                val sourceKey = payload as SourceKey
                // Only the id from the source key reaches favoriteGuard, paired with the
                // activity's current group.
                activity.favoriteGuard.update(activity.currentGroup, sourceKey.id)
            }

// in: override fun run() {
            16 -> {
                val activity = target as FilmsActivity
                // Finishing or destroyed is checked before and again after reading the payload; a
                // null user prompts for a profile instead of filling the header.
                if (activity.isFinishing || activity.isDestroyed) return
                val user = payload as UserEntity?
                if (user != null) {
                    if (activity.isFinishing || activity.isDestroyed) return
                    // The name and avatar are set only when both views exist; if either is null,
                    // nothing changes.
                    activity.nameView?.let { nv ->
                        activity.avatarView?.let { av ->
                            nv.text = user.name
                            // Placeholder and error image are the same profile drawable; each
                            // builder call's result is cast back to ImageOptions before the next
                            // step.
                            var opts = ImageOptions().placeholder(R.drawable.ic_profile_placeholder)
                                .error(R.drawable.ic_profile_placeholder) as ImageOptions
                            opts = opts.transform(ScaleStrategy.CENTERED, CropTransformation()) as ImageOptions
                            val avatar = user.avatar
                            // avatar is taken as a drawable resource name and looked up in this
                            // package; getIdentifier returns 0 for an unknown name. A null or
                            // empty name, an unknown name and any lookup exception all load the
                            // placeholder through the same chain. Example: avatar "xyz" not in
                            // resources gives resId 0, then the placeholder.
                            if (!avatar.isNullOrEmpty()) {
                                try {
                                    val resId = activity.resources.getIdentifier(avatar, "drawable", activity.packageName)
                                    if (resId != 0) {
                                        com.bumptech.glide.c_2.b(activity).e(activity).k(resId).a(opts).G(av)
                                    } else {
                                        com.bumptech.glide.c_2.b(activity).e(activity).k(R.drawable.ic_profile_placeholder).a(opts).G(av)
                                    }
                                } catch (e: Exception) {
                                    com.bumptech.glide.c_2.b(activity).e(activity).k(R.drawable.ic_profile_placeholder).a(opts).G(av)
                                }
                            } else {
                                com.bumptech.glide.c_2.b(activity).e(activity).k(R.drawable.ic_profile_placeholder).a(opts).G(av)
                            }
                        }
                    }
                } else {
                    activity.promptProfile()
                }
            }

// in: override fun run() {
            18 -> {
                val db = target as AppDatabase
                val serie = payload as SerieEntity
                // Series counterpart of the film update: with no try around it, a DAO failure
                // propagates out of run.
                db.getSerieDao().updateSerie(serie)
            }

// in: override fun run() {
            19 -> {
                // Logs whether the focused view is the payload view, compared by identity; when
                // nothing has focus, nothing is logged.
                val currentFocus = ((target as DatabaseHolder).activity as FilmsActivity).currentFocus
                if (currentFocus != null) {
                    Log.d("FilmsActivity", "🎯 VÉRIFICATION FOCUS 100ms après - Focus actuel: ${currentFocus.javaClass.simpleName}, ID: ${currentFocus.id}, Est la cible?: ${currentFocus === payload}")
                    currentFocus.id
                }
            }

// in: override fun run() {
            21 -> {
                val activity = payload as GlobalSearchActivity
                val rv = target as RecyclerView
                // A negative search-mode index is clamped to 0. When rv.H returns null for it,
                // focus goes to the RecyclerView itself.
                val index = max(0, activity.getSearchModeIndex())
                val vh = rv.H(index)
                if (vh != null) vh.itemView.requestFocus() else rv.requestFocus()
            }

// in: override fun run() {
            23 -> {
                val adapter = target as GlobalSearchAdapter
                val key = payload as String
                // positionOf(key) picks the row to redraw; the header is refreshed after it in
                // every case.
                adapter.notifyItemChanged(adapter.positionOf(key))
                adapter.refreshHeader()
            }

// in: override fun run() {
            24 -> {
                val diffResult = target as DiffUtil.DiffResult
                val listener = payload as EpgContentListener
                // Applies the precomputed diff to the listener passed as payload; the listener is
                // cast without a null check.
                diffResult.dispatchUpdatesTo(listener)
            }

// in: override fun run() {
            25 -> {
                val adapter = target as EpgContentListener
                val oldId = payload as Long
                // Scans items for the first one whose getItemId equals oldId, keeping -1 when none
                // matches. Example: ids 10, 11, 12 and oldId 12 give newPosition 2.
                var newPosition = -1
                for ((index, item) in adapter.items.withIndex()) {
                    if (adapter.getItemId(adapter.items.indexOf(item)) == oldId) {
                        newPosition = index
                        break
                    }
                }
                // Focus moves only when a position was found and rv.H returns something for it;
                // both kinds of miss are only logged.
                if (newPosition >= 0) {
                    val h = adapter.recyclerView
                    val viewHolder = h?.H(newPosition)
                    if (viewHolder != null) {
                        Log.d("GridChannelAdapter", "updateData - Restauration du focus sur la position: $newPosition, Item ID: $oldId")
                        viewHolder.itemView.requestFocus()
                    } else {
                        androidx.media3.transformer.i_2.q(newPosition, "updateData - ViewHolder non trouvé pour la position ", " après mise à jour.", "GridChannelAdapter")
                    }
                } else {
                    Log.d("GridChannelAdapter", "updateData - Impossible de trouver la nouvelle position pour l'Item ID: $oldId")
                }
            }

// in: override fun run() {
            26 -> {
                val adapter = target as ChannelAdapter
                val updates = payload as HashSet<Long>

                // Each changed group id is matched linearly against items, and the matching row is
                // redrawn. Ids with no match, null entries, or a null or empty list cause no
                // notification. Example: updates {3}, item ids [1, 3] give notifyItemChanged(1).
                for (id in updates) {
                    val safeId = (id as? Long) ?: continue
                    var position = -1
                    val itemsList = adapter.items
                    if (itemsList != null && itemsList.isNotEmpty()) {
                        for (i in itemsList.indices) {
                            val item = itemsList[i]
                            // Every non-null entry is cast to GroupEntity, so an item of another
                            // type throws here.
                            if (item != null && (item as GroupEntity).id == safeId) {
                                position = i
                                break
                            }
                        }
                    }
                    if (position >= 0) {
                        adapter.notifyItemChanged(position)
                    }
                }
            }

// in: override fun run() {
            27 -> {
                val fragment = target as GroupListFragment
                val groups = payload as ArrayList<ChannelGroupItem>
                // Stores each group's list index as its display order, one DAO call per group, so
                // the first group gets order 0.
                for (i in groups.indices) {
                    val g = groups[i]
                    fragment.database.getGroupDao().updateDisplayOrder(i, g.id)
                    Log.v("GroupListFragment", "  -> (BG Save) Groupe ID: ${g.id} (${g.name}) nouvel ordre: $i")
                }
            }

// in: override fun run() {
            28 -> {
                val fragment = target as GroupVisibilityListFragment
                val filmDao = payload as FilmDaoImpl
                val parentalCodeId = fragment.parentalCodeId
                // hasPin is true only for a record that exists, has a non-blank pinCode and is
                // active; any exception while reading counts as no PIN.
                val hasPin = try {
                    val dao = filmDao.database
                    val pinCode = (dao as ParentalCodeDao).getParentalCode(parentalCodeId)
                    pinCode != null && !pinCode.pinCode.isNullOrBlank() && pinCode.isActive
                } catch (e: Exception) {
                    false
                }

                // The UI update is posted only while the fragment is added, since requireActivity
                // throws when it is not attached.
                if (fragment.isAdded) {
                    fragment.requireActivity().runOnUiThread(GroupVisibilityRunnable(fragment, hasPin, filmDao))
                }
            }

// in: override fun run() {
            else -> {
                // Any kind not matched above lands here: it shows the message as a long toast,
                // then finishes the activity; any target other than LoadingActivity fails the
                // cast.
                val activity = target as LoadingActivity
                val message = payload as String
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                activity.finish()
            }

// in: class body of UiActionRunnable
    constructor(activity: GlobalSearchActivity, recyclerView: RecyclerView) : this(recyclerView, activity, 21)
