package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumMap;

import keymap.KeyAction;
import keymap.KeyCommand;

/** A player row of the key mapping screen: its command, title, option column and option views. */
public final class PlayerKeyRow {
    public final KeyCommand key;
    public final TextView title;
    public final LinearLayout container;
    /** One option view per KeyAction. */
    public final EnumMap<KeyAction, View> stateMap = new EnumMap<>(KeyAction.class);
    /** The None option. */
    public View view;
    public boolean expanded;

    public PlayerKeyRow(KeyCommand key, TextView title, LinearLayout container) {
        this.key = key;
        this.title = title;
        this.container = container;
    }

    /** The first focusable option of the column, or null. */
    public View firstFocusableView() {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).isFocusable()) return container.getChildAt(i);
        }
        return null;
    }
}
