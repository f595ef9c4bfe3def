/*
 * Runs the version-check screen against a local update server. The server's URL is saved under the
 * fragment's server preference before the fragment is attached. The test then clicks the check
 * button and polls until the button is enabled again, which it treats as the end of the check. It
 * then expects both versions in the text, the download button shown, and an APK link built on the
 * server URL.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import iptvserver.IptvServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/** The version check reads the latest release from the update server the setting points at. */
@RunWith(RobolectricTestRunner.class)
public class AppVersionFragmentTest {
    @Test
    public void aNewerReleaseOffersTheDownload() throws Exception {
        // Stopped in the finally block, so a failed assertion does not leave the server running
        // for later tests.
        IptvServer server = new IptvServer(0, Paths.get("stubs/iptvserver"), "default");
        try {
            Context context = ApplicationProvider.getApplicationContext();
            // Written before the fragment exists, so the address is already in place whenever the
            // fragment reads the preference.
            context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
                    .putString(AppVersionFragment.PREF_SERVER, server.url()).apply();
            FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
            AppVersionFragment fragment = new AppVersionFragment();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            assertEquals("Installed version: 1.1.3", fragment.versionText.getText().toString());
            fragment.checkButton.performClick();
            // Each pass sleeps 20 ms and then runs the tasks queued on Robolectric's main looper
            // so posted view updates land; after 10 seconds the loop gives up and the assertion
            // below reports the failure.
            long deadline = System.currentTimeMillis() + 10_000;
            while (!fragment.checkButton.isEnabled() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(fragment.checkButton.isEnabled());
            assertEquals("Installed version: 1.1.3\nLatest version: 1.1.4", fragment.versionText.getText().toString());
            assertEquals(View.VISIBLE, fragment.updateButton.getVisibility());
            assertEquals(server.url() + "/app/wave_iptv-1.1.4.apk", fragment.latestApkUrl);
        } finally {
            server.stop();
        }
    }
}
