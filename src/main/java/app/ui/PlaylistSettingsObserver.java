/*
 * Handles values from androidx lifecycle observation for PlaylistSettingsFragment, with mode
 * choosing the stream. Mode 0 takes UpdateState values, logs them and passes them to applyUiState;
 * any other mode takes PlaylistSettingsEvent values and dispatches on their subtype. Errors show a
 * dialog with the error message, update results go to showUpdateResult, an authentication request
 * opens a login prompt, and a refresh event reloads the general section. A null event and any
 * unlisted subtype are ignored.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.util.Log;

import androidx.lifecycle.Observer;

import com.myapp.wave.R;
import com.albevo.wave_iptv.PlaylistSettingsFragment;
import datetime.DateFormatter;
import model.UpdateState;
import settings.AuthRequiredEvent;
import settings.ErrorEvent;
import settings.PlaylistSettingsEvent;
import settings.RefreshEvent;
import settings.UpdateResultEvent;

public final class PlaylistSettingsObserver implements Observer {
		public final int mode;
		public final PlaylistSettingsFragment fragment;
		public PlaylistSettingsObserver(PlaylistSettingsFragment fragment, int i) {
			this.mode = i;
			this.fragment = fragment;
		}

		@Override
		public void onChanged(Object obj) {
			switch (mode) {
			case 0:
				UpdateState nVar = (UpdateState) obj;
				// Mode 0 has no null check, so a null state throws here.
				Log.d("PlaylistSettings", "État changé: " + nVar.toString());
				fragment.applyUiState(nVar);
				break;
			default:
				PlaylistSettingsEvent event = (PlaylistSettingsEvent) obj;
				if (event != null) {
					if (event instanceof ErrorEvent) {
						fragment.showErrorDialog(((ErrorEvent) event).error.getMessage());
					} else if (event instanceof UpdateResultEvent) {
						fragment.showUpdateResult(((UpdateResultEvent) event).result, true, true);
					} else if (event instanceof AuthRequiredEvent) {
						AuthRequiredEvent auth = (AuthRequiredEvent) event;
						// requireContext and getString need an attached fragment, so the prompt is
						// skipped when the fragment is not added.
						if (fragment.isAdded()) {
							String serverMessage = auth.message;
							// The server's message is preferred; without one the title text is
							// reused as the body.
							if (serverMessage == null) {
								serverMessage = fragment.getString(R.string.dialog_authentification_requise);
							}
							// The positive button hands off to DialogClickListener in mode 1; the
							// negative button has no listener, so it just closes the dialog.
							AlertDialog dialog = new AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme).setTitle(fragment.getString(R.string.dialog_authentification_requise)).setMessage(serverMessage).setPositiveButton(fragment.getString(R.string.btn_se_connecter), new DialogClickListener(fragment, 1)).setNegativeButton(fragment.getString(R.string.btn_annuler), null).create();
							DateFormatter.styleDialog(dialog, null);
							dialog.show();
						}
					} else if (event instanceof RefreshEvent) {
						fragment.refreshPlaylistGeneral();
					}
				}
				break;
			}
		}
	}
