package intro;

import android.content.DialogInterface;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

/** A closed onboarding dialog gives the screen back its input. */
public final class DialogClosedListener implements DialogInterface.OnDismissListener {
    private final AppIntroActivity activity;

    public DialogClosedListener(AppIntroActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.onDialogDismissed();
    }
}
