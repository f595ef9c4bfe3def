/*
 * Reports onboarding milestones as Firebase Analytics events. Each method fills a Bundle with
 * fixed parameter keys, often including a wall-clock timestamp from System.currentTimeMillis, logs
 * it under a fixed event name and writes a matching Logcat line. The FirebaseAnalytics instance is
 * fetched once in the constructor and kept in store, typed as Object, so every method casts it
 * back before calling logEvent.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;


public class OnboardingAnalytics {
    public final Object store;
    /** When the onboarding started and when the last slide was shown (ms). */
    public long startTimestamp;
    public long lastSlideTimestamp;

    public OnboardingAnalytics(Context context) {
        store = FirebaseAnalytics.getInstance(context);
    }




    /**
     * Log a connection attempt with a specific method.
     */
    public void logConnectionAttempt(String method) {
        Bundle params = new Bundle();
        params.putString("connection_method", method);
        params.putLong("attempt_timestamp", System.currentTimeMillis());

        ((FirebaseAnalytics) store).logEvent("connection_attempt", params);
        // method must not be null, since String.concat throws NullPointerException on a null
        // argument; the same holds for logConnectionMethodSelected.
        Log.d("OnboardingAnalytics", "Connection attempt with: ".concat(method));
    }
    /**
     * Log a connection failure with error details.
     */
    public void logConnectionFailure(String method, String errorType, String errorMessage) {
        Bundle params = new Bundle();
        params.putString("connection_method", method);
        params.putString("error_type", errorType);
        // Only the first 100 characters are sent, so a 250-character message is cut to 100 while a
        // 40-character one passes whole; a null message is sent as "unknown".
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
        // Both the raw milliseconds and a seconds value are sent, so 2500 gives 2.5.
        params.putDouble("connection_duration_seconds", connectionDurationMs / 1000.0);
        params.putString("connection_status", "success");

        ((FirebaseAnalytics) store).logEvent("connection_success", params);
        // The Logcat line uses integer division, so 2500 ms is printed as 2s.
        Log.d("OnboardingAnalytics", "Connection SUCCESS with " + method + " in " + (connectionDurationMs / 1000) + "s");
    }

    /**
     * Log when user successfully reaches the main interface.
     */
    public void logMainInterfaceReached() {
        Bundle params = new Bundle();
        // No parameter but the time is attached, so the event records only that the main screen
        // was reached.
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

    /** The user left the onboarding for the loading screen without a connection. */
    public void markOnboardingExited() {
        // Only the exit time is sent; no method or duration is attached.
        Bundle params = new Bundle();
        params.putLong("exit_timestamp", System.currentTimeMillis());
        ((FirebaseAnalytics) store).logEvent("onboarding_exited", params);
    }
}
