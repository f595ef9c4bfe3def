// Part 2 of app.iptv.util.ObjectHolder (src/main/java/app/iptv/util/ObjectHolder.kt), kept pending: the roles
// whose callers can't compile yet. Kind 10 (UpdateService's M3U update progress, `ObjectHolder(service,
// BooleanArray, 10)`) needs UpdateService.updateProgress/isCancelled and the updater's progress interface; the
// FilmsActivity history-access role (an AccessCallback: retry/onCancel) needs access.AccessCallback and the
// FilmsActivity members it sets. Move these members into ObjectHolder.kt (with the interfaces) once they compile.
package app.iptv.util

import access.AccessCallback
import android.util.Log
import android.view.View
import com.albevo.wave_iptv.FilmsActivity

class ObjectHolder : UpdateCallback, AccessCallback {
    /**
     * lastFocusedView is set before requestFocus, and a null primary throws there.
     */
    override fun retry() { val context = secondary as FilmsActivity; Log.d("FadeMove", "🔄 Click sur Historique - Accès accordé - Adaptateur actuel: ".plus(if (context.recyclerView.adapter === context.mainAdapter) "adapter principal" else if (context.recyclerView.adapter === context.historyAdapter) "historyAdapter" else "inconnu")); context.currentCategory = "all"; context.refreshContent(); val focused = primary as View?; context.lastFocusedView = focused; focused!!.requestFocus(); context.isHistoryMode = true; context.isFilterActive = false; context.setHistorySelected(true); context.categoryContainer?.visibility = View.GONE; context.historyContainer?.visibility = View.VISIBLE }
    /**
     * Slot 0 of the shared array records the flag. Progress is reported only when the flag is
     * false, at 95, with a fallback text when message is null.
     */
    override fun error(message: String?, showConfigButton: Boolean) { (primary as BooleanArray)[0] = showConfigButton; if (!showConfigButton) { val service = secondary as UpdateService; service.updateProgress(95, message ?: service.getString(R.string.update_error_invalid_playlist)) } }
    /**
     * Reported progress never exceeds 95, however high the input.
     */
    override fun onProgress(progress: Int, status: String?) { val limited = Math.min(progress, 95); (secondary as UpdateService).updateProgress(limited, status) }
    override fun isCancelled(): Boolean = (secondary as UpdateService).isCancelled()
    override fun onCancel() {}
}
