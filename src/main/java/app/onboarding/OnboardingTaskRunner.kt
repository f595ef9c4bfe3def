package app.onboarding

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.myapp.wave.R
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.entity.PlaylistEntity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The onboarding's small steps, picked by kind (the numbers its callers pass): 11 restores a backup
 * and 14 ends it, 12 reports a short link that could not be resolved, 13 and 15 end a cloud import,
 * 16 closes the content summary, 17 ends an import with the naming and first-profile dialogs, 23
 * counts playlists, 24 shows the per-type progress of the loading modal, 26 focuses Next.
 */
class OnboardingTaskRunner(@JvmField val target: Any?, @JvmField val argument: Any?, @JvmField val kind: Int) : Runnable {
    @JvmField var extra: Any? = null

    constructor(target: Any?, argument: Any?, extra: Any?, kind: Int) : this(target, argument, kind) {
        this.extra = extra
    }

    override fun run() {
        when (kind) {
            23 -> {
                val database: AppDatabase =
                    target as AppDatabase
                val hasProfiles: AtomicBoolean =
                    argument as AtomicBoolean
                val latch: CountDownLatch =
                    extra as CountDownLatch

                try {
                    // On failure hasProfiles keeps its earlier value. countDown sits in finally,
                    // so a waiting thread is released even when the count throws.
                    hasProfiles.set(database.getPlaylistDao().countPlaylists() > 0)
                } catch (e: Exception) {
                    Log.w("OnboardingPreferences", "Synchronous playlist count failed", e)
                } finally {
                    latch.countDown()
                }
            }
            24 -> {
                val overlay = target as FrameLayout
                // Missing views are skipped. The spinner and message are hidden, and the parallel
                // progress section is shown.
                overlay.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                overlay.findViewById<TextView>(R.id.loadingMessage)?.visibility = View.GONE
                overlay.findViewById<View>(R.id.parallelProgressSection)?.visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    companion object {
        /** The avatars offered for the first profile, as AddEditProfileViewModel lists them. */
        @JvmField
        val AVATARS = intArrayOf(R.drawable.profil6, R.drawable.profil8, R.drawable.profil9, R.drawable.profil10, R.drawable.profil11,
            R.drawable.profil12, R.drawable.profil13, R.drawable.profil14, R.drawable.profil15, R.drawable.profil16,
            R.drawable.profil17, R.drawable.profil18, R.drawable.profil20, R.drawable.profil21, R.drawable.profil22,
            R.drawable.profil23, R.drawable.profil1, R.drawable.profil2, R.drawable.profil3, R.drawable.profil4, R.drawable.profil5)
    }
}
