// Parked part of app.ui.EditorActionHandler: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of EditorActionHandler when its target compiles.
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;

// in: public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            default:
                SubscriptionActivity subscriptionActivity = (SubscriptionActivity) baseActivity;
                // Done or Go redeem the code, and so does an Enter key-down event (action 0,
                // keycode 66). The matching key-up does not redeem a second time.
                if (i != 6 && i != 2) {
                    if (keyEvent == null || keyEvent.getAction() != 0 || keyEvent.getKeyCode() != 66) {
                        return false;
                    }
                    subscriptionActivity.redeemFireCode();
                    return false;
                }
                subscriptionActivity.redeemFireCode();
                return false;
