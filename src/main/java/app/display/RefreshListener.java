package app.display;

import android.util.Log;

import app.ui.PlayerListener;
import app.ui2.AutoFramerateController;

/**
 * The live player's auto framerate outcome, as ControllerBinding reports it to its controller:
 * the rate applied, errors and warnings are logged.
 */
public final class RefreshListener implements PlayerListener {
    public final AutoFramerateController controller;

    public RefreshListener(AutoFramerateController controller) {
        this.controller = controller;
    }

    @Override
    public void setVolume(float fps) {
        Log.i("AutoFramerateCtrl", "Framerate appliqué: " + fps);
    }

    @Override
    public void setTitle(String error) {
        Log.e("AutoFramerateCtrl", "Framerate: " + error);
    }

    @Override
    public void setSubtitle(String warning) {
        Log.w("AutoFramerateCtrl", "Framerate: " + warning);
    }

    @Override
    public void setRatio(float ratio, int mode) {
    }
}
