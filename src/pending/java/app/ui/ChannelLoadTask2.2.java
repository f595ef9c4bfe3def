// Parked part of app.ui.ChannelLoadTask2: members whose targets are not in the build yet, verbatim.

// in: class body of ChannelLoadTask2
            default: {
                VideoPlayerActivity_TV activity = this.activity;
                int rateLimitWait = VideoPlayerActivity_TV.RATE_LIMIT_WAIT_SECONDS;
                activity.getClass();
                long groupId = this.groupId;
                // payload holds the AppDatabase that the group, channel and favourite queries
                // below read from.
                AppDatabase appDatabase = (AppDatabase) this.payload;
                long startTime = this.startTime;
                long endTime = this.endTime;
                try {
                    List<ChaineTVEntity> channels;
                    // Both -1 and -999 select the favourites list; any other id is looked up as a
                    // group.
                    if (groupId != -1 && groupId != -999) {
                        GroupEntity group = appDatabase.getGroupDao().findById(groupId);
                        // An id missing from the database posts TvUiTask kind 8 to the UI thread
                        // and loads no channels.
                        if (group == null) {
                            Log.w("VideoPlayerActivity_TV", "loadInitialChannelsAndEpg: Groupe ID " + groupId + " non trouvé dans la DB.");
                            activity.runOnUiThread(new TvUiTask(activity, 8));
                            return;
                        }
                        // The custom group name wins over the original name when it is set.
                        activity.currentGroupName = group.getCustomName() != null ? group.getCustomName() : group.getOriginalName();
                        activity.isCustomGroup = group.isCustom();
                        activity.currentGroupContextId = groupId;
                        channels = VideoPlayerActivity_TV.getChannelsForGroup(appDatabase, startTime, endTime, group);
                    } else {
                        activity.currentGroupName = activity.getString(R.string.favoris);
                        activity.isCustomGroup = false;
                        // Favourites are always recorded under -999, so an incoming -1 also
                        // becomes -999.
                        activity.currentGroupContextId = -999L;
                        channels = appDatabase.getChaineFavoriteDao().getFavoriteChannels(startTime, endTime);
                    }
                    long selectedChannelId = this.selectedChannelId;
                    int selectedIndex = -1;
                    // The selected channel's index is found by id, and the first match wins.
                    if (selectedChannelId != -1) {
                        for (int index = 0; index < channels.size(); index++) {
                            if (channels.get(index).id == selectedChannelId) {
                                selectedIndex = index;
                                break;
                            }
                        }
                    }
                    // With no match, the first channel is used. For example, a selectedChannelId
                    // of 42 absent from a 10-channel list gives index 0. An empty list keeps -1,
                    // so selectedChannel stays null.
                    if (selectedIndex == -1 && !channels.isEmpty()) {
                        selectedIndex = 0;
                    }
                    ArrayList arrayList = new ArrayList(channels);
                    ChaineTVEntity selectedChannel = selectedIndex != -1 ? (ChaineTVEntity) arrayList.get(selectedIndex) : null;
                    // populateChannelAdapter is called here directly, before the k_2 task of kind
                    // 3 is posted to the UI thread. Favourites are passed as group -999.
                    activity.populateChannelAdapter(arrayList, selectedIndex, (groupId == -1 || groupId == -999) ? -999L : groupId, endTime);
                    activity.runOnUiThread(new androidx.media3.exoplayer.drm.k_2(activity, channels, arrayList, selectedIndex, selectedChannel, 3));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new TvUiTask(activity, 9));
                    return;
                }
            }
