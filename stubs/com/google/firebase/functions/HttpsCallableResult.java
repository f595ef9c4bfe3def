// Stand-in for Firebase Cloud Functions' HttpsCallableResult (firebase-functions is not served).
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    /** The decoded reply: Map, List, String, Boolean, Integer, Long, Double or null. */
    public Object getData() {
        return data;
    }
}
