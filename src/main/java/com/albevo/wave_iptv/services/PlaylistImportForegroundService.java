/*
 * Runs a foreground service that shows one ongoing, low-importance notification while a playlist
 * is imported. A START action creates the notification channel and enters the foreground the first
 * time; later START actions only replace the notification text with the new playlist name. A STOP
 * action removes the notification and ends the service, and any other action, or no action, just
 * stops it. The foregroundStarted flag picks between these paths, and buildNotification supplies
 * the notification for both START cases.
 */
package com.albevo.wave_iptv.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;

import com.myapp.wave.R;
import com.albevo.wave_iptv.MainActivity2;

import java.util.ArrayList;

/**
 * Servizio in primo piano che mostra una notifica persistente durante l'importazione
 * di una playlist, aggiornata con il nome della playlist.
 */
public class PlaylistImportForegroundService extends Service {

    /**
     * Set to true only after startForeground succeeds and back to false on STOP; it decides
     * whether a START creates the channel or only re-posts the notification.
     */
    public volatile boolean foregroundStarted = false;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // An intent that is null or has no action stops the service, and START_NOT_STICKY tells
        // the system not to recreate it after it is killed.
        if (intent == null || intent.getAction() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if ("com.albevo.wave_iptv.action.STOP_IMPORT_FOREGROUND".equals(action)) {
            // Passing true also removes the ongoing notification.
            stopForeground(true);
            stopSelf();
            foregroundStarted = false;
        } else if ("com.albevo.wave_iptv.action.START_IMPORT_FOREGROUND".equals(action)) {
            if (!foregroundStarted) {
                String playlistName = intent.getStringExtra("extra_playlist_name");
                final String CHANNEL_ID = "playlist_import_channel";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_playlist_import_channel_name), NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(getString(R.string.notification_playlist_import_channel_desc));
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) nm.createNotificationChannel(channel);
                // The id 16386 is also used at the update path, so notify there replaces this same
                // notification instead of adding a second one.
                startForeground(16386, buildNotification(playlistName));
                foregroundStarted = true;
                Log.d("PlaylistImportFG", "Foreground import service started");
            } else {
                // An import that is already running only updates its text, for example when a
                // second START names another playlist.
                String playlistName = intent.getStringExtra("extra_playlist_name");
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.notify(16386, buildNotification(playlistName));
                }
            }
        } else {
            // Any other action is logged and the service stops, even if it is in the foreground.
            Log.w("PlaylistImportFG", "Unknown action: " + intent.getAction());
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    public final Notification buildNotification(String playlistName) {
        String title = getString(R.string.notification_playlist_import_title);
        // A null, empty or all-whitespace name such as "  " trims to empty and gets the generic
        // text; otherwise the name is formatted into the named text.
        String text = (playlistName != null && !playlistName.trim().isEmpty())
                ? getString(R.string.notification_playlist_import_text_named, playlistName)
                : getString(R.string.notification_playlist_import_text_generic);

        Intent notificationIntent = new Intent(this, MainActivity2.class);
        PendingIntent pendingIntent;
        {
            // Stack delle activity genitore, poi l'intent della notifica in cima
            ArrayList<Intent> intents = new ArrayList<>();
            // Builds a back stack the way TaskStackBuilder does: the parent activities declared in
            // the manifest for MainActivity2 come first, then the notification intent.
            ComponentName component = notificationIntent.getComponent();
            if (component == null) {
                component = notificationIntent.resolveActivity(getPackageManager());
            }
            if (component != null) {
                int insertAt = intents.size();
                try {
                    for (Intent parent = NavUtils.getParentActivityIntent(this, component); parent != null;
                            parent = NavUtils.getParentActivityIntent(this, parent.getComponent())) {
                        // Every parent is inserted at index 0, so ancestors further up go first;
                        // if MainActivity2's parent is A and A's parent is B, the list becomes [B,
                        // A, MainActivity2].
                        intents.add(insertAt, parent);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
                    // A parent that cannot be resolved is rethrown as IllegalArgumentException, so
                    // building the notification fails.
                    throw new IllegalArgumentException(e);
                }
            }
            intents.add(notificationIntent);
            if (intents.isEmpty()) {
                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
            }
            Intent[] intentArray = intents.toArray(new Intent[0]);
            // Only the bottom intent is copied and flagged, so tapping the notification clears any
            // existing task and starts a fresh one above the home screen.
            intentArray[0] = new Intent(intentArray[0]).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            // With request code 0 and FLAG_UPDATE_CURRENT, every build reuses the same
            // PendingIntent and refreshes it; FLAG_IMMUTABLE stops other apps from changing its
            // intents.
            pendingIntent = PendingIntent.getActivities(this, 0, intentArray,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, null);
        }
        // Must match the channel id created in onStartCommand.
        String CHANNEL_ID = "playlist_import_channel";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.app_logo)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        return builder.build();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

	public static final int NO_FLAGS = 0;
}
