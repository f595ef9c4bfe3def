package cache;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

/**
 * Glide's disk cache in the app's cache folder, under Glide's default name (the one StorageMaintenance
 * measures through Glide.getPhotoCacheDir), capped at StorageMaintenance's 220 MiB.
 */
public final class AppDiskCacheFactory implements DiskCache.Factory {
    private final DiskCache.Factory internal;

    public AppDiskCacheFactory(Context context) {
        internal = new InternalCacheDiskCacheFactory(context, 220L * 1024L * 1024L);
    }

    @Override
    public DiskCache build() {
        return internal.build();
    }
}
