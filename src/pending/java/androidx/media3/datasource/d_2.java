/*
 * A single Callable that runs one of several deferred tasks, picked by a kind number fixed at
 * construction. The tasks are bitmap decoding, Lottie asset loading, Firestore and Remote Config
 * calls, film, series and channel-group database lookups, and a playlist import. The target and
 * argument are stored untyped and cast inside each branch. A caller must pair each kind with
 * matching object types, or call throws ClassCastException. The fields are final, so repeated
 * calls run the same branch with the same objects.
 */
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import androidx.leanback.widget.c0_2;

import composition.CompositionResult;
import composition.LruHashCache;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.firestore.core.FirestoreClient;
import com.google.firebase.firestore.core.Query;
import com.google.firebase.firestore.model.DocumentKey;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import ui.EpgPresenter;
import ui.ChannelListHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import app.data.SessionManager2;

public final class d_2 implements Callable {
    /**
     * Selects the branch in call. Kinds 0 to 10 name specific tasks, and any other value,
     * including negatives, falls to the playlist import.
     */
    public final int a;
    public final Object b;
    public final Object c;

    /**
     * The parameter order (target, argument, kind) differs from the field order, which puts kind
     * first.
     */
    public d_2(Object target, Object argument, int kind) {
        this.a = kind;
        this.b = target;
        this.c = argument;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        CompositionResult result;
        switch (this.a) {
            case 0:
                DataSourceBitmapLoader dataSourceBitmapLoader = (DataSourceBitmapLoader) this.b;
                return DataSourceBitmapLoader.a(dataSourceBitmapLoader, (byte[]) this.c);
            case 1:
                DataSourceBitmapLoader dataSourceBitmapLoader2 = (DataSourceBitmapLoader) this.b;
                return DataSourceBitmapLoader.c(dataSourceBitmapLoader2, (Uri) this.c);
            case 2:
                LottieAnimationView lottieAnimationView = (LottieAnimationView) this.b;
                // When the view's p flag is set, the asset is loaded with a cache key of "asset_"
                // plus the name, so "intro.json" becomes "asset_intro.json". Otherwise a null key
                // is passed.
                if (lottieAnimationView.p) {
                    Context context = lottieAnimationView.getContext();
                    Object obj = this.c;
                    HashMap cache = LruHashCache.cache;
                    result = LruHashCache.loadAsset(context, (String) obj, "asset_" + ((String) obj));
                } else {
                    result = LruHashCache.loadAsset(lottieAnimationView.getContext(), (String) this.c, null);
                }
                return result;
            case 3:
                return FirestoreClient.g((FirestoreClient) this.b, (Query) this.c);
            case 4:
                return FirestoreClient.w((FirestoreClient) this.b, (DocumentKey) this.c);
            case 5:
                return FirebaseRemoteConfig.a((FirebaseRemoteConfig) this.b, (FirebaseRemoteConfigSettings) this.c);
            case 6:
                return ConfigCacheClient.b((ConfigCacheClient) this.b, (ConfigContainer) this.c);
            case 7:
                DecelerateInterpolator interpolator = FilmsActivity.DECELERATE_INTERPOLATOR;
                FilmsActivity filmsActivity = (FilmsActivity) this.b;
                AppDatabase appDatabase = AppDatabase.getInstance(filmsActivity.getApplicationContext());
                ArrayList arrayList = new ArrayList();
                String str = filmsActivity.contentType;
                Object obj2 = this.c;
                // The content type is chosen only while it is unset, and films are checked first.
                // An id found in both tables is therefore treated as a film. The choice is written
                // back to the activity and reused by later calls.
                if (str == null) {
                    if (appDatabase.getFilmDao().exists((String) obj2)) {
                        filmsActivity.contentType = "films";
                    } else if (appDatabase.getSerieDao().exists((String) obj2)) {
                        filmsActivity.contentType = "series";
                    }
                }
                // If neither table holds the id, contentType stays null and an empty list is
                // returned.
                if ("films".equals(filmsActivity.contentType)) {
                    arrayList.addAll(appDatabase.getFilmDao().findBy((String) obj2));
                } else if ("series".equals(filmsActivity.contentType)) {
                    arrayList.addAll(appDatabase.getSerieDao().findBy((String) obj2));
                }
                return arrayList;
            case 8:
                // Cases 8 to 10 resolve an entity's categoryId to its group through the
                // presenter's database.
                return ((EpgPresenter) this.b).database.getGroupDao().findById(((SerieEntity) this.c).categoryId);
            case 9:
                return ((EpgPresenter) this.b).database.getGroupDao().findById(((FilmEntity) this.c).categoryId);
            case 10:
                // The channel case reaches the presenter through the holder and casts its
                // presenter field to EpgPresenter.
                return ((EpgPresenter) ((ChannelListHolder) this.b).presenter).database.getGroupDao().findById(((ChaineTVEntity) this.c).categoryId);
            default:
                Long id = (Long) this.c;
                c0_2 coordinator = (c0_2) this.b;
                SessionManager2 sessionManager2 = (SessionManager2) coordinator.a_3;
                // Import and activation share one try block, so a failed import skips activation
                // and is only logged as a warning. This branch returns null either way.
                try {
                    sessionManager2.importPlaylist(id);
                    PlaylistEntity entity = ((PlaylistDao) coordinator.c).getById(id);
                    // If the playlist is not found after import, the active playlist stays
                    // unchanged, yet the success message is still logged.
                    if (entity != null) {
                        sessionManager2.setActivePlaylist(entity.getPlaylistId());
                    }
                    Log.d("CloudPlaylistSyncCoord", "importToCurrentUser() applied payload and updated active playlist");
                } catch (Exception e) {
                    Log.w("CloudPlaylistSyncCoord", "Impossible de positionner la playlist active après import", e);
                }
                return null;
        }
    }
}
