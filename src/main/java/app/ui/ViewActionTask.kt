package app.ui




import com.myapp.wave.R
import com.albevo.wave_iptv.SplashActivity
import android.content.Context
import androidx.room.Room
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.UpdateService
import java.util.concurrent.CountDownLatch



/**
 * Runs one of several UI or background actions, chosen by [kind], on [target] with [argument].
 */
class ViewActionTask(
    private val target: Any,
    private val argument: Any,
    private val kind: Int
) : Runnable {
    /**
     * Each kind expects its own target and argument types, and every branch casts both, so a
     * mismatched pairing throws ClassCastException at the cast.
     */
    override fun run() {
        when (kind) {
            16 -> {
                val activity = target as SplashActivity
                activity.showMessage(null, argument as String)
            }
            17 -> {
                val updateService = target as UpdateService
                val latch = argument as CountDownLatch
                try {
                    // Failures on the previous instance are ignored, so a new instance is still
                    // built.
                    if (updateService.database != null) {
                        try {
                            updateService.database!!.close()
                        } catch (e: Exception) { }
                    }
                    val builder = Room.databaseBuilder(updateService.applicationContext, AppDatabase::class.java, "iptv_database")
                    updateService.database = builder.build()
                    val editor = updateService.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
                    // The initialized flag is written only if the build above succeeded; any
                    // exception skips it and is swallowed.
                    editor.putBoolean("database_initialized", true)
                    UpdateService.commitPreferences(editor)
                } catch (e: Exception) {
                } finally {
                    // The countdown sits in finally, so a waiting thread is always released, even
                    // when building the database throws.
                    latch.countDown()
                }
            }
        }
    }
}
