/*
 * Dismisses the dialog whichever button was pressed. Every kind, including unknown ones, ends in
 * the same dismiss call, so the stored kind and the `which` argument never change the outcome.
 */
package app.iptv.util;

import android.content.DialogInterface;


public class DialogButtonClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public DialogButtonClickListener(int kind) {
        this.kind     = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1 -> {
                dialog.dismiss();
            }
            case 2 -> {
                dialog.dismiss();
            }
            case 3 -> {
                dialog.dismiss();
            }
            case 4 -> {
                dialog.dismiss();
            }
            default -> dialog.dismiss();
        }
    }

}
