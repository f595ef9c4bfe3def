// Parked part of com.albevo.wave_iptv.SettingsActivity: members whose targets are not in the build yet, verbatim.

// in: class body of SettingsActivity
import app.ui.GroupKeyListener;

// in: class body of SettingsActivity
    public PlaylistSettingsFragment settingsFragment;

// in: class body of SettingsActivity
        settingsFragment = new PlaylistSettingsFragment();

// in: class body of SettingsActivity
            // 1. Écouter les touches sur la fenêtre entière
            getWindow().getDecorView().setOnKeyListener(new GroupKeyListener(this, frame, 13));

// in: class body of SettingsActivity
            PlaylistSettingsFragment settingsFrag;
            try {
                settingsFrag = settingsFragment;
                // Resolved like getGeneralFragment: the field first, then the "settings" tag. The
                // field is cached only when a fragment is found.
                if ((settingsFrag == null || !settingsFrag.isAdded())
                        && getSupportFragmentManager() != null) {
                    Fragment sf = getSupportFragmentManager().findFragmentByTag("settings");
                    settingsFrag = sf instanceof PlaylistSettingsFragment ? (PlaylistSettingsFragment) sf : null;
                    if (settingsFrag != null) {
                        settingsFragment = settingsFrag;
                    }
                }
            } catch (Exception e) {
                settingsFrag = null;
            }
            final PlaylistSettingsFragment finalSettingsFrag = settingsFrag;
            if (finalSettingsFrag != null && finalSettingsFrag.isAdded()) {
                runOnUiThread(new UiTaskRunnable(finalSettingsFrag, 9));
            }

// in: class body of SettingsActivity
        } else if (id == R.id.nav_playlist_settings) {
            showSection(settingsFragment, "settings", getString(R.string.text_playlist_configuration), id);
