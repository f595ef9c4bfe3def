/*
 * Callback of a NetworkRequest fetch: the response body, or an error message.
 */
package com.renvavo.w.a.v.e.network;

public interface NetworkCallback {
    void onSuccess(String result);

    void onError(String error);
}
