/*
 * IOException for proxy authentication failures; a null message falls back to a default text.
 */
package api;

import java.io.IOException;

public final class ProxyAuthException extends IOException {
    public ProxyAuthException(String str) {
        super(str != null ? str : "HTTP Proxy authentication required");
    }
}
