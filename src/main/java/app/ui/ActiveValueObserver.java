/*
 * Listens for changes to an observed value. Kind 0 ignores every change, and any other kind logs
 * the new value as a String.
 */
package app.ui;

import android.util.Log;

import androidx.lifecycle.Observer;

public final class ActiveValueObserver implements Observer {
    public final int kind;

    public ActiveValueObserver(int i) {
        this.kind = i;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0:
                return;
            default:
                // Any kind other than 0 casts the value to String, so a non-String value throws
                // ClassCastException here.
                String str = (String) obj;
                Log.d("FadeMove", "Produit actif mis à jour: " + str);
                return;
        }
    }
}
