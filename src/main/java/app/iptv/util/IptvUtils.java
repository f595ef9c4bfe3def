package app.iptv.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.myapp.wave.R;

import org.json.JSONObject;

import app.ui.OptionListAdapter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Helpers shared by most screens: time display (format, catch-up offset), device kind, playback
 * preferences, the state of the premium dialog and overlay, and small SQLite helpers.
 */
public final class IptvUtils {

    private static final String PREFS = "IPTVPrefs";

    /** The premium dialog on screen, if any. */
    public static Dialog premiumDialog;
    /** The premium overlay view on screen, if any. */
    public static View premiumOverlay;
    /** Whether the premium overlay is shown. */
    public static boolean overlayShown;
    /** Fire TV devices report "Amazon" as maker. */
    public static final boolean isAmazonDevice = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);

    private IptvUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // --- Dates -------------------------------------------------------------------------------

    public static Date toDate(Long millis) {
        return millis == null ? null : new Date(millis);
    }

    public static Long dateToMillis(Date date) {
        return date == null ? null : date.getTime();
    }

    // --- Time display ------------------------------------------------------------------------

    /** "system" follows the device setting; "24h" and "12h" force one. */
    public static boolean isTwentyFourHourTime(Context context) {
        String choice = prefs(context).getString("time_format_preference", "system");
        if ("24h".equals(choice)) {
            return true;
        }
        if ("12h".equals(choice)) {
            return false;
        }
        return DateFormat.is24HourFormat(context);
    }

    public static String getTimeFormatPattern(Context context) {
        return isTwentyFourHourTime(context) ? "HH:mm" : "h:mm a";
    }

    public static String getTimeFormatLabel(Context context) {
        String choice = prefs(context).getString("time_format_preference", "system");
        if ("24h".equals(choice)) {
            return context.getString(R.string.time_format_24h);
        }
        if ("12h".equals(choice)) {
            return context.getString(R.string.time_format_12h);
        }
        return context.getString(R.string.time_format_system);
    }

    /** Catch-up offset in minutes, added to guide times for display and catch-up requests. */
    public static int getCatchupOffset(Context context) {
        return isCatchupFollowEpg(context) ? 0 : getCatchupTimezoneManualOffset(context);
    }

    public static int getCatchupTimezoneManualOffset(Context context) {
        return prefs(context).getInt("catchup_offset_minutes", 0);
    }

    /** Following the guide means the guide times are used as they are. */
    public static boolean isCatchupFollowEpg(Context context) {
        return prefs(context).getBoolean("catchup_follow_epg", true);
    }

    public static long applyCatchupOffset(Context context, long millis) {
        return millis + getCatchupOffset(context) * 60_000L;
    }

    public static String formatCatchupTime(Context context, long millis, SimpleDateFormat format) {
        return format.format(new Date(applyCatchupOffset(context, millis)));
    }

    public static String formatProgramRange(Context context, long start, long end, SimpleDateFormat format) {
        return formatCatchupTime(context, start, format) + " - " + formatCatchupTime(context, end, format);
    }

    /** The zone the live guide and player show times in. */
    public static org.threeten.bp.ZoneId getTvTimeFormatter(Context context) {
        return TimeZoneGuard.INSTANCE.resolveZone(context, "getTvTimeFormatter");
    }

    /** The start is inclusive and the end exclusive. */
    public static ProgramStatus classifyProgram(long start, long end, long now) {
        if (now >= end) {
            return ProgramStatus.PAST;
        }
        return now >= start ? ProgramStatus.LIVE : ProgramStatus.UPCOMING;
    }

    // --- Device ------------------------------------------------------------------------------

    public static boolean isTvDevice(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || isAmazonDevice;
    }

    // --- Playback and content preferences ----------------------------------------------------

    /** "ts" (default) or "hls", chosen in the preferences or at onboarding. */
    public static String getStreamDeliveryFormat(Context context) {
        return prefs(context).getString("stream_delivery_format", "ts");
    }

    /** Swaps the extension of the stream URL's last path segment. */
    public static String replaceUrlExtension(String url, String extension) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        String path = query >= 0 ? url.substring(0, query) : url;
        String rest = query >= 0 ? url.substring(query) : "";
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String base = dot > slash ? path.substring(0, dot) : path;
        return base + "." + extension + rest;
    }

    /** Percentage of a film or episode after which it counts as watched. */
    public static int getWatchedThreshold(Context context) {
        return prefs(context).getInt("watched_threshold_percent", 90);
    }

    /** Guide rows written per batch during an import. */
    public static int getEpgBatchSize(Context context) {
        return prefs(context).getInt("epg_batch_size", 2000);
    }

    /** Marks that a scheduled update worker runs, so the manual update waits for it. */
    public static void setAutoWorkerActive(Context context, boolean active) {
        prefs(context).edit().putBoolean("auto_worker_active", active).apply();
    }

    /** Channel names compared without case, accents or spacing. */
    public static String normalizeChannelName(String name) {
        if (name == null) {
            return null;
        }
        String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** Whether a new content fingerprint differs from the stored one (a missing one differs). */
    public static boolean differs(String existing, String current) {
        return existing == null || !Objects.equals(existing, current);
    }

    /** Fingerprint of a film as the provider lists it, to skip unchanged films on an update. */
    public static String vodFingerprint(JSONObject item) {
        return fingerprint(item, "stream_id", "name", "stream_icon", "rating", "category_id", "container_extension", "added");
    }

    /** Fingerprint of a series as the provider lists it. */
    public static String seriesFingerprint(JSONObject item) {
        return fingerprint(item, "series_id", "name", "cover", "plot", "rating", "category_id", "last_modified");
    }

    /** Fingerprint of a live channel as the provider lists it. */
    public static String computeChannelHash(JSONObject item) {
        return fingerprint(item, "stream_id", "name", "stream_icon", "epg_channel_id", "category_id", "tv_archive", "tv_archive_duration");
    }

    private static String fingerprint(JSONObject item, String... keys) {
        StringBuilder source = new StringBuilder();
        for (String key : keys) {
            source.append(item.optString(key, "")).append('\u001f');
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The players for a film (OptionListAdapter 1): the app's own first, marked recommended, then each
     * app that answers a video VIEW of the stream's URL; a pick starts it and closes the list.
     */
    public static void startPlayerChooser(Activity activity, Intent intent, String url) {
        Uri uri = Uri.parse(url);
        PackageManager pm = activity.getPackageManager();
        ArrayList<ResolveInfo> apps = new ArrayList<>(pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*"), 0));
        ArrayList<Object> rows = new ArrayList<>(apps);
        rows.add(0, intent);
        android.app.AlertDialog[] dialogs = new android.app.AlertDialog[1];
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new OptionListAdapter(intent, activity, dialogs, apps, pm, uri, rows, 1));
        dialogs[0] = new android.app.AlertDialog.Builder(activity).setTitle(R.string.player_chooser_title).setView(list).show();
    }

    // --- Premium dialog and overlay state ----------------------------------------------------

    public static boolean isPremiumDialogShowing() {
        return premiumDialog != null && premiumDialog.isShowing();
    }

    public static boolean hasPremiumOverlay() {
        return overlayShown && premiumOverlay != null;
    }

    public static void dismissPremiumDialog() {
        Dialog dialog = premiumDialog;
        premiumDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.w("IptvUtils", "Premium dialog already gone", e);
            }
        }
    }

    public static void removePremiumOverlay() {
        View overlay = premiumOverlay;
        premiumOverlay = null;
        overlayShown = false;
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    public static void showTrialAlreadyUsedDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.trial_already_used_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // --- SQLite ------------------------------------------------------------------------------

    public static int queryIntPragma(SupportSQLiteDatabase db, String sql, int defaultValue) {
        try (Cursor cursor = db.query(sql)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : defaultValue;
        } catch (Exception e) {
            Log.w("IptvUtils", "Pragma failed: " + sql, e);
            return defaultValue;
        }
    }

    public static void execSafely(SupportSQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            Log.w("IptvUtils", "Statement failed: " + sql, e);
        }
    }

    /**
     * Premium gate of a section (the guide's favourites): granted at once when premium, else
     * the paywall dialog names the section and the listener hears the denial.
     */
    public static void showPremiumSectionPaywall(Activity activity, String section, PremiumGateListener listener) {
        if (app.data.CloudUser.getInstance(activity).isPremium()) {
            listener.onAccessGranted();
            return;
        }
        premiumDialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.ui_formule_premium))
                .setMessage(activity.getString(R.string.premium_section_paywall_message, section))
                .setPositiveButton(activity.getString(R.string.btn_ok), null)
                .setNeutralButton(R.string.premium_paywall_subscribe, null)
                .setNegativeButton(R.string.premium_paywall_trial, null)
                .show();
        // Any close (OK, BACK) tells the listener; the paywall's ways to premium: the subscription
        // screen and the trial presentation.
        premiumDialog.setOnDismissListener(new DialogDismissListener(listener, 0));
        ((AlertDialog) premiumDialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new SubscriptionClickListener(activity, listener, 0));
        ((AlertDialog) premiumDialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new SubscriptionClickListener(activity, listener, 2));
        listener.onAccessDenied();
    }

    // Guide (XMLTV) import: programmes go straight into epg, or into epg_staging while the playlist
    // already has a guide on screen, and the staged guide replaces it in one step at the end.

    /** Staging is used when the playlist already has programmes, so its guide stays readable during the import. */
    public static boolean hasLiveEpgRows(com.albevo.wave_iptv.AppDatabase database, long playlistId) {
        try (Cursor c = database.getOpenHelper().getReadableDatabase()
                .query("SELECT 1 FROM epg WHERE playlistId = ? LIMIT 1", new Object[] {playlistId})) {
            return c.moveToFirst();
        }
    }

    /** Empties epg_staging (creating it when missing) before a staged import. */
    public static void recreateEpgStagingTable(com.albevo.wave_iptv.AppDatabase database) {
        SupportSQLiteDatabase db = database.getOpenHelper().getWritableDatabase();
        com.albevo.wave_iptv.AppDatabase.createEpgStaging(db);
        db.execSQL("DELETE FROM epg_staging");
    }

    /** Drops what a failed or stopped staged import left behind. */
    public static void resetEpgStaging(com.albevo.wave_iptv.AppDatabase database) {
        database.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM epg_staging");
    }

    /** Inserts parsed programmes into epg_staging (toStaging) or epg, in one transaction. */
    public static void insertEpgPrograms(com.albevo.wave_iptv.AppDatabase database, java.util.List<com.albevo.wave_iptv.EPGEntity> programmes,
                                         boolean toStaging, boolean manualUpdate) {
        SupportSQLiteDatabase db = database.getOpenHelper().getWritableDatabase();
        androidx.sqlite.db.SupportSQLiteStatement insert = null;
        db.beginTransaction();
        try {
            insert = db.compileStatement("INSERT OR REPLACE INTO `"
                    + (toStaging ? "epg_staging" : "epg") + "` (`playlistId`,`channel`,`title`,`desc`,`start`,`stop`,"
                    + "`isEmpty`,`durationMinutes`,`startPosition`) VALUES (?,?,?,?,?,?,?,?,?)");
            for (com.albevo.wave_iptv.EPGEntity p : programmes) {
                insert.clearBindings();
                if (p.playlistId != null) {
                    insert.bindLong(1, p.playlistId);
                } else {
                    insert.bindNull(1);
                }
                insert.bindString(2, p.channel);
                insert.bindString(3, p.title != null ? p.title : "");
                insert.bindString(4, p.desc != null ? p.desc : "");
                insert.bindString(5, p.start);
                insert.bindString(6, p.stop);
                insert.bindLong(7, p.isEmpty ? 1 : 0);
                insert.bindLong(8, p.durationMinutes > 0 ? p.durationMinutes : minutesBetween(p.start, p.stop));
                insert.bindLong(9, p.startPosition);
                insert.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (insert != null) {
                try {
                    insert.close();
                } catch (java.io.IOException e) {
                    Log.w("IptvUtils", "Statement not closed", e);
                }
            }
        }
    }

    /**
     * Replaces the playlist's guide with the staged one, then empties the staging; the progress
     * handler (may be null) hears the states 0 prepare, 1 copy, 2 cleanup and 3 completed.
     */
    public static void promoteStagingEpg(com.albevo.wave_iptv.AppDatabase database, long playlistId, app.update.EpgProgressHandler progress) {
        SupportSQLiteDatabase db = database.getOpenHelper().getWritableDatabase();
        if (progress != null) progress.reportProgress(0, 0, 0);
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM epg WHERE playlistId = ?", new Object[] {playlistId});
            db.execSQL("INSERT OR REPLACE INTO epg (`playlistId`,`channel`,`title`,`desc`,`start`,`stop`,`isEmpty`,`durationMinutes`,`startPosition`) "
                    + "SELECT `playlistId`,`channel`,`title`,`desc`,`start`,`stop`,`isEmpty`,`durationMinutes`,`startPosition` FROM epg_staging WHERE playlistId = ?",
                    new Object[] {playlistId});
            if (progress != null) progress.reportProgress(0, 0, 1);
            if (progress != null) progress.reportProgress(0, 0, 2);
            db.execSQL("DELETE FROM epg_staging");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (progress != null) progress.reportProgress(0, 0, 3);
    }

    /** Minutes between two XMLTV times (yyyyMMddHHmmss, same zone); 0 when unreadable. */
    private static int minutesBetween(String start, String stop) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
            long ms = format.parse(stop.substring(0, 14)).getTime() - format.parse(start.substring(0, 14)).getTime();
            return (int) Math.max(0, ms / 60000);
        } catch (Exception e) {
            return 0;
        }
    }

    // Backups: one zip file holding the database ("iptv_database") and the app's settings
    // ("settings.json": each preferences file, its keys with their types and values).
    private static final String BACKUP_DATABASE = "iptv_database";
    private static final String BACKUP_SETTINGS = "settings.json";

    /** Writes a backup into the app's backups folder and returns the file. */
    public static java.io.File createBackup(Context context) throws java.io.IOException {
        com.albevo.wave_iptv.AppDatabase database = com.albevo.wave_iptv.AppDatabase.getInstance(context);
        SupportSQLiteDatabase db = database.getOpenHelper().getWritableDatabase();
        try (Cursor c = db.query("PRAGMA wal_checkpoint(FULL)")) {
            c.moveToFirst();
        }
        java.io.File dir = new java.io.File(context.getFilesDir(), "backups");
        dir.mkdirs();
        java.io.File file = new java.io.File(dir, "wave_backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date()) + ".zip");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            zip.putNextEntry(new java.util.zip.ZipEntry(BACKUP_DATABASE));
            java.nio.file.Files.copy(context.getDatabasePath(BACKUP_DATABASE).toPath(), zip);
            zip.closeEntry();
            zip.putNextEntry(new java.util.zip.ZipEntry(BACKUP_SETTINGS));
            zip.write(settingsToJson(context).toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit().putLong("backup_last_at", System.currentTimeMillis()).apply();
        return file;
    }

    /** Restores a backup made by createBackup from the picked file; false when it is not one. */
    public static boolean restoreBackup(Context context, android.net.Uri uri) throws java.io.IOException, org.json.JSONException {
        java.io.File staged = new java.io.File(context.getCacheDir(), "backup_tmp");
        String settings = null;
        boolean hasDatabase = false;
        try (java.io.InputStream in = context.getContentResolver().openInputStream(uri);
             java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(in)) {
            java.util.zip.ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (BACKUP_DATABASE.equals(entry.getName())) {
                    java.nio.file.Files.copy(zip, staged.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    hasDatabase = true;
                } else if (BACKUP_SETTINGS.equals(entry.getName())) {
                    settings = new String(readAll(zip), StandardCharsets.UTF_8);
                }
            }
        }
        if (!hasDatabase) {
            staged.delete();
            return false;
        }
        com.albevo.wave_iptv.AppDatabase.getInstance(context).close();
        java.io.File target = context.getDatabasePath(BACKUP_DATABASE);
        new java.io.File(target.getPath() + "-wal").delete();
        new java.io.File(target.getPath() + "-shm").delete();
        java.nio.file.Files.move(staged.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        if (settings != null) {
            settingsFromJson(context, new org.json.JSONObject(settings));
        }
        com.albevo.wave_iptv.AppDatabase.getInstance(context);
        return true;
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static final String[] BACKUP_PREFERENCES = {"IPTVPrefs", "wave_iptv_prefs", "app_prefs", "wave_onboarding"};

    private static JSONObject settingsToJson(Context context) throws java.io.IOException {
        try {
            JSONObject all = new JSONObject();
            for (String name : BACKUP_PREFERENCES) {
                JSONObject values = new JSONObject();
                for (java.util.Map.Entry<String, ?> e : context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
                    Object v = e.getValue();
                    String type = v instanceof Boolean ? "b" : v instanceof Integer ? "i" : v instanceof Long ? "l" : v instanceof Float ? "f" : v instanceof java.util.Set ? "set" : "s";
                    values.put(e.getKey(), new JSONObject().put("t", type).put("v", v instanceof java.util.Set ? new org.json.JSONArray((java.util.Set<?>) v) : v));
                }
                all.put(name, values);
            }
            return all;
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
    }

    private static void settingsFromJson(Context context, JSONObject all) throws org.json.JSONException {
        for (java.util.Iterator<String> names = all.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject values = all.getJSONObject(name);
            SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear();
            for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject item = values.getJSONObject(key);
                switch (item.getString("t")) {
                    case "b": editor.putBoolean(key, item.getBoolean("v")); break;
                    case "i": editor.putInt(key, item.getInt("v")); break;
                    case "l": editor.putLong(key, item.getLong("v")); break;
                    case "f": editor.putFloat(key, (float) item.getDouble("v")); break;
                    case "set": {
                        java.util.Set<String> set = new java.util.HashSet<>();
                        org.json.JSONArray array = item.getJSONArray("v");
                        for (int i = 0; i < array.length(); i++) {
                            set.add(array.getString(i));
                        }
                        editor.putStringSet(key, set);
                        break;
                    }
                    default: editor.putString(key, item.getString("v"));
                }
            }
            editor.commit();
        }
    }

    /** What createBackup writes: the settings, and each table of the database with its columns. */
    public static BackupSelection loadBackupSelection(Context context) {
        SupportSQLiteDatabase db = com.albevo.wave_iptv.AppDatabase.getInstance(context).getOpenHelper().getReadableDatabase();
        java.util.HashMap<String, java.util.Set<String>> tables = new java.util.HashMap<>();
        try (Cursor c = db.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%' AND name NOT LIKE 'room_%'")) {
            while (c.moveToNext()) {
                tables.put(c.getString(0), new java.util.HashSet<>());
            }
        }
        for (java.util.Map.Entry<String, java.util.Set<String>> table : tables.entrySet()) {
            try (Cursor c = db.query("SELECT name FROM pragma_table_info(?)", new Object[] {table.getKey()})) {
                while (c.moveToNext()) {
                    table.getValue().add(c.getString(0));
                }
            }
        }
        return new BackupSelection(true, tables);
    }

    /** Promotes the staged guide like promoteStagingEpg, without progress; a failure is only logged. */
    public static void promoteStagingEpgQuietly(com.albevo.wave_iptv.AppDatabase database, long playlistId) {
        try {
            promoteStagingEpg(database, playlistId, null);
        } catch (Exception e) {
            Log.w("IptvUtils", "Staged guide not promoted for playlist " + playlistId, e);
        }
    }

    /**
     * Premium gate of a player panel: granted at once when premium, else an overlay over the
     * screen names the panel and offers the subscription screen, the trial, or closing it; the
     * listener hears the denial, and onDialogClosed when the overlay is closed.
     */
    public static void showIntegratedPremiumOverlay(Activity activity, String categoryName, PremiumGateListener callback) {
        if (app.data.CloudUser.getInstance(activity).isPremium()) {
            callback.onAccessGranted();
            return;
        }
        removePremiumOverlay();
        android.widget.LinearLayout overlay = new android.widget.LinearLayout(activity);
        overlay.setOrientation(android.widget.LinearLayout.VERTICAL);
        overlay.setGravity(android.view.Gravity.CENTER);
        overlay.setBackgroundColor(0xE6000000);
        overlay.setClickable(true);
        android.widget.TextView message = new android.widget.TextView(activity);
        message.setTextColor(0xFFFFFFFF);
        message.setText(activity.getString(R.string.premium_section_paywall_message, categoryName));
        overlay.addView(message);
        int[] labels = {R.string.premium_paywall_subscribe, R.string.premium_paywall_trial, R.string.premium_paywall_close};
        for (int i = 0; i < labels.length; i++) {
            android.widget.Button button = new android.widget.Button(activity);
            button.setText(labels[i]);
            final int kind = i;
            button.setOnClickListener(kind == 2 ? new ActionClickListener(callback, 2) : v -> {
                removePremiumOverlay();
                new SubscriptionClickListener(activity, callback, kind == 0 ? 1 : 3).onClick(v);
            });
            overlay.addView(button);
        }
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(overlay,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        premiumOverlay = overlay;
        overlayShown = true;
        overlay.getChildAt(1).requestFocus();
        callback.onAccessDenied();
    }
    /**
     * Timezone picker: the "follow" row (followLabel, giving followOffset), then the UTC offsets
     * from -12:00 to +14:00 in half hours; the current choice is checked and a pick goes to listener.
     */
    public static void showTimezonePicker(Context context, int currentOffset, boolean follow, int followOffset, String followLabel, app.ui.TimezoneSelectedHandler listener) {
        int[] offsets = new int[53];
        String[] labels = new String[offsets.length + 1];
        labels[0] = followLabel;
        int checked = 0;
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = -720 + 30 * i;
            labels[i + 1] = TimezoneConfig.formatOffsetLabel(offsets[i], context);
            if (!follow && offsets[i] == currentOffset) checked = i + 1;
        }
        new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    listener.onTimezoneSelected(which == 0, which == 0 ? followOffset : offsets[which - 1]);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
