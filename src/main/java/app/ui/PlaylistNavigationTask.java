/*
 * Decides where M3ULoadingActivity goes after a playlist load, using the channel, movie and series
 * counts. Only mode 0 acts; any other mode returns without doing anything.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;

import com.myapp.wave.R;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.MainActivity2;

public final class PlaylistNavigationTask implements Runnable {
    public final int switching_field;
    public final Object target;
    public final int totalChannels;
    public final int movieCount;
    public final int seriesCount;

    public PlaylistNavigationTask(Object obj, int i, int i2, int i3, int i4) {
        this.switching_field = i4;
        this.target = obj;
        this.totalChannels = i;
        this.movieCount = i2;
        this.seriesCount = i3;
    }

    @Override
    public final void run() {
        switch (this.switching_field) {
            case 0:
            M3ULoadingActivity m3ULoadingActivity = (M3ULoadingActivity) this.target;
            // Example: 120 channels, 0 movies and 0 series opens MainActivity2 with navigateTo set
            // to epg. Any movie or series opens FilmsActivity, and all counts at zero show the
            // no-content error.
            if (this.totalChannels > 0 && this.movieCount == 0 && this.seriesCount == 0) {
                Log.d("M3ULoadingActivity", "Playlist contient uniquement des cha\u00eenes TV, navigation vers MainActivity2 (EPG).");
                Intent intent = new Intent(m3ULoadingActivity, (Class<?>) MainActivity2.class);
                intent.putExtra("navigateTo", "epg");
                m3ULoadingActivity.startActivity(intent);
                // finish() closes the loading screen after the next activity starts.
                m3ULoadingActivity.finish();
            } else if (this.movieCount > 0 || this.seriesCount > 0) {
                Log.d("M3ULoadingActivity", "Playlist contient du contenu VOD, navigation vers FilmsActivity.");
                m3ULoadingActivity.startActivity(new Intent(m3ULoadingActivity, (Class<?>) FilmsActivity.class));
                m3ULoadingActivity.finish();
            } else {
                Log.w("M3ULoadingActivity", "Aucun contenu d\u00e9tect\u00e9 dans la playlist.");
                m3ULoadingActivity.showError(m3ULoadingActivity.getString(R.string.text_aucun_contenu_disponible));
            }
            break;
        }
    }
}
