/*
 * Prepares focus when a dialog appears. onShow makes the stored root view focusable in both key
 * and touch modes, then posts a FocusRequestRunnable of kind 3. That runnable focuses the first
 * button and checks focus again 100 ms later. The three values are stored under general types and
 * cast back, so the callback must be a View and the other two must be Buttons, or onShow throws
 * ClassCastException.
 */
package app.iptv.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.TaskRunner;

import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;

/**
 * Listener d'affichage de boîte de dialogue : configure la fenêtre et le focus
 * selon le type de dialogue.
 */
public class DialogShowListener implements DialogInterface.OnShowListener {

    public final KeyEvent.Callback dialog;
    public final View view;
    public final Object data;
    public final int kind;

    public DialogShowListener(KeyEvent.Callback dialog, View btnStay, Object cancelBtn, int kind) {
        this.kind    = kind;
        this.dialog  = dialog;
        this.view    = btnStay;
        this.data    = cancelBtn;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        switch (kind) {
            default -> {
                View dialogView = (View) dialog;
                Button retryButton = (Button) view;
                Button cancelButton = (Button) data;
                dialogView.setFocusable(true);
                dialogView.setFocusableInTouchMode(true);
                // Posting runs the focus request after onShow has returned, not inside the show
                // callback itself.
                dialogView.post(new FocusRequestRunnable(retryButton, cancelButton, 3));
            }
        }
    }

}
