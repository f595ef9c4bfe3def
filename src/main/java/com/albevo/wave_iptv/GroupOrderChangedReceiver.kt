/*
 * Applies broadcast events to one EpgFragment instance by reading and changing its fields and
 * calling its load methods. One set of events tracks an EPG update in progress: while the matching
 * playlist is updating, a reload can be parked in pendingReload/pendingReloadDate, and it runs
 * when the update ends. Other events report the end of an EPG update, group and channel changes,
 * and requests to preload a group's guide. The action checks are separate blocks run in sequence,
 * not one chain. So a channel-metadata action goes through both the group block and the metadata
 * block. A null intent or action matches none of them.
 */
package com.albevo.wave_iptv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.lifecycleScope
import app.ui.ChannelCache
import app.ui.EpgFragmentTask
import app.EpgScreenState
import app.ui.EpgViewMode
import app.ui.RefreshChannelCache
import com.myapp.wave.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDate as ProgramDate

/**
 * BroadcastReceiver pour les événements EPG (mise à jour, préchargement)
 * et les changements de groupes et de chaînes.
 *
 * Écoute :
 * - ACTION_EPG_UPDATE_IN_PROGRESS / ACTION_EPG_UPDATED : suivi de la mise à jour EPG en cours
 * - ACTION_PRELOAD_EPG : préchargement anticipé des données EPG
 * - ACTION_GROUP_NAME_CHANGED / ACTION_FAVORITES_ORDER_CHANGED / etc : changements de groupes
 */
