package app.update;

import android.graphics.Bitmap;
import android.util.LruCache;

import org.json.JSONObject;

/** LruCache whose entry size is measured according to the kind given at construction. */
public final class TypedLruCache extends LruCache<Object, Object> {
    /** Construction-site disambiguator for {@link #sizeOf}. */
    public final int kind;

    public TypedLruCache(int maxSize, int kind) {
        super(maxSize);
        this.kind = kind;
    }

    /**
     * Sizes are in the same units as maxSize. Kinds 0 and 3 count 16 plus the string length, so a
     * 32-character value costs 48. Kinds 1 and 2 count whole KiB of text plus one, so every value
     * costs at least 1. Every other kind counts bitmap bytes.
     */
    @Override public final int sizeOf(Object key, Object value) {
        switch (kind) {
            case 0 -> { Integer hashKey = (Integer) key; String storedHash = (String) value; return storedHash != null ? 16 + storedHash.length() : 16; }
            case 1 -> { Integer jsonKey = (Integer) key; return ((JSONObject) value).toString().length() / 1024 + 1; }
            case 2 -> { String epgKey = (String) key; return ((String) value).length() / 1024 + 1; }
            case 3 -> { Integer itemKey = (Integer) key; String item = (String) value; return item != null ? 16 + item.length() : 16; }
            default -> { String imageKey = (String) key; Bitmap bitmap = (Bitmap) value; return bitmap == null ? 0 : bitmap.getByteCount(); }
        }
    }
}
