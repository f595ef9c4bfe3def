/*
 * Deferred action for a group visibility screen. Modes 0 and 1 both apply the requested visibility
 * directly on the fragment. Mode 2 is set by the constructor that takes a DAO, which does not keep
 * it, and does nothing once the fragment is detached. Enabling then shows a parental verification
 * dialog, with the same callback type for OK and cancel, and disabling runs a fragment task
 * directly.
 */
package app.ui;

import com.myapp.wave.R;
import com.albevo.wave_iptv.GroupVisibilityListFragment;
import app.data.FilmDaoImpl;
import widgets.TextFieldUtils;

public final class GroupVisibilityRunnable implements Runnable {
    public final int mode;
    public final com.albevo.wave_iptv.GroupVisibilityListFragment fragment;
    /**
     * The requested visibility state, passed unchanged to the fragment or used to choose the mode
     * 2 path.
     */
    public final boolean enable;

    public GroupVisibilityRunnable(GroupVisibilityListFragment fragment, boolean enable, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.enable = enable;
    }

    public GroupVisibilityRunnable(GroupVisibilityListFragment fragment, boolean enable, FilmDaoImpl filmDao) {
        this.mode = 2;
        this.fragment = fragment;
        this.enable = enable;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                this.fragment.applyVisibilityChange(enable);
                break;
            case 1:
                this.fragment.applyVisibilityChange(enable);
                break;
            default:
                final boolean targetState = enable;
                GroupVisibilityListFragment fragment = this.fragment;
                // isAdded guards getString and requireActivity, which both need an attached
                // fragment.
                if (fragment.isAdded()) {
                    // Only enabling needs parental verification; disabling goes ahead without a
                    // prompt.
                    if (targetState) {
                        String title = fragment.getString(R.string.dialog_parental_verify_title);
                        String message = fragment.getString(R.string.dialog_parental_verify_message);
                        String buttonText = fragment.getString(R.string.dialog_parental_verify_button);
                        ParentalDialogCallback okListener = new ParentalDialogCallback(fragment);
                        ParentalDialogCallback cancelListener = new ParentalDialogCallback(fragment);
                        TextFieldUtils.showVerificationDialog(fragment.requireActivity(), fragment.parentalControl, title, message, buttonText, okListener, null, cancelListener);
                    } else {
                        FragmentCallback runnable = new FragmentCallback(fragment, 7);
                        fragment.runTask(runnable);
                    }
                }
                break;
        }
    }
}
