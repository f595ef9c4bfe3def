// Stand-in for Firebase Cloud Functions' client, FirebaseFunctions (firebase-functions is not served). Callables
// are answered by CallableBackend, an in-process stand-in for the app's functions, shared by the whole process.
package com.google.firebase.functions;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFunctions {
    private static final Map<String, FirebaseFunctions> INSTANCES = new HashMap<>();

    private final String region;

    private FirebaseFunctions(String region) {
        this.region = region;
    }

    public static FirebaseFunctions getInstance() {
        return getInstance("us-central1");
    }

    public static synchronized FirebaseFunctions getInstance(String region) {
        FirebaseFunctions functions = INSTANCES.get(region);
        if (functions == null) {
            functions = new FirebaseFunctions(region);
            INSTANCES.put(region, functions);
        }
        return functions;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    @Override
    public String toString() {
        return "FirebaseFunctions(" + region + ")";
    }
}
