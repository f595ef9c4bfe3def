package app.ui;

import android.view.animation.Animation;

import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * Mode 0 opens and mode 1 closes a BackupResult panel; any other mode finishes hiding the search
 * keywords of a GlobalSearchActivity.
 */
public final class AnimationCallback implements Animation.AnimationListener {
    public final int mode;
    public final Object owner;

    public AnimationCallback(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        switch (mode) {
            case 0: {
                BackupResult backupResult = (BackupResult) owner;
                // The panel must be visible while the opening animation plays.
                backupResult.panelView.setVisibility(android.view.View.VISIBLE);
                break;
            }
            // Mode 1 falls through into the empty default; neither needs work at start.
            case 1: {
            }
            default: {
            }

        }
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        switch (mode) {
            case 0: {
                BackupResult backupResult = (BackupResult) owner;

                // The panel counts as shown only once the animation ends.
                backupResult.panelShown = true;

                if (backupResult.adapter.getItemCount() > 0) {

                    if (backupResult.recyclerView.getLayoutManager() != null) {

                        // Focus goes to the layout manager's view for index 0 when it returns one;
                        // otherwise, and for an empty list, the list itself takes focus.
                        android.view.View viewAt = backupResult.recyclerView.getLayoutManager().findViewByPosition(0);

                        if (viewAt != null) {
                            viewAt.requestFocus();
                        } else {

                            backupResult.recyclerView.requestFocus();
                        }
                    } else {

                        backupResult.recyclerView.requestFocus();
                    }
                } else {

                    backupResult.recyclerView.requestFocus();
                }
                break;
            }
            case 1: {
                BackupResult backupResult2 = (BackupResult) owner;
                backupResult2.panelView.setVisibility(android.view.View.GONE);

                backupResult2.panelShown = false;

                VideoPlayerActivity_TV videoPlayerActivity_TV = backupResult2.host.activity;

                if (videoPlayerActivity_TV.playerView != null) {

                    // Focus returns to the player only when no lock, EPG mode or channel change
                    // owns it.
                    if (!videoPlayerActivity_TV.controllerLocked && !videoPlayerActivity_TV.inEpgMode && !videoPlayerActivity_TV.controlsLocked2 && !videoPlayerActivity_TV.isChannelChanging) {

                        videoPlayerActivity_TV.playerView.requestFocus();
                    }
                }
                break;
            }
            default: {
                GlobalSearchActivity globalSearchActivity = (GlobalSearchActivity) owner;

                globalSearchActivity.keywordsList.setVisibility(android.view.View.GONE);

                // Columns are recomputed once the keyword list no longer takes space.
                globalSearchActivity.updateGridColumns();
                break;
            }

        }
    }

}
