package app.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import com.myapp.wave.R
import com.albevo.wave_iptv.SplashActivity
import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity

/**
 * Click listener whose behaviour is chosen by [action]; [host] and [payload] are the objects that action works on.
 */
class ActionClickListener3(val host: Any, val payload: Any, val action: Int) : View.OnClickListener {
    /**
     * Each branch casts host and payload without checking, so an action number paired with the
     * wrong object types throws ClassCastException. Any action not listed falls through to the
     * group-click case.
     */
    override fun onClick(view: View?) {
        when (action) {
            9 -> {
                val activity = host as SplashActivity
                // The flag is stored before startup continues, so the recommendation dialog is not
                // shown again.
                activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("tv_recommendation_shown", true).apply()
                (payload as Dialog).dismiss()
                activity.continueStartup(false)
            }

            17 -> {
                val activity = host as PremiumTrialPresentationActivity
                (payload as androidx.appcompat.app.AlertDialog).dismiss()
                activity.finish()
            }

        }
    }
}
