// Parked part of app.ui.FavoriteChannelTask: members whose targets are not in the build yet, verbatim.

// in: class body of FavoriteChannelTask
            case 5: {
                // Collects the EPG ids of the visible channel rows and refreshes them in the background
                ChannelFavManager channelFavManager = this.manager;
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) channelFavManager.recyclerView.getLayoutManager();
                if (linearLayoutManager != null) {
                    int first = linearLayoutManager.findFirstVisibleItemPosition();
                    int last = linearLayoutManager.findLastVisibleItemPosition();
                    // If either value is -1 there is no range to scan, so nothing is queued.
                    if (first != -1 && last != -1) {
                        ArrayList arrayList = new ArrayList();
                        ArrayList arrayList2 = new ArrayList();
                        ArrayList<ChannelProgramState> currentStates = ChannelFavManager.toChannelStates(channelFavManager.adapter.getCurrentList());
                        for (int i = first; i <= last; i++) {
                            // Only rows of view type 1 are read for an EPG id.
                            if (channelFavManager.adapter.getItemViewType(i) == 1) {
                                // A header at position 0 shifts the data index by one
                                int i2 = channelFavManager.adapter.getItemViewType(0) == 0 ? i - 1 : i;
                                // Indexes outside the state list are skipped, such as position 0
                                // shifted to -1.
                                if (i2 >= 0 && i2 < currentStates.size()) {
                                    ChannelProgramState channelProgramState = currentStates.get(i2);
                                    if (channelProgramState != null) {
                                        String epgChannelId = channelProgramState.channel.tvgId;
                                        if (epgChannelId != null) {
                                            arrayList.add(epgChannelId);
                                            // Both lists stay parallel and hold the adapter
                                            // position, not the shifted index. For example, with a
                                            // header, position 4 reads state 3 but stores 4.
                                            arrayList2.add(Integer.valueOf(i));
                                        }
                                    }
                                }
                            }
                        }
                        // No background task is started when no visible row has an EPG id.
                        if (!arrayList.isEmpty()) {
                            TaskRunnable taskRunnable = new TaskRunnable(channelFavManager, arrayList, arrayList2, 18);
                            channelFavManager.executor.execute(taskRunnable);
                        }
                    }
                }
                return;
            }
