/*
 * Click handler for MainActivity buttons. Variants 0 and 1 only show a short toast for the channel
 * or series choice, while any other variant starts FilmsActivity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.MainActivity;

public final class MainClickListener implements View.OnClickListener {
    public final int variant;
    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, int i) {
        this.variant = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(this.activity, this.activity.getString(R.string.toast_channels_selected), 0).show();
                return;
            case 1:
                Toast.makeText(this.activity, this.activity.getString(R.string.toast_series_selected), 0).show();
                return;
            default:
                MainActivity mainActivity = this.activity;
                mainActivity.startActivity(new Intent(mainActivity, FilmsActivity.class));
                return;
        }
    }
}
