/*
 * Opens a group of content in FilmsActivity, either directly (mode 0) or by handing off to
 * openGroup (any other mode). Mode 0 records the group as current, bumps latestRequestTimestamp to
 * get a request id, resets paging and content, and saves the group as the last one used for the
 * playlist. It then sets the favourites and history flags and the adapter. Special group types
 * load through loadSpecialGroup. Other groups cancel any pending load, clear the visible adapter
 * on the UI thread, and start a GroupContentLoader on a new single-thread executor, passing it the
 * request id and the group key.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

import app.data.SessionManager2;
import app.lists.ItemListAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GroupLoadTask implements Runnable {
    public final int switching_field;
    public final GroupEntity group;
    public final String groupName;
    public final String groupType;
    public final FilmsActivity activity;

    public GroupLoadTask(FilmsActivity filmsActivity, GroupEntity groupEntity, String str, String str2, int i) {
        this.switching_field = i;
        this.activity = filmsActivity;
        this.group = groupEntity;
        this.groupName = str;
        this.groupType = str2;
    }

    @Override
    public final void run() {
        switch (this.switching_field) {
            case 0:
            FilmsActivity filmsActivity2 = this.activity;
            final GroupEntity currentGroupForService = this.group;
            final String groupNameForService = this.groupName;
            final String groupTypeForService = this.groupType;
            long id = currentGroupForService.getId();
            filmsActivity2.currentGroupName = groupNameForService;
            filmsActivity2.currentGroupType = groupTypeForService;
            filmsActivity2.currentGroupId = id;
            // The key is built from id, name and type, then read back into str3, so the loader
            // receives the key of this call.
            filmsActivity2.currentGroupCron = filmsActivity2.buildGroupKey(id, groupNameForService, groupTypeForService);
            // incrementAndGet gives each request a new, larger id; two opens in a row get, for
            // example, 7 and then 8.
            long requestId = filmsActivity2.latestRequestTimestamp.incrementAndGet();
            String str3 = filmsActivity2.currentGroupCron;
            filmsActivity2.fromScreen = filmsActivity2.currentGroupName;
            // Paging is reset before resetContent, so the next load starts at page 0 with no
            // load-more in progress.
            filmsActivity2.currentPage = 0;
            filmsActivity2.currentPlayListResult = 0;
            filmsActivity2.hasMoreData = false;
            filmsActivity2.isLoadingMore = false;
            filmsActivity2.resetContent();
            long playlistId = SessionManager2.getInstance(filmsActivity2).getPlaylistId();
            // The last group is saved only when a playlist is set; -1 means none is.
            if (playlistId != -1) {
                SessionManager2.getInstance(filmsActivity2).saveLastGroupId(playlistId, id);
            }
            filmsActivity2.updateGroupTitle(groupNameForService, groupTypeForService);
            boolean specialType = filmsActivity2.isSpecialGroupType(groupTypeForService);
            // Both group names are matched as literal strings; any other name clears both flags
            // and turns list mode off.
            if (!"Favoris".equals(groupNameForService) && !"Historique de lecture".equals(groupNameForService)) {
                filmsActivity2.isFavoritesGroup = false;
                filmsActivity2.isHistoryGroup = false;
                // The films adapter and its listeners are installed only for non-special groups
                // whose grid is not already using that adapter.
                if (!specialType && filmsActivity2.contentGrid.getAdapter() != filmsActivity2.filmsAdapter) {
                    filmsActivity2.contentGrid.setAdapter(filmsActivity2.filmsAdapter);
                    filmsActivity2.filmsAdapter.setOnFocusChangeListener(filmsActivity2);
                    filmsActivity2.filmsAdapter.itemClickListener = filmsActivity2;
                    filmsActivity2.filmsAdapter.itemFocusListener = filmsActivity2;
                }
                filmsActivity2.setListMode(false);
            } else {
                filmsActivity2.isFavoritesGroup = "Favoris".equals(groupNameForService);
                filmsActivity2.isHistoryGroup = "Historique de lecture".equals(groupNameForService);
            }
            filmsActivity2.updateHeader();
            // Special groups clear the loaded items and refresh the list before loading, so old
            // entries are not shown.
            if (specialType) {
                filmsActivity2.loadedItems.clear();
                filmsActivity2.refreshList();
                filmsActivity2.loadSpecialGroup();
            } else {
                // Cancels only when asynchronous work has started.
                if (filmsActivity2.asyncWorkStarted) {
                    filmsActivity2.cancelPendingLoad();
                }
                // The current adapter gets a mode-2 task on the UI thread if it is one of the two
                // adapter kinds checked here; any other adapter is left as it is.
                RecyclerView.Adapter adapter = filmsActivity2.contentGrid.getAdapter();
                if (adapter instanceof FilmItemHolder) {
                    filmsActivity2.runOnUiThread(new FilmsAdapterTask((FilmItemHolder) adapter, 2));
                } else if (adapter instanceof ItemListAdapter) {
                    filmsActivity2.runOnUiThread(new ItemListTask((ItemListAdapter) adapter, 2));
                }
                ExecutorService executorServiceNewSingleThreadExecutor = Executors.newSingleThreadExecutor();
                executorServiceNewSingleThreadExecutor.execute(new GroupContentLoader(filmsActivity2, playlistId, executorServiceNewSingleThreadExecutor, groupNameForService, groupTypeForService, id, requestId, id, str3, 1));
                // shutdown lets the queued loader finish and blocks any further submissions.
                executorServiceNewSingleThreadExecutor.shutdown();
            }
            break;
            default:
            FilmsActivity filmsActivity = this.activity;
            final GroupEntity groupEntity = this.group;
            final String str = this.groupName;
            final String str2 = this.groupType;
            // Other modes pass the group id, name and type on to openGroup.
            filmsActivity.openGroup(groupEntity.getId(), str, str2);
            break;
        }
    }
}
