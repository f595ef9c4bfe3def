// Parked part of app.ui.AnimationCallback: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of AnimationCallback when its target compiles.
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

// in: public final void onAnimationEnd(Animation animation) {
            case 1: {
                BackupResult backupResult2 = (BackupResult) owner;
                backupResult2.panelView.setVisibility(android.view.View.GONE);

                backupResult2.panelShown = false;

                VideoPlayerActivity_TV videoPlayerActivity_TV = backupResult2.host.activity;

                if (videoPlayerActivity_TV.playerView != null) {

                    // Focus returns to the player only when no lock, EPG mode or channel change
                    // owns it.
                    if (!videoPlayerActivity_TV.controllerLocked && !videoPlayerActivity_TV.inEpgMode && !videoPlayerActivity_TV.controlsLocked2 && !videoPlayerActivity_TV.isChannelChanging) {

                        videoPlayerActivity_TV.playerView.requestFocus();
                    }
                }
                break;
            }

// in: class body of AnimationCallback
            case 0: {
                BackupResult backupResult = (BackupResult) owner;
                // The panel must be visible while the opening animation plays.
                backupResult.panelView.setVisibility(android.view.View.VISIBLE);
                break;
            }

// in: class body of AnimationCallback
            case 0: {
                BackupResult backupResult = (BackupResult) owner;

                // The panel counts as shown only once the animation ends.
                backupResult.panelShown = true;

                if (backupResult.adapter.getItemCount() > 0) {

                    if (backupResult.recyclerView.getLayoutManager() != null) {

                        // Focus goes to the layout manager's view for index 0 when it returns one;
                        // otherwise, and for an empty list, the list itself takes focus.
                        android.view.View viewAt = backupResult.recyclerView.getLayoutManager().findViewByPosition(0);

                        if (viewAt != null) {
                            viewAt.requestFocus();
                        } else {

                            backupResult.recyclerView.requestFocus();
                        }
                    } else {

                        backupResult.recyclerView.requestFocus();
                    }
                } else {

                    backupResult.recyclerView.requestFocus();
                }
                break;
            }
