package com.albevo.wave_iptv.update.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import db.UpdateRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: UpdateRepository = UpdateRepository.getInstance(application)

    val stateFlow = repository.updateState

    private val _status = MutableLiveData<Any?>()
    val status = _status

    private val _progress = MutableLiveData<Any?>()
    val progress = _progress

    init {
        Log.d("UpdateViewModel", "UpdateViewModel créé avec repository: $repository")
        Log.d("UpdateViewModel", "État initial: ${stateFlow.value}")

        // Both LiveData mirror every repository state; postValue keeps only the latest value if
        // several arrive before the main thread runs.
        viewModelScope.launch {
            stateFlow.collect { state -> _status.postValue(state) }
        }
        viewModelScope.launch {
            stateFlow.collect { state -> _progress.postValue(state) }
        }
    }

    /**
     * Declared before the second init block because initializers run in textual order and that
     * block collects events.
     */
    private val _events = MutableSharedFlow<Any?>()
    val events = _events.asSharedFlow()

    init {
        viewModelScope.launch {
            // With no replay, a state emitted while events has no collector is lost.
            stateFlow.collect { state -> _events.emit(state) }
        }
        viewModelScope.launch {
            events.collect { event -> _status.postValue(event) }
        }
    }

    override fun onCleared() {
        // The flag is cleared so the same connection is never unbound twice.
        if (repository.isBound) {
            repository.context.unbindService(repository.serviceConnection)
            repository.isBound = false
            Log.d("UpdateRepository", "Service délié et callback supprimé")
        }
    }
}
