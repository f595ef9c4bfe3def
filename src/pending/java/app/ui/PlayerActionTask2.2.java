// Parked part of app.ui.PlayerActionTask2: members whose targets are not in the build yet, verbatim.

// in: class body of PlayerActionTask2
            // Playlist error: hides loading and content, shows the error text and clears the
            // channel list adapter. Code 2 does the same with a different message.
            case 1:
                View view3 = videoPlayerActivity_TV.loadingView;
                if (view3 != null) {
                    // Visibility 8 is View.GONE and 0 is View.VISIBLE. The loading spinner is
                    // hidden first, then the error text is shown.
                    view3.setVisibility(8);
                }
                TextView textView = videoPlayerActivity_TV.errorTextView;
                if (textView != null) {
                    textView.setText(videoPlayerActivity_TV.getString(R.string.error_erreur_interne_playlist));
                    videoPlayerActivity_TV.errorTextView.setVisibility(0);
                }
                View view4 = videoPlayerActivity_TV.contentContainer;
                if (view4 != null) {
                    view4.setVisibility(8);
                }
                androidx.recyclerview.widget.ListAdapter playlistErrorAdapter = videoPlayerActivity_TV.epgAdapter2;
                if (playlistErrorAdapter != null) {
                    // Submitting null empties epgAdapter2's list, so no stale entries remain under
                    // the error.
                    playlistErrorAdapter.submitList(null);
                    return;
                }
                return;
            case 2:
                View view5 = videoPlayerActivity_TV.loadingView;
                if (view5 != null) {
                    view5.setVisibility(8);
                }
                TextView textView2 = videoPlayerActivity_TV.errorTextView;
                if (textView2 != null) {
                    textView2.setText(videoPlayerActivity_TV.getString(R.string.text_erreur_interne_chaine_invalide));
                    videoPlayerActivity_TV.errorTextView.setVisibility(0);
                }
                View view6 = videoPlayerActivity_TV.contentContainer;
                if (view6 != null) {
                    view6.setVisibility(8);
                }
                androidx.recyclerview.widget.ListAdapter channelErrorAdapter = videoPlayerActivity_TV.epgAdapter2;
                if (channelErrorAdapter != null) {
                    channelErrorAdapter.submitList(null);
                    return;
                }
                return;
            case 3:
                View view7 = videoPlayerActivity_TV.infoOverlay;
                /**
                 * The overlay fades out only if it is visible. clearAnimation stops any running
                 * animation so the fade starts cleanly.
                 */
                if (view7 != null && view7.getVisibility() == 0) {
                    videoPlayerActivity_TV.infoOverlay.clearAnimation();
                    videoPlayerActivity_TV.infoOverlay.startAnimation(videoPlayerActivity_TV.fadeOutAnimation);
                }
                PlayerView playerView = videoPlayerActivity_TV.playerView;
                if (playerView != null) {
                    view = playerView.findViewById(R.id.controls_container);
                } else {
                    view = null;
                }
                /**
                 * The controls container is hidden only when the player view exists, the container
                 * is found, and it is visible.
                 */
                if (view != null && view.getVisibility() == 0) {
                    view.setVisibility(8);
                }
                PlayerView playerView2 = videoPlayerActivity_TV.playerView;
                /**
                 * Only when the controller is fully visible is it hidden and switched off with
                 * setUseController(false). This keeps it from reappearing until it is enabled
                 * again.
                 */
                if (playerView2 != null && playerView2.isControllerFullyVisible()) {
                    videoPlayerActivity_TV.playerView.hideController();
                    videoPlayerActivity_TV.playerView.setUseController(false);
                    return;
                }
                return;

// in: class body of PlayerActionTask2
            case 7:
                int i5 = VideoPlayerActivity_TV.initMarker;
                videoPlayerActivity_TV.switchToNextChannel();
                return;

