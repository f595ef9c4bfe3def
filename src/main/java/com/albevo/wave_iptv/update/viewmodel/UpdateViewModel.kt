/*
 * Bridges the update repository's state to the screens. Its state flow is mirrored into two
 * LiveData fields and a shared flow from construction on. onUpdateStatus builds the playlist
 * settings' per-category UpdateState from a repository status plus the service's IPTVPrefs keys. A
 * listener registered at construction reruns it on each such key change, and onCleared removes the
 * listener and unbinds the repository's service.
 */
package com.albevo.wave_iptv.update.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import db.UpdateRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import model.ContentType
import model.UpdateError
import model.UpdateState
import model.UpdateStatus
import settings.ErrorEvent
import settings.PlaylistSettingsEvent
import settings.RefreshEvent
import settings.UpdateResultEvent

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

        viewModelScope.launch {
            stateFlow.collect { state -> _status.postValue(state) }
        }
        viewModelScope.launch {
            stateFlow.collect { state -> _progress.postValue(state) }
        }
    }

    private val _events = MutableSharedFlow<Any?>()
    val events = _events.asSharedFlow()

    init {
        viewModelScope.launch {
            stateFlow.collect { state -> _events.emit(state) }
        }
        // events has no replay or buffer, so this collector only gets states emitted after it
        // subscribes, and each of them reaches _status both here and from the first init block.
        viewModelScope.launch {
            events.collect { event -> _status.postValue(event) }
        }
    }

    override fun onCleared() {
        // SharedPreferences keeps only a weak reference to its listeners, which is why the
        // listener lives in a field; unregistering needs that same instance.
        getApplication<Application>().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(contentReports)
        // unbindService throws when nothing is bound, so the flag is checked and then cleared to
        // keep a later call from unbinding twice.
        if (repository.isBound) {
            repository.context.unbindService(repository.serviceConnection)
            repository.isBound = false
            Log.d("UpdateRepository", "Service délié et callback supprimé")
        }
    }

    private val _updateState = MutableStateFlow(UpdateState())

    /** The playlist settings' view of the update; viewmodel.UpdateStateCollector fills it from [stateFlow]. */
    @JvmField val updateState: StateFlow<UpdateState> = _updateState
    @JvmField val uiState = MutableLiveData<UpdateState>()

    /** One-off messages; each is set and then cleared, so a screen that comes back later does not get it again. */
    @JvmField val updateEvents = MutableLiveData<PlaylistSettingsEvent?>()

    /** Each per-content report of the service (its broadcasts are thinned out, these are not) updates the rows. */
    private val contentReports = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && key.startsWith("last_update_content_")) onUpdateStatus(repository.updateState.value)
    }.also { application.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(it) }

    /**
     * One status of the update service as the playlist settings show it: the categories the run
     * takes (the stored content choices), each category's count, status and end from the service's
     * per-content progress (IPTVPrefs last_update_content_*), and a message when a run ends.
     */
    fun onUpdateStatus(status: UpdateRepository.UpdateStatus) {
        val prefs = getApplication<Application>().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
        val last = _updateState.value
        // A new run (this status updating, the last one not) starts from empty maps; otherwise the
        // previous rows carry over, so a finished run keeps its counts on screen.
        val counts = HashMap(if (last.isRunning || !status.isUpdating) last.categoryProgress else emptyMap())
        val texts = HashMap(if (last.isRunning || !status.isUpdating) last.categoryStatus else emptyMap())
        val done = HashMap(if (last.isRunning || !status.isUpdating) last.categoryDone else emptyMap())
        // null when the stored key is missing or matches no ContentType; then no row changes.
        val type = ContentType.values().firstOrNull { it.key == prefs.getString("last_update_content_type", null) }
        if (status.isUpdating && type != null) {
            counts[type] = prefs.getInt("last_update_content_current", -1)
            texts[type] = prefs.getString("last_update_content_status", "") ?: ""
            done[type] = prefs.getBoolean("last_update_content_completed", false)
        }
        // An updating status gives RUNNING. A stopped status after a stopped one keeps the old
        // phase, so a repeated idle status leaves COMPLETED or FAILED as is. Only the
        // running-to-stopped step picks COMPLETED or FAILED from success.
        val phase = when {
            status.isUpdating -> UpdateStatus.RUNNING
            !last.isRunning -> last.phase
            status.success -> UpdateStatus.COMPLETED
            else -> UpdateStatus.FAILED
        }
        // A content type counts as enabled unless its update_<key> preference is false.
        val enabled = ContentType.values().associateWith { prefs.getBoolean("update_" + it.key, true) }
        val state = UpdateState(status.isUpdating, status.status, status.progress, phase, null, enabled, counts, texts, done)
        _updateState.value = state
        // LiveData.value must be set on the main thread, which is where SharedPreferences runs
        // change listeners.
        uiState.value = state
        // Events fire only on the running-to-stopped step: success sends the result text and then
        // a refresh, and failure sends one error.
        if (last.isRunning && !status.isUpdating) {
            val events = if (status.success) listOf(UpdateResultEvent(status.status), RefreshEvent)
            else listOf(ErrorEvent(UpdateError(status.status, false)))
            for (event in events) {
                updateEvents.value = event
                // Observers also receive each null and must skip it.
                updateEvents.value = null
            }
        }
    }
}
