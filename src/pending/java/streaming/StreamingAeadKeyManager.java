/*
 * Builds the streaming wrapper for a keyset. createPrimitive refuses a set without a primary
 * entry, since encryption uses that entry, and otherwise hands the whole set to a new
 * StreamingAeadWrapper for its decryption attempts.
 */
package streaming;

import java.security.GeneralSecurityException;

import app.iptv.ContentStatusRunnable;

import crypto.KeyEntry;
import crypto.KeyManager;
import crypto.StreamingPrimitive;

public final class StreamingAeadKeyManager implements KeyManager {
    // Shared instance.
    public static final StreamingAeadKeyManager INSTANCE = new StreamingAeadKeyManager();

    @Override
    public Class getPrimitiveClass() {
        return StreamingPrimitive.class;
    }

    @Override
    public Class getKeyClass() {
        return StreamingPrimitive.class;
    }

    @Override
    public Object createPrimitive(ContentStatusRunnable primitives) throws GeneralSecurityException {
        StreamingAeadWrapper wrappedPrimitive = new StreamingAeadWrapper();
        // Checks only that a primary entry exists; the set is stored as it is.
        KeyEntry primaryKey = (KeyEntry) primitives.primary;
        if (primaryKey != null) {
            wrappedPrimitive.primitives = primitives;
        } else {
            throw new GeneralSecurityException("Missing primary primitive.");
        }
        return wrappedPrimitive;
    }
}
