/*
 * Handles the confirm button of the TV player's framerate dialog. It reads the dialog's switches
 * and radio group, stores the chosen auto-framerate mode, then either enables automatic framerate
 * or reapplies a saved manual one. It then sets the top metadata overlay, and it closes the dialog
 * even when a step throws. The views are kept in loosely typed fields and cast back in onClick;
 * the constructor sets kind to 0, the only case handled.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import video.FramerateSpec;
import app.iptv.util.ObjectHolder;

import com.myapp.wave.R;
import com.albevo.wave_iptv.GroupVisibilityListFragment;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.concurrent.ExecutorService;

public final class SettingsDialogClickListener implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback target;
    public final TextView secondary;
    public final TextView action;
    public final AlertDialog dialog;
    public final KeyEvent.Callback extra;
    public final Object payload;

    /**
     * The auto switch goes into secondary, the manual switch into extra, the framing text view
     * into action and the radio group into payload; manualSwitch and modeGroup may be null.
     */
    public SettingsDialogClickListener(VideoPlayerActivity_TV activityTv, AlertDialog dialog, Switch autoSwitch, Switch manualSwitch, TextView btnSwitchFraming, RadioGroup modeGroup) {
        this.kind = 0;
        this.target = activityTv;
        this.dialog = dialog;
        this.secondary = autoSwitch;
        this.extra = manualSwitch;
        this.action = btnSwitchFraming;
        this.payload = modeGroup;
    }


    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                VideoPlayerActivity_TV activityTv = (VideoPlayerActivity_TV) this.target;
                activityTv.getClass();
                try {
                    boolean autoChecked = ((Switch) this.secondary).isChecked();
                    Switch manualSwitch = (Switch) this.extra;
                    boolean manualChecked = manualSwitch != null && manualSwitch.isChecked();
                    // Starts from the stored mode, so without a radio group the saved value is
                    // written back unchanged.
                    int frameRateMode = ObjectHolder.getInstance(activityTv).getAutoFramerateMode();

                    RadioGroup modeGroup = (RadioGroup) this.payload;
                    if (modeGroup != null) {
                        int checkedId = modeGroup.getCheckedRadioButtonId();
                        // The off button gives 0, the hint button gives 2, and any other checked
                        // id gives 1, including -1 when nothing is checked.
                        if (checkedId == R.id.radio_framerate_mode_off) {
                            frameRateMode = 0;
                        } else if (checkedId == R.id.radio_framerate_mode_hint) {
                            frameRateMode = 2;
                        } else {
                            frameRateMode = 1;
                        }
                    }
                    ObjectHolder.getInstance(activityTv).setAutoFramerateMode(frameRateMode);
                    if (activityTv.channelProvider != null) {
                        // Frame-rate switching on the channel provider is enabled only for mode 1;
                        // modes 0 and 2 disable it.
                        activityTv.channelProvider.frameRateSwitchingEnabled = frameRateMode == 1;
                    }
                    // In automatic mode the saved manual entry is deleted before auto framerate is
                    // enabled.
                    if (autoChecked) {
                        String prefKey = activityTv.buildManualFramerateKey();
                        if (prefKey != null) {
                            PreferenceManager.getDefaultSharedPreferences(activityTv).edit().remove(prefKey).apply();
                        }
                        activityTv.setAutoFramerate(true);
                    } else {
                        FramerateSpec framing = activityTv.loadSavedFramerate();
                        activityTv.setAutoFramerate(false);
                        // With a saved framerate, it is applied, stored as the display mode and
                        // shown in the action view. Without one, the stale key is removed, auto
                        // framerate is reset and the status is shown with null.
                        if (framing != null) {
                            activityTv.applyManualFramerate(framing);
                            activityTv.saveDisplayMode(framing);
                            activityTv.showFramerateStatus(this.action, framing);
                        } else {
                            String prefKey2 = activityTv.buildManualFramerateKey();
                            if (prefKey2 != null) {
                                PreferenceManager.getDefaultSharedPreferences(activityTv).edit().remove(prefKey2).apply();
                            }
                            activityTv.resetAutoFramerate();
                            activityTv.showFramerateStatus(this.action, null);
                        }
                    }
                    // The overlay follows the second switch, and it is set after the framerate
                    // steps, so an earlier exception skips it.
                    activityTv.setTopMetadataOverlayEnabled(manualChecked);
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity_TV", "Erreur lors de la validation du dialogue auto-framerate", e);
                } finally {
                    if (this.dialog != null && this.dialog.isShowing()) {
                        this.dialog.dismiss();
                    }
                }
                return;
        }
    }
}
