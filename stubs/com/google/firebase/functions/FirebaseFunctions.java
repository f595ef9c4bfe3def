// Stand-in for Firebase Cloud Functions' client, FirebaseFunctions (firebase-functions is not served). Callables
// are answered by CallableBackend, an in-process stand-in for the app's functions, shared by the whole process.
package com.google.firebase.functions;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFunctions {
    private static final Map<String, FirebaseFunctions> INSTANCES = new HashMap<>();

    private FirebaseFunctions() {
    }

    public static synchronized FirebaseFunctions getInstance(String region) {
        FirebaseFunctions functions = INSTANCES.get(region);
        if (functions == null) {
            functions = new FirebaseFunctions();
            INSTANCES.put(region, functions);
        }
        return functions;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
