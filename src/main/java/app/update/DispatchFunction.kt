package app.update

import android.util.Log
import com.myapp.wave.R
import com.albevo.wave_iptv.FilmDetailsActivity
import app.ui.UiActionRunnable
import java.util.function.Function

/**
 * Routes apply() by kind. The target and argument must have the types that kind casts to, or
 * apply() throws ClassCastException.
 */
class DispatchFunction(val target: Any, val kind: Int) : Function<Any?, Any?> {
    override fun apply(argument: Any?): Any? {
        when (kind) {
            1 -> {
                return (target as (Any?) -> List<*>)(argument)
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
        }
        return null
    }
}
