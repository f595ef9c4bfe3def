/*
 * Steps that keep a ChannelFavManager's favourite-channel list in line with a new list of
 * ChannelProgramState items. Mode 0 compares the new items with the adapter's current list. If
 * both hold the same channel ids in the same order, it only refreshes their details. Otherwise it
 * submits the new list and then either reloads or queues mode 2 on the manager's executor. Modes 1
 * and 2 load channel details for the distinct keys of the items and post an EpgUpdateTask to the
 * main looper. Other modes submit a finished list and switch between the empty view and the
 * content view. Each step does its UI or loading work only while the activity is neither finishing
 * nor destroyed.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.common.KeyMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

public final class ChannelSyncTask implements Runnable {
    public final int mode;
    public final ChannelFavManager presenter;
    public final ArrayList items;

    public ChannelSyncTask(ChannelFavManager channelFavManager, ArrayList arrayList, int i) {
        this.mode = i;
        this.presenter = channelFavManager;
        this.items = arrayList;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                {
                    ChannelFavManager presenter = this.presenter;
                    Activity activity = presenter.activity;
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        ArrayList current = ChannelFavManager.toChannelStates(presenter.adapter.getCurrentList());
                        int size = current.size();
                        ArrayList items = this.items;
                        int newSize = items.size();
                        Executor executor = presenter.executor;
                        // Only lists of equal length can be the same sequence; a different size
                        // goes straight to the full submit.
                        if (size == newSize) {
                            int i = 0;
                            while (true) {
                                if (i >= current.size()) {
                                    // Same channels in the same order: only refresh their details
                                    if (!current.isEmpty()) {
                                        ArrayList copy = new ArrayList<>(current);
                                        // The adapter keeps its list, and details are refreshed
                                        // for the states already shown, passed as a copy.
                                        executor.execute(new ChannelSyncTask(presenter, copy, 2));
                                    }
                                    return;
                                }
                                // The first id that differs ends the scan and falls through to the
                                // full submit.
                                if ((long) ((ChannelProgramState) current.get(i)).channel.id != ((ChannelProgramState) items.get(i)).channel.id) {
                                    break;
                                }
                                i++;
                            }
                        }
                        presenter.adapter.submitItems(items);
                        // An empty list triggers a reload only when reloadWhenEmpty is set; a
                        // non-empty list gets its details refreshed in the background.
                        if (items.isEmpty() && presenter.reloadWhenEmpty) {
                            presenter.reload();
                        } else if (!items.isEmpty()) {
                            executor.execute(new ChannelSyncTask(presenter, items, 2));
                        }
                    }
                    return;
                }
            case 1:
                {
                    ChannelFavManager presenter = this.presenter;
                    ArrayList items = this.items;
                    if (!items.isEmpty()) {
                        Activity activity = presenter.activity;
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            // Keys from KeyMapper(3) are filtered by ItemPredicate(0) and
                            // deduplicated, so each key is looked up once; the resulting map goes
                            // to EpgUpdateTask mode 1.
                            HashMap map = presenter.loadChannelDetails((List) items.stream().map(new KeyMapper(3)).filter(new ItemPredicate(0)).distinct()
                                    .collect(Collectors.toList()));
                            new Handler(Looper.getMainLooper()).post(new EpgUpdateTask(presenter, items, map, 1));
                        }
                    }
                    return;
                }
            case 2:
                {
                    ChannelFavManager presenter = this.presenter;
                    ArrayList items = this.items;
                    if (!items.isEmpty()) {
                        Activity activity = presenter.activity;
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            // Same as mode 1, but keys come from KeyMapper(1) and the map goes to
                            // EpgUpdateTask mode 0.
                            HashMap map = presenter.loadChannelDetails((List) items.stream().map(new KeyMapper(1)).filter(new ItemPredicate(0)).distinct()
                                    .collect(Collectors.toList()));
                            new Handler(Looper.getMainLooper()).post(new EpgUpdateTask(presenter, items, map, 0));
                        }
                    }
                    return;
                }
            default:
                {
                    ChannelFavManager presenter = this.presenter;
                    ArrayList items = this.items;
                    if (!presenter.activity.isFinishing() && !presenter.activity.isDestroyed()) {
                        presenter.adapter.submitItems(items);
                        presenter.loaded = true;
                        presenter.loading = false;
                        // Exactly one of emptyView and contentView ends up visible, and each view
                        // is touched only if it is non-null.
                        if (items.isEmpty()) {
                            View emptyView = presenter.emptyView;
                            if (emptyView != null) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            View contentView = presenter.contentView;
                            if (contentView != null) {
                                contentView.setVisibility(View.GONE);
                            }
                        } else {
                            View emptyView = presenter.emptyView;
                            if (emptyView != null) {
                                emptyView.setVisibility(View.GONE);
                            }
                            View contentView = presenter.contentView;
                            if (contentView != null) {
                                contentView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // When the activity is gone, loading is still cleared, but loaded stays
                        // unchanged and no view is touched.
                        presenter.loading = false;
                    }
                    return;
                }
        }
    }
}
