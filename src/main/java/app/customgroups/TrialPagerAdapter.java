/*
 * Supplies the three trial feature pages to a ViewPager2 and creates a new fragment for each
 * position when asked. Position 0 gives the first feature fragment, 1 the second and 2 the third.
 * Any other position falls back to the first.
 */
package app.customgroups;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.ui.fragments.TrialFeature1Fragment;
import com.albevo.wave_iptv.ui.fragments.TrialFeature2Fragment;
import com.albevo.wave_iptv.ui.fragments.TrialFeature3Fragment;

public final class TrialPagerAdapter extends FragmentStateAdapter {
    public TrialPagerAdapter(BaseActivity baseActivity) {
        super(baseActivity);
    }

    @Override
    public final int getItemCount() {
        return 3;
    }

    @Override
    public final Fragment createFragment(int i) {
        if (i == 0) {
            return new TrialFeature1Fragment();
        }
        if (i != 1) {
            return i != 2 ? new TrialFeature1Fragment() : new TrialFeature3Fragment();
        }
        return new TrialFeature2Fragment();
    }
}
