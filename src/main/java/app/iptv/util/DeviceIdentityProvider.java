/*
 * Builds a stable device identifier and the client-info payload sent with it. One shared instance,
 * created through getInstance, opens its preferences store once: encrypted preferences loaded on a
 * worker thread when that succeeds, otherwise plain private preferences. resolveDeviceId hashes
 * device attributes into a fingerprint. It reuses the stored identifier while the fingerprint
 * still matches, otherwise it derives and stores a new one. Either way it passes the identifier to
 * buildClientInfo, which adds platform, hardware and version details.
 */
package app.iptv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import c4.EncryptedPrefsLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class DeviceIdentityProvider {

    private static final String PREFS_NAME = "device_identity_prefs";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_FINGERPRINT = "fingerprint";

    /**
     * Set once by getInstance; volatile so the double-checked read below sees a fully built
     * object.
     */
    public static volatile DeviceIdentityProvider instance;
    public final Context context; // déjà getApplicationContext()
    public final SharedPreferences prefs;

    public DeviceIdentityProvider(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        this.context = appCtx;

        // Starts as the plain store, which stays in use on the main thread and whenever the
        // encrypted load below fails, times out or is interrupted.
        SharedPreferences encryptedPrefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w("DeviceIdentityProvider", "Creating encrypted preferences on main thread, using fallback to avoid ANR");
        } else {
            ExecutorService creationExecutor = Executors.newSingleThreadExecutor();
            // The loader runs on its own single thread so the wait for it can be bounded; its
            // result must be a SharedPreferences, as the cast below expects.
            Future creationFuture = creationExecutor.submit(new EncryptedPrefsLoader(this, 6));

            try {
                // Waits at most 900 ms; on any failure encryptedPrefs keeps the plain store
                // assigned above.
                encryptedPrefs = (SharedPreferences) creationFuture.get(900, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                Log.w("DeviceIdentityProvider", "Timeout while creating encrypted preferences, falling back to regular", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.w("DeviceIdentityProvider", "Interrupted while creating encrypted preferences, falling back to regular", e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof GeneralSecurityException || cause instanceof IOException) {
                    Log.w("DeviceIdentityProvider", "Failed to create encrypted preferences, falling back to regular", cause);
                } else {
                    Log.w("DeviceIdentityProvider", "Unexpected error creating encrypted preferences, falling back to regular", e);
                }
            } finally {
                // Cancels a load that overran the timeout and releases the worker thread in every
                // case, so no executor outlives the constructor.
                if (!creationFuture.isDone()) {
                    creationFuture.cancel(true);
                }
                creationExecutor.shutdownNow();
            }
        }

        this.prefs = encryptedPrefs;
    }

    public static DeviceIdentityProvider getInstance(Context ctx) {
        // Double-checked locking: only the first call builds the instance, and the Context passed
        // by any later call is ignored.
        if (instance == null) {
            synchronized (DeviceIdentityProvider.class) {
                if (instance == null) {
                    instance = new DeviceIdentityProvider(ctx);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the digest as 64 upper-case hex digits, two per byte; a null input throws
     * NullPointerException from getBytes.
     */
    @SuppressWarnings("SameParameterValue")
    public static String sha256Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) sb.append(String.format(Locale.US, "%02X", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Défensif : SHA-256 devrait toujours être disponible sur Android
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    public final ObjectHolder buildClientInfo(String deviceId) {
        String androidId = readAndroidId();

        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "unknown";
        String model = Build.MODEL != null ? Build.MODEL : "unknown";
        String androidVersion = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "unknown";

        Map<String, Object> deviceInfo = new HashMap<>();

        String platform;
        try {
            // Any exception while reading the Amazon flag falls back to "android".
            if (IptvUtils.isAmazonDevice) {
                platform = "fire_tv";
            } else {
                platform = "android";
            }
        } catch (Exception _e) {
            platform = "android";
        }

        deviceInfo.put("platform", platform);
        deviceInfo.put("manufacturer", manufacturer);
        deviceInfo.put("model", model);
        deviceInfo.put("osVersion", androidVersion);
        deviceInfo.put("sdkInt", Build.VERSION.SDK_INT);
        deviceInfo.put("appVersion", "1.1.3");

        return new ObjectHolder(deviceId, deviceInfo, false, 11);
    }

    /**
     * Calcule l'empreinte de l'appareil et retourne l'identifiant stocké s'il correspond, sinon en génère un nouveau.
     */
    public final ObjectHolder resolveDeviceId() {
        String androidId = readAndroidId();
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "unknown";
        String model = Build.MODEL != null ? Build.MODEL : "unknown";

        // Serial (souvent inaccessible selon l'appareil/version)
        String serial = "unknown";
        // getSerial throws SecurityException without the needed permission; the serial then stays
        // "unknown", which still keeps the fingerprint repeatable.
        try {
            serial = Build.getSerial();
        } catch (SecurityException ignored) {
        }

        // Fingerprint du device
        String sdkInt = String.valueOf(Build.VERSION.SDK_INT);

        // The "|" separators keep neighbouring fields apart, so "ab" + "c" and "a" + "bc" give
        // different sources.
        String fingerprintSource = androidId + "|" + manufacturer + "|" + model + "|" + serial + "|" + sdkInt;
        String currentFingerprint = sha256Hex(fingerprintSource);

        String storedFp = prefs.getString(KEY_FINGERPRINT, null);
        String storedId = prefs.getString(KEY_DEVICE_ID, null);

        // The stored id is reused only when it is non-empty and the fingerprint computed now
        // equals the stored one; any change in ANDROID_ID, maker, model, serial or SDK level
        // produces a new id.
        if (!TextUtils.isEmpty(storedId) && Objects.equals(currentFingerprint, storedFp)) {
            return buildClientInfo(storedId);
        }

        // Sinon, on persiste la nouvelle identité stable = SHA-256(fingerprint courant)
        String basis = !TextUtils.isEmpty(currentFingerprint) ? currentFingerprint : UUID.randomUUID().toString();
        // The new id is a hash of the fingerprint hash, so unchanged device attributes yield the
        // same id again even after the stored values are lost.
        String newDeviceId = sha256Hex(basis);
        // apply() writes asynchronously, so the id is returned without waiting for the write.
        prefs.edit()
                .putString(KEY_DEVICE_ID, newDeviceId)
                .putString(KEY_FINGERPRINT, currentFingerprint)
                .apply();
        return buildClientInfo(newDeviceId);
    }

    public final String readAndroidId() {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null or empty ANDROID_ID, or any failure reading it, gives "unknown", so the
            // fingerprint source never contains null.
            return !TextUtils.isEmpty(id) ? id : "unknown";
        } catch (Exception e) {
            Log.w("DeviceIdentityProvider", "Unable to read ANDROID_ID", e);
            return "unknown";
        }
    }
}
