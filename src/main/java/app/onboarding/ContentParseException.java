/*
 * Checked exception for a content parse error whose message is kept both by Exception and in the
 * public message field.
 */
package app.onboarding;

public final class ContentParseException extends Exception {

    public final String message;

    public ContentParseException(String message) {
        super(message);
        this.message = message;
    }

}
