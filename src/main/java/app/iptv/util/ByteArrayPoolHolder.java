/*
 * Process-wide holder whose INSTANCE owns a single TypedLruCache built with 4,194,304 (4 × 1024 ×
 * 1024) and 4.
 */
package app.iptv.util;

import app.update.TypedLruCache;

public final class ByteArrayPoolHolder {

    public  final TypedLruCache byteArrayPool;

    public ByteArrayPoolHolder() {
        byteArrayPool = new TypedLruCache(4 * 1024 * 1024, 4);
    }

    public static final ByteArrayPoolHolder INSTANCE = new ByteArrayPoolHolder();

}
