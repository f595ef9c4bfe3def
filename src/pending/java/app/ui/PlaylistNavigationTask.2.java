// Parked part of app.ui.PlaylistNavigationTask: the settings branch, whose PlaylistGeneralFragment has no content counts (updateCounts, refreshMode), verbatim.

// in: switch (this.switching_field) of run(), after case 0
            default:
            // refreshMode is read when the task runs, not when it is built.
            int i = PlaylistGeneralFragment.refreshMode;
            ((PlaylistGeneralFragment) this.target).updateCounts(this.totalChannels, this.movieCount, this.seriesCount, i);
            break;

// in: imports
import com.albevo.wave_iptv.PlaylistGeneralFragment;
