/*
 * Counts down to the expiry of a pairing code. Once per second it updates the fragment's countdown
 * text as mm:ss, and when time runs out it shows the expired message. The state observer creates
 * one timer per code, giving it the milliseconds that remain.
 */
package cloudsync;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ui.fragments.CloudSyncFragment;

import java.util.Locale;
import android.view.View;

public final class CloudSyncCountdownTimer extends CountDownTimer {
    public final CloudSyncFragment fragment;

    public CloudSyncCountdownTimer(CloudSyncFragment fragment, long j) {
        super(j, 1000L);
        this.fragment = fragment;
    }

    @Override
    public final void onFinish() {
        this.fragment.codeCountdownText.setText(
                R.string.cloud_sync_code_expired);
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        CloudSyncFragment fragment = this.fragment;
        fragment.codeCountdownText.setVisibility(View.VISIBLE);
        TextView textView = fragment.codeCountdownText;
        fragment.getClass();
        // For example, 125,400 ms gives 125 seconds, so minutes = 2 and seconds = 5, shown as
        // "02:05". Integer division drops the leftover 400 ms.
        long minutes = (millisUntilFinished / 1000) / 60;
        long seconds = (millisUntilFinished / 1000) - (minutes * 60);
        textView.setText(fragment.getString(R.string.cloud_sync_expires_in, String.format(Locale.getDefault(), "%02d:%02d", new Object[]{Long.valueOf(minutes), Long.valueOf(seconds)})));
    }
}
