// Stand-in for Firebase Cloud Functions' HttpsCallableReference (firebase-functions is not served). call() sends
// the data through JSON, as the real client does on the wire, runs the callable off the main thread and
// completes the Task with the JSON-decoded reply (listeners run on the main thread, by the Task library).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All calls share one daemon thread, so they run one after another rather than at once as network
 * requests would. A JSONException or RuntimeException from the backend or the encoding becomes a
 * FirebaseFunctionsException with code UNKNOWN and no details.
 */
public class HttpsCallableReference {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "callable-functions");
        thread.setDaemon(true);
        return thread;
    });

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        EXECUTOR.execute(() -> {
            try {
                Object reply = CallableBackend.handle(name, throughJson(data));
                source.setResult(new HttpsCallableResult(throughJson(reply)));
            } catch (FirebaseFunctionsException e) {
                source.setException(e);
            } catch (JSONException | RuntimeException e) {
                source.setException(new FirebaseFunctionsException("INTERNAL: " + e.getMessage(), FirebaseFunctionsException.Code.UNKNOWN, null));
            }
        });
        return source.getTask();
    }

    private static Object throughJson(Object value) throws JSONException {
        String wire = new JSONArray().put(JSONObject.wrap(value)).toString();
        return decode(new JSONArray(wire).get(0));
    }

    private static Object decode(Object json) throws JSONException {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(decode(array.get(i)));
            return list;
        }
        return json;
    }
}
