package app.ui;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SearchView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ProfileSelectionActivity;

import viewutil.RtlHelper;

/**
 * Runs after a layout pass: mode 0 centres the profile list horizontally,
 * any other mode sizes and positions the suggestion dropdown of a search view.
 */
public final class PaddingLayoutListener implements View.OnLayoutChangeListener {
    /**
     * Selects the branch: with 0 the target must be a ProfileSelectionActivity, otherwise a
     * SearchView, or the cast throws ClassCastException.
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
            default:
                SearchView searchView = (SearchView) this.target;
                View view2 = searchView.A;
                // The dropdown is resized only once this view is wider than 1px.
                if (view2.getWidth() > 1) {
                    Resources resources = searchView.getContext().getResources();
                    int paddingLeft = searchView.u.getPaddingLeft();
                    Rect rect = new Rect();
                    boolean isRtl = RtlHelper.isRtl(searchView);
                    int dimensionPixelSize3 = 0;
                    if (searchView.Q) {
                        int dimensionPixelSize4 = resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_icon_width);
                        dimensionPixelSize3 = resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_text_padding_left) + dimensionPixelSize4;
                    }
                    AutoCompleteTextView autoCompleteTextView = searchView.s;
                    autoCompleteTextView.getDropDownBackground().getPadding(rect);
                    // Example, left-to-right: paddingLeft 16, background left padding 8 and extra
                    // 40 give 16-(8+40) = -32; right-to-left uses only -8.
                    autoCompleteTextView.setDropDownHorizontalOffset(isRtl ? -rect.left : paddingLeft - (rect.left + dimensionPixelSize3));
                    // With the same numbers and a 300px view: 300+8+8+40-16 = 340.
                    autoCompleteTextView.setDropDownWidth((view2.getWidth() + rect.left + rect.right + dimensionPixelSize3) - paddingLeft);
                    break;
                }
                break;
        }
    }
}
