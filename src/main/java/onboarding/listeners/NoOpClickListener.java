/*
 * Click listener whose onClick does nothing with the click.
 */
package onboarding.listeners;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
    }
}