class GroupOrderChangedReceiver(
    private val epgFragment: EpgFragment
) : BroadcastReceiver() {

    /**
     * Blocks run in this order: EPG progress or EPG updated, then group actions, then channel
     * metadata, then preload.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        val fragment = epgFragment
        // --- Traitement des événements EPG ---
        if (intent?.action == "com.albevo.wave_iptv.ACTION_EPG_UPDATE_IN_PROGRESS") {
            // -1 stands for an unknown playlist here, and an unknown id on either side lets the
            // event through. Example: updating 5 with current 7 is ignored, while updating -1 with
            // current 7 is handled.
            val updatingPlaylistId = intent?.getLongExtra("extra_epg_playlist_id", -1L) ?: -1L
            val currentPlaylistId = fragment.sessionManager.getCurrentPlaylistId()

            // Ignorer les mises à jour d'une autre playlist
            if (updatingPlaylistId == -1L || currentPlaylistId == -1L || updatingPlaylistId == currentPlaylistId) {
                // A missing extra reads as false, so it is treated as the end of an update.
                val isUpdateActive = intent?.getBooleanExtra("extra_epg_update_active", false) ?: false
                if (isUpdateActive) {
                    // Mettre à jour le flag
                    if (!fragment.isEpgUpdating) {
                        // Only the first "active" event changes state; repeated active broadcasts
                        // skip this block.
                        fragment.isEpgUpdating = true
                        fragment.showUpdateView(true)

                        // Any failure reading the grid counts as an empty list, which leads to the
                        // loading screen.
                        val channelListHasItems = try {
                            fragment.epgGrid.channels.isEmpty() == false
                        } catch (e: Exception) {
                            false
                        }

                        // The loading state replaces the screen only when there is nothing to
                        // show; channels already on screen stay visible under the update view.
                        if (!channelListHasItems) {
                            fragment.showScreenState(EpgScreenState.LOADING)
                        }
                    }
                } else {
                    // The update view is hidden only if it was shown, but the UI task below is
                    // posted on every end-of-update event.
                    val wasUpdating = fragment.isEpgUpdating
                    fragment.isEpgUpdating = false
                    if (wasUpdating) fragment.showUpdateView(false)

                    // Rafraîchir l'UI
                    fragment.activity?.runOnUiThread(EpgFragmentTask(11, fragment))

                    // Recharger la date mise en attente pendant la mise à jour
                    if (fragment.pendingReload) {
                        // Picks the parked date, then the selected date, then today. The flags are
                        // cleared before loadEpg, so the parked reload runs once.
                        val targetDate = fragment.pendingReloadDate ?: fragment.selectedDate ?: ProgramDate.now()
                        fragment.pendingReload = false
                        fragment.pendingReloadDate = null
                        fragment.loadEpg(targetDate!!)
                    }
                }
            }
        } else if (intent?.action == "com.albevo.wave_iptv.ACTION_EPG_UPDATED") {
            // Mise à jour EPG terminée - rafraîchir uniquement les données
            try {
                // Unlike the progress event, -1 is not a wildcard here: only an exact match
                // refreshes. A missing extra still matches when the current id is also -1.
                val updatedPlaylistId = intent.getLongExtra("extra_epg_playlist_id", -1L)
                val currentPlaylistId = fragment.sessionManager.getCurrentPlaylistId()

                if (updatedPlaylistId == currentPlaylistId) {
                    // Clears any parked reload, since the refresh launched below replaces it.
                    fragment.isEpgUpdating = false
                    fragment.pendingReload = false
                    fragment.pendingReloadDate = null
                    fragment.activity?.runOnUiThread(EpgFragmentTask(11, fragment))

                    // Fragment state is captured now and passed by value to RefreshChannelCache,
                    // so later changes to the fragment do not reach this refresh.
                    val switchGroupId = fragment.currentGroupId
                    val switchDate = fragment.selectedDate
                    val isEpgMode = fragment.viewMode == EpgViewMode.EPG
                    // If the grid can't be read, the current time is used as the initial time.
                    val triggerInitialTime = try {
                        fragment.epgGrid.initialTime
                    } catch (e: Exception) {
                        System.currentTimeMillis()
                    }
                    val fromFresh = fragment.searchText
                    // Falls back to "not focused" if the list view cannot be reached.
                    val listFocused = try {
                        fragment.channelListView().hasFocus()
                    } catch (e: Exception) {
                        false
                    }
                    val isSearchExecuted = fragment.isSearchActive
                    // Falls back to no saved group if the restore target cannot be read.
                    val savedGroupId = try {
                        fragment.restoreTarget?.groupId
                    } catch (e: Exception) {
                        null
                    }

                    // Tied to the view lifecycle, so the refresh is cancelled when the view is
                    // destroyed. Reading viewLifecycleOwner with no view throws, and the catch
                    // below logs it.
                    fragment.viewLifecycleOwner.lifecycleScope.launch(
                        block = RefreshChannelCache(
                            epgFragment,
                            switchGroupId,
                            isSearchExecuted,
                            savedGroupId,
                            switchDate,
                            isEpgMode,
                            triggerInitialTime,
                            listFocused,
                            fromFresh
                        )
                    )
                }
            } catch (e: Exception) {
                // Logged under the fragment's tag, not this receiver's.
                Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur traitement ACTION_EPG_UPDATED", e)
            }
        }

        // --- Traitement des changements de noms/ordres de groupes ---
        val allowedGroupActions = setOf(
            "com.albevo.wave_iptv.ACTION_GROUP_NAME_CHANGED",
            "com.albevo.wave_iptv.ACTION_FAVORITES_ORDER_CHANGED",
            "com.albevo.wave_iptv.ACTION_CHANNEL_METADATA_CHANGED",
            "com.albevo.wave_iptv.ACTION_GROUP_VISIBILITY_CHANGED",
            "com.albevo.wave_iptv.ACTION_GROUP_ORDER_CHANGED"
        )

        // A null action is not in the set, so this block is skipped.
        if (intent?.action in allowedGroupActions) {
            // Runs for each of the five actions, including channel metadata, before the metadata
            // block below.
            fragment.reloadGroups()

            if (fragment.favoritesEnabled) {
                // The favourites group is recognised by comparing its localized display name, not
                // its id.
                val favorisName = fragment.getString(R.string.favoris)

                val isOnFavorisGroup = fragment.currentGroupName == favorisName

                if (isOnFavorisGroup) {
                    val targetDate = fragment.selectedDate
                    // Channels are refreshed only while the favourites group is on screen; other
                    // groups get only the group reload above.
                    fragment.refreshGroupChannels(targetDate, false)
                }
            }
        }

        // Traitement spécifique du changement de métadonnées de chaîne
        if (intent?.action == "com.albevo.wave_iptv.ACTION_CHANNEL_METADATA_CHANGED") {
            // Missing extras read as -1, which the checks below reject.
            val playlistId = intent?.getLongExtra("extra_playlist_id", -1L) ?: -1L
            val groupId = intent?.getLongExtra("extra_group_id", -1L) ?: -1L

            val currentPlaylistId = fragment.sessionManager.getCurrentPlaylistId()
            // Requires the current playlist and a positive group id; a group id of -1 or 0 stops
            // here.
            if (playlistId == currentPlaylistId && groupId > 0) {
                val currentGroupId = fragment.currentGroupId

                // Changes to groups not on screen are ignored.
                if (groupId == currentGroupId) {
                    // Recharger le cache pour toutes les prochaines ouvertures de l'EPG
                    CoroutineScope(Dispatchers.IO).launch(block = RefreshChannelCache(fragment))

                    // The cache refresh above runs on a separate IO coroutine not tied to any
                    // lifecycle, and this reload does not wait for it.
                    when (fragment.viewMode) {
                        // Reloads the selected date for the current view mode; any other mode only
                        // gets the cache refresh.
                        EpgViewMode.EPG -> fragment.loadEpg(fragment.selectedDate)
                        EpgViewMode.BROADCAST -> fragment.loadBroadcastForGroup(fragment.currentGroupId, fragment.selectedDate)
                        else -> {}
                    }
                }
            }
        }

        // --- Traitement des préchargements EPG ---
        if (intent?.action == "com.albevo.wave_iptv.ACTION_PRELOAD_EPG") {
            // Any exception in the preload is caught and logged, so it never propagates out of
            // onReceive.
            try {
                // Missing extras read as -1. The check below needs a positive playlist but lets
                // any non-zero group through, so group -1 passes and 0 does not.
                val playlistId = intent.getLongExtra("extra_playlist_id", -1L)
                val groupId = intent.getLongExtra("extra_group_id", -1L)
                val channelIdStr = intent.getStringExtra("extra_channel_id")

                // Précharger uniquement si données valides
                if (playlistId > 0 && groupId != 0L) {
                    // The resolved id, not the raw extra, is used for every call below.
                    val actualGroupId = fragment.resolveGroupId(groupId)

                    // Cache les IDs et groupe
                    fragment.setSelectedGroupId(if (actualGroupId == fragment.allChannelsGroupId) -1L else actualGroupId)
                    // The fragment stores the all-channels group as -1, while ChannelCache always
                    // gets the resolved id.
                    ChannelCache.setCurrentGroupId(actualGroupId)

                    // Cache l'ID de chaîne spécifique
                    channelIdStr?.let { idStr ->
                        if (idStr.isNotBlank()) {
                            // Blank ids are skipped. A non-numeric id is still cached, but no
                            // pending scroll is set for it.
                            ChannelCache.setCurrentChannelId(idStr)

                            // Scroller vers la chaîne dès qu'elle est chargée
                            idStr.toIntOrNull()?.let { fragment.pendingScrollChannelId = it }
                        }
                    }

                    // Lancer le chargement EPG
                    fragment.startEpgLoad(channelIdStr, "broadcast", actualGroupId, playlistId)
                    // The mode switch happens after the load request, with the same "broadcast"
                    // label passed to startEpgLoad.
                    fragment.switchMode("broadcast")

                    // Charger aussi les programmes du jour actuel
                    val today = ProgramDate.now()
                    // Always loads today's programs, whatever date is selected in the fragment.
                    fragment.loadPrograms(playlistId, actualGroupId, today)
                }

                // Logged whether or not the extras passed the check above.
                Log.d("com.albevo.wave_iptv.EpgFragment", "[EPG-Preload] Received ACTION_PRELOAD_EPG: playlist=$playlistId, group=$groupId, channelIdStr=$channelIdStr")
            } catch (e: Exception) {
                // The error is logged and the receiver returns normally.
                Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur traitement ACTION_PRELOAD_EPG", e)
            }
        }
    }
}
