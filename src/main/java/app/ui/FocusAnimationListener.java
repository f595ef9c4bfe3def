/*
 * Focus listener whose raisonFocusAnimation picks how a view reacts to gaining or losing focus.
 * Values 0 and 3 scale to 110% and back over 150 ms, and 4 scales to 108% with a shorter return.
 * Values 1 and 8 only log, and 2, 5 and 7 do nothing. Value 6, values 9 to 28 and any other value
 * mirror focus into the selected state.
 */
package app.ui;

import android.util.Log;
import android.view.View;

public final class FocusAnimationListener implements View.OnFocusChangeListener {
    /**
     * Fixed at construction, so one instance always applies the same reaction; values without a
     * case of their own fall to default.
     */
    public final int raisonFocusAnimation;

    public FocusAnimationListener(int type) {
        this.raisonFocusAnimation = type;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (raisonFocusAnimation) {
            case 0:
                if (hasFocus) {
                    // animate() starts from the view's current scale, so losing focus
                    // mid-animation reverses from wherever the zoom had reached.
                    view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                } else {
                    view.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                }
                break;
            case 1:
                if (hasFocus) {
                    // Logs only on gaining focus; losing it does nothing.
                    Log.w("DaySelectorAdapter", "Focus reçu sur day selector");
                }
                break;
            case 2:
                break;
            case 3:
                if (hasFocus) {
                    view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
                } else {
                    view.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                }
                break;
            case 4:
                // Zooms in over 150 ms but returns over 100 ms, so the release is quicker than the
                // zoom.
                if (hasFocus) {
                    // Effet de zoom
                    view.animate().scaleX(1.08f).scaleY(1.08f).setDuration(150).start();
                } else {
                    // Retour à la normale
                    view.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                }
                break;
            case 5:
                break;
            case 6:
                // The selected state lets a state-list background or text colour follow focus
                // without any animation.
                view.setSelected(hasFocus);
                break;

            case 7:
                break;
            case 8:
                // Logs on both gain and loss, with the new focus value.
                Log.d("ProfileSelectionAct", "RecyclerView (rvProfiles) Focus Changed: " + hasFocus);
                break;

            case 9:
                view.setSelected(hasFocus);
                break;
            case 10:
                view.setSelected(hasFocus);
                break;
            case 11:
                view.setSelected(hasFocus);
                break;
            case 12:
                view.setSelected(hasFocus);
                break;
            case 13:
                view.setSelected(hasFocus);
                break;
            case 14:
                view.setSelected(hasFocus);
                break;
            case 15:
                view.setSelected(hasFocus);
                break;
            case 16:
                view.setSelected(hasFocus);
                break;
            case 17:
                view.setSelected(hasFocus);
                break;

            case 18:
                view.setSelected(hasFocus);
                break;
            case 19:
                view.setSelected(hasFocus);
                break;
            case 20:
                view.setSelected(hasFocus);
                break;
            case 21:
                view.setSelected(hasFocus);
                break;
            case 22:
                view.setSelected(hasFocus);
                break;
            case 23:
                view.setSelected(hasFocus);
                break;
            case 24:
                view.setSelected(hasFocus);
                break;
            case 25:
                view.setSelected(hasFocus);
                break;
            case 26:
                view.setSelected(hasFocus);
                break;
            case 27:
                view.setSelected(hasFocus);
                break;
            case 28:
                view.setSelected(hasFocus);
                break;
            default:
                // Covers negative values and anything above 28 as well.
                view.setSelected(hasFocus);
                break;
        }
    }

    private void handleFocus(View view, boolean hasFocus) {
    }
}
