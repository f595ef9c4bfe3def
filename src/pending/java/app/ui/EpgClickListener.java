/*
 * Click handler for an EPG program entry. It launches an EpgProgramJob with the stored fragment,
 * start and stop times and title. The job runs on the default dispatcher, in the
 * LifecycleCoroutineScopeImpl obtained for the fragment. The handler then hides the fragment's
 * program panel.
 */
package app.ui;

import android.view.View;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import com.albevo.wave_iptv.EpgFragment;

import coroutines.ApplicationScope;
import coroutines.DispatcherRegistry;
import dispatchers.DefaultDispatcher;
import dispatchers.PoolDispatcher;

public final class EpgClickListener implements View.OnClickListener {

    public final EpgFragment fragment;
    public final long startMillis;
    public final long stopMillis;
    public final String title;

    public EpgClickListener(EpgFragment fragment, long startMillis, long stopMillis, String title) {
        this.fragment = fragment;
        this.startMillis = startMillis;
        this.stopMillis = stopMillis;
        this.title = title;
    }

    @Override
    public final void onClick(View view) {
        int requestCode = EpgFragment.REQUEST_CODE;
        EpgFragment f = fragment;
        LifecycleCoroutineScopeImpl scope = androidx.media3.transformer.i_2.f(f, "getViewLifecycleOwner(...)");
        PoolDispatcher pool = DispatcherRegistry.pool;
        DefaultDispatcher dispatcher = DefaultDispatcher.instance;
        // The job is launched before the panel is hidden, and onClick does not wait for it to
        // finish.
        ApplicationScope.launch(scope, dispatcher, new EpgProgramJob(f, startMillis, stopMillis, title, null), 2);
        f.hideProgramPanel();
    }
}
