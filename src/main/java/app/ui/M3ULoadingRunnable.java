/*
 * Performs one deferred step on the playlist loading screen, chosen by the mode given at
 * construction. The steps are continuing the load, reporting a missing active playlist and closing
 * the screen, or moving focus to a suitable view. Modes 0 and 1 behave the same, as do 4, 5 and 6.
 * Any other mode acts on the page currently shown in the view pager.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.data.CloudUser;

import com.google.android.material.tabs.TabLayout;
import com.myapp.wave.R;
import com.albevo.wave_iptv.DirectUrlFragment;
import com.albevo.wave_iptv.IdFragment;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.QRConnectionFragment;

public final class M3ULoadingRunnable implements Runnable {
    public final int mode;
    public final M3ULoadingActivity activity;

    public M3ULoadingRunnable(M3ULoadingActivity m3uLoadingActivity, int i) {
        mode = i;
        activity = m3uLoadingActivity;
    }

    @Override
    public final void run() {
        M3ULoadingActivity activity = this.activity;
        switch (mode) {
            case 0:
                int i = M3ULoadingActivity.DEFAULT_STATE;
                activity.continueLoading();
                return;
            case 1:
                int i2 = M3ULoadingActivity.DEFAULT_STATE;
                activity.continueLoading();
                return;
            case 2:
                int i3 = M3ULoadingActivity.DEFAULT_STATE;
                // The long toast is shown before finish() closes the screen.
                Toast.makeText(activity, activity.getString(R.string.toast_erreur_playlist_active_introuvable), Toast.LENGTH_LONG).show();
                activity.finish();
                return;
            case 3:
                // When the id fragment is attached, its first field gets focus. Otherwise focus
                // goes to the view of the first tab, if one can be found.
                Fragment fragment = activity.idFragment;
                if (fragment != null && fragment.isAdded()) {
                    activity.idFragment.focusFirstField();
                } else {
                    TabLayout.Tab firstTab = activity.tabLayout.getTabAt(0);
                    View tabView = null;
                    if (firstTab != null) {
                        // The layout's first child is treated as the strip of tab views and
                        // indexed by tab position, with the bound checked first.
                        ViewGroup tabStrip = (ViewGroup) activity.tabLayout.getChildAt(0);
                        if (tabStrip != null && firstTab.getPosition() < tabStrip.getChildCount()) {
                            tabView = tabStrip.getChildAt(firstTab.getPosition());
                        }
                    }
                    if (tabView != null) {
                        tabView.requestFocus();
                    }
                }
                return;
            case 4:
                // initialFocusView must be non-null here, as it is used without a check.
                activity.initialFocusView.requestFocus();
                return;
            case 5:
                activity.initialFocusView.requestFocus();
                return;
            case 6:
                activity.initialFocusView.requestFocus();
                return;
            default:
                // Page 0 uses the QR fragment, 1 the id fragment and 2 the direct URL fragment.
                // Other pages do nothing.
                int currentItem = activity.viewPager.getCurrentItem();
                if (currentItem == 0) {
                    QRConnectionFragment qrFragment = activity.qrConnectionFragment;
                    if (qrFragment != null) {
                        if (qrFragment.getActivity() != null) {
                            // The load button is looked up through the fragment's activity, then
                            // made visible, enabled, opaque and focused.
                            Button button = (Button) qrFragment.getActivity().findViewById(R.id.btnLoad);
                            if (button != null) {
                                button.setVisibility(View.VISIBLE);
                                button.setEnabled(true);
                                button.setAlpha(1.0f);
                                button.requestFocus();
                            }
                        }
                        // Any error while reading the cloud user counts as unavailable, so no QR
                        // code is generated.
                        boolean enabled = false;
                        Context context = qrFragment.getContext();
                        try {
                            CloudUser cloudUser = CloudUser.getInstance(context);
                            if (cloudUser != null) {
                                enabled = cloudUser.isAvailable();
                            }
                        } catch (Exception e) {
                        }
                        // A QR code is generated only when the user is available and the card is
                        // GONE (8), so a code already shown is not replaced.
                        if (enabled && qrFragment.qrCodeCard.getVisibility() == 8) {
                            qrFragment.generateQrCode();
                        }
                        return;
                    }
                }
                // A null fragment for the current page falls through the remaining checks and
                // returns without moving focus.
                if (currentItem == 1) {
                    IdFragment idFragment = activity.idFragment;
                    if (idFragment != null) {
                        idFragment.focusFirstField();
                        return;
                    }
                }
                if (currentItem == 2) {
                    DirectUrlFragment directUrlFragment = activity.directUrlFragment;
                    if (directUrlFragment != null) {
                        directUrlFragment.focusFirstField();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
