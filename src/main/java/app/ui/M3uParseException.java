/*
 * Checked exception for M3U problems that also keeps its message in a public field for display.
 */
package app.ui;

public final class M3uParseException extends Exception {
    public final String message;

    public M3uParseException(String str) {
        super(str);
        this.message = str;
    }
}
