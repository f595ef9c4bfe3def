/*
 * Tracks window-layout listeners per activity and hands window registration to the tracker. The
 * constructor installs a kind-21 DispatchHolder as the tracker's layout callback. A context that
 * is not an activity, or a null tracker, gets an empty snapshot at once. Only the first listener
 * of an activity registers its window, and later ones replay that activity's last known info. The
 * window is unregistered once no listener for the activity remains.
 */
package app.window

import android.app.Activity
import android.content.Context
import androidx.media3.exoplayer.dash.offline.a_2
import app.callback2.DispatchHolder
import layoutinfo.LayoutInfoConsumer
import layoutinfo.WindowLayoutSnapshot
import layoutsource.LayoutInfoSource
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class LayoutInfoRegistry(val tracker: BatchSaveCallback?) : LayoutInfoSource {

    /**
     * Writes happen under `lock`, and the copy-on-write list lets readers iterate without it.
     */
    val callbacks = CopyOnWriteArrayList<CallbackWrapper>()

    init {
        tracker?.setLayoutCallback(DispatchHolder(this, 21))
    }

    override fun addListener(context: Context, executor: a_2, callback: LayoutInfoConsumer) {
        val activity = context.asActivityOrNull() ?: run {
            callback.accept(WindowLayoutSnapshot(emptyList()))
            return
        }

        lock.withLock {
            val tracker = tracker ?: run {
                callback.accept(WindowLayoutSnapshot(emptyList()))
                return
            }

            // This is computed before the new wrapper is added, since afterwards the check would
            // always match.
            val hasActivity = callbacks.any { it.activity == activity }
            val wrapper = CallbackWrapper(activity, executor, callback)
            callbacks.add(wrapper)

            if (hasActivity) {
                // The first match is an older wrapper, because the new one sits at the end. If
                // that wrapper has no `lastInfo` yet, the new callback waits for the next update.
                callbacks.firstOrNull { it.activity == activity }?.lastInfo?.let {
                    wrapper.lastInfo = it
                    wrapper.callback.accept(it)
                }
            } else {
                // A null token means the window is not attached yet, so registration waits for the
                // decor view's attach.
                val token = activity.window?.attributes?.token
                if (token != null) {
                    tracker.registerWindow(token, activity)
                } else {
                    activity.window.decorView.addOnAttachStateChangeListener(AttachListener(tracker, activity))
                }
            }
        }
    }

    override fun removeListener(callback: LayoutInfoConsumer) {
        lock.withLock {
            val tracker = tracker ?: return

            // Callbacks are matched by identity, so one callback registered for two activities is
            // removed from both.
            val toRemove = callbacks.filter { it.callback === callback }
            callbacks.removeAll(toRemove)

            toRemove.forEach {
                // With two wrappers for activity A, removing one keeps A registered. Removing the
                // second unregisters it.
                if (callbacks.none { other -> other.activity == it.activity }) {
                    tracker.unregisterWindow(it.activity)
                }
            }
        }
    }

    private fun Context.asActivityOrNull(): Activity? = this as? Activity

    companion object {
        /**
         * The lock lives in the companion object, so it is shared by every instance.
         */
        val lock = ReentrantLock()
        @Volatile
        var instance: LayoutInfoRegistry? = null
    }
}
