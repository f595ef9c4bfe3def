/*
 * Handles dialog clicks by a fixed mode number, and each branch casts target to the type that mode
 * expects, so a mismatched target throws ClassCastException. Mode 0 wipes the saved search
 * keywords and the observed list. Mode 1 runs the action for the tapped item, and mode 6 records
 * the tapped index. Mode 7 starts a device access revoke through a cloud callable, guarded by an
 * in-progress LiveData flag that is set before the call and cleared on every path that set it. Any
 * other mode does nothing.
 */
package app.ui

import android.content.DialogInterface
import com.albevo.wave_iptv.GlobalSearchActivity
import android.text.TextUtils
import android.util.Log
import app.cloudsync.CloudSyncService
import app.cloudsync.PairingError
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity
import com.google.firebase.auth.FirebaseAuth
import java.util.Locale
import com.myapp.wave.R
import kotlin.jvm.internal.Ref

class DialogClickHandler(val target: Any?, val mode: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                val history = (target as GlobalSearchActivity).viewModel
                // Saves an empty keyword list first, then clears the observed list with setValue,
                // which works because dialog clicks arrive on the main thread.
                history.saveKeywords(ArrayList())
                (history.secondary as androidx.lifecycle.MutableLiveData<Any?>).value = ArrayList<String>()
            }
            1 -> {
                // The list holds one optional action per dialog item.
                if (which >= 0) {
                    // Reached only when which is 0 or more, because dialog button clicks pass
                    // negative constants; an index past the list or a null entry is skipped.
                    val actions = target as ArrayList<*>
                    if (which < actions.size) {
                        (actions[which] as Runnable?)?.run()
                    }
                }
            }
            // Buttons are not filtered here, so a button click stores its negative constant.
            6 -> (target as Ref.IntRef).element = which
            7 -> {
                val manager = (target as SubscriptionActivity).viewModel.preferences
                val revoking = manager.revokeInProgress
                // Comparing with true treats a null flag like false; a tap during a running revoke
                // is ignored.
                if (true != revoking.value) {
                    if (manager.cachedIdentity == null) {
                        // Resolved once and cached on the manager; a null result is tried again on
                        // the next click.
                        manager.cachedIdentity = manager.identityProvider.resolveDeviceId()
                    }
                    val identity = manager.cachedIdentity
                    val prefs = manager.sharedPreferences
                    val accessCode = prefs.getString("remotePremiumAccessCode", null)
                    // Without an identity or a stored access code, only the unavailable text is
                    // shown and the in-progress flag is left as it is.
                    if (identity != null && !TextUtils.isEmpty(accessCode)) {
                        var ownerUid = prefs.getString("remotePremiumOwnerUid", null)
                        // With no stored owner, the signed-in Firebase user is used; with neither,
                        // the request has no uid key.
                        if (TextUtils.isEmpty(ownerUid)) {
                            val currentUid = FirebaseAuth.getInstance().currentUser?.uid
                            if (!TextUtils.isEmpty(currentUid)) {
                                ownerUid = currentUid
                            } else {
                                Log.w("SubscriptionManager", "Revoke requested without owner UID; proceeding unauthenticated")
                            }
                        }
                        // Set before the branches below so repeated taps hit the guard; each of
                        // them puts it back to false.
                        revoking.value = true
                        val deviceId = identity.primary as String?
                        Log.d("SubscriptionManager", "Revoke device access (deviceId=" + deviceId + ", uid=" + ownerUid + ")")
                        val cloudSync = manager.syncService
                        if (TextUtils.isEmpty(deviceId)) {
                            val error = PairingError.INVALID_FORMAT
                            val owner = manager
                            val ordinal = error.ordinal
                            // An empty device id never reaches the server; the text comes from
                            // INVALID_FORMAT's ordinal by the same rule the failure listener uses.
                            val messageRes = if (ordinal != 1 && ordinal != 2 && ordinal != 4) {
                                R.string.fire_revoke_device_failed
                            } else {
                                R.string.fire_revoke_device_unavailable
                            }
                            owner.revokeMessage.value = owner.appContext.getString(messageRes)
                            owner.revokeInProgress.value = false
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
                            // Unlinked: the device's access code is dropped. Refused: ordinals 1, 2
                            // and 4 show the unavailable text, any other the failed text.
                            cloudSync.functions.getHttpsCallable("revokeDeviceAccess").call(params)
                                .addOnSuccessListener {
                                    manager.setRemoteAccess(null, false)
                                    // postValue hands each update to the main thread, so these
                                    // writes work whichever thread runs the listener.
                                    manager.revokeMessage.postValue(manager.appContext.getString(R.string.fire_revoke_device_success))
                                    manager.revokeInProgress.postValue(false)
                                }
                                .addOnFailureListener { e ->
                                    val ordinal = (CloudSyncService.toResult(e).primary as PairingError).ordinal
                                    manager.revokeMessage.postValue(manager.appContext.getString(
                                        if (ordinal != 1 && ordinal != 2 && ordinal != 4) R.string.fire_revoke_device_failed else R.string.fire_revoke_device_unavailable))
                                    manager.revokeInProgress.postValue(false)
                                }
                        }
                    } else {
                        // This path never set the flag, so there is nothing to clear.
                        manager.revokeMessage.value = manager.appContext.getString(R.string.fire_revoke_device_unavailable)
                    }
                }
            }
        }
    }
}
