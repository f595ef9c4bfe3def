package data;

/** Receives the outcome of a cloud call: an ObjectHolder with the error (primary) and the payload. */
public interface ResultCallback {
    void onResult(Object result);
}
