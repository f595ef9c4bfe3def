/*
 * Handles a click on a confirmation dialog button by setting a flag in a caller-owned boolean
 * array and dismissing the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class ConfirmClickListener implements View.OnClickListener {
    public final int index;
    /**
     * Held by reference, so whoever created this listener with the same array sees result[0]
     * change after the click; the array needs at least one element.
     */
    public final boolean[] result;
    public final Dialog dialog;

    public ConfirmClickListener(boolean[] result, Dialog dialog, int index) {
        this.index = index;
        this.result = result;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        Dialog dialog = this.dialog;
        boolean[] result = this.result;
        int waitSeconds = 0;
        // All three branches do the same work, so the index passed in does not change the outcome:
        // result[0] becomes true and the dialog closes.
        switch (index) {
            case 0:
                waitSeconds = VideoPlayerActivity_TV.RATE_LIMIT_WAIT_SECONDS;
                result[0] = true;
                dialog.dismiss();
                return;
            case 1:
                waitSeconds = VideoPlayerActivity_TV.RATE_LIMIT_WAIT_SECONDS;
                result[0] = true;
                dialog.dismiss();
                return;
            default:
                waitSeconds = VideoPlayerActivity_TV.RATE_LIMIT_WAIT_SECONDS;
                result[0] = true;
                dialog.dismiss();
                return;
        }
    }
}
