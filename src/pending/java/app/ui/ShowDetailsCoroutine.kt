/*
 * Opens a program details dialog for a stream, preferring data from the channel record over values
 * the caller captured earlier. The channel is looked up on Dispatchers.IO, but only when the
 * session has both a user and a playlist and the stream id is numeric. When found, the channel's
 * name and catch-up flag are used; otherwise the values held in the two Ref holders are. The
 * dialog is shown only while the fragment is attached, and a failure to show it is logged and
 * reported with a toast.
 */
package app.ui

import android.util.Log
import android.widget.Toast
import com.myapp.wave.R
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment
import details.ViewState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showDetailsCoroutine(
    fragment: EpgFragment,
    streamId: String,
    defaultIsCatchupEnabled: Ref.BooleanRef,
    defaultChannelName: Ref.ObjectRef<*>,
    parsedInfo: ProgramGuideSchedule,
    startTime: Long,
    endTime: Long,
    isTimeshift: Boolean
) {
    var channel: ChaineTVEntity? = null
    val userId = fragment.sessionManager.userId
    val playlistId = fragment.sessionManager.playlistId
    // -1 in either session id means there is no active user or playlist, so the lookup is skipped
    // and channel stays null.
    if (userId != -1L && playlistId != -1L) {
        // A stream id of "1234" becomes 1234 for the query. A value such as "abc" gives null, and
        // the defaults are used instead.
        val parsed = streamId.toIntOrNull()
        if (parsed != null) {
            channel = withContext(Dispatchers.IO) {
                ProgramQueryCoroutine(userId, playlistId, fragment, parsed)
            }
        }
    }
    val originalChannelId: String?
    val isDetailsCatchupEnabled: Boolean
    if (channel != null) {
        // The channel's name is what is passed on as the original channel id.
        originalChannelId = channel.name
        isDetailsCatchupEnabled = channel.isCatchupEnabled()
    } else {
        androidx.media3.transformer.i_2.u(
            "handleDetailsAction - Impossible de récupérer ChaineTVEntity pour streamId ",
            streamId,
            ". Utilisation des valeurs initiales (probablement incorrectes pour timeshift).",
            "com.albevo.wave_iptv.EpgFragment"
        )
        // These Ref holders carry values the caller set before launching this coroutine.
        isDetailsCatchupEnabled = defaultIsCatchupEnabled.element
        originalChannelId = defaultChannelName.element as String?
    }
    // The dialog needs an attached fragment; when it is detached, this only logs and shows
    // nothing.
    if (!fragment.isAdded || fragment.childFragmentManager == null) {
        Log.w(
            "com.albevo.wave_iptv.EpgFragment",
            "handleDetailsAction - Fragment non attaché ou childFragmentManager null au moment d'afficher le dialogue depuis la coroutine."
        )
    } else {
        try {
            // The logo comes from the parsed schedule first and the channel second. The same
            // catch-up flag fills both of the last two parameters.
            val dialogFragment = ViewState.newInstance(
                parsedInfo.displayTitle,
                parsedInfo.program?.name,
                startTime,
                endTime,
                parsedInfo.channelLogoUrl ?: channel?.logoUrl,
                parsedInfo.videoUrl,
                streamId,
                originalChannelId,
                isTimeshift,
                isDetailsCatchupEnabled,
                isDetailsCatchupEnabled
            )
            // FragmentManager.show can throw IllegalStateException, for example after the
            // fragment's state has been saved, which the catch below handles.
            dialogFragment.show(fragment.childFragmentManager, "ProgramDetailsDialog")
        } catch (e: IllegalStateException) {
            Log.e(
                "com.albevo.wave_iptv.EpgFragment",
                "Erreur lors de l'affichage du dialogue (depuis coroutine)",
                e
            )
            // fragment.context is read without a null check.
            Toast.makeText(
                fragment.context,
                fragment.getString(R.string.toast_impossible_dafficher_les_details_pour_le_moment),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
