/*
 * Keeps view-tree listeners in step with a view joining and leaving its window, with kind choosing
 * how target is cast. Kind 0 keeps a ProgramGuideViewHolder's focus listener registered on the
 * current observer and clears its name view's selection on detach. Kind 1 adds a touch-exploration
 * state listener while attached and removes it on detach. Kind 2 and any other value act only on
 * detach: they drop a global layout listener, then unregister this listener from the view.
 */
package app.ui

import android.view.View
import k8.l_2
import n.c0_2
import n.e_2

class AttachStateListener(val target: Any, val kind: Int) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        when (kind) {
            0 -> {
                with(target as ProgramGuideViewHolder) {
                    if (v.viewTreeObserver.isAlive) {
                        try {
                            // Removing before adding keeps a view that is attached again from
                            // ending up with the focus listener twice.
                            v.viewTreeObserver.removeOnGlobalFocusChangeListener(focusListener)
                        } catch (_: IllegalStateException) {
                        }
                        try {
                            v.viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
                        } catch (_: IllegalStateException) {
                            // ViewTreeObserver not alive, skip
                        }
                    } else {
                        v.viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
                    }
                    // Passes the view's current focus, with null as the old focus, so the holder's
                    // state matches right after attaching without waiting for focus to move.
                    focusListener.onGlobalFocusChanged(null, v.findFocus())
                }
            }
            1 -> {
                with(target as l_2) {
                    if (x != null && w != null) {
                            // The listener is added only while target is attached, but removal on
                            // detach does not check this.
                            if (isAttachedToWindow) {
                                // Each call builds a new wrapper from x, so the removal on detach
                                // matches this one only if the two compare equal.
                                w!!.addTouchExplorationStateChangeListener(w0.b_2(x))
                            }
                        }
                }
            }
            else -> {}
        }
    }

    override fun onViewDetachedFromWindow(v: View) {
        when (kind) {
            0 -> {
                with(target as ProgramGuideViewHolder) {
                    if (v.viewTreeObserver.isAlive) {
                        v.viewTreeObserver.removeOnGlobalFocusChangeListener(focusListener)
                    }
                    // Clears the name view's selected state whenever the holder leaves the window.
                    nameView.isSelected = false
                }
            }
            1 -> {
                with(target as l_2) {
                    if (x != null && w != null) {
                            w!!.removeTouchExplorationStateChangeListener(w0.b_2(x))
                        }
                }
            }
            2 -> {
                with(target as e_2) {
                    val observer = A
                    if (observer != null) {
                        // Calling an observer that is no longer alive throws
                        // IllegalStateException, so a dead stored observer is swapped for the
                        // view's current one before the layout listener is removed.
                        if (!observer.isAlive) {
                            A = v.viewTreeObserver
                        }
                        A?.removeGlobalOnLayoutListener(l)
                    }
                    // Unregistering itself means this cleanup runs once per registration.
                    v.removeOnAttachStateChangeListener(this@AttachStateListener)
                }
            }
            else -> {
                with(target as c0_2) {
                    val observer = r
                    if (observer != null) {
                        if (!observer.isAlive) {
                            r = v.viewTreeObserver
                        }
                        r?.removeGlobalOnLayoutListener(l)
                    }
                    v.removeOnAttachStateChangeListener(this@AttachStateListener)
                }
            }
        }
    }
}
