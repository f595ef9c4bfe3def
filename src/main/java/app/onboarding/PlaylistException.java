/*
 * Checked exception for playlist errors that carries a separate detail string besides the message,
 * with both kept in public fields.
 */
package app.onboarding;

public final class PlaylistException extends Exception {


    public final String message;
    public final String detail;


    public PlaylistException(String message, String detail) {
        super(message);
        this.message = message;
        this.detail = detail;
    }


    public String getDetail() {
        return detail;
    }
}
