// Parked part of app.ui.DialogClickHandler: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of DialogClickHandler when its target compiles.
import android.app.Activity
import android.content.Intent
import app.iptv.util.CallbackAdapter
import app.iptv.util.ObjectHolder
import app.subscription.SubscriptionManager
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment

// in: override fun onClick(dialog: DialogInterface, which: Int) {
            0 -> {
                // Clears the set stored under search_keywords with an asynchronous apply, then
                // passes an empty list to the history's second member.
                val history = (target as GlobalSearchActivity).searchHistory
                (history.first as SharedPreferences).edit().putStringSet("search_keywords", HashSet()).apply()
                (history.second as androidx.lifecycle.e0_2<Any?>).k(ArrayList<String>())
            }

// in: override fun onClick(dialog: DialogInterface, which: Int) {
            2 -> {
                val activity = target as VideoPlayerActivity_TV
                // which is the tapped item's index and becomes the HDR mode unchanged, so the
                // dialog's item order defines the mode values.
                activity.hdrMode = which
                (ObjectHolder.getInstance(activity).primary as SharedPreferences).edit().putInt("hdr_mode_tv", which).apply()
                // Saved under hdr_mode_tv first; with no player, null is passed as the current
                // tracks.
                activity.applyHdrMode(activity.player?.currentTracks, true)
                dialog.dismiss()
            }

// in: override fun onClick(dialog: DialogInterface, which: Int) {
            3 -> (target as androidx.media3.exoplayer.audio.g_2).run()

// in: override fun onClick(dialog: DialogInterface, which: Int) {
            4 -> {
                val activity = target as Activity
                // Opens SubscriptionActivity on top of whichever activity is the target.
                activity.startActivity(Intent(activity, SubscriptionActivity::class.java))
            }

// in: override fun onClick(dialog: DialogInterface, which: Int) {
            5 -> {
                val fragment = target as ConnectionMenuSlideFragment
                // The dialog is dismissed before the fragment's confirmation handler runs.
                dialog.dismiss()
                fragment.onDialogConfirmed()
            }

// in: override fun onClick(dialog: DialogInterface, which: Int) {
            7 -> {
                val manager = (target as SubscriptionActivity).viewModel.subscriptionManager
                val revoking = manager.revokeInProgress
                // Proceeds unless revokeInProgress.d() returns true, so a null result is treated
                // like false.
                if (true != revoking.d()) {
                    if (manager.deviceIdentity == null) {
                        // Resolved once and cached on the manager; a null result is tried again on
                        // the next click.
                        manager.deviceIdentity = manager.deviceIdentityProvider.resolve()
                    }
                    val identity = manager.deviceIdentity
                    val prefs = manager.prefs
                    val accessCode = prefs.getString("remotePremiumAccessCode", null)
                    // Without an identity or a stored access code, only the unavailable text is
                    // sent to revokeMessage and revokeInProgress is not touched.
                    if (identity != null && !TextUtils.isEmpty(accessCode)) {
                        var ownerUid = prefs.getString("remotePremiumOwnerUid", null)
                        if (TextUtils.isEmpty(ownerUid)) {
                            // Falls back to SubscriptionManager.currentUserUid() when no owner uid
                            // is stored; if that is empty too, the request carries no uid key.
                            val currentUid = SubscriptionManager.currentUserUid()
                            if (!TextUtils.isEmpty(currentUid)) {
                                ownerUid = currentUid
                            } else {
                                Log.w("SubscriptionManager", "Revoke requested without owner UID; proceeding unauthenticated")
                            }
                        }
                        revoking.i(true)
                        // The identity's first member is sent as the device id.
                        val deviceId = identity.first as String?
                        Log.d("SubscriptionManager", "Revoke device access (deviceId=" + deviceId + ", uid=" + ownerUid + ")")
                        // The adapter wraps the manager; the empty-id path reads it back through
                        // callback.target, and both call listeners receive it.
                        val callback = CallbackAdapter(manager, 23)
                        val cloudSync = manager.cloudSync
                        // An empty device id ends without a server call: INVALID_FORMAT's ordinal
                        // picks the text, where 1, 2 or 4 gives the unavailable text and any other
                        // ordinal gives the failed text.
                        if (TextUtils.isEmpty(deviceId)) {
                            val error = PairingError.INVALID_FORMAT
                            val owner = callback.target as SubscriptionManager
                            val ordinal = error.ordinal
                            val messageRes = if (ordinal != 1 && ordinal != 2 && ordinal != 4) {
                                R.string.fire_revoke_device_failed
                            } else {
                                R.string.fire_revoke_device_unavailable
                            }
                            owner.revokeMessage.i(owner.context.getString(messageRes))
                            owner.revokeInProgress.i(false)
                        } else {
                            val params = HashMap<String, Any?>()
                            if (!TextUtils.isEmpty(ownerUid)) {
                                params["uid"] = ownerUid
                            }
                            params["deviceId"] = deviceId
                            // Access codes are compared without dashes or whitespace, upper-cased.
                            val code = accessCode?.trim()?.replace(Regex("[-\\s]"), "")?.uppercase(Locale.US)
                            // For example, " ab-12 cd " is sent as AB12CD, while a code made only
                            // of dashes and spaces strips to empty and no code key is sent.
                            if (!TextUtils.isEmpty(code)) {
                                params["code"] = code
                            }
                            // The outcome is handled by the two listener objects built from the
                            // callback, with cloudSync also given to the failure one, not inline
                            // here.
                            cloudSync.functions.getHttpsCallable("revokeDeviceAccess").call(params)
                                .addOnSuccessListener(TaskSuccessListener(callback, 9))
                                .addOnFailureListener(androidx.media3.exoplayer.analytics.a_2(cloudSync, callback, 25))
                        }
                    } else {
                        // revoking.i is not called on this path.
                        manager.revokeMessage.i(manager.context.getString(R.string.fire_revoke_device_unavailable))
                    }
                }
            }

// in: override fun onClick(dialog: DialogInterface, which: Int) {
            else -> {
                // Any other mode dismisses first, then treats a non-null target as a locked-group
                // request whose a field picks the host: 6 for an EpgFragment, any other value for
                // a FilmsActivity.
                dialog.dismiss()
                val action = target as androidx.fragment.app.g_2?
                if (action != null) {
                    when (action.a) {
                        6 -> {
                            val fragment = action.b as EpgFragment
                            val group = action.d as GroupEntity
                            val groupId = group.id
                            // c is passed as a nullable Long along with the group id; the locked
                            // flag, the message and the optional GroupCallback apply only when
                            // unlocking fails.
                            if (!fragment.tryUnlockGroup(action.c as Long?, groupId)) {
                                fragment.lockedMessageShown = true
                                // The group's display name is placed into the locked placeholder
                                // text.
                                val message = fragment.getString(R.string.text_group_locked_placeholder, fragment.groupDisplayName(group))
                                fragment.showUiMessage(ToastMessage(message))
                                (action.e as GroupCallback?)?.invoke()
                            }
                        }
                        else -> {
                            val activity = action.b as FilmsActivity
                            val group = action.d as GroupEntity
                            val groupId = group.id
                            // On failure the activity shows its locked-group state, then the
                            // optional Runnable in e runs; on success nothing more happens.
                            if (!activity.tryUnlockGroup(action.c as Long?, groupId)) {
                                activity.showGroupLocked(group)
                                (action.e as Runnable?)?.run()
                            }
                        }
                    }
                }
            }
