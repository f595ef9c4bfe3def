package app.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered cache; a maximum size of 0 or less keeps every entry.
 */
public final class LruCache2 extends LinkedHashMap<Object, Object> {
    public final int maxSize;

    public LruCache2(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        return maxSize > 0 && size() > maxSize;
    }
}
