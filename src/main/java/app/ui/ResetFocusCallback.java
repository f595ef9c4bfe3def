/*
 * A Kotlin Function0 that, when invoked, clears FilmsActivity's sreFocusAfterFilter field and
 * moves focus to the stored view.
 */
package app.ui;

import android.view.View;

import com.albevo.wave_iptv.FilmsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ResetFocusCallback implements Function0 {
    public final View view;
    public final FilmsActivity activity;

    public ResetFocusCallback(FilmsActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        this.activity.sreFocusAfterFilter = null;
        this.view.requestFocus();
        return Unit.INSTANCE;
    }
}
