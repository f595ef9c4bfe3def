package app.update

import android.util.Log
import com.myapp.wave.R
import com.albevo.wave_iptv.FilmDetailsActivity
import com.albevo.wave_iptv.LoadingActivity
import com.albevo.wave_iptv.SerieDetailsActivity
import com.albevo.wave_iptv.UpdateService
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.onboarding.AppIntroActivity
import app.ui.GlobalSearchAdapter
import app.ui.PlayerActionTask
import app.ui.SearchUpdateRunnable
import app.ui.SerieDetailsTask
import app.ui.TaskRunner
import app.ui.UiActionRunnable
import flow.FlowResult
import java.util.function.Function

/**
 * Routes apply() by kind. The target and argument must have the types that kind casts to, or
 * apply() throws ClassCastException.
 */
class DispatchFunction(val target: Any, val kind: Int) : Function<Any?, Any?> {
    override fun apply(argument: Any?): Any? {
        when (kind) {
            0 -> {
                // Kinds 0 and 7 take a Long id and return the channels for the holder's own user
                // or account and playlist.
                val id = argument as Long
                val importer = target as ContentImporter
                val dao = importer.database.getChaineTVDao()
                return dao.getChannels(importer.userId, importer.playlistId, id)
            }
            1 -> {
                return (target as (Any?) -> List<*>)(argument)
            }
            2 -> {
                return (target as (Any?) -> FlowResult)(argument)
            }
            3 -> {
                // The Throwable kinds (3 to 6, 8 and else) only report the failure and always
                // return null.
                val th = argument as Throwable
                val activity = target as FilmDetailsActivity
                Log.e("FilmDetailsActivity", "Erreur finale lors du chargement Progression/Favoris film", th)
                // The UI update is posted to the activity's handler rather than run here.
                activity.handler.post(UiActionRunnable(activity, th, 11))
                return null
            }
            4 -> {
                val th = argument as Throwable
                val adapter = target as GlobalSearchAdapter
                // A failed search still counts as finished, so the counter drops and loading
                // clears before the refresh is posted.
                adapter.pendingCount--
                adapter.loading = false
                adapter.handler.post(SearchUpdateRunnable(adapter, 0))
                return null
            }
            5 -> {
                val th = argument as Throwable
                val activity = target as LoadingActivity
                activity.showError(activity.getString(R.string.error_chargement))
                return null
            }
            6 -> {
                val th = argument as Throwable
                val activity = target as SerieDetailsActivity
                Log.e("SerieDetailsActivity", "loadEpisodesAndProgressAsync (UI) - Erreur exécution combinée", th)
                activity.runOnUiThread(SerieDetailsTask(activity, 2))
                return null
            }
            7 -> {
                val id = argument as Long
                val service = target as UpdateService
                return service.database.getChaineTVDao().getChannels(service.userId, service.playlistId, id)
            }
            8 -> {
                val th = argument as Throwable
                val activity = target as VideoPlayerActivity
                Log.e("VideoPlayerActivity", "Erreur lors de la réauthentification", th)
                activity.runOnUiThread(PlayerActionTask(activity, 22))
                return null
            }
            else -> {
                val th = argument as Throwable
                val activity = target as AppIntroActivity
                activity.runOnUiThread(app.onboarding.OnboardingTaskRunner(activity, th, 12))
                return null
            }
        }
    }
}
