/*
 * Holds one collapsible section: its key command, title, container, a key-code-to-view map, the
 * current view and an expanded flag that starts false.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumMap;

import keymap.KeyCode;
import keymap.KeyCommand;

public final class SectionState {
    public final KeyCommand key;
    public final TextView title;
    public final LinearLayout container;
    public final EnumMap<KeyCode, View> stateMap = new EnumMap<>(KeyCode.class);
    public View view;
    public boolean expanded;

    public SectionState(KeyCommand keyCommand, TextView textView, LinearLayout linearLayout) {
        this.key = keyCommand;
        this.title = textView;
        this.container = linearLayout;
        this.expanded = false;
    }
}
