/*
 * Reports one progress step to the activity for the content type picked by mode: 0 for live, 1 for
 * series, and any other value for films.
 */
package app.onboarding;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

public final class ProgressUpdateTask implements Runnable {


    private final int count;
    private final int mode;
    private final int position;
    private final int total;


    private final LoadM3UTask host;


    public ProgressUpdateTask(LoadM3UTask host, int count, int total, int position, int mode) {
        this.mode = mode;
        this.host = host;
        this.count = count;
        this.total = total;
        this.position = position;
    }


    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                // The finished flag is set only when position is the last index; e.g. total 50 and
                // position 49 gives true, while total 0 would need position -1.
                AppIntroActivity.updateProgress(this.host.activity, "live", this.count, this.total, this.position == this.total - 1);
                break;
            case 1:
                AppIntroActivity.updateProgress(this.host.activity, "series", this.count, this.total, this.position == this.total - 1);
                break;
            default:
                AppIntroActivity.updateProgress(this.host.activity, "films", this.count, this.total, this.position == this.total - 1);
                break;
        }
    }
}
