package validation;

/** Outcome of UrlUtils.validateUrl: the cleaned URL and its type (1 Xtream, 2 M3U), or the error. */
public final class UrlValidationResult {
    public final Object cleanedUrl;
    public final Object errorMessage;
    public final int urlType;
    public final boolean valid;

    public UrlValidationResult(Object cleanedUrl, Object errorMessage, int urlType, boolean valid) {
        this.cleanedUrl = cleanedUrl;
        this.errorMessage = errorMessage;
        this.urlType = urlType;
        this.valid = valid;
    }

    public static UrlValidationResult failure(String errorMessage) {
        return new UrlValidationResult(null, errorMessage, 0, false);
    }
}
