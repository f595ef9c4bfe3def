/*
 * When the callback reports completion, posts ProgramGuideRunnable with argument 3 onto the
 * fragment's view so it runs on the UI thread. If the fragment has no view at that moment, nothing
 * is posted.
 */
package app.ui;

import android.view.View;

import app.iptv.util.TaskCallback;

import com.albevo.wave_iptv.ProgramGuideFragment;

public final class ProgramGuideRefresher implements TaskCallback {
	public final ProgramGuideFragment fragment;

	public ProgramGuideRefresher(ProgramGuideFragment programGuideFragment) {
		this.fragment = programGuideFragment;
	}

	@Override // app.iptv.util.TaskCallback
	public final void onDone() {
		ProgramGuideFragment programGuideFragment = this.fragment;
		View view = programGuideFragment.getView();
		if (view != null) {
			view.post(new ProgramGuideRunnable(programGuideFragment, 3));
		}
	}
}
