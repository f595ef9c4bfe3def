package api;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    /**
     * A null detail text is replaced by an empty string.
     */
    public HttpStatusException(int i, String str) {
        super(kotlin.collections.a_2.o(i, "HTTP Error: ", " - ").append(str != null ? str : "").toString());
    }
}
