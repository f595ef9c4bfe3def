package callbacks;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

import java.util.function.Consumer;

/** Goes on with the connection once the short link is resolved, with the same EPG URL. */
public final class UrlResolvedConsumer implements Consumer<String> {
    private final AppIntroActivity activity;
    private final String epgUrl;

    public UrlResolvedConsumer(AppIntroActivity activity, String epgUrl, int kind) {
        this.activity = activity;
        this.epgUrl = epgUrl;
    }

    @Override
    public void accept(String resolvedUrl) {
        activity.runOnUiThread(() -> activity.processUrlConnection(resolvedUrl, epgUrl));
    }
}
