/*
 * Adapts several callbacks to a java.util.function.Function, with kind choosing the behaviour.
 * Kind 1 hands the argument to a Kotlin lambda and returns its list. Kinds 3, 6 and 8 cast the
 * argument to a Throwable, log it and queue a follow-up action on the target activity's UI side,
 * then return null. Any unmatched kind also returns null.
 */
package app.update

import android.util.Log
import com.myapp.wave.R
import com.albevo.wave_iptv.FilmDetailsActivity
import app.ui.UiActionRunnable
import java.util.function.Function
import com.albevo.wave_iptv.VideoPlayerActivity
import app.ui.PlayerActionTask
import com.albevo.wave_iptv.SerieDetailsActivity
import app.ui.SerieDetailsTask

class DispatchFunction(val target: Any, val kind: Int) : Function<Any?, Any?> {
    override fun apply(argument: Any?): Any? {
        when (kind) {
            1 -> {
                // The cast is unchecked, so a target of the wrong type fails here with
                // ClassCastException rather than when the object is built.
                return (target as (Any?) -> List<*>)(argument)
            }
            3 -> {
                val th = argument as Throwable
                val activity = target as FilmDetailsActivity
                Log.e("FilmDetailsActivity", "Erreur finale lors du chargement Progression/Favoris film", th)
                activity.handler.post(UiActionRunnable(activity, th, 11))
                return null
            }
            6 -> {
                val th = argument as Throwable
                val activity = target as SerieDetailsActivity
                Log.e("SerieDetailsActivity", "loadEpisodesAndProgressAsync (UI) - Erreur exécution combinée", th)
                activity.runOnUiThread(SerieDetailsTask(activity, 2))
                return null
            }
            8 -> {
                val th = argument as Throwable
                val activity = target as VideoPlayerActivity
                Log.e("VideoPlayerActivity", "Erreur lors de la réauthentification", th)
                activity.runOnUiThread(PlayerActionTask(activity, 22))
                return null
            }
        }
        return null
    }
}
