package app.iptv.util;

import android.content.DialogInterface;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;

public class DialogButtonClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public DialogButtonClickListener(int kind) {
        this.kind     = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so any button of any kind just dismisses the dialog.
        switch (kind) {
            case 1 -> {
                String[] shuffledImages = AppIntroActivity.SHUFFLED_IMAGES;
                dialog.dismiss();
            }
            case 2 -> {
                dialog.dismiss();
            }
            case 3 -> {
                dialog.dismiss();
            }
            case 4 -> {
                int initialStep = SubscriptionActivity.DEFAULT_STATE;
                dialog.dismiss();
            }
            default -> dialog.dismiss();
        }
    }

}
