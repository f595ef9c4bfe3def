// Parked part of app.ui.VisibleChannelsTask: members whose targets are not in the build yet, verbatim.

// in: class body of VisibleChannelsTask
            default:
                /**
                 * The default branch collects, from the rows between the two positions the layout
                 * manager returns, the channels that have an EPG id. Each channel is kept together
                 * with its position, and the two lists go to the adapter's worker as a kind-19
                 * TaskRunnable.
                 */
                ChannelHistoryAdapter channelHistoryAdapter_TV2 = this.adapter;
                RecyclerView recyclerView = channelHistoryAdapter_TV2.recyclerView;
                if (recyclerView == null) {
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }
                int first = layoutManager.f1();
                int last = layoutManager.g1();
                /**
                 * Nothing is done when either position is -1 or when first is past last.
                 */
                if (first == -1 || last == -1 || first > last) {
                    return;
                }
                ArrayList arrayList = new ArrayList();
                ArrayList arrayList2 = new ArrayList();
                while (first <= last) {
                    // Positions below 0, or not below the size of listHolder.f, are skipped.
                    if (first >= 0) {
                        androidx.recyclerview.widget.h_2 listHolder = channelHistoryAdapter_TV2.listHolder;
                        if (first < listHolder.f.size()) {
                            ChannelListEntry entry = (ChannelListEntry) listHolder.f.get(first);
                            if (entry instanceof ChannelRow) {
                                ChannelHistoryItem channelHistoryItem = ((ChannelRow) entry).item;
                                if (channelHistoryItem != null) {
                                    ChaineTVEntity chaineTVEntity = channelHistoryItem.channel;
                                    // A row counts only if it is a ChannelRow with a non-null
                                    // item, channel and epgId. Both lists grow together, so entry
                                    // k of one matches entry k of the other.
                                    if (chaineTVEntity != null && chaineTVEntity.epgId != null) {
                                        arrayList.add(chaineTVEntity);
                                        arrayList2.add(Integer.valueOf(first));
                                    }
                                }
                            }
                        }
                    }
                    first++;
                }
                /**
                 * compareAndSet lets the task start only when isLoading was false, and sets it to
                 * true in the same step. If a load is already marked, or no channel was collected,
                 * the method returns without scheduling anything.
                 */
                if (arrayList.isEmpty() || !channelHistoryAdapter_TV2.isLoading.compareAndSet(false, true)) {
                    return;
                }
                channelHistoryAdapter_TV2.worker.execute(new TaskRunnable(channelHistoryAdapter_TV2, arrayList, arrayList2, 19));
                return;
