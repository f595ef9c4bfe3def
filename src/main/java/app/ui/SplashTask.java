/*
 * Runs splash-screen background steps chosen by type. Type 4 starts the flow on the activity's
 * executor, where type 5 waits a second, posts the default branch to the UI thread and checks for
 * updates. The default branch sets up billing and refreshes the premium state from the device
 * identity and any stored access code. Type 1 preloads film logos into Glide's cache, either
 * through type 2 on the executor or type 3 on a new thread. Type 0 stops both executors, which
 * interrupts any task still running on them.
 */
package app.ui;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.cloudsync.CloudSyncService;
import app.data.AccessCodeCallback;
import app.data.BillingHelper;
import app.data.CloudUser;
import app.futures.ChainFunction;
import app.iptv.util.DeviceIdentityProvider;
import app.iptv.util.ObjectHolder;
import app.tasks.AsyncSupplier;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SplashActivity;
import com.albevo.wave_iptv.UpdateService;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public final class SplashTask implements Runnable {
    public final int type;
    public final SplashActivity activity;

    public SplashTask(SplashActivity splashActivity, int i) {
        this.type = i;
        this.activity = splashActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both preload branches share these settings, so every logo request is made with low
        // priority and automatic disk caching.
        Priority priority = Priority.LOW;
        DiskCacheStrategy cacheStrategy = DiskCacheStrategy.AUTOMATIC;
        final SplashActivity splashActivity = this.activity;
        switch (this.type) {
            case 0:
                splashActivity.getClass();
                try {
                    ExecutorService executorService = splashActivity.executor;
                    // shutdownNow interrupts running tasks and drops queued ones. A type 5 task
                    // that is still sleeping gets InterruptedException, so the default branch is
                    // never posted and no update check runs.
                    if (executorService != null && !executorService.isShutdown()) {
                        splashActivity.executor.shutdownNow();
                    }
                    ExecutorService executorService2 = splashActivity.secondaryExecutor;
                    if (executorService2 != null && !executorService2.isShutdown()) {
                        splashActivity.secondaryExecutor.shutdownNow();
                    }
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 1:
                splashActivity.getClass();
                try {
                    ExecutorService executorService3 = splashActivity.executor;
                    // The preload goes to the executor only while it still accepts work. Otherwise
                    // it runs as type 3 on a new thread, so the logos are preloaded either way.
                    if (executorService3 != null && !executorService3.isShutdown() && !splashActivity.executor.isTerminated()) {
                        splashActivity.executor.submit(new SplashTask(splashActivity, 2));
                        return;
                    }
                    new Thread(new SplashTask(splashActivity, 3)).start();
                    return;
                } catch (Exception unused2) {
                    return;
                }
            case 2:
                splashActivity.getClass();
                try {
                    AppDatabase appDatabase = AppDatabase.getInstance(splashActivity.getApplicationContext());
                    long userId = splashActivity.session.getUserId();
                    long playlistId = splashActivity.session.getPlaylistId();
                    // A -1 for the session user or playlist skips the preload.
                    if (userId != -1 && playlistId != -1) {
                        // The cast needs getFilms to return an ArrayList; any other list type
                        // throws, and the catch swallows it.
                        ArrayList films = (ArrayList) appDatabase.getFilmDao().getFilms(userId, playlistId);
                        int i4 = 0;
                        while (i4 < films.size()) {
                            FilmEntity filmEntity = (FilmEntity) films.get(i4);
                            // Films with a null or empty logo URL are skipped.
                            if (filmEntity.logoUrl != null) {
                                if (!filmEntity.logoUrl.isEmpty()) {
                                    // preload() fills Glide's cache without a target view. The
                                    // request is built on the application context, not on the
                                    // activity.
                                    RequestBuilder requestBuilder = (RequestBuilder) ((RequestBuilder) Glide.with(splashActivity.getApplicationContext()).load(filmEntity.logoUrl).diskCacheStrategy(cacheStrategy)).priority(priority);
                                    requestBuilder.getClass();
                                    requestBuilder.preload();
                                }
                            }
                            i4++;
                        }
                        return;
                    }
                    return;
                } catch (Exception unused3) {
                    return;
                }
            case 3:
                splashActivity.getClass();
                try {
                    AppDatabase appDatabase2 = AppDatabase.getInstance(splashActivity.getApplicationContext());
                    long userId2 = splashActivity.session.getUserId();
                    long playlistId2 = splashActivity.session.getPlaylistId();
                    if (userId2 != -1 && playlistId2 != -1) {
                        ArrayList films2 = (ArrayList) appDatabase2.getFilmDao().getFilms(userId2, playlistId2);
                        for (int i6 = 0; i6 < films2.size(); i6++) {
                            String str = ((FilmEntity) films2.get(i6)).logoUrl;
                            if (str != null && !str.isEmpty()) {
                                RequestBuilder requestBuilder2 = (RequestBuilder) ((RequestBuilder) Glide.with(splashActivity.getApplicationContext()).load(((FilmEntity) films2.get(i6)).logoUrl).diskCacheStrategy(cacheStrategy)).priority(priority);
                                requestBuilder2.getClass();
                                requestBuilder2.preload();
                            }
                        }
                        return;
                    }
                    return;
                } catch (Exception unused4) {
                    return;
                }
            case 4:
                // Both tasks run on splashActivity.executor, so it must be non-null and not shut
                // down when this case runs.
                // The delayed task goes first: a session check that completes at once routes, and
                // shuts the executor down, before this call returns.
                CompletableFuture.runAsync(new SplashTask(splashActivity, 5), splashActivity.executor);
                CompletableFuture.supplyAsync(new AsyncSupplier(splashActivity, 2), splashActivity.executor).thenCompose(new ChainFunction(11)).whenComplete(new SplashCompletionHandler(splashActivity, 1));
                return;
            case 5:
                try {
                    // This runs on the executor, so the one-second wait blocks that worker thread
                    // and not the UI.
                    Thread.sleep(1000L);
                    // The UI step is posted before the update check starts, so it does not wait
                    // for that check to finish.
                    splashActivity.runOnUiThread(new SplashTask(splashActivity, 6));
                    UpdateService.checkForUpdates(splashActivity, false);
                    return;
                } catch (InterruptedException unused5) {
                    Thread.currentThread().interrupt();
                    return;
                }
            default:
                // This branch runs on the UI thread, posted by type 5, and sets up billing before
                // the premium state is read.
                BillingHelper.init(splashActivity.getApplicationContext());
                CloudUser cloudUser = CloudUser.getInstance(splashActivity.getApplicationContext());
                // The device identity is resolved once and kept on cloudUser. If resolution gives
                // null, the branch stops below and the next run tries again.
                if (((ObjectHolder) cloudUser.cachedIdentity) == null) {
                    cloudUser.cachedIdentity = ((DeviceIdentityProvider) cloudUser.identityProvider).resolveDeviceId();
                }
                ObjectHolder objectHolder = (ObjectHolder) cloudUser.cachedIdentity;
                if (objectHolder != null) {
                    String string = ((SharedPreferences) cloudUser.sharedPreferences).getString("remotePremiumAccessCode", null);
                    // With no stored access code (null or ""), the premium state is only recomputed
                    // and published (a purchase alone counts). Otherwise the service is asked
                    // about the code together with the identity, and the callback handles the
                    // answer.
                    if (TextUtils.isEmpty(string)) {
                        cloudUser.updatePremiumStatus(true);
                        return;
                    } else {
                        ((CloudSyncService) cloudUser.syncService).reportActiveStatus(string, objectHolder, new AccessCodeCallback(cloudUser, objectHolder, string, 1));
                        return;
                    }
                }
                return;
        }
    }
}
