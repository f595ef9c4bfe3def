package onboarding.listeners;

import android.view.KeyEvent;
import android.view.View;

import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;

/**
 * Remote-control keys on the connection menu, by the view it is set on: 0 the Xtream card, 1 the URL
 * load button, 2 the URL card, 3 server, 4 user, 5 password, 6 Xtream EPG, 7 URL, 8 URL EPG fields, 9 the
 * password visibility toggle. D-pad down moves to the next field, up to the previous one; a back key on
 * a field closes the keyboard first.
 */
public final class ConnectionKeyListener implements View.OnKeyListener {
    public final ConnectionMenuSlideFragment fragment;
    public final int kind;

    public ConnectionKeyListener(ConnectionMenuSlideFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        ConnectionMenuSlideFragment menu = fragment;
        if (kind >= 3 && kind <= 8 && ConnectionMenuSlideFragment.isBackKey(keyCode)) {
            return ConnectionMenuSlideFragment.hideKeyboardOnKeyUp(view, event);
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        View target = null;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            switch (kind) {
                case 0: target = menu.usernameInput; break;
                case 2: target = menu.urlInput; break;
                case 3: target = menu.usernameInput; break;
                case 4: target = menu.passwordInput; break;
                case 5: case 9: target = menu.xtreamEpgInput != null ? menu.xtreamEpgInput : menu.xtreamLoadButton; break;
                case 6: target = menu.xtreamLoadButton; break;
                case 7: target = menu.urlEpgInput != null ? menu.urlEpgInput : menu.urlLoadButton; break;
                case 8: target = menu.urlLoadButton; break;
                default: break;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            switch (kind) {
                case 1: target = menu.urlEpgInput != null ? menu.urlEpgInput : menu.urlInput; break;
                case 5: target = menu.usernameInput; break;
                case 6: target = menu.passwordInput; break;
                case 8: target = menu.urlInput; break;
                default: break;
            }
        }
        if (target != null && target.getVisibility() == View.VISIBLE) {
            return target.requestFocus();
        }
        return false;
    }
}
