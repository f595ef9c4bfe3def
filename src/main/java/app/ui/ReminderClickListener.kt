package app.ui

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.myapp.wave.R
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.ReminderEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Instant
import org.threeten.bp.ZonedDateTime

/**
 * Listener pour les clics sur les boutons d'alarme/rappel pour un programme.
 */
class ReminderClickListener(
    private val fragment: EpgFragment,
    private val userId: Long,
    private val program: ProgramGuideSchedule?
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The program must be set before a click; a null program throws here.
        val prog = program!!
        // Ne pas permettre de créer un rappel pour un programme déjà passé
        if (prog.startsAtMillis <= System.currentTimeMillis()) {
            // requireContext throws on a detached fragment, so the toast is shown only while
            // attached.
            if (fragment.isAdded && fragment.context != null) {
                Toast.makeText(fragment.requireContext(), R.string.error_reminder_past_program, Toast.LENGTH_SHORT).show()
            }
        } else {
            val reminder = ReminderEntity().apply {
                this.userId = this@ReminderClickListener.userId
                this.contentType = "LIVE"
                // Lier le rappel à l'identifiant de la chaîne, sinon à celui du programme
                val progTv = prog.program as GuideChannel?
                this.contentId = progTv?.channel?.id ?: prog.id.toString()
                this.title = prog.displayTitle ?: "Programme TV"

                // Heure de début exprimée dans le fuseau du fragment
                val scheduledUtc = Instant.ofEpochMilli(prog.startsAtMillis)

                val localZoneId = fragment.zoneId
                this.scheduledAt = DateTimeUtils.toDate(ZonedDateTime.ofInstant(
                    scheduledUtc,
                    localZoneId
                ).toInstant())
                this.note = "D\u00e9but de : ${prog.displayTitle}"
                this.isActive = true
                this.isRecurring = false
            }

            // Scheduling runs on IO in the view's lifecycle scope, so it is cancelled if the view
            // is destroyed.
            fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                fragment.scheduleReminder(reminder, prog)
            }
        }
        // Details close in both branches, even when the reminder was refused.
        fragment.closeProgramDetails()
    }
}
