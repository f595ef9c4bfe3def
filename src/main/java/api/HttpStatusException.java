/*
 * IOException whose message carries an HTTP status code and optional text; a null text becomes
 * empty, so 404 with null reads "HTTP Error: 404 - ".
 */
package api;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public HttpStatusException(int i, String str) {
        super(new StringBuilder("HTTP Error: ").append(i).append(" - ").append(str != null ? str : "").toString());
    }
}
