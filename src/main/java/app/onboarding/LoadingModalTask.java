/*
 * Sets up the loading modal once the playlist's categories are known. If the modal exists and is
 * visible, it posts one OnboardingTaskRunner and a CategoryLabelsUpdater driven by the three
 * has-flags to the UI thread. Progress is then reported: categories as complete, and each content
 * type that is present as 0 of its expected count.
 */
package app.onboarding;

import android.view.View;
import android.widget.FrameLayout;

import com.myapp.wave.R;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;


import java.util.HashMap;

public final class LoadingModalTask implements Runnable {


    private final LoadM3UTask host;
    private final HashMap categories;
    private final boolean hasFilms;
    private final boolean hasSeries;
    private final boolean hasLive;
    private final int filmsCount;
    private final int seriesCount;
    private final int liveCount;


    public LoadingModalTask(LoadM3UTask host, boolean hasFilms, boolean hasSeries, boolean hasLive, HashMap categories, int filmsCount, int seriesCount, int liveCount) {
        this.host = host;
        this.hasFilms = hasFilms;
        this.hasSeries = hasSeries;
        this.hasLive = hasLive;
        this.categories = categories;
        this.filmsCount = filmsCount;
        this.seriesCount = seriesCount;
        this.liveCount = liveCount;
    }


    @Override
    public void run() {
        FrameLayout loadingModal = host.activity.findViewById(R.id.loadingModal);
        // The modal is looked up by id and only touched when found and visible, so a missing or
        // hidden modal skips both posted updates.
        if (loadingModal != null && loadingModal.getVisibility() == View.VISIBLE) {
            host.activity.runOnUiThread(new OnboardingTaskRunner(loadingModal, null, 24));
        }

        FrameLayout modalToSetup = host.activity.findViewById(R.id.loadingModal);
        boolean currentHasFilms = hasFilms;
        boolean currentHasSeries = hasSeries;
        boolean currentHasLive = hasLive;
        if (modalToSetup != null && modalToSetup.getVisibility() == View.VISIBLE) {
            host.activity.runOnUiThread(new CategoryLabelsUpdater(modalToSetup, currentHasFilms, currentHasSeries, currentHasLive));
        }

        // Count and total are both the category map size with the finished flag set; e.g. 12
        // categories reports 12 of 12 as done.
        AppIntroActivity.updateProgress(this.host.activity, "categories", this.categories.size(), this.categories.size(), true);
        // A type whose flag is false gets no progress call at all, so its row keeps whatever state
        // it had; e.g. a playlist with no series never reports series progress here.
        if (currentHasFilms) {
            AppIntroActivity.updateProgress(this.host.activity, "films", 0, this.filmsCount, false);
        }

        if (currentHasSeries) {
            AppIntroActivity.updateProgress(this.host.activity, "series", 0, this.seriesCount, false);
        }

        if (currentHasLive) {
            AppIntroActivity.updateProgress(this.host.activity, "live", 0, this.liveCount, false);
        }
    }
}
