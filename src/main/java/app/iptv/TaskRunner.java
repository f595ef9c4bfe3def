/*
 * Runs one deferred job, chosen by the kind given at construction, against the target object. Here
 * only kind 11 does anything: it restores keyboard focus on a SubscriptionActivity. The activity
 * is skipped while it is loading or working. Otherwise focus goes to the first shown and enabled
 * view among the redeem button, the revoke button and the code input.
 */
package app.iptv;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;


import app.tasks.ProgressCallback;

import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.net.Socket;
import java.util.logging.Level;

public final  class TaskRunner implements Runnable{
	
	public  TaskRunner(Object target,int kind){
		this.kind=kind;
		this.target=target;
	}
	
	@Override
	public final  void run(){
		// Any kind other than 11 returns without effect.
		switch(kind){
			case 11: {
				SubscriptionActivity $this = (SubscriptionActivity)target;
									if (!$this.isLoading && !$this.isWorking) {
										View last = null;
										// Prefer redeem button as default focus on fire.
										if (last == null && $this.fireRedeemButton != null && $this.fireRedeemButton.isShown()
												&& $this.fireRedeemButton.isEnabled()) {
											last = $this.fireRedeemButton;
										}
										// Otherwise the revoke button.
										if (last == null && $this.fireRevokeButton != null && $this.fireRevokeButton.isShown()
												&& $this.fireRevokeButton.isEnabled()) {
											last = $this.fireRevokeButton;
										}
										// Fallback to input if nothing else 
										if (last == null && $this.fireCodeInput != null && $this.fireCodeInput.isShown()
												&& $this.fireCodeInput.isEnabled()) {
											last = $this.fireCodeInput;
										}

										if (last != null) {
											View v = last;
											// Focusability is checked again here, and a view that
											// already has focus is skipped, so running the task
											// again does not re-request focus.
											if (v.isShown() && v.isFocusable() && v.isEnabled() && !v.hasFocus()) {
												v.requestFocus();
											}
										}
									}
				break;
			}
		}
	}


	/**
	 * Both fields are final, so one instance can be posted many times and always runs the same job
	 * on the same target.
	 */
	public final int kind;
	public final Object target;
}
