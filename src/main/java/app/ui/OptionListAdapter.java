/*
 * Supplies RecyclerView rows whose content depends on mode, an int fixed at construction. Every
 * field is declared Object, and each mode casts it to a different type. Mode 0 counts rows from
 * labels as a String[]. Mode 1 reads labels as an Intent and values as an Activity. The default
 * bind path reads labels as a FragmentActivity and values as a TaskRunner2. In the player-option
 * paths, position 0 is the app itself and each later row is one resolved app, with clicks wired to
 * listener objects that receive the dialogs array.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.PreferencesFragment;

import views.KeyBuilder;

import java.io.Serializable;
import java.util.ArrayList;

public final class OptionListAdapter extends RecyclerView.Adapter {

    public final Object host;
    public final Object entries;
    public final Object labels;
    public final Object values;
    /**
     * Despite its type, this holds the AlertDialog[] passed in, and binding casts it back to that
     * array.
     */
    public final Serializable selectedValue;
    public final int mode;
    public final Object packageManager;
    public final Object payload;

    /**
     * Parameters do not map by name: dialogs goes to selectedValue and uri goes to payload, while
     * labels and values keep whatever type the chosen mode later casts them to.
     */
    public OptionListAdapter(Object labels, Object values, AlertDialog[] dialogs,
                      ArrayList entries, PackageManager packageManager, Uri uri,
                      ArrayList host, int mode) {
        this.mode = mode;
        this.labels = labels;
        this.values = values;
        this.selectedValue = dialogs;
        this.entries = entries;
        this.packageManager = packageManager;
        this.payload = uri;
        this.host = host;
    }

    @Override
    public int getItemViewType(int position) {
        // Every mode yields view type 0, because the base implementation also returns 0.
        switch (mode) {
            case 0: return 0;
            default: return super.getItemViewType(position);
        }
    }

    @Override
    public final int getItemCount() {
        switch (mode) {
            case 0: return ((String[]) this.labels).length;
            // The row count comes from host, not entries. Mode 1 reads entries at position - 1
            // with no range check, so host.size() must not exceed entries.size() + 1.
            case 1: return ((ArrayList) this.host).size();
            default: return ((ArrayList) this.host).size();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view;
        TextView tvLabel;
        int checkMode;
        switch (mode) {
            case 1:
                view = holder.itemView;
                final ImageView iconView = view.findViewById(R.id.ivPlayerIcon);
                tvLabel = view.findViewById(R.id.tvPlayerLabel);
                final TextView badgeView = view.findViewById(R.id.tvBadge);
                final AlertDialog[] dialogs = (AlertDialog[]) this.selectedValue;
                final Intent videoIntent = (Intent) this.labels;
                final Activity activity = (Activity) this.values;
                // Row 0 always shows the app's own player with the badge visible; later rows are
                // shifted by one, so row 3 shows the entry at index 2.
                if (position == 0) {
                    tvLabel.setText(activity.getString(R.string.player_wave_internal_recommended));
                    badgeView.setVisibility(View.VISIBLE);

                    view.setOnClickListener(new MultiActionClickListener(activity, videoIntent, dialogs, 14));

                    // getApplicationIcon can throw when the package is not found, so any exception
                    // falls back to the placeholder drawable.
                    try {
                        iconView.setImageDrawable(activity.getPackageManager().getApplicationIcon(activity.getPackageName()));
                    } catch (Exception e) {
                        iconView.setImageResource(R.drawable.programguide_icon_placeholder);
                    }
                } else {
                    final ResolveInfo resolveInfo = (ResolveInfo) ((ArrayList) this.entries).get(position - 1);
                    final PackageManager pm = (PackageManager) this.packageManager;

                    // The label and icon are read through the stored PackageManager rather than
                    // the activity's, and the badge is hidden so only row 0 shows it.
                    tvLabel.setText(resolveInfo.loadLabel(pm));
                    badgeView.setVisibility(View.GONE);

                    try {
                        iconView.setImageDrawable(resolveInfo.loadIcon(pm));
                    } catch (Exception e) {
                        iconView.setImageResource(R.drawable.programguide_icon_placeholder);
                    }

                    view.setOnClickListener(new ActionClickListener2(8, (Uri) this.payload, resolveInfo,
                            activity, dialogs));
                }
                return;
            // Every mode other than 1 binds here, reading labels as a FragmentActivity and values
            // as the TaskRunner2 that the row-0 click listener receives.
            default:
                view = holder.itemView;
                final ImageView iconView2 = view.findViewById(R.id.ivPlayerIcon);
                TextView playerLabel = view.findViewById(R.id.tvPlayerLabel);
                TextView badgeView2 = view.findViewById(R.id.tvBadge);

                final AlertDialog[] dialogs2 = (AlertDialog[]) this.selectedValue;
                final Activity activity2 = (FragmentActivity) this.labels;

                if (position == 0) {
                    playerLabel.setText(activity2.getString(R.string.player_wave_internal_recommended));
                    badgeView2.setVisibility(View.VISIBLE);
                    try {
                        iconView2.setImageDrawable(activity2.getPackageManager().getApplicationIcon(activity2.getPackageName()));
                    } catch (Exception e) {
                        iconView2.setImageResource(R.drawable.programguide_icon_placeholder);
                    }
                    view.setOnClickListener(new ActionClickListener3((TaskRunner2) this.values, dialogs2, 14));
                } else {
                    final int appIndex = position - 1;
                    // A row whose index falls outside entries keeps the label, icon, badge and
                    // click handler that the recycled view already had.
                    if (appIndex >= 0 && appIndex < ((ArrayList) this.entries).size()) {
                        final ResolveInfo appResolveInfo = (ResolveInfo) ((ArrayList) this.entries).get(appIndex);
                        final PackageManager pm2 = (PackageManager) this.packageManager;

                        playerLabel.setText(appResolveInfo.loadLabel(pm2));
                        badgeView2.setVisibility(View.GONE);
                        try {
                            iconView2.setImageDrawable(appResolveInfo.loadIcon(pm2));
                        } catch (Exception e) {
                            iconView2.setImageResource(R.drawable.programguide_icon_placeholder);
                        }
                        // This uses the same listener class as mode 1 with a different code,
                        // carrying the stored Uri, the chosen app and the dialogs.
                        view.setOnClickListener(new ActionClickListener2(9, (Uri) this.payload, appResolveInfo, activity2, dialogs2));
                    }
                }
                return;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (mode) {
            case 0:
                // Mode 0 rows are made focusable both in and out of touch mode, so key navigation
                // can land on each item.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_search_mode_item, parent, false);
                itemView.setFocusable(true);
                itemView.setFocusableInTouchMode(true);
                return new ItemViewHolder(itemView);
            case 1:
                return new ItemViewHolder(KeyBuilder.inflate(parent, R.layout.item_player_option, parent, false));
            default:
                return new ItemViewHolder(KeyBuilder.inflate(parent, R.layout.item_player_option, parent, false));
        }
    }
}
