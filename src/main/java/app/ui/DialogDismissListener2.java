package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;
import com.albevo.wave_iptv.ChannelVisibilityListFragment;
import com.albevo.wave_iptv.GroupListFragment;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * Dismiss handler whose kind fixes the types: 0 is ChannelVisibilityListFragment with a
 * TextInputEditText, 1 is GroupListFragment with one, 2 is VideoPlayerActivity_TV with an
 * AlertDialog, and any other kind is two EditTexts. A type mismatch throws ClassCastException.
 */
public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
    public final int kind;
    public final KeyEvent.Callback callback;
    public final Object target;

    public DialogDismissListener2(Object obj, KeyEvent.Callback callback, int i) {
        this.kind = i;
        this.target = obj;
        this.callback = callback;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 2:
                VideoPlayerActivity_TV videoPlayerActivity_TV = (VideoPlayerActivity_TV) this.target;
                // The reference is cleared only if it still points at this dialog, so a newer
                // dialog stored since then is kept.
                if (videoPlayerActivity_TV.dialogHelper == ((AlertDialog) this.callback)) {
                    videoPlayerActivity_TV.dialogHelper = null;
                }
                // The background-return flag is consumed once. The diagnostics dialog then opens
                // with the current lock state.
                if (videoPlayerActivity_TV.isReturningFromBackground) {
                    videoPlayerActivity_TV.isReturningFromBackground = false;
                    videoPlayerActivity_TV.showDiagnosticsDialog(videoPlayerActivity_TV.controlsLocked);
                    break;
                }
                break;
        }
    }
}
