package viewmodel

import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * The playlist settings' collection of the update state, launched in the view model's scope: every
 * status of the update repository goes to UpdateViewModel.onUpdateStatus until the scope ends.
 */
class UpdateStateCollector(private val viewModel: UpdateViewModel, @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.stateFlow.collect { viewModel.onUpdateStatus(it) }
    }
}
