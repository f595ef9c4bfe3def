package app.iptv.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.myapp.wave.R;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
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

    /** Opens the stream in a player app the user picks. */
    public static void startPlayerChooser(Activity activity, Intent intent, String title) {
        activity.startActivity(Intent.createChooser(intent, title));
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
     * Premium gate of a section (the guide's favourites): granted at once with a purchase, else
     * the paywall dialog names the section and the listener hears the denial.
     */
    public static void showPremiumSectionPaywall(Activity activity, String section, PremiumGateListener listener) {
        if (app.data.BillingHelper.getInstance(activity).hasPurchase()) {
            listener.onAccessGranted();
            return;
        }
        premiumDialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.ui_formule_premium))
                .setMessage(activity.getString(R.string.premium_section_paywall_message, section))
                .setPositiveButton(activity.getString(R.string.btn_ok), null)
                .show();
        listener.onAccessDenied();
    }
}
