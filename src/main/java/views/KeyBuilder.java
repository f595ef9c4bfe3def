package views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Inflates a list row's layout with the context of the list it goes in. */
public final class KeyBuilder {
    private KeyBuilder() {
    }

    public static View inflate(ViewGroup context, int layout, ViewGroup parent, boolean attach) {
        return LayoutInflater.from(context.getContext()).inflate(layout, parent, attach);
    }
}
