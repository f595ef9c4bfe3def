/*
 * Decrypts a ciphertext stream by trying each streaming key of the keyset until one can read the
 * first bytes, then passes all later reads to that key's decrypting stream. The fields are filled
 * in by StreamingAeadWrapper.newDecryptingStream, which also marks the ciphertext so that each
 * failed attempt can rewind it. Every read path funnels into read(byte[], int, int), and the
 * methods are synchronized because they share this state.
 */
package streaming;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.List;

import app.iptv.ContentStatusRunnable;

import crypto.KeyEntry;
import crypto.KeysetType;
import crypto.StreamingPrimitive;

/**
 * An {@link InputStream} that decrypts the given ciphertext stream.
 */
public final class DecryptingInputStream extends InputStream {
    public InputStream ciphertextStream;
    // True once the keys have been tried.
    public boolean triedKeys;
    // The decrypting stream.
    public InputStream decryptedStream;
    // Associated data to be passed to decrypters for authentication.
    public byte[] associatedData;
    // Keyset containing the primitives to try for decryption.
    public ContentStatusRunnable keysetRegistry;
    
    public DecryptingInputStream() {
    }
    
    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized int available() throws IOException {
        if (decryptedStream == null) {
            return 0;
        }
        return this.decryptedStream.available();
    }

    @Override
    public synchronized int read(final byte[] buf, final int offset, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (decryptedStream != null) {
            return decryptedStream.read(buf, offset, len);
        }
        // A read after every key has failed throws again rather than retrying the keys.
        if (triedKeys) {
            throw new IOException("No matching key found for the ciphertext in the stream.");
        }
        triedKeys = true;
        // iterate over all matching primitives and try to decrypt
        for (KeyEntry entry : (List<KeyEntry>) keysetRegistry.getKeysetEntries(KeysetType.STREAMING_AEAD)) {
            try {
                StreamingPrimitive decrypter = (StreamingPrimitive) entry.primitive;
                InputStream candidate = decrypter.newDecryptingStream(ciphertextStream, associatedData);
                // Reading the first bytes is the test of a key: a wrong key fails here or in
                // newDecryptingStream, and the loop moves on to the next one.
                int numBytesRead = candidate.read(buf, offset, len);
                if (numBytesRead == 0) {
                    throw new IOException("Could not read bytes from the ciphertext stream");
                }
                decryptedStream = candidate;
                // Moves the mark to the current position with a zero limit once a key works, so
                // the buffer no longer has to keep every byte read since the start.
                ciphertextStream.mark(0);
                return numBytesRead;
            } catch (GeneralSecurityException | IOException ex) {
                // rewind the ciphertext for the next key
                ciphertextStream.reset();
            }
        }
        throw new IOException("No matching key found for the ciphertext in the stream.");
    }

    @Override
    public synchronized int read() throws IOException {
        byte[] oneByte = new byte[1];
        int ret = read(oneByte);
        // Masks the signed byte to 0..255, so 0xF0 read as -16 returns 240; any result other than
        // one byte read, including end of stream, returns -1.
        return ret == 1 ? oneByte[0] & 0xff : -1;
    }

    @Override
    public synchronized int read(final byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    @Override
    public synchronized void close() throws IOException {
        ciphertextStream.close();
    }
}
