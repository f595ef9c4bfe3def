package callbacks;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

/** Resolves a short link (bit.ly...) to the playlist URL it points at, off the main thread. */
public final class ShortUrlSupplier implements Supplier<String> {
    private final AppIntroActivity activity;
    private final String shortUrl;

    public ShortUrlSupplier(AppIntroActivity activity, String shortUrl, int kind) {
        this.activity = activity;
        this.shortUrl = shortUrl;
    }

    @Override
    public String get() {
        try {
            return activity.resolveShortUrl(shortUrl);
        } catch (Exception e) {
            throw new CompletionException(e);
        }
    }
}
