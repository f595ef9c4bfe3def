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
}
