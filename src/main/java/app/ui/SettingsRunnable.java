/*
 * Runs one deferred action on the settings screen, picked by the mode given at construction. Mode
 * 0 shows a toast when the update view model is missing. Mode 1 reloads the current fragment, and
 * mode 2 asks the premium cloud user to refresh its status. Any other mode logs a message and
 * reloads the fragment as well.
 */
package app.ui;

import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.ViewModelKt;

import app.data.CloudUser;

import com.myapp.wave.R;
import com.albevo.wave_iptv.SettingsActivity;
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel;


public final class SettingsRunnable implements Runnable {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsRunnable(SettingsActivity settingsActivity, int i) {
        this.mode = i;
        this.activity = settingsActivity;
    }

    @Override
    public final void run() {
        SettingsActivity settingsActivity = this.activity;
        switch (mode) {
            case 0:
                UpdateViewModel updateViewModel = settingsActivity.updateViewModel;
                if (updateViewModel != null) {
                } else {
                    Toast.makeText(settingsActivity, settingsActivity.getString(R.string.toast_update_system_unavailable), Toast.LENGTH_SHORT).show();
                }
                return;
            case 1:
                settingsActivity.reloadCurrentFragment();
                return;
            case 2:
                CloudUser cloudUser = settingsActivity.premiumViewModel;
                if (cloudUser != null) {
                    // updatePremiumStatus is passed true. A null premiumViewModel makes this step
                    // do nothing.
                    cloudUser.updatePremiumStatus(true);
                    return;
                }
                return;
            default:
                Log.d("FadeMove", "Focus initial demandé après création");
                settingsActivity.reloadCurrentFragment();
                return;
        }
    }
}
