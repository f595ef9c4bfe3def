package app.ui;

import com.albevo.wave_iptv.PreferencesFragment;

/** Kind 3: after a language change, the settings screen is recreated in the new language. */
public final class RestoreResultTask implements Runnable {
    public final Object target;
    public final int kind;

    public RestoreResultTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        PreferencesFragment fragment = (PreferencesFragment) target;
        if (fragment.isAdded()) {
            fragment.requireActivity().recreate();
        }
    }
}
