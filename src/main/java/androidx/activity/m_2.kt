/*
 * Pairs a target object b with an integer a_3, and run() casts b to the type that a_3 implies and
 * performs one small UI action on it. Value 20 asks the direct-URL text field for focus and logs
 * whether that worked; value 23 hides a loading-dots indicator. Each branch returns right after
 * its action.
 */
package androidx.activity


import androidx.work.impl.model.WorkSpec
import androidx.work.impl.model.WorkSpecDao
import androidx.work.impl.workers.ConstraintTrackingWorker

import com.myapp.wave.R
import com.albevo.wave_iptv.DirectUrlFragment
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.ui.views.PreviewDotsLoadingView


import java.util.ArrayList
import android.view.View




class m_2(@JvmField val b: Any?, @JvmField val a_3: Int) : Runnable {
    override fun run() {
        var isFavorite = false
        when (this.a_3) {
            20 -> {
                if ((b as DirectUrlFragment).editTextDirectUrl.requestFocus()) {
                    android.util.Log.d("DirectUrlFragment", "RequestFocus successful for editTextDirectUrl")
                } else {
                    android.util.Log.w("DirectUrlFragment", "RequestFocus FAILED for editTextDirectUrl")
                }
                return
            }
            23 -> {
                val indicator: android.view.View = b as PreviewDotsLoadingView
                indicator.visibility = View.GONE
                // Alpha is reset to fully opaque while the view is hidden, so a later show starts
                // from full opacity.
                indicator.alpha = 1.0f
                return
            }
        }
    }
}
