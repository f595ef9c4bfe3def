package xtream;

import app.iptv.util.UrlUtils;

/** Xtream credentials read from a URL or typed (server, username, password), or why they are invalid. */
public final class QrScanResult {
    public final boolean valid;
    public final Object server;
    public final Object username;
    public final Object password;
    public final Object error;

    public QrScanResult(boolean valid, String server, String username, String password, String error) {
        this.valid = valid;
        this.server = server;
        this.username = username;
        this.password = password;
        this.error = error;
    }

    /** The account's m3u_plus playlist URL. */
    public String buildPlaylistUrl() {
        return UrlUtils.buildXtreamUrl((String) server, (String) username, (String) password);
    }
}
