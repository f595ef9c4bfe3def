/*
 * Opens FilmsActivity from the EPG fragment; when a group is given, extras ask it to start on that
 * group's original name as series content.
 */
package app.ui

import android.content.Intent
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.entity.GroupEntity

class OpenSeriesAction(
    private val fragment: EpgFragment,
    private val group: GroupEntity?
) {
    suspend fun run() {
        // A detached fragment has no context, so nothing is launched.
        val ctx = fragment.context ?: return
        val intent = Intent(ctx, FilmsActivity::class.java)
        group?.let { g ->
            intent.putExtra("initialGroup", g.originalName)
            intent.putExtra("initialContentType", "series")
        }
        fragment.startActivity(intent)
    }
}
