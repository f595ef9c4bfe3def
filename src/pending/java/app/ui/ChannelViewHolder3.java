/*
 * Row holder for a channel list: it keeps the owning ChannelListAdapter and, once at construction,
 * looks up the row's selection view, name and status texts and visibility switch, so binding need
 * not search the layout again.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.myapp.wave.R;

public final class ChannelViewHolder3 extends androidx.recyclerview.widget.x1_2 {


    public final ChannelListAdapter adapter;
    public final View selectionView;

    public final TextView nameView;

    public final TextView statusView;

    public final SwitchCompat visibilitySwitch;

    public ChannelViewHolder3(ChannelListAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;

        // Each lookup expects the row layout to define the ID; if an ID is missing, that field is
        // null.
        this.selectionView = view.findViewById(R.id.viewSelection);
        this.nameView = (TextView) view.findViewById(R.id.textChannelName);
        this.statusView = (TextView) view
                .findViewById(R.id.textChannelStatus);

        this.visibilitySwitch = (SwitchCompat) view
                .findViewById(R.id.switchChannelVisibility);
    }

}
