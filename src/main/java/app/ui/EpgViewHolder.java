/*
 * Holds the views of one program-guide row, looked up once by id when the holder is built. It also
 * keeps a StringBuilder and a time formatter that are created once per holder rather than per
 * bind.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;

import app.iptv.util.IptvUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Cached view bindings for an EPG (Electronic Program Guide) row: channel
 * logo and name, program title and time, and a progress bar.
 */
public final class EpgViewHolder extends RecyclerView.ViewHolder {
    public final TextView channelName;
    public final StringBuilder builder;
    public final ImageView logo;
    public final TextView programTime;
    public final ProgressBar progressBar;
    public final TextView programTitle;
    public final SimpleDateFormat timeFormat;

    public EpgViewHolder(View view) {
        super(view);
        this.builder = new StringBuilder(16);
        this.logo = (ImageView) view.findViewById(R.id.channelLogo);
        this.channelName = (TextView) view.findViewById(R.id.channelName);
        this.programTitle = (TextView) view.findViewById(R.id.programTitle);
        this.programTime = (TextView) view.findViewById(R.id.programTime);
        this.progressBar = (ProgressBar) view.findViewById(R.id.programProgress);
        // The pattern comes from IptvUtils for this view's context, with the device's default
        // locale. It is fixed for the life of the holder, so a later change to that setting
        // reaches only holders created afterwards.
        this.timeFormat = new SimpleDateFormat(IptvUtils.getTimeFormatPattern(view.getContext()), Locale.getDefault());
    }
}
