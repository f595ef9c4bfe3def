package streaming;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import app.iptv.ContentStatusRunnable;

import crypto.KeyEntry;
import crypto.StreamingPrimitive;

/**
 * StreamingAeadWrapper is an wrapper for StreamingAead primitives. It creates instances of {@link
 * StreamingPrimitive}, which wrap multiple instances of StreamingAead primitive. The
 * primary instance for the encryption is the primary instance of the given primitive set,
 * and all instances are used for decryption. In case of failure the entries are tried in the order
 * they appear in the list, no other assumption can be made about the order.
 */
public final class StreamingAeadWrapper implements StreamingPrimitive {
    // The set of primitives that will be used for decryption and encryption.
    public ContentStatusRunnable primitives;

    public StreamingAeadWrapper() {}

    @Override
    public InputStream newDecryptingStream(InputStream ciphertextSource, final byte[] associatedData) {
        DecryptingInputStream decryptingStream = new DecryptingInputStream();
        decryptingStream.triedKeys = false;
        decryptingStream.decryptedStream = null;
        decryptingStream.keysetRegistry = primitives;
        // Rewinding between key attempts needs mark and reset, so a source without them is wrapped
        // in a BufferedInputStream.
        if (ciphertextSource.markSupported()) {
            decryptingStream.ciphertextStream = ciphertextSource;
        } else {
            decryptingStream.ciphertextStream = new BufferedInputStream(ciphertextSource);
        }
        // The limit is unbounded so the rewind still works however many bytes a failed attempt
        // consumed.
        decryptingStream.ciphertextStream.mark(Integer.MAX_VALUE);
        // Copied so later changes by the caller do not alter the authenticated data; null
        // associated data fails here.
        decryptingStream.associatedData = associatedData.clone();
        return decryptingStream;
    }

    @Override
    public OutputStream newEncryptingStream(FileOutputStream ciphertextDestination, byte[] associatedData)
            throws IOException, GeneralSecurityException {
        // Encryption uses only the primary entry and has no fallback to other entries.
        KeyEntry primaryEntry = (KeyEntry) primitives.primary;
        StreamingPrimitive encrypter = (StreamingPrimitive) primaryEntry.primitive;
        OutputStream ret = encrypter.newEncryptingStream(ciphertextDestination, associatedData);
        return ret;
    }
}
