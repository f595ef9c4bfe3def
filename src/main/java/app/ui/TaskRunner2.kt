/*
 * Runs one of several small UI jobs, picked by taskId. Each branch casts target, data and payload
 * to the types it expects and calls into the matching screen. The three untyped fields are set
 * once in the constructor and only read in run. A caller must therefore pair each task id with
 * arguments of exactly the types that branch casts to, or run throws ClassCastException. Branch 12
 * decides where splash start-up goes, and branch 14 picks a subtitle track on the video player
 * from a ranked list of language sets.
 */
package app.ui

import androidx.appcompat.app.AlertDialog

import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.myapp.wave.R
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.M3ULoadingActivity
import android.widget.Toast
import com.albevo.wave_iptv.SplashActivity
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.entity.PlaylistEntity
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import app.data.SessionManager2
import app.data.SessionState
import java.util.Arrays
import kotlin.jvm.internal.Ref
import android.text.TextUtils
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.albevo.wave_iptv.VideoPlayerActivity
import com.google.common.collect.ImmutableList
import androidx.core.util.Pair

/**
 * Holds a task id and three untyped arguments whose meaning depends entirely on taskId. As a
 * Runnable it can be handed to anything that accepts one.
 */
class TaskRunner2(val target: Any?, val data: Any?, val payload: Any?, val taskId: Int) :
    Runnable {

    /**
     * Takes the id first and reorders the arguments before delegating to the primary constructor.
     * payload must be a String or null here.
     */
    constructor(taskId: Int, target: Any?, data: Any?, payload: String?) : this(target, data, payload, taskId)

    /**
     * The when has no else branch, so a taskId not listed below does nothing.
     */
    override fun run() {
        when (taskId) {
            2 -> {
                // Task 2 opens a group on the films screen. target must be FilmsActivity, data a
                // GroupEntity, and payload a logo URL String or null.
                val fragment = target as FilmsActivity
                val group = data as GroupEntity
                // A non-null customName wins over originalName. For example, customName null and
                // originalName "Action" gives "Action".
                val groupName = group.customName ?: group.originalName
                val groupLogoUrl = payload as String?
                fragment.openGroup(group.id, groupName, groupLogoUrl)
            }
            9 -> {
                // Task 9 reports a failed profile save. The toast is shown first, then the
                // progress dialog is dismissed, then the flow is completed with failure values.
                val activity = target as M3ULoadingActivity
                val errorMessage: String = activity.getString(
                    R.string.toast_erreur_lors_de_la_sauvegarde_du_profil
                )
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show()
                val progressDialog = data as AlertDialog
                progressDialog.dismiss()
                val wizard = payload as PlaylistManager
                // Completes the flow with every flag false, a null object and -1L as the numeric
                // argument.
                wizard.complete(false, false, null, -1L, false)
            }
            11 -> {
                // Task 11 hands an already resolved session state and an optional activity name
                // straight to the splash screen, without checking either.
                val activity = target as SplashActivity
                val session = data as SessionState?
                val targetActivity = payload as String?
                activity.proceedWithSession(session, targetActivity)
            }
            12 -> {
                // Task 12 ends splash start-up. data carries the initialisation error if one
                // occurred, and payload carries the session-valid flag.
                val splashActivity = target as SplashActivity
                val error = data as Throwable?
                if (error != null) {
                    Log.e("SplashActivity", "Erreur d'initialisation de la session", error)
                    // An error skips every other check. The reason string passed to recoverSession
                    // names the path that failed.
                    splashActivity.recoverSession("init_exception")
                } else {
                    // Null and false are treated alike. Only an explicit true enters the fast
                    // path; anything else falls through to the init_invalid recovery below.
                    val sessionValid = payload as Boolean?
                    if (true == sessionValid) {
                        val session = splashActivity.sessionManager
                        // Both the flag and the manager's own hasValidSession must pass. A null
                        // manager also ends in the init_invalid recovery.
                        if (session != null && session.hasValidSession()) {
                            Log.d("SplashActivity", "\u26a1 COLD BOOT: Navigation ultra-rapide")
                            if (splashActivity.sessionManager == null) {
                                splashActivity.sessionManager =
                                    SessionManager2.getInstance(splashActivity.applicationContext)
                            }

                            // Vérification rapide
                            val quickUserId = splashActivity.sessionManager!!.getUserId()
                            val quickPlaylistId = splashActivity.sessionManager!!.getPlaylistId()

                            // Even with a valid session, a user id or playlist id equal to -1L
                            // sends the app to recovery instead of navigating. The early return
                            // keeps the init_invalid recovery below from also running.
                            if (quickUserId == -1L || quickPlaylistId == -1L) {
                                // Fallback si session invalide
                                Log.w(
                                    "SplashActivity",
                                    "Session invalide d\u00e9tect\u00e9e \u00e0 chaud - tentative de r\u00e9cup\u00e9ration"
                                )
                                splashActivity.recoverSession("fast_check_missing_session")
                                return
                            }

                            // Navigation is prepared before navigationState is set and goToMain
                            // runs.
                            splashActivity.prepareNavigation()

                            // Naviguer directement vers FilmsActivity
                            Log.d(
                                "SplashActivity",
                                "\u26a1 Session valide d\u00e9tect\u00e9e - Navigation imm\u00e9diate vers FilmsActivity"
                            )
                            // The state is only written when it differs, so navigationState is
                            // always 2 by the time goToMain is called.
                            if (splashActivity.navigationState != 2) {
                                splashActivity.navigationState = 2
                            }
                            splashActivity.goToMain(true)
                            // Returning here skips the warning and recovery below, which run for
                            // every non-error outcome that does not navigate.
                            return
                        }
                    }
                    Log.w(
                        "SplashActivity",
                        "Session initiale invalide ou incompl\u00e8te (sessionValid=$sessionValid)"
                    )
                    splashActivity.recoverSession("init_invalid")
                }
            }

            14 -> {
                // Sélection automatique des sous-titres selon les langues préférées
                val activity = target as VideoPlayerActivity
                // data is a list of Pair(set of accepted language tags, fallback language String),
                // tried in list order. payload is an optional preferred label used to tell
                // hearing-impaired tracks apart.
                val list = data as ArrayList<*>

                if (list.isEmpty()) {
                    return
                }

                for (index in list.indices) {
                    // A null entry is skipped, as are the checks below for a null or empty tag set
                    // and a missing player; the loop then moves on to the next pair.
                    val b_ = list[index] as Pair<*, *>? ?: continue

                    @Suppress("UNCHECKED_CAST")
                    val set = b_.first as Set<String>? ?: continue
                    if (set.isEmpty()) {
                        continue
                    }

                    // Turning subtitles off is only allowed on the last pair, so every earlier
                    // pair gets its chance to find a track first.
                    val isLastIteration = (index == list.size - 1)
                    var lang = b_.second as String?
                    val playerForSub = activity.player ?: continue
                    val preferredLabel = payload as String?
                    try {
                        // A null currentTracks also skips to the next pair.
                        val currentTracks = playerForSub.currentTracks ?: continue
                        val groups = currentTracks.groups.listIterator(0)
                        var hasMatch = false
                        var sawOffTrack = false

                        // Scans only the tracks already selected in groups of type 3. The labelled
                        // break ends the scan of all groups as soon as one track matches.
                        loopGroups@ while (groups.hasNext()) {
                            val group = groups.next()
                            if (group.type != 3) continue

                            tracks@ for (j in 0 until group.length) {
                                if (!group.isTrackSelected(j)) continue

                                val format = group.getTrackFormat(j)

                                // A track for which isForcedTrack is true never counts as a match.
                                // It only records that such a track was selected, which can later
                                // lead to disabling subtitles.
                                if (VideoPlayerActivity.isForcedTrack(format)) {
                                    sawOffTrack = true
                                    continue
                                }

                                if (set.isEmpty() || format == null) continue

                                // Each language variant of the track is checked against the pair's
                                // set. One variant in the set is enough to consider the track.
                                for (tag in VideoPlayerActivity.buildLanguageVariants(format.language)) {
                                    if (!set.contains(tag as String)) continue
                                    val formatIsForced = VideoPlayerActivity.isHearingImpaired(format.label)
                                    val targetIsForced = VideoPlayerActivity.isHearingImpaired(preferredLabel)
                                    // With a preferred label, a track whose isHearingImpaired
                                    // result differs from the label's result is rejected, and the
                                    // next selected track in the group is tried. With no label,
                                    // any language match is accepted.
                                    if (formatIsForced != targetIsForced && preferredLabel != null) {
                                        continue@tracks
                                    }
                                    hasMatch = true
                                    break@loopGroups
                                }
                            }
                        }

                        // A matching subtitle track is already selected
                        if (hasMatch && !set.isEmpty()) return

                        // findBestTextTrack gives a pair of group and track index, or null. Null
                        // falls through to the disabling check.
                        val selectionResult = if (set.isEmpty()) {
                            null
                        } else {
                            VideoPlayerActivity.findBestTextTrack(currentTracks, set, lang, preferredLabel)
                        }

                        if (selectionResult != null) {
                            val selectedGroup = selectionResult.first as Tracks.Group
                            val foundTrackIndex = selectionResult.second as Int
                            val trackFormat = selectedGroup.getTrackFormat(foundTrackIndex)
                            // The language preference comes from the chosen track when it has one,
                            // otherwise from the pair's fallback, otherwise an empty string. For
                            // example, track language "fr" overrides fallback "en".
                            if (!TextUtils.isEmpty(trackFormat.language)) {
                                lang = trackFormat.language
                            } else if (TextUtils.isEmpty(lang)) {
                                lang = ""
                            }

                            val overrideSub = TrackSelectionOverride(
                                selectedGroup.mediaTrackGroup,
                                ImmutableList.of(foundTrackIndex)
                            )
                            // Existing type-3 overrides are cleared and the type is re-enabled
                            // before the new override is set. Without this, an earlier disable or
                            // override could keep the new choice from taking effect.
                            val builder = activity.player!!.trackSelectionParameters
                                .buildUpon()
                                .clearOverridesOfType(3)
                                .setTrackTypeDisabled(3, false)
                                .setOverrideForType(overrideSub)
                            // The preferred language, subtitle and caption role flags, and the
                            // refusal of undetermined languages are stored together with the
                            // override, so the parameters describe one consistent choice.
                            val parameters = builder
                                .setPreferredTextLanguage(if (!TextUtils.isEmpty(lang)) lang else "")
                                .setPreferredTextRoleFlags(C.ROLE_FLAG_SUBTITLE or C.ROLE_FLAG_CAPTION)
                                .setSelectUndeterminedTextLanguage(false)
                                .build()
                            activity.player!!.trackSelectionParameters = parameters
                            return
                        }

                        // Subtitles are turned off entirely only when a forced track was seen on
                        // the last pair and no pair produced a selection.
                        if (sawOffTrack && isLastIteration) {
                            val parameters = activity.player!!.trackSelectionParameters
                                .buildUpon()
                                .clearOverridesOfType(3)
                                .setTrackTypeDisabled(3, true)
                                .build()
                            activity.player!!.trackSelectionParameters = parameters
                            return
                        }
                    } catch (ex: Exception) {
                        // A failure on one pair is logged and the loop continues with the next
                        // pair instead of aborting.
                        Log.w(
                            "VideoPlayerActivity",
                            "[SUBTITLES] Impossible d'auto-s\u00e9lectionner les sous-titres",
                            ex
                        )
                    }
                }
                return
            }
        }
    }

    // =========================================================================
    //  INTERNAL HANDLING FUNCTIONS
    // =========================================================================

}
