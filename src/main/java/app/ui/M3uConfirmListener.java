/*
 * Dialog click handler that confirms loading an M3U playlist. It closes the dialog and validates
 * the URL. It then shows a long warning toast and starts the activity's loading flow with the M3U
 * type label and the playlist id.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.M3ULoadingActivity;

public final class M3uConfirmListener implements DialogInterface.OnClickListener {
    public final M3ULoadingActivity activity;
    public final String url;
    public final String m3uName;
    public final long playlistId;

    public M3uConfirmListener(M3ULoadingActivity m3ULoadingActivity, String str, String str2, long j) {
        this.activity = m3ULoadingActivity;
        this.url = str;
        this.m3uName = str2;
        this.playlistId = j;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        M3ULoadingActivity m3ULoadingActivity = this.activity;
        String str = this.url;
        String str2 = this.m3uName;
        long j = this.playlistId;
        int i2 = M3ULoadingActivity.DEFAULT_MODE;
        m3ULoadingActivity.getClass();
        // Dismissed first, so the dialog closes even when validation fails.
        dialogInterface.dismiss();
        try {
            // If validateUrl or startLoading throws M3uParseException, its message goes to
            // showError and no loading continues.
            m3ULoadingActivity.validateUrl(str);
            Toast.makeText(m3ULoadingActivity, m3ULoadingActivity.getString(R.string.toast_attention_le_parsing_m3u_direct_nest_pas_encore_pl), Toast.LENGTH_LONG).show();
            // Passes the M3U type string and null for the three middle arguments, followed by the
            // playlist id.
            m3ULoadingActivity.startLoading(str, str2, m3ULoadingActivity.getString(R.string.text_m3u_type), null, null, null, j);
        } catch (M3uParseException e2) {
            m3ULoadingActivity.showError(e2.message);
        }
    }
}
