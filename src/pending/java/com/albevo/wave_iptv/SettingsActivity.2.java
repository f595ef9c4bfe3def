// Parked part of com.albevo.wave_iptv.SettingsActivity: members whose targets are not in the build yet, verbatim.

// in: class body of SettingsActivity
import app.ui.GroupKeyListener;

// in: class body of SettingsActivity
            // 1. Écouter les touches sur la fenêtre entière
            getWindow().getDecorView().setOnKeyListener(new GroupKeyListener(this, frame, 13));
