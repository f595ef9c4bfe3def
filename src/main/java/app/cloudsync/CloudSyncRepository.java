/*
 * Keeps one Firebase Functions client for the europe-west1 region, plus helpers that turn loosely
 * typed callable-function replies and errors into app values. The converters toInt,
 * toStringOrNull, asMap and parseTimestamp return 0 or null instead of throwing. That lets
 * PairingResultContinuation read reply maps whose fields are missing or of the wrong type.
 * attachAuthContext copies the stored user's access code and owner uid into an outgoing payload.
 * mapError sorts a failed call's exception into a t_2 by exception type, Functions error code and
 * message text.
 */
package app.cloudsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.leanback.widget.t_2;

import com.google.android.gms.common.api.ApiException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.albevo.wave_iptv.MyApplication;

import app.data.CloudUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class CloudSyncRepository {
    /**
     * Written only under the class lock in getInstance; volatile so a thread reading it outside
     * the lock sees a fully built repository.
     */
    public static volatile CloudSyncRepository instance;
    public final FirebaseFunctions functions;
    public final SimpleDateFormat isoFormat;

    public CloudSyncRepository() {
        this.functions = FirebaseFunctions.getInstance("europe-west1");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The 'Z' in the pattern is a quoted literal, so the text carries no zone of its own.
        // Fixing the parser to UTC makes "1970-01-01T00:00:01.000Z" read as 1000 ms rather than
        // being shifted by the device's zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.isoFormat = sdf;
    }

    /** The one repository of the process. */
    public static CloudSyncRepository getInstance() {
        // Double-checked locking: the unlocked test skips the lock once the instance exists, and
        // the second test inside the lock stops two racing threads from each building one.
        if (instance == null) {
            synchronized (CloudSyncRepository.class) {
                if (instance == null) {
                    instance = new CloudSyncRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Keys are added only for non-empty values, so the server sees them as absent rather than
     * empty. Any exception is logged and swallowed, so the payload may be left with only
     * accessCode or with nothing added.
     */
    public static void attachAuthContext(HashMap payload) {
        try {
            Context appContext = MyApplication.appContext();
            CloudUser user = CloudUser.getInstance(appContext);
            if (user != null) {
                String accessCode = user.getAccessCode();
                if (!TextUtils.isEmpty(accessCode)) {
                    payload.put("accessCode", accessCode);
                }
                String ownerUid = ((SharedPreferences) user.sharedPreferences).getString("remotePremiumOwnerUid", null);
                if (!TextUtils.isEmpty(ownerUid)) {
                    payload.put("ownerUid", ownerUid);
                }
            }
        } catch (Exception error) {
            Log.w("CloudSyncRepository", "Unable to attach auth context", error);
        }
    }

    /**
     * Numbers are truncated by intValue, so 3.9 gives 3. Anything else goes through its string
     * form: "12" gives 12, while "12.5" or null give 0, which callers cannot tell apart from a
     * real zero.
     */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    public static String toStringOrNull(Object value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value);
    }

    public static Map asMap(Object element) {
        if (element instanceof Map) {
            return (Map<?, ?>) element;
        }
        return null;
    }

    /**
     * Numbers are taken as epoch milliseconds unchanged, and strings must match isoFormat exactly.
     * Null, empty or unparseable input yields 0; only the last is logged.
     */
    public final long parseTimestamp(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String raw = String.valueOf(value);
        if (TextUtils.isEmpty(raw)) {
            return 0L;
        }
        try {
            Date parsed = this.isoFormat.parse(raw);
            return parsed != null ? parsed.getTime() : 0L;
        } catch (ParseException e) {
            Log.w("CloudSyncRepository", "Unable to parse ISO timestamp: ".concat(raw), e);
            return 0L;
        }
    }

    public static t_2 mapError(Exception exception) {
        if (exception != null) {
            Log.w("CloudSyncRepository", "mapError() from exception", exception);
        }
        if (exception == null) {
            return t_2.c();
        }
        if (exception instanceof FirebaseNetworkException) {
            exception.getMessage();
            return new t_2(6);
        }
        if (exception instanceof FirebaseFunctionsException) {
            FirebaseFunctionsException functionsException = (FirebaseFunctionsException) exception;
            FirebaseFunctionsException.Code code = functionsException.getCode();
            String message = functionsException.getMessage();
            String messageLower;
            if (message != null) {
                // Lower-casing with Locale.US keeps the keyword checks below independent of the
                // device language, and a null message becomes empty so contains() cannot throw.
                messageLower = message.toLowerCase(Locale.US);
            } else {
                messageLower = "";
            }
            switch (code) {
                case INVALID_ARGUMENT:
                case NOT_FOUND:
                    return new t_2(1);
                case FAILED_PRECONDITION:
                    // "expired" is tested before "premium", so a message holding both yields
                    // t_2(2).
                    if (messageLower.contains("expired")) {
                        return new t_2(2);
                    }
                    if (messageLower.contains("premium")) {
                        return new t_2(5);
                    }
                    return t_2.c();
                case PERMISSION_DENIED:
                case UNAUTHENTICATED:
                    // Premium text wins here too; otherwise both auth codes give t_2(4).
                    if (messageLower.contains("premium")) {
                        return new t_2(5);
                    }
                    return new t_2(4);
                case RESOURCE_EXHAUSTED:
                    return new t_2(3);
                default:
                    return t_2.c();
            }
        }
        if (exception instanceof ApiException) {
            exception.getMessage();
            return new t_2(6);
        }
        exception.getMessage();
        return t_2.c();
    }
}
