package ui;

import android.view.View;
import android.widget.RadioGroup;

import com.albevo.wave_iptv.AddPlaylistActivity;
import com.myapp.wave.R;

/**
 * The add-playlist type choice: M3U ("M3U_URL") or Xtream ("id"). Once a type is picked the URL
 * field shows; the account fields show for Xtream only.
 */
public final class SeriesStreamHandler implements RadioGroup.OnCheckedChangeListener {
    public final AddPlaylistActivity activity;
    public final int kind;

    public SeriesStreamHandler(AddPlaylistActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        boolean xtream = checkedId == R.id.rbId;
        activity.viewModel.sourceType.setValue(xtream ? "id" : "M3U_URL");
        activity.findViewById(R.id.IdFields).setVisibility(View.VISIBLE);
        int account = xtream ? View.VISIBLE : View.GONE;
        activity.findViewById(R.id.etUsername).setVisibility(account);
        activity.findViewById(R.id.etPassword).setVisibility(account);
    }
}
