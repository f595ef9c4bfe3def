/*
 * Turns the four stages of EPG promotion into a progress percentage, a counted message and, for
 * the service path, a content progress report. kind picks the receiver: 0 casts owner to
 * ContentImporter and target to ProgressReporter, and any other value casts both owner and target
 * to UpdateService. Percentages run 97, 97 to 99, 99, then 100 across the stages.
 */
package app.update;

import android.content.Context;

import com.myapp.wave.R;
import com.albevo.wave_iptv.UpdateService;


/**
 * Callback that either scrolls a {@link SectionGroupViewHolder} to a position when its
 * list still matches the expected source and item count ({@link #apply}), or turns
 * EPG promotion progress states into a progress percentage and message
 * ({@link #reportProgress}).
 */
public final class EpgProgressHandler {

    /** Values of {@link #kind}. */
    private static final int SECTION_GROUP_SCROLL = 1;
    private static final int XMLTV_PROMOTION_PROGRESS = 0;

    /**
     * 0 selects the ProgressReporter path; any other value, including 1, takes the UpdateService
     * path.
     */
    public final int kind;
    public final Object owner;
    public final Object target;
    /**
     * Count shown on completion when the callback reports no positive remaining value.
     */
    public final int fallback;
    /**
     * Total used when reportProgress is given no positive total of its own.
     */
    public final int total;

    public EpgProgressHandler(int total, int fallback, int kind, Object owner, Object target) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.fallback = fallback;
        this.total = total;
    }

    public void reportProgress(int remaining, int reported, int callbackState) {
        // A positive reported total replaces the stored one.
        int totalCount = reported > 0 ? reported : total;
        switch (kind) {
            case XMLTV_PROMOTION_PROGRESS -> {
                ProgressReporter reporter = (ProgressReporter) target;
                ContentImporter self = (ContentImporter) owner;
                // States: 0 prepare, 1 copy, 2 cleanup, 3 completed.
                switch (callbackState) {
                    case 0 -> reporter.report(97, self.context.getString(R.string.update_epg_promoting_prepare));
                    // Copy moves from 97 to 99: remaining 500 of 1000 gives 500*2/1000 = 1, so 98;
                    // min caps overshoot at 99. A zero total stays at 97 and avoids the division.
                    case 1 -> reporter.report(totalCount > 0 ? 97 + Math.min(2, (int) (remaining * 2.0f / totalCount)) : 97, self.context.getString(R.string.update_epg_promoting_copy, remaining, totalCount));
                    case 2 -> reporter.report(99, self.context.getString(R.string.update_epg_promoting_cleanup));
                    // callbackState values outside 0 to 3 match no case and report nothing.
                    case 3 -> reporter.report(100, self.context.getString(R.string.update_epg_completed, remaining > 0 ? remaining : fallback));
                }
            }
            default -> {
                UpdateService service = (UpdateService) owner;
                Context context = (UpdateService) target;
                switch (callbackState) {
                    case 0 -> service.reportContentProgress("epg", 97, remaining, context.getString(R.string.update_epg_promoting_prepare), totalCount);
                    case 1 -> service.reportContentProgress("epg", totalCount > 0 ? 97 + Math.min(2, (int) (remaining * 2.0f / totalCount)) : 97, remaining, context.getString(R.string.update_epg_promoting_copy, remaining, totalCount), totalCount);
                    case 2 -> service.reportContentProgress("epg", 99, remaining, context.getString(R.string.update_epg_promoting_cleanup), totalCount);
                    // When the total is not positive, the count doubles as the total, so remaining
                    // 0, fallback 250, total 0 reports 250 of 250 at 100.
                    case 3 -> { int progressCurrent = remaining > 0 ? remaining : fallback; service.reportContentProgress("epg", 100, progressCurrent, context.getString(R.string.update_epg_completed, progressCurrent), totalCount > 0 ? totalCount : progressCurrent); }
                }
            }
        }
    }
}
