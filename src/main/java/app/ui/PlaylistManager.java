package app.ui;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.M3ULoadingActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The loading screen's playlist load (M3ULoadingActivity): its views, the database and the stop
 * flag, with the executor its steps run on. The load itself (ViewActionTask kind 0) waits with
 * its screen's other parts.
 */
public final class PlaylistManager {
    public final M3ULoadingActivity activity;
    public final AppDatabase database;
    public final Object progressListener;
    public final ProgressBar progressBar;
    public final TextView loadingMessage;
    public final Context context;
    public final AtomicBoolean cancelFlag;
    public final ExecutorService executor;

    public PlaylistManager(M3ULoadingActivity activity, AppDatabase database, Object progressListener, ProgressBar progressBar,
                           TextView loadingMessage, Context context, AtomicBoolean cancelFlag) {
        this.activity = activity;
        this.database = database;
        this.progressListener = progressListener;
        this.progressBar = progressBar;
        this.loadingMessage = loadingMessage;
        this.context = context;
        this.cancelFlag = cancelFlag;
        this.executor = activity.executor;
    }
}
