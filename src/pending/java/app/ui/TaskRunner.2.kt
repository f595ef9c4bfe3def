// Parked part of app.ui.TaskRunner: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of TaskRunner when its target compiles.
import android.app.job.JobParameters
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.albevo.wave_iptv.SplashActivity
import com.albevo.wave_iptv.onboarding.AppIntroActivity
import app.iptv.util.HotSwapProbe
import app.iptv.util.IptvUtils
import app.iptv.util.SunTimes
import app.data.PinResult
import app.data.SessionManager2
import app.onboarding.AppIntroTask
import app.onboarding.LoadM3UTask
import app.onboarding.M3uImportRequest
import text.TextFieldUtils
import common.CommandGuard
import pin.PinCheckHolder
import feedback.PinErrorUpdate
import fonts.FontRetrievedCallback
import compat.AsyncHandlerCompat
import work.AuthToken
import work.JobProcessor
import work.WorkerRunner
import workid.WorkId
import futures.CancellableFuture
import futures.Cancelled
import strictmode.StrictViolation
import tracking.StateTracker
import observers.StateObserver
import java.util.ArrayList
import java.util.Random

// in: override fun run() {
            24 -> {
                // The scheduler's persister field is cast to Persister and the token is persisted
                // with the fixed value 3.
                val scheduler = target as TokenScheduler
                val token = argument as AuthToken
                (scheduler.persister as Persister).persist(token, 3)
            }

// in: override fun run() {
            27 -> (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)

// in: override fun run() {
            10 -> (target as FontRetrievedCallback).onFontRetrieved(argument as Typeface?)

// in: override fun run() {
            22 -> {
                val processor = target as JobProcessor
                val workId = argument as WorkId
                // The whole loop runs while holding processor.lock; every listener gets onExecuted
                // with the work id and false, and a listener that throws stops the ones after it.
                synchronized(processor.lock) {
                    for (listener in processor.listeners) {
                        listener.onExecuted(workId, false)
                    }
                }
            }

// in: override fun run() {
            25 -> {
                val violation = argument as StrictViolation
                // A null target is logged as "null"; the violation is then rethrown on this
                // thread, so this kind never returns normally.
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in ".plus(target as String?), violation)
                throw violation
            }

// in: override fun run() {
            8 -> {
                val holder = target as PinCheckHolder
                val activity = holder.activity
                // Once the activity is finishing, the PIN result is dropped.
                if (!activity.isFinishing) {
                    val result = argument as PinResult
                    val success = result.success
                    val field = holder.pinField
                    val dialog = holder.dialog
                    val button = holder.submitButton
                    // On success a PinErrorUpdate built from the field, dialog and 1 is dispatched
                    // with the submit button, and the button stays as it is.
                    if (success) {
                        val update = PinErrorUpdate(field, dialog, 1)
                        holder.dispatcher.dispatch(update, button)
                    } else {
                        // Every failure re-enables the submit button before the message is chosen.
                        button.isEnabled = true
                        val callback = holder.callback
                        val code = result.code
                        if (callback != null) {
                            val fragment = callback.fragment
                            // With a callback, messages come from its fragment; ordinal 1 instead
                            // hides the keyboard, dismisses the dialog if showing and runs the
                            // fragment's protected action with FragmentCallback(fragment, 7).
                            when (code.ordinal) {
                                1 -> {
                                    TextFieldUtils.hideKeyboard(field)
                                    if (dialog.isShowing) {
                                        dialog.dismiss()
                                    }
                                    fragment.runProtectedAction(FragmentCallback(fragment, 7))
                                }
                                2 -> {
                                    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.error_pin_inactive), 1).show()
                                    button.isEnabled = true
                                }
                                3 -> {
                                    field.error = fragment.getString(R.string.error_pin_incorrect)
                                    // An incorrect PIN sets the field error and shows a short
                                    // toast (0); the other cases use long toasts (1).
                                    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.error_pin_incorrect), 0).show()
                                    button.isEnabled = true
                                }
                                else -> {
                                    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.error_pin_generic), 1).show()
                                    button.isEnabled = true
                                }
                            }
                        } else {
                            // Without a callback, ordinal 1 shows the not-configured message.
                            // Because cases match on ordinal, reordering the result code's enum
                            // changes which message each code gets.
                            when (code.ordinal) {
                                1 -> Toast.makeText(activity, activity.getString(R.string.error_pin_not_configured), 1).show()
                                2 -> Toast.makeText(activity, activity.getString(R.string.error_pin_inactive), 1).show()
                                3 -> {
                                    field.error = activity.getString(R.string.error_pin_incorrect)
                                    Toast.makeText(activity, activity.getString(R.string.error_pin_incorrect), 0).show()
                                }
                                else -> Toast.makeText(activity, activity.getString(R.string.error_pin_generic), 1).show()
                            }
                        }
                    }
                }
            }

// in: override fun run() {
            21 -> {
                val command = target as Runnable
                val cmd = argument as CommandGuard
                try {
                    // The guard is released in finally, so it is freed even when the command
                    // throws; the exception still propagates.
                    command.run()
                } finally {
                    cmd.release()
                }
            }

// in: override fun run() {
            23 -> {
                val runner = target as WorkerRunner
                val future = argument as CancellableFuture<*>
                // The future is cancelled with interruption allowed only when the runner's result
                // already holds Cancelled; otherwise nothing happens.
                if (runner.resultFuture.value is Cancelled) {
                    future.cancel(true)
                }
            }

