// Parked part of app.ui.ControlVisibilityListener: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of ControlVisibilityListener when its target compiles.
import android.util.Log;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import app.util.DebugLog;

// in: public void onVisibilityChange(int visibility) {
            default: {
                // Any kind other than 0 treats the activity as a VideoPlayerActivity_TV and casts
                // it without a check.
                VideoPlayerActivity_TV tv = (VideoPlayerActivity_TV) activity;
                // Utiliser un flag pour adapter la visibilité des vues
                boolean visible = (visibility == View.VISIBLE);

                // The overlay, info and status panels follow the controller; hidden panels use
                // GONE, so they take no layout space.
                if (tv.controlsOverlay != null) {
                    tv.controlsOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                if (tv.infoPanel != null) {
                    tv.infoPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                if (tv.statusPanel != null) {
                    tv.statusPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                if (visible) {
                    tv.onControllerShown();
                    // The side panel is refreshed only if it is already showing; it is not made
                    // visible here.
                    if (tv.sidePanel != null && tv.sidePanel.getVisibility() == View.VISIBLE) {
                        tv.sidePanel.update();
                    }
                } else {
                    // Hiding the controller also hides the EPG.
                    tv.hideEpg();
                }

                // This is the same condition as visible. The EPG data and controller buttons are
                // updated before the focus links are rewired.
                if (visibility == View.VISIBLE) {
                    tv.refreshEpgData();

                    tv.updateControllerButtons();

                    // Configurer les boutons
                    View btnEPG          = tv.controllerView != null ? tv.controllerView.findViewById(R.id.btnEPG) : null;
                    // Each lookup yields null when controllerView is null, and the checks below
                    // handle that.
                    View btnLive         = tv.controllerView != null ? tv.controllerView.findViewById(R.id.btn_live) : null;
                    View btnFastForward  = tv.controllerView != null ? tv.controllerView.findViewById(R.id.exo_ffwd) : null;
                    View btnPlayPause    = tv.controllerView != null ? tv.controllerView.findViewById(R.id.exo_play_pause) : null;

                if (btnEPG != null) {
                    View leftTarget = null;

                    // Default right-focus links are restored first, so a link to btnEPG set on
                    // exo_ffwd or exo_play_pause by an earlier call is dropped; -1 is View.NO_ID,
                    // which clears the explicit link.
                    if (btnLive != null) {
                        btnLive.setNextFocusRightId(R.id.btnEPG);
                    }
                    if (btnFastForward != null) {
                        btnFastForward.setNextFocusRightId(-1);
                    }
                    if (btnPlayPause != null) {
                        btnPlayPause.setNextFocusRightId(R.id.exo_ffwd);
                    }

                    // The left target is btn_live, then exo_ffwd, then exo_play_pause, each only
                    // if visible, focusable and enabled. E.g. with btn_live GONE and exo_ffwd
                    // usable, exo_ffwd's right link goes to btnEPG and btnEPG's left link goes
                    // back to it.
                    if (btnLive != null && btnLive.getVisibility() == View.VISIBLE && btnLive.isFocusable() && btnLive.isEnabled()) {
                        leftTarget = btnLive;
                        Log.d("VideoPlayerActivity_TV", "EPG navigation: Using btn_live as left target");
                    } else if (btnFastForward != null && btnFastForward.isFocusable() && btnFastForward.isEnabled() && btnFastForward.getVisibility() == View.VISIBLE) {
                        leftTarget = btnFastForward;
                        btnFastForward.setNextFocusRightId(R.id.btnEPG);
                        Log.d("VideoPlayerActivity_TV", "EPG navigation: Using exo_ffwd as left target");
                    } else if (btnPlayPause != null && btnPlayPause.isFocusable() && btnPlayPause.isEnabled() && btnPlayPause.getVisibility() == View.VISIBLE) {
                        leftTarget = btnPlayPause;
                        btnPlayPause.setNextFocusRightId(R.id.btnEPG);
                        Log.d("VideoPlayerActivity_TV", "EPG navigation: Using exo_play_pause as left target (fallback)");
                    }

                    // With no usable candidate, btnEPG keeps whatever left link it already had.
                    if (leftTarget != null) {
                        btnEPG.setNextFocusLeftId(leftTarget.getId());
                    }

                    DebugLog.appendAndLog(new StringBuilder("EPG button navigation updated - left target: "),
                            leftTarget != null ? "ID_" + leftTarget.getId() : "none", "VideoPlayerActivity_TV");
                }

                    // The EPG and settings buttons are linked both ways only when both exist,
                    // whatever left target was chosen above.
                    View epgButton = tv.controllerView != null ? tv.controllerView.findViewById(R.id.btnEPG) : null;
                    View btnSettings = tv.controllerView != null ? tv.controllerView.findViewById(R.id.btnSettings) : null;
                    if (epgButton != null && btnSettings != null) {
                        epgButton.setNextFocusRightId(R.id.btnSettings);
                        btnSettings.setNextFocusLeftId(R.id.btnEPG);
                    }
                }
                break;
            }
