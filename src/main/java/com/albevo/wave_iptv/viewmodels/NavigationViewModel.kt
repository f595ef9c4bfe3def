package com.albevo.wave_iptv.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class NavigationViewModel : ViewModel() {
    private val _destination = MutableLiveData<String>()
    /**
     * Callers get the mutable LiveData itself, so they can also set it.
     */
    val destination = _destination

    @Suppress("unused")
    private val _pendingDestination = MutableLiveData<String>()

    /** A channel of a group of a playlist that the guide is asked to show (deep link navigateTo=epg). */
    data class EpgTarget(val channelId: Int, val groupId: Long, val playlistId: Long)

    val epgTarget = MutableLiveData<EpgTarget?>()

    fun setEpgTarget(channelId: Int, groupId: Long, playlistId: Long) {
        epgTarget.value = EpgTarget(channelId, groupId, playlistId)
    }
}
