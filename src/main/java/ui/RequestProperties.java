package ui;

import java.util.HashMap;

/**
 * Default request headers the VOD player sends with HTTPS stream requests: any content type, and
 * the body unencoded so byte ranges match the file.
 */
public final class RequestProperties extends HashMap<String, String> {
    public RequestProperties() {
        put("Accept", "*/*");
        put("Accept-Encoding", "identity");
    }
}
