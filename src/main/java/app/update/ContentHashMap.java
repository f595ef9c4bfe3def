package app.update;

import android.util.Log;
import android.util.LruCache;

import com.albevo.wave_iptv.dao.ContentHashDao;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A read-only {@code Map<Integer, String>} view over the stored content hashes
 * of one content type. Lookups go through a small in-memory {@link LruCache}
 * that falls back to {@link ContentHashDao} on a miss; {@link #size()} asks the DAO.
 *
 * <p>{@link #put}, {@link #putAll} and {@link #remove} are unsupported;
 * {@link #clear} only empties the in-memory cache.
 */
public final class ContentHashMap implements Map<Integer, String> {
    private static final String TAG = "UpdateServiceLogic";

    public final ContentHashDao dao;
    public final TypedLruCache cache;  // LRU cache to avoid loading all hashes into memory
    public final String contentType;
    public final long ownerId;
    public final long sourceId;

    /**
     * contentType must not be null, because it is upper-cased for the log tag.
     */
    public ContentHashMap(ContentHashDao dao, String contentType, long ownerId, long sourceId) {
        this.dao = dao;
        this.contentType = contentType;
        this.ownerId = ownerId;
        this.sourceId = sourceId;

        // The DAO fallback ensures we never miss data, just trades memory for disk I/O
        String logTag = "[" + contentType.toUpperCase() + " HashCache]";
        // Kind 0 sizes each entry as 16 plus the hash length, so 15000 holds about 312 hashes of
        // 32 characters.
        this.cache = new TypedLruCache(15000, 0);
        Log.d(TAG, logTag + " Cache LRU initialisé - max size: 15000");
    }

    @Override
    public int size() {
        // Every call queries the DAO, and isEmpty() does too.
        return dao.countHashes(ownerId, sourceId, contentType);
    }

    // Only empties the in-memory cache; stored hashes are untouched.
    @Override
    public void clear() {
        cache.evictAll();
    }

    @Override
    public boolean containsKey(Object key) {
        // This goes through get(), so a cache miss costs a DAO query.
        return get(key) != null;
    }

    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("Use for hash lookup only");
    }

    @Override
    public Set<Map.Entry<Integer, String>> entrySet() {
        throw new UnsupportedOperationException("Use for hash lookup only");
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Set<Integer> keySet() {
        throw new UnsupportedOperationException("Use for hash lookup only");
    }

    @Override
    public String get(Object key) {
        // Non-Integer keys, including null, never match.
        if (!(key instanceof Integer)) return null;
        Integer k = (Integer) key;

        // Check LRU cache first
        String cached = (String) cache.get(k);
        if (cached != null) {
            return cached;
        }

        // Query DB on cache miss
        int idsHash = k.intValue();
        String hash = dao.findHash(contentType, ownerId, idsHash, sourceId);

        // Add to cache if found
        if (hash != null) {
            cache.put(k, hash);
        }

        return hash;
    }

    @Override
    public String put(Integer key, String value) {
        throw new UnsupportedOperationException("Read-only cache");
    }

    @Override
    public void putAll(Map<? extends Integer, ? extends String> m) {
        throw new UnsupportedOperationException("Read-only cache");
    }

    @Override
    public String remove(Object key) {
        throw new UnsupportedOperationException("Read-only cache");
    }

    @Override
    public Collection<String> values() {
        throw new UnsupportedOperationException("Use for hash lookup only");
    }

    /** One log line on the cache: content type, rows stored and rows cached. */
    public String getStats() {
        return "ContentHashMap[" + contentType + "] " + size() + " hashes, " + cache.size() + " in cache";
    }
}
