package dialog;

/**
 * What a confirmation or information dialog shows: icon, title, message and up to two buttons.
 * Only the buttons whose text is set are shown; the positive action runs when that button is
 * pressed.
 */
public final class DialogConfig {
    public Integer icon;
    public String title;
    public String message;
    public String positiveText;
    public Runnable positiveAction;
    public String negativeText;
}
