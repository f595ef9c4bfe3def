/*
 * Drives the playlist import service by hand through Robolectric. A start action must put it in
 * the foreground with a notification that names the playlist, and a later stop action must both
 * end the foreground state and stop the service.
 */
package com.albevo.wave_iptv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** An import runs in the foreground with the playlist's name, updated in place, and ends with the stop action. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistImportForegroundServiceTest {

    /**
     * Both actions carry the playlist name under the same extra key, and the stop call passes null
     * for it.
     */
    private static Intent action(String action, String name) {
        return new Intent(action).putExtra("extra_playlist_name", name);
    }

    @Test
    public void theImportNotificationNamesThePlaylistAndGoesWithTheStop() {
        // Only create() is run, so each command reaches onStartCommand directly with its own start
        // id, 1 and then 2.
        ServiceController<PlaylistImportForegroundService> controller = Robolectric.buildService(PlaylistImportForegroundService.class).create();
        PlaylistImportForegroundService service = controller.get();
        service.onStartCommand(action("com.albevo.wave_iptv.action.START_IMPORT_FOREGROUND", "Wave Test Server"), 0, 1);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertTrue(String.valueOf(shadowOf(shown).getContentText()).contains("Wave Test Server"));
        // The notification id is pinned to this exact value, so changing it in the service breaks
        // this test.
        assertEquals(16386, shadowOf(service).getLastForegroundNotificationId());

        service.onStartCommand(action("com.albevo.wave_iptv.action.STOP_IMPORT_FOREGROUND", null), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
