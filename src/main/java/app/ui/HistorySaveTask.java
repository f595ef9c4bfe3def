/*
 * Writes a watch-history entry through the activity's database DAO on whichever thread runs this
 * task, then logs success or failure. Type 0 and every other value do the same insert and differ
 * only in log level and label. title and itemId appear only in the log messages.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.VideoPlayerActivity;
import com.albevo.wave_iptv.entity.WatchHistoryEntity;

public final class HistorySaveTask implements Runnable {
    public final int type;
    public final VideoPlayerActivity activity;
    public final WatchHistoryEntity entry;
    public final String title;
    public final String itemId;

    public HistorySaveTask(VideoPlayerActivity videoPlayerActivity, WatchHistoryEntity watchHistoryEntity, String str, String str2, int i) {
        this.type = i;
        this.activity = videoPlayerActivity;
        this.entry = watchHistoryEntity;
        this.title = str;
        this.itemId = str2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VideoPlayerActivity videoPlayerActivity = this.activity;
        final String str = this.itemId;
        final String str2 = this.title;
        final WatchHistoryEntity watchHistoryEntity = this.entry;
        // Any exception from the insert is logged and swallowed, so the caller never learns that
        // the entry was not saved.
        switch (this.type) {
            case 0:
                // Only this branch fails with NullPointerException outside the try when the
                // activity is null. In the default branch the same null is caught and logged.
                videoPlayerActivity.getClass();
                try {
                    videoPlayerActivity.database.getWatchHistoryDao().insertWatchEntry(watchHistoryEntity);
                    Log.i("VideoPlayerActivity", "[HISTOIRE ANTICIPEE] Entrée historique sauvegardée pour " + str2 + " ID: " + str);
                    return;
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity", "[HISTOIRE ANTICIPEE] Erreur lors de l'insertion BDD", e);
                    return;
                }
            default:
                try {
                    videoPlayerActivity.database.getWatchHistoryDao().insertWatchEntry(watchHistoryEntity);
                    Log.d("VideoPlayerActivity", "[HISTOIRE onPause] Insert BDD OK pour " + str2 + " ID: " + str);
                    return;
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity", "[HISTOIRE onPause] Erreur Insert BDD", e);
                    return;
                }
        }
    }
}
