package c4;

import android.content.Context;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.data.SessionManager2;
import app.iptv.util.DeviceIdentityProvider;
import app.playlistsync.CloudPlaylistSync;

import java.util.concurrent.Callable;

/**
 * Background work that opens encrypted storage. Kind 6 opens the device identity preferences of a
 * DeviceIdentityProvider; it may throw GeneralSecurityException or IOException, which the caller
 * answers with plain preferences. Kind 7 gives the user a cloud sync works for: the session's,
 * else, on a fresh install, the first profile, which the import creates.
 */
public final class EncryptedPrefsLoader implements Callable<Object> {
    public final Object owner;
    public final int kind;

    public EncryptedPrefsLoader(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public Object call() throws Exception {
        switch (kind) {
            case 6: {
                Context context = ((DeviceIdentityProvider) owner).context;
                MasterKey masterKey = new MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();
                return EncryptedSharedPreferences.create(context, "device_identity_secure_prefs", masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            }
            case 7: {
                long userId = ((CloudPlaylistSync) owner).session.getUserId();
                return userId != SessionManager2.NO_ID ? userId : 1L;
            }
            default:
                throw new IllegalStateException("Unknown loader kind " + kind);
        }
    }
}
