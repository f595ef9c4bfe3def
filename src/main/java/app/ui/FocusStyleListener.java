/*
 * Focus listener whose key picks the focus style. Keys 7 and 8 scale to 110% over 200 ms and swap
 * in a border with raised elevation, 9 only scales over 150 ms, and 10 does nothing. Every other
 * key mirrors focus into the selected state.
 */
package app.ui;

import android.view.View;

import com.myapp.wave.R;

public final class FocusStyleListener implements View.OnFocusChangeListener {
    public final int key;

    public FocusStyleListener(int key) {
        this.key = key;
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (key) {
            case 0:
                v.setSelected(hasFocus);
                break;
            case 1:
                v.setSelected(hasFocus);
                break;
            case 2:
                v.setSelected(hasFocus);
                break;
            case 3:
                v.setSelected(hasFocus);
                break;
            case 4:
                v.setSelected(hasFocus);
                break;
            case 5:
                v.setSelected(hasFocus);
                break;
            case 6:
                v.setSelected(hasFocus);
                break;
            case 7:
            case 8:
                // The ternary sets the target scale for both gain (1.10) and loss (1), so one
                // animate() call serves both directions.
                v.animate().scaleX(hasFocus ? 1.10f : 1f).scaleY(hasFocus ? 1.10f : 1f).setDuration(200).start();
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.focus_border);
                    v.setElevation(8f);
                } else {
                    // Resource 0 removes the background entirely rather than restoring whatever it
                    // held before focus, and elevation returns to a fixed 4 regardless of its
                    // earlier value.
                    v.setBackgroundResource(0); // enlève le cadre
                    v.setElevation(4f); // retour normal
                }
                break;
            case 9:
                v.animate().scaleX(hasFocus ? 1.10f : 1f).scaleY(hasFocus ? 1.10f : 1f).setDuration(150).start();
                break;
            case 10:
                break;
            case 11:
                v.setSelected(hasFocus);
                break;
            case 12:
                v.setSelected(hasFocus);
                break;
            case 13:
                v.setSelected(hasFocus);
                break;
            default:
                v.setSelected(hasFocus);
                break;
        }
    }
}
