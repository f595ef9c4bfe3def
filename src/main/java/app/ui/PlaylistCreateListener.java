/*
 * Checks the playlist profile dialog when its confirm button is clicked and, if the input is
 * valid, hands the save to a background task. The trimmed name must not be empty and an avatar
 * must be chosen on the activity, meaning selectedAvatarResId is not 0; otherwise an error is set
 * on the name field or a toast is shown and nothing else happens. On success the avatar id is
 * turned into its resource entry name and DefaultUserUpdater runs on activity.executor, with the
 * dialog, repository, playlist and the three flags passed through unchanged.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.view.View;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.myapp.wave.R;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

public final class PlaylistCreateListener implements View.OnClickListener {
		public final M3ULoadingActivity activity;
		public final TextInputEditText nameInput;
		public final TextInputLayout nameLayout;
		public final AlertDialog dialog;
		public final PlaylistManager repository;
		public final PlaylistEntity playlist;
		public final boolean forceRefresh;
		public final boolean keepOpen;
		public final long playlistId;
	    public final boolean autoSelect;
	    
		public PlaylistCreateListener(M3ULoadingActivity activity, TextInputEditText nameInput, TextInputLayout nameLayout, long playlistId, AlertDialog dialog, PlaylistManager repository, PlaylistEntity playlist, boolean forceRefresh, boolean autoSelect, boolean keepOpen) {
			this.activity = activity;
			this.nameInput = nameInput;
			this.nameLayout = nameLayout;
			this.playlistId = playlistId;
			this.dialog = dialog;
			this.repository = repository;
			this.playlist = playlist;
			this.forceRefresh = forceRefresh;
			this.autoSelect = autoSelect;
			this.keepOpen = keepOpen;
		}

		@Override
		public void onClick(View view) {
			M3ULoadingActivity activity = this.activity;
			// Trimming means a name made only of spaces counts as empty.
			String name = nameInput.getText().toString().trim();
			if (name.isEmpty()) {
				nameLayout.setError(activity.getString(R.string.toast_le_nom_ne_peut));
			} else if (activity.selectedAvatarResId == 0) {
				Toast.makeText(activity, activity.getString(R.string.toast_veuillez_choisir_un_avatar), Toast.LENGTH_SHORT).show();
			} else {
				// Clears any error left by an earlier empty-name attempt.
				nameLayout.setError((CharSequence) null);
				// The entry name, the resource name without package or type, is passed on rather
				// than the numeric id.
				String imageRes = activity.getResources().getResourceEntryName(activity.selectedAvatarResId);
				activity.executor.execute(new DefaultUserUpdater(activity, playlistId, name, imageRes, dialog, repository, playlist, forceRefresh, autoSelect, keepOpen));
			}
		}
	}
