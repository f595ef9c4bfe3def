package ui;

/** What the live player runs when the user leaves it (onUserLeaveHint), before the player goes. */
public final class LeaveHintAction {
    public final Runnable action;

    public LeaveHintAction(Runnable action) {
        this.action = action;
    }

    public void invoke() {
        action.run();
    }
}