// in: override fun run() {
            18 -> {
                // Either way the handler posts to the main looper; on API 28 and up it comes from
                // AsyncHandlerCompat.createAsync.
                val handler = if (Build.VERSION.SDK_INT >= 28) AsyncHandlerCompat.createAsync(Looper.getMainLooper())
                else Handler(Looper.getMainLooper())
                // Random delay of 5 to 6 seconds
                val delay = Random().nextInt(Math.max(1000, 1))
                // Math.max(1000, 1) is 1000, so nextInt yields 0 to 999 and the post delay is 5000
                // to 5999 ms; a draw of 250 gives 5250 ms.
                handler.postDelayed(com.google.firebase.functions.c_2(argument as Context, 3), (delay + 5000).toLong())
            }

// in: override fun run() {
            3 -> {
                val sig = target as String
                // Detection runs first; its result and the signature go into HotSwapProbe's static
                // fields and then into preferences.
                val supported = HotSwapProbe.detect()
                HotSwapProbe.deviceSignature = sig
                HotSwapProbe.supportsSwap = supported
                val ctx = argument as Context
                val prefs = ctx.getSharedPreferences("output_surface_hot_swap_probe", 0)
                // Stored with schema_version 1; apply writes to disk asynchronously, but the
                // in-memory fields are already set.
                prefs.edit().putString("device_signature", sig).putInt("schema_version", 1).putBoolean("supports_swap", supported).apply()
                Log.i("HotSwapProbe", "Hot-swap probe finished: " + (if (supported) "supported" else "unsupported") + " for " + sig)
                // The running flag is cleared only after the fields, preferences and log are done.
                HotSwapProbe.running.set(false)
            }

// in: override fun run() {
            5 -> {
                val command = argument as Runnable
                // Same guard pattern with the roles swapped: here the target is the guard and the
                // argument is the command.
                val cmd3 = target as CommandGuard
                try {
                    command.run()
                } finally {
                    cmd3.release()
                }
            }

// in: override fun run() {
            20 -> ((target as ConfigHolder).target as ConnectionMenuSlideFragment).rootLayout?.onConnectionError("Error processing QR code data: " + (argument as Exception).message)

// in: override fun run() {
            9 -> {
                (argument as Exception).message
                (target as androidx.fragment.app.g_2).c(false)
            }

// in: override fun run() {
            26 -> {
                @Suppress("UNCHECKED_CAST")
                val listenersList = target as List<StateObserver>
                val tracker = argument as StateTracker
                // currentState is read again for each observer, so every observer gets the
                // tracker's state at the moment it is called.
                for (observer in listenersList) { observer.onChanged(tracker.currentState) }
            }

// in: override fun run() {
            19 -> {
                val fragment = (target as ConfigHolder).target as ConnectionMenuSlideFragment
                // The status text shows the error even when rootLayout is null; only the message
                // needs it.
                fragment.statusText?.setText(R.string.qr_status_error)
                if (fragment.rootLayout != null) {
                    val string = fragment.getString(R.string.toast_erreur_de_connexion_a_la_base_de_donnees, (argument as DatabaseError).message)
                    // At 3 or more retries the count is appended, e.g. 4 gives "(Tentatives
                    // épuisées: 4/3)"; below 3 the plain string is used.
                    val message = if (fragment.retryCount >= 3) "$string (Tentatives \u00e9puis\u00e9es: ${fragment.retryCount}/3)" else string
                    fragment.rootLayout?.onConnectionError(message)
                }
            }

// in: override fun run() {
            1 -> {
                val loader = target as HistoryLoader
                val discoveredGroups = argument as ArrayList<*>
                val videoActivity = loader.activity
                // Only whether the list is empty matters: empty hides the history list and shows
                // the description, otherwise the reverse plus a history refresh; null views are
                // skipped.
                if (discoveredGroups.isEmpty()) {
                    videoActivity.historyRecyclerView?.visibility = View.GONE
                    videoActivity.descriptionView?.visibility = View.VISIBLE
                } else {
                    videoActivity.historyRecyclerView?.visibility = View.VISIBLE
                    videoActivity.descriptionView?.visibility = View.GONE
                    videoActivity.refreshHistoryView()
                }
            }

// in: override fun run() {
            4 -> {
                val listener = target as ListenerListener
                val rv = argument as RecyclerView
                try {
                    // Nothing happens while channelStates is empty.
                    if (listener.channelStates.size > 0) {
                        val vh = rv.H(0)
                        // When rv.H(0) gives a holder, its item view takes focus; otherwise
                        // rv.o0(0) is called and a RecyclerFocusRunnable with 12 is posted to the
                        // list. Any exception here is caught and dropped.
                        if (vh != null) vh.itemView.requestFocus()
                        else { rv.o0(0); rv.post(RecyclerFocusRunnable(rv, 12)) }
                    }
                } catch (e: Exception) {}
            }

// in: override fun run() {
            0 -> {
                val builder = target as TrackSelectionAdapter
                val recyclerView = argument as RecyclerView
                // With no layout manager, or no view returned for lastRequestedFocusPosition,
                // nothing receives focus.
                val view = recyclerView.layoutManager?.s(builder.lastRequestedFocusPosition)
                view?.requestFocus()
            }
