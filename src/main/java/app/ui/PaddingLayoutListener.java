package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ProfileSelectionActivity;

/**
 * Runs after a layout pass: mode 0 centres the profile list horizontally. (The other mode, AppCompat
 * SearchView's own dropdown sizing, reached only library internals and is gone.)
 */
public final class PaddingLayoutListener implements View.OnLayoutChangeListener {
    /**
     * Selects the branch: with 0 the target must be a ProfileSelectionActivity, or the cast
     * throws ClassCastException.
     */
    public final int mode;
    public final KeyEvent.Callback target;

    public PaddingLayoutListener(KeyEvent.Callback callback, int i) {
        this.mode = i;
        this.target = callback;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        switch (this.mode) {
            case 0:
                ProfileSelectionActivity profileSelectionActivity = (ProfileSelectionActivity) this.target;
                int itemCount = profileSelectionActivity.profileAdapter.getItemCount();
                int dimensionPixelSize = profileSelectionActivity.getResources().getDimensionPixelSize(R.dimen.profile_item_width);
                int dimensionPixelSize2 = profileSelectionActivity.getResources().getDimensionPixelSize(R.dimen.profile_item_spacing);
                // Items plus the gaps between them; max keeps zero items from giving a negative
                // gap. Example: 3 items of 100px with 20px spacing give 2*20+3*100 = 340.
                int contentWidth = Math.max(0, (itemCount - 1) * dimensionPixelSize2) + (itemCount * dimensionPixelSize);
                int width = profileSelectionActivity.profileList.getWidth();
                // A 600px list then gets (600-340)/2 = 130px on each side; content wider than the
                // list clamps the padding to 0.
                int sidePadding = Math.max(0, (width - contentWidth) / 2);
                profileSelectionActivity.profileList.setPadding(sidePadding, 0, sidePadding, 0);
                break;
        }
    }
}
