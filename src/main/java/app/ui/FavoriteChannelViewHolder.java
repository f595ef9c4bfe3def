/*
 * Holds the views of one favourite-channel row and fills them from a ChannelProgramState in
 * bind(). The constructor looks the views up once and builds a time formatter from the app's time
 * pattern. bind() sets the name and logo and picks the programme title. It then uses a
 * ProgressWindow built from the state's start and end times to decide whether to show a time range
 * and a progress bar. It also writes the computed percent back into the state and installs a click
 * listener bound to the manager and the channel.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ChaineTVEntity;

import app.iptv.util.IptvUtils;
import app.iptv.util.ProgressWindow;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class FavoriteChannelViewHolder extends RecyclerView.ViewHolder {
    /**
     * Reused on each bind to build the start-end string; it is cleared with setLength(0) before
     * each use.
     */
    public final StringBuilder timeBuilder;
    public final ImageView logo;
    public final TextView channelName;
    public final TextView programTitle;
    public final TextView programTime;
    public final ProgressBar progressBar;
    public final SimpleDateFormat timeFormat;

    public FavoriteChannelViewHolder(View view) {
        super(view);
        this.timeBuilder = new StringBuilder(16);
        this.logo = (ImageView) view.findViewById(R.id.favoriteChannelLogo);
        this.channelName = (TextView) view.findViewById(R.id.favoriteChannelName);
        this.programTitle = (TextView) view.findViewById(R.id.favoriteProgramTitle);
        this.programTime = (TextView) view.findViewById(R.id.favoriteProgramTime);
        this.progressBar = (ProgressBar) view.findViewById(R.id.favoriteProgramProgress);
        // The pattern is fixed when the holder is created; only the time zone is set again on each
        // bind.
        this.timeFormat = new SimpleDateFormat(IptvUtils.getTimeFormatPattern(view.getContext()), Locale.getDefault());
    }

    public final void bind(ChannelProgramState channelProgramState, ChannelFavManager channelFavManager, Activity activity) {
        ChaineTVEntity chaineTVEntity = channelProgramState.channel;
        TimeZone timeZoneDefault = TimeZone.getDefault();
        SimpleDateFormat simpleDateFormat = this.timeFormat;
        // The default zone is read again on each bind, so a change of device time zone shows up
        // the next time the row is bound.
        simpleDateFormat.setTimeZone(timeZoneDefault);
        String name = chaineTVEntity.getDisplayName();
        this.channelName.setText(name);
        String logoUrl = chaineTVEntity.logoUrl;
        // A null or empty URL shows the placeholder directly; Glide also uses the placeholder
        // while loading and on error.
        if (logoUrl != null && !logoUrl.isEmpty()) {
            com.bumptech.glide.Glide.with(activity)
                .load(logoUrl)
                .placeholder(R.drawable.programguide_icon_placeholder)
                .error(R.drawable.programguide_icon_placeholder)
                .into(this.logo);
        } else {
            this.logo.setImageResource(R.drawable.programguide_icon_placeholder);
        }
        long start = channelProgramState.startTime;
        long end = channelProgramState.endTime;
        // ProgressWindow.of may return null, so every use below checks for null before reading
        // active, percent or isValid().
        ProgressWindow progressWindow = ProgressWindow.of(activity, start, end);
        boolean active = progressWindow != null && progressWindow.active;
        String itemT = channelProgramState.programTitle;
        // A missing title is replaced by the unavailable text, so it ends up shown as the
        // btn_programme_indisponible label, just like an explicit unavailable title.
        if (itemT == null) {
            itemT = itemView.getContext().getString(R.string.text_information_non_disponible);
        }
        String titleDisplay;
        if (itemT.equals(itemView.getContext().getString(R.string.text_information_non_disponible))) {
            titleDisplay = itemView.getContext().getString(R.string.btn_programme_indisponible);
            this.programTitle.setText(titleDisplay);
            this.programTitle.setVisibility(View.VISIBLE);
        } else {
            this.programTitle.setText(itemT);
            this.programTitle.setVisibility(View.VISIBLE);
        }
        // With a valid window the row shows "start - end", each time formatted by
        // formatCatchupTime; otherwise the text__1 string fills the time slot.
        if (progressWindow != null && progressWindow.isValid()) {
            this.timeBuilder.setLength(0);
            String startDisplay = IptvUtils.formatCatchupTime(activity, start, simpleDateFormat);
            String endDisplay = IptvUtils.formatCatchupTime(activity, end, simpleDateFormat);
            String time = this.timeBuilder.append(startDisplay).append(" - ").append(endDisplay).toString();
            this.programTime.setText(time);
            this.programTime.setVisibility(View.VISIBLE);
        } else {
            String loadingText = itemView.getContext().getString(R.string.text__1);
            this.programTime.setText(loadingText);
            this.programTime.setVisibility(View.VISIBLE);
        }
        if (progressWindow != null && progressWindow.isValid()) {
            // The percent is stored on the state as well as on the bar, so
            // channelProgramState.progress holds the last bound value; an inactive or invalid
            // window hides the bar and sets it to zero.
            if (progressWindow.active) {
                int progress = progressWindow.percent;
                channelProgramState.progress = progress;
                this.progressBar.setVisibility(View.VISIBLE);
                this.progressBar.setProgress(progress);
            } else {
                this.progressBar.setProgress(0);
                this.progressBar.setVisibility(View.GONE);
            }
        } else {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.GONE);
        }
        // The row is marked selected only when the window exists and is active.
        itemView.setSelected(active);
        // ClickWrapperListener mode 10 receives the manager and the channel entity of this row.
        itemView.setOnClickListener(new ClickWrapperListener(channelFavManager, chaineTVEntity, 10));
    }
}
