/*
 * Handles clicks on the playlist update controls of PlaylistGeneralFragment, with the kind fixed
 * at construction. Kind 0 toggles between start and stop. It refuses when all four content
 * switches are off, cancels a running update through the bound UpdateService, or otherwise
 * launches an update in the activity's UpdateViewModel scope. Kind 1 stops an update and refreshes
 * whichever settings fragment is shown. Kind 2 and the default call the fragment's
 * onActionClicked. In kinds 0 and 1, every step that uses the activity does nothing unless the
 * activity is a SettingsActivity.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelKt;

import com.myapp.wave.R;
import com.albevo.wave_iptv.PlaylistGeneralFragment;
import com.albevo.wave_iptv.PlaylistSettingsFragment;
import com.albevo.wave_iptv.SettingsActivity;
import com.albevo.wave_iptv.UpdateService;
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel;
import tasks.ApplicationScope;
import update.UpdateWorkBlock;

public final class UpdateButtonListener implements View.OnClickListener {
    public final int kind;
    public final PlaylistGeneralFragment fragment;

    public UpdateButtonListener(PlaylistGeneralFragment playlistGeneralFragment, int i) {
        this.kind = i;
        this.fragment = playlistGeneralFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                PlaylistGeneralFragment playlistGeneralFragment = this.fragment;
                CompoundButton compoundButton = playlistGeneralFragment.liveSwitch;
                // The 'select at least one' message appears only when all four switches exist and
                // all are unchecked. If any switch is null, the check is skipped and the click
                // continues.
                if (compoundButton != null && playlistGeneralFragment.moviesSwitch != null && playlistGeneralFragment.seriesSwitch != null && playlistGeneralFragment.epgSwitch != null && !compoundButton.isChecked() && !playlistGeneralFragment.moviesSwitch.isChecked() && !playlistGeneralFragment.seriesSwitch.isChecked() && !playlistGeneralFragment.epgSwitch.isChecked()) {
                    playlistGeneralFragment.showMessage(playlistGeneralFragment.getString(R.string.text_veuillez_selectionner_au_moins_un_contenu_a_mettre_a_jour));
                    return;
                }
                // While isUpdating is set, this click stops the update. The service is cancelled
                // only when bound and non-null, and only then is the is_updating flag in IPTVPrefs
                // written as false.
                if (playlistGeneralFragment.isUpdating && (playlistGeneralFragment.getActivity() instanceof SettingsActivity)) {
                    SettingsActivity settingsActivity = (SettingsActivity) playlistGeneralFragment.getActivity();
                    if (settingsActivity.serviceBound) {
                        UpdateService updateService = settingsActivity.updateService;
                        if (updateService != null) {
                            updateService.cancelUpdate();
                            SharedPreferences.Editor edit = settingsActivity.getSharedPreferences("IPTVPrefs", 0).edit();
                            edit.putBoolean("is_updating", false);
                            edit.apply();
                        }
                    }
                    // The follow-up SettingsRunnable is posted 300 ms later whether or not the
                    // service was bound and cancelled.
                    new Handler(Looper.getMainLooper()).postDelayed(new SettingsRunnable(settingsActivity, 0), 300L);
                    return;
                }
                if (playlistGeneralFragment.getActivity() instanceof SettingsActivity) {
                    SettingsActivity settingsActivity2 = (SettingsActivity) playlistGeneralFragment.getActivity();
                    UpdateViewModel updateViewModel = settingsActivity2.updateViewModel;
                    if (updateViewModel != null) {
                        // When no update is running, UpdateWorkBlock is launched in the
                        // ViewModel's scope, so its work follows the ViewModel's lifetime. A null
                        // ViewModel shows an 'unavailable' toast instead.
                        ApplicationScope.launch(ViewModelKt.getViewModelScope(updateViewModel), null, new UpdateWorkBlock(updateViewModel, null), 3);
                        return;
                    } else {
                        Toast.makeText(settingsActivity2, settingsActivity2.getString(R.string.toast_update_system_unavailable), 0).show();
                        return;
                    }
                }
                return;
            case 1:
                PlaylistGeneralFragment playlistGeneralFragment2 = this.fragment;
                if (playlistGeneralFragment2.getActivity() instanceof SettingsActivity) {
                    SettingsActivity settingsActivity3 = (SettingsActivity) playlistGeneralFragment2.getActivity();
                    // Stopping requires a bound service with a non-null instance; otherwise the
                    // click does nothing and no toast appears.
                    if (settingsActivity3.serviceBound) {
                        UpdateService updateService2 = settingsActivity3.updateService;
                        if (updateService2 != null) {
                            updateService2.cancelUpdate();
                            // The fragment found for settings_container decides the refresh. A
                            // general fragment gets state 0 with the stopped message, and a
                            // settings fragment re-reads its update state. Any other fragment gets
                            // only the toast.
                            Fragment currentFragment = settingsActivity3.fragmentManager.C(R.id.settings_container);
                            if (currentFragment instanceof PlaylistGeneralFragment) {
                                ((PlaylistGeneralFragment) currentFragment).showUpdateState(0, settingsActivity3.getString(R.string.toast_mise_a_jour_arretee));
                            } else if (currentFragment instanceof PlaylistSettingsFragment) {
                                ((PlaylistSettingsFragment) currentFragment).refreshUpdateState();
                            }
                            // The toast is shown after the fragment refresh; duration 0 is
                            // Toast.LENGTH_SHORT.
                            Toast.makeText(settingsActivity3, settingsActivity3.getString(R.string.toast_mise_jour_arrte), 0).show();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 2:
                this.fragment.onActionClicked();
                return;
            // The default is identical to kind 2, so any other kind value also calls
            // onActionClicked.
            default:
                this.fragment.onActionClicked();
                return;
        }
    }
}
