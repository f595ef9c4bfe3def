/*
 * Handles long presses for the owner given at construction, with the mode choosing the behaviour.
 * In mode 1 the owner is a FilmDetailsActivity. The press builds a VideoPlayerActivity intent with
 * the film's details and any server credentials from the activity's own intent, works out a stream
 * URL and hands both to IptvUtils.startPlayerChooser. Unhandled modes return false, leaving the
 * press unconsumed.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.myapp.wave.R;
import com.albevo.wave_iptv.ChannelVisibilityListFragment;
import com.albevo.wave_iptv.ChannelVisibilityManagementFragment;
import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.GroupListFragment;
import com.albevo.wave_iptv.VideoPlayerActivity;

import app.iptv.util.IptvUtils;

public final class LongClickHandler implements View.OnLongClickListener {
    public final int mode;
    public final Object owner;

    public LongClickHandler(Object obj, int i) {
        this.mode = i;
        this.owner = obj;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        String str;
        switch (this.mode) {
            case 1: {
                final FilmDetailsActivity filmDetailsActivity = (FilmDetailsActivity) this.owner;
                // If no film is loaded, the press is not consumed.
                if (filmDetailsActivity.film == null) {
                    return false;
                }
                final Intent intent = new Intent(filmDetailsActivity, (Class<?>) VideoPlayerActivity.class);
                intent.putExtra("filmId", filmDetailsActivity.film.id);
                intent.putExtra("filmName", filmDetailsActivity.title);
                intent.putExtra("videoUrl", filmDetailsActivity.videoUrl);
                intent.putExtra("userId", filmDetailsActivity.userId);
                intent.putExtra("playlistId", filmDetailsActivity.playlistId);
                final String stringExtra = filmDetailsActivity.getIntent().getStringExtra("serverUrl");
                String stringExtra2 = filmDetailsActivity.getIntent().getStringExtra("username");
                String stringExtra3 = filmDetailsActivity.getIntent().getStringExtra("password");
                // Each credential extra is copied only when present, so the player intent never
                // carries a null value for these three keys.
                if (stringExtra != null) {
                    intent.putExtra("serverUrl", stringExtra);
                }
                if (stringExtra2 != null) {
                    intent.putExtra("username", stringExtra2);
                }
                if (stringExtra3 != null) {
                    intent.putExtra("password", stringExtra3);
                }
                String str2 = filmDetailsActivity.film.extension;
                final String str3 = (str2 == null || str2.isEmpty()) ? "mp4" : str2;
                // The server URL is built only when all three credentials are present. Otherwise a
                // non-blank videoUrl is used, or null if it is blank. Example: username a b,
                // password p, film 42 and no extension give serverUrl/movie/a%20b/p/42.mp4.
                if (stringExtra == null || stringExtra2 == null || stringExtra3 == null) {
                    String str4 = filmDetailsActivity.videoUrl;
                    if (str4 == null || str4.trim().isEmpty()) {
                        str = null;
                    } else {
                        str = filmDetailsActivity.videoUrl;
                    }
                } else {
                    str = String.format("%s/movie/%s/%s/%d.%s", stringExtra, android.net.Uri.encode(stringExtra2), android.net.Uri.encode(stringExtra3), Integer.valueOf(filmDetailsActivity.film.id), str3);
                }
                // A null URL is passed as an empty string, and the press counts as handled either
                // way.
                IptvUtils.startPlayerChooser(filmDetailsActivity, intent, str != null ? str : "");
                return true;
            }
        }
        return false;
    }
}
