/*
 * Observes settings values for the settings screen, with the mode choosing the branch. Mode 0
 * takes the selected playlist and builds an Xtream client only when its server URL, username and
 * password are all non-empty. It hands that client to the update service if the service is bound
 * and refreshes the general section with true. Every other outcome clears both references and
 * refreshes with false. Any other mode refreshes the premium badges.
 */
package app.ui;

import androidx.lifecycle.Observer;

import com.albevo.wave_iptv.SettingsActivity;
import com.albevo.wave_iptv.UpdateService;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import api.XtreamClient;

public final class SettingsObserver implements Observer<Object> {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsObserver(com.albevo.wave_iptv.SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        SettingsActivity activity = this.activity;
        switch (mode) {
            case 0:
                PlaylistEntity selectedPlaylist = (PlaylistEntity) obj;
                if (selectedPlaylist != null) {
                    String baseUrl = selectedPlaylist.getServerUrl();
                    String username = selectedPlaylist.getUsername();
                    String password = selectedPlaylist.getPassword();
                    if (baseUrl != null && !baseUrl.isEmpty() && username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
                        // If the client constructor throws, the catch falls back to the same
                        // cleared state as missing credentials.
                        try {
                            activity.filter = new XtreamClient(baseUrl,username,password);
                            // The service only receives the client while it is bound and non-null;
                            // otherwise its current client is left unchanged.
                            if (activity.serviceBound && activity.updateService != null) {
                                activity.updateService.apiClient = activity.filter;
                            }
                            activity.updateGeneralFragment(true);
                        } catch (Exception e) {
                            activity.filter = null;
                            if (activity.serviceBound && activity.updateService != null) {
                                activity.updateService.apiClient = null;
                            }
                            activity.updateGeneralFragment(false);
                        }
                    } else {
                        activity.filter = null;
                        if (activity.serviceBound && activity.updateService != null) {
                            activity.updateService.apiClient = null;
                        }
                        activity.updateGeneralFragment(false);
                    }
                } else {
                    activity.filter = null;
                    if (activity.serviceBound && activity.updateService != null) {
                        activity.updateService.apiClient = null;
                    }
                    activity.updateGeneralFragment(false);
                }
                return;
            default:
                Boolean isAnyPremiumService = (Boolean) obj;

                // The badges are refreshed without passing on the received flag.
                activity.updatePremiumBadges();
                return;
        }
    }
}
