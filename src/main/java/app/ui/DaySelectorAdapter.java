/*
 * Renders a list of LocalDate items as selectable day labels and keeps one selected date, whose
 * row is drawn in the selected state. ListAdapter diffs each submitted list against the current
 * one. setSelectedDate moves the highlight by rebinding only the old and new rows. Each bound row
 * sends clicks to the host activity along with its date.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

public final class DaySelectorAdapter extends ListAdapter<LocalDate, RecyclerView.ViewHolder> {
    /**
     * Shared diff callback given to ListAdapter so that a newly submitted date list is compared
     * with the current one.
     */
    public static final DiffCallback DIFF_CALLBACK = new DiffCallback(2);
    public final LayoutInflater inflater;
    public LocalDate selectedDate;
    public final VideoPlayerActivity_TV host;

    public DaySelectorAdapter(VideoPlayerActivity_TV videoPlayerActivity_TV, LocalDate localDate, VideoPlayerActivity_TV videoPlayerActivity_TV2) {
        super(DIFF_CALLBACK);
        DateTimeFormatter.ofPattern("EEE dd", Locale.getDefault());
        this.inflater = LayoutInflater.from(videoPlayerActivity_TV);
        this.selectedDate = localDate;
        this.host = videoPlayerActivity_TV2;
    }

    /**
     * Scans the current list with equals and returns -1 for a null date or one that is not in the
     * list.
     */
    public final int indexOfDate(LocalDate date) {
        if (date == null) {
            return -1;
        }
        List items = getCurrentList();
        for (int i = 0; i < items.size(); i++) {
            if (date.equals(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public final void setSelectedDate(LocalDate localDate) {
        LocalDate localDate2 = this.selectedDate;
        // The field is updated before the rows are notified, so their rebinding reads the new
        // selection.
        this.selectedDate = localDate;
        List<LocalDate> differ = getCurrentList();
        int indexOf = differ.indexOf(localDate2);
        int indexOf2 = differ.indexOf(localDate);
        // A date that is not in the list gives -1 and is skipped. When the old and new dates are
        // equal, the same row is notified twice.
        if (indexOf != -1) {
            this.notifyItemChanged(indexOf);
        }
        if (indexOf2 != -1) {
            this.notifyItemChanged(indexOf2);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        DayViewHolder dayViewHolder = (DayViewHolder) holder;
        final LocalDate item = getItem(i);
        final LocalDate localDate = this.selectedDate;
        // Read on every bind, so labels are relative to the day the row is bound. Today, yesterday
        // and tomorrow get their own strings, and any other date shows the short weekday and day
        // of month, e.g. Fri 7 in an English locale.
        LocalDate now = LocalDate.now();
        String string = item.equals(now) ? dayViewHolder.context.getString(R.string.today) : item.equals(now.minusDays(1L)) ? dayViewHolder.context.getString(R.string.yesterday) : item.equals(now.plusDays(1L)) ? dayViewHolder.context.getString(R.string.tomorrow) : item.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()) + " " + item.getDayOfMonth();
        dayViewHolder.textView.setText(string);
        // Background and selected state are reset on every bind because a recycled view keeps the
        // values of its previous item.
        dayViewHolder.textView.setBackgroundResource(R.drawable.day_selector_default_background);
        dayViewHolder.textView.setSelected(item.equals(localDate));
        dayViewHolder.itemView.setOnClickListener(new ViewClickHandler(this.host, item, 5));
        dayViewHolder.itemView.setOnFocusChangeListener(new FocusAnimationListener(1));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        return new DayViewHolder(this.inflater.inflate(R.layout.day_selector_item, viewGroup, false));
    }
}
