package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cache.CacheEntry;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The constructor picks the role. The Context constructor wraps FirebaseAnalytics for the log*
 * methods. The long constructor builds an LRU cache for get/put/trimToSize. Using a method of the
 * other role throws ClassCastException.
 */
public class OnboardingAnalytics {
    public final Object store;
    public long maxSize;
    public long size;

    public OnboardingAnalytics(Context context) {
        store = FirebaseAnalytics.getInstance(context);
    }

    public OnboardingAnalytics(long maxSize) {
        // Access order (true) moves each read entry to the tail, so iteration starts at the least
        // recently used one.
        store = new LinkedHashMap(100, 0.75f, true);
        this.maxSize = maxSize;
    }

    /**
     * Reads reorder the access-ordered map, so get needs the lock too.
     */
    public synchronized Object get(Object obj) {
        CacheEntry entry;
        entry = (CacheEntry) ((LinkedHashMap) store).get(obj);
        return entry != null ? entry.value : null;
    }

    public synchronized Object put(Object obj, Object obj2) {
        int i = sizeOf(obj2);
        // An item as large as the whole cache is never stored. With sizeOf 1 and maxSize 1, 1 >=
        // 1, so nothing is kept. It goes to entryRemoved, null is returned, and any existing entry
        // under that key stays.
        if (i >= maxSize) {
            entryRemoved(obj, obj2);
            return null;
        }
        // A null value adds no size but still replaces the key's mapping.
        if (obj2 != null) {
            size += i;
        }
        CacheEntry previous = (CacheEntry) ((LinkedHashMap) store).put(obj, obj2 == null ? null : new CacheEntry(obj2, i));
        if (previous != null) {
            size -= previous.size;
            // entryRemoved is skipped when the new value equals the old one, so re-putting the
            // same value is not reported as an eviction.
            if (!previous.value.equals(obj2)) {
                entryRemoved(obj, previous.value);
            }
        }
        // Trimming runs after the insert. With maxSize 3 and three entries, a fourth put gives
        // size 4 and evicts the least recently used one, leaving 3.
        trimToSize(maxSize);
        return previous != null ? previous.value : null;
    }

    /**
     * Log a connection attempt with a specific method.
     */
    public void logConnectionAttempt(String method) {
        Bundle params = new Bundle();
        params.putString("connection_method", method);
        params.putLong("attempt_timestamp", System.currentTimeMillis());

        ((FirebaseAnalytics) store).logEvent("connection_attempt", params);
        Log.d("OnboardingAnalytics", "Connection attempt with: ".concat(method));
    }
    /**
     * Log a connection failure with error details.
     */
    public void logConnectionFailure(String method, String errorType, String errorMessage) {
        Bundle params = new Bundle();
        params.putString("connection_method", method);
        params.putString("error_type", errorType);
        // Only the first 100 characters of the message are sent, and a null message is sent as
        // "unknown".
        params.putString("error_message", errorMessage != null ?
                errorMessage.substring(0, Math.min(100, errorMessage.length())) : "unknown");
        params.putString("connection_status", "failure");

        ((FirebaseAnalytics) store).logEvent("connection_failure", params);
        Log.e("OnboardingAnalytics", "Connection FAILED with " + method + ": " + errorType);
    }

    /**
     * Log which connection method the user selected.
     */
    public void logConnectionMethodSelected(String method) {
        Bundle params = new Bundle();
        params.putString("connection_method", method);
        params.putLong("selection_timestamp", System.currentTimeMillis());

        ((FirebaseAnalytics) store).logEvent("connection_method_selected", params);
        Log.d("OnboardingAnalytics", "Connection method selected: ".concat(method));
    }

    /**
     * Log a successful connection with duration.
     */
    public void logConnectionSuccess(long connectionDurationMs, String method) {
        Bundle params = new Bundle();
        params.putString("connection_method", method);
        params.putLong("connection_duration_ms", connectionDurationMs);
        // For 2500 ms this sends 2.5 as a double. The log line uses integer division and prints
        // "2s".
        params.putDouble("connection_duration_seconds", connectionDurationMs / 1000.0);
        params.putString("connection_status", "success");

        ((FirebaseAnalytics) store).logEvent("connection_success", params);
        Log.d("OnboardingAnalytics", "Connection SUCCESS with " + method + " in " + (connectionDurationMs / 1000) + "s");
    }

    /**
     * Log when user successfully reaches the main interface.
     */
    public void logMainInterfaceReached() {
        Bundle params = new Bundle();
        params.putLong("interface_reached_timestamp", System.currentTimeMillis());

        ((FirebaseAnalytics) store).logEvent("main_interface_reached", params);
        Log.d("OnboardingAnalytics", "Main interface reached successfully");
    }

    /**
     * Log QR code generation event.
     */
    public void logQrCodeGenerated(boolean isFirstTime) {
        Bundle params = new Bundle();
        params.putBoolean("is_first_time", isFirstTime);
        params.putLong("qr_generated_timestamp", System.currentTimeMillis());

        ((FirebaseAnalytics) store).logEvent("qr_code_generated", params);
        Log.d("OnboardingAnalytics", "QR Code generated, first time: " + isFirstTime);
    }

    /**
     * Default hooks: nothing happens on removal, and every entry counts as 1, so maxSize limits
     * the entry count.
     */
    public void entryRemoved(Object obj, Object obj2) {
    }

    public int sizeOf(Object obj) {
        return 1;
    }

    public synchronized void trimToSize(long limit) {
        // evict least recently used entries until the total size fits
        while (size > limit) {
            // A fresh iterator each pass always yields the current eldest entry.
            Iterator it = ((LinkedHashMap) store).entrySet().iterator();
            Map.Entry next = (Map.Entry) it.next();
            CacheEntry value = (CacheEntry) next.getValue();
            size -= value.size;
            Object key = next.getKey();
            it.remove();
            // The hook runs after the entry is gone from the map and its size has been subtracted.
            entryRemoved(key, value.value);
        }
    }
}
