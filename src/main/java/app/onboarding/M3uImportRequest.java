package app.onboarding;

/** What LoadM3UTask imports: the playlist's name, type ("id" for Xtream, "M3U"), URL, credentials and EPG URL. */
public final class M3uImportRequest {
    public final String name;
    public final String type;
    public final String url;
    public final String serverUrl;
    public final String username;
    public final String password;
    public final String epgUrl;

    public M3uImportRequest(String name, String type, String url, String serverUrl, String username, String password, String epgUrl) {
        this.name = name;
        this.type = type;
        this.url = url;
        this.serverUrl = serverUrl;
        this.username = username;
        this.password = password;
        this.epgUrl = epgUrl;
    }
}
