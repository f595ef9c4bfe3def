/*
 * Inflates one layout from the app's own resources under Robolectric and checks that two generated
 * ids keep fixed numeric values and that the inflated tree has the expected view type and root id.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.myapp.wave.R;
import com.renvavo.w.a.v.e.shimmer.ShimmerTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void inflatesTheAppsOwnLayoutWithItsPinnedIds() {
        Context context = ApplicationProvider.getApplicationContext();
        View root = LayoutInflater.from(context).inflate(R.layout.view_rtx_spinner, null);

        // The literals pin the generated ids, so any resource change that renumbers them fails
        // here.
        assertEquals(2131623943, R.layout.view_rtx_spinner);
        assertEquals(2131429514, R.id.internalProgress);
        assertTrue(root.findViewById(R.id.shimmer_rtx) instanceof ShimmerTextView);
        assertEquals(R.id.spinnerContainer, root.getId());
    }
}
