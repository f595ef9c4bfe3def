/*
 * Dialog button handler that dismisses the dialog and then runs the wrapped AppIntroTask
 * synchronously on the calling thread; kind 0 and every other kind behave the same, so which
 * button was pressed is ignored.
 */
package app.onboarding;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final AppIntroTask action;
    public final int kind;

    public DialogButtonListener(AppIntroTask action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final AppIntroTask action = this.action;
        switch (kind) {
            case 0:
                dialog.dismiss();
                action.run();
                return;
            default:
                dialog.dismiss();
                action.run();
                return;
        }
    }
}