// in: class body of PlayerActionTask2
            // The database instance is fetched first. If that throws, the UI task (code 4) is not
            // posted.
            case 17:
                int i12 = VideoPlayerActivity_TV.initMarker;
                videoPlayerActivity_TV.getClass();
                try {
                    AppDatabase.getInstance(videoPlayerActivity_TV);
                    // UI task 4 is posted only when a current channel exists. Any exception from
                    // the database lookup ends the action silently.
                    if (videoPlayerActivity_TV.currentChannel != null) {
                        videoPlayerActivity_TV.runOnUiThread(new TvUiTask(videoPlayerActivity_TV, 4));
                        return;
                    }
                    return;
                } catch (Exception unused4) {
                    return;
                }
            case 18:
                int i13 = VideoPlayerActivity_TV.initMarker;
                /**
                 * Codes 18 and 19 take the same path with the same string resource.
                 */
                androidx.media3.transformer.i_2.t(videoPlayerActivity_TV, R.string.btn_non_disponible, videoPlayerActivity_TV, 0);
                return;
            case 19:
                int i14 = VideoPlayerActivity_TV.initMarker;
                androidx.media3.transformer.i_2.t(videoPlayerActivity_TV, R.string.btn_non_disponible, videoPlayerActivity_TV, 0);
                return;
            case 20:
                /**
                 * The cache flag and ChannelCache are reset together. The group and last-channel
                 * ids go to -1, and the group and current channel go to null.
                 */
                videoPlayerActivity_TV.cacheInitialized = false;
                ChannelCache.clear();
                videoPlayerActivity_TV.currentGroupId = -1L;
                videoPlayerActivity_TV.currentGroup = null;
                videoPlayerActivity_TV.lastChannelId = -1;
                videoPlayerActivity_TV.setCurrentChannel(null);
                return;
            case 21:
                int i15 = VideoPlayerActivity_TV.initMarker;
                /**
                 * Codes 21 and 26 both close the channel browser.
                 */
                videoPlayerActivity_TV.setChannelBrowserVisible(false);
                return;

// in: class body of PlayerActionTask2
            // Browser load failed. Every loading view is hidden, the group, channel and list
            // adapters are emptied, and recent ids are cleared.
            case 23:
                View view8 = videoPlayerActivity_TV.groupsLoadingView;
                if (view8 != null) {
                    view8.setVisibility(8);
                }
                View view9 = videoPlayerActivity_TV.channelsLoadingView;
                if (view9 != null) {
                    view9.setVisibility(8);
                }
                View view10 = videoPlayerActivity_TV.loadingView;
                if (view10 != null) {
                    view10.setVisibility(8);
                }
                /**
                 * The error notice is raised after the loading views are hidden and before the
                 * lists are emptied.
                 */
                androidx.media3.transformer.i_2.t(videoPlayerActivity_TV, R.string.toast_erreur_chargement_navigateur, videoPlayerActivity_TV, 0);
                androidx.recyclerview.widget.ListAdapter groupsAdapter = videoPlayerActivity_TV.groupAdapter;
                if (groupsAdapter != null) {
                    groupsAdapter.submitList(null);
                }
                androidx.recyclerview.widget.ListAdapter channelsAdapter = videoPlayerActivity_TV.channelAdapter3;
                if (channelsAdapter != null) {
                    channelsAdapter.submitList(null);
                }
                /**
                 * Recent channel ids are cleared along with the lists, so nothing points at
                 * emptied entries.
                 */
                videoPlayerActivity_TV.recentChannelIds.clear();
                androidx.recyclerview.widget.ListAdapter listAdapter = videoPlayerActivity_TV.epgAdapter2;
                if (listAdapter != null) {
                    listAdapter.submitList(null);
                }
                View view11 = videoPlayerActivity_TV.groupsListView;
                if (view11 != null) {
                    // Focus moves to the groups list last, after every list is empty, so key
                    // navigation still has a target.
                    view11.requestFocus();
                    return;
                }
                return;

// in: class body of PlayerActionTask2
            case 26:
                int i17 = VideoPlayerActivity_TV.initMarker;
                videoPlayerActivity_TV.setChannelBrowserVisible(false);
                return;

// in: class body of PlayerActionTask2
            // Every action code not listed above ends up here.
            default:
                /**
                 * The cast throws if the layout manager is not a LinearLayoutManager. A null
                 * channelRecyclerView throws before that. A null layout manager just skips the
                 * scroll.
                 */
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) videoPlayerActivity_TV.channelRecyclerView.getLayoutManager();
                if (linearLayoutManager != null) {
                    // Scrolls the channel list so item 0 sits at the top with no offset.
                    linearLayoutManager.scrollToPositionWithOffset(0, 0);
                    return;
                }
                return;
