/*
 * Runs the onboarding screens of an IPTV app on top of AppIntro2: a welcome slide and a
 * connection-menu slide, where a playlist URL is typed in or scanned from a QR code. The URL is
 * validated, short links are resolved, and the result is sent either to the Xtream path or to a
 * direct M3U import; both start a LoadM3UTask and a foreground import service. After an import,
 * the programme guide is downloaded on a single-thread executor and spooled to a cache file. Its
 * XMLTV programme entries are then written to the database in batches, through a staging table
 * when guide rows already exist, and progress is reported through preferences and broadcasts. The
 * activity passes itself to many helper objects and its fields are public, so fields such as
 * loadTask, loadingModal and customEpgUrl act as state shared with them. Firebase events are
 * logged at start, for each slide viewed, on skip, on completion and on abandonment.
 */
package com.albevo.wave_iptv.onboarding;

import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import app.playlistsync.CloudPlaylistSync;

import com.github.appintro.AppIntro2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.myapp.wave.R;
import com.renvavo.w.a.v.e.RTXSpinner;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.entity.ContentHashEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;
import com.albevo.wave_iptv.onboarding.slides.WelcomeSlideFragment;
import com.albevo.wave_iptv.services.PlaylistImportForegroundService;


import app.onboarding.DialogButtonListener;
import app.ui.DialogShowListener4;
import callbacks.EpgResultConsumer;
import app.ui.EpgStreamSupplier;
import app.ui.ListSelectionAdapter;
import callbacks.LoadingModalUpdater;
import app.ui.PlaylistClickListener;
import callbacks.RenameConfirmListener;
import callbacks.ShortUrlSupplier;
import app.onboarding.OnboardingTaskRunner;
import app.ui.TextUpdater;
import callbacks.UrlResolvedConsumer;

import app.iptv.util.DialogButtonClickListener;
import app.iptv.util.EpgTimeUtils;
import app.iptv.util.IptvUtils;
import app.iptv.util.NetworkUtils;
import app.iptv.util.UrlUtils;
import utils.XtreamUrls;


import app.onboarding.AppIntroCallback;
import app.onboarding.AppIntroDismissListener;
import app.onboarding.AppIntroTask;
import app.onboarding.ContentParseException;
import intro.DialogActionClickListener;
import intro.DialogClosedListener;
import app.onboarding.DismissActionListener;
import app.onboarding.EpgErrorHandler;
import app.onboarding.LoadM3UTask;
import app.onboarding.M3uImportRequest;
import app.onboarding.OnboardingAnalytics;
import app.onboarding.PlaylistAddCompletionTask;
import app.onboarding.PlaylistCounts;


import app.data.SessionManager2;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;


import validation.UrlValidationResult;

import xtream.QrScanResult;


import broadcast.BroadcastHelper;

import handlers.ValidationClickListener;

import androidx.core.content.ContextCompat;











import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 🎯 AppIntro avec chargement en arrière-plan et notifications
 *
 * - Import M3U / Xtream depuis l'écran de connexion ou un QR code
 * - EPG chargé en arrière-plan avec progression visible
 * - Diffusion du statut EPG en temps réel
 */
public class AppIntroActivity extends AppIntro2 {
    public static final String[] ACCEPTED_MIME_TYPES = {
        "application/zip",
        "application/x-zip-compressed",
        "application/json",
        "application/octet-stream",
        "text/plain",
        "*/*"
    };

    private static final String TAG = "AppIntroActivity";

    // Préfixe pour les fichiers temporaires EPG
    private static final String EPG_TEMP_PREFIX = "epg_cache_";

    /** Resolves the user's chosen language code (fr/en/es/...), falling back to the system locale. */
    public static String resolveLanguage(Context context) {
        // A non-empty saved choice is returned as it is, even when it is not one of the seven
        // codes below. For example, a saved "sys_def" comes back unchanged, and attachBaseContext
        // and applyLocale treat that value as "leave the locale alone".
        SharedPreferences prefs = context.getSharedPreferences("wave_iptv_prefs", MODE_PRIVATE);
        String lang = prefs.getString("selected_language", "");
        if (!lang.isEmpty()) return lang;
        // Otherwise the JVM default locale decides, and its language is kept only if it is in the
        // supported list: "de" stays "de", but "ja" becomes "en". attachBaseContext and
        // applyLocale call Locale.setDefault, so after their first run this reads the locale they
        // set.
        String sys = java.util.Locale.getDefault().getLanguage();
        switch (sys) {
            case "fr": case "en": case "es": case "it": case "pt": case "de": case "pl":
                return sys;
            default: return "en";
        }
    }

    /**
     * Created in onCreate. Its store is cast to FirebaseAnalytics wherever an event is logged, and
     * its startTimestamp is the base for the skip, done and slide timings.
     */
    public OnboardingAnalytics analytics;
    /**
     * Set in onCreate and read by onDestroy to measure the time spent before an abandonment.
     */
    public long startTimeMillis;
    /**
     * The connection slide, built in onCreate. Before that it is null, which is why
     * resetQrListener and resetFieldErrorStates check it.
     */
    public ConnectionMenuSlideFragment connectionMenuFragment;
    public AppDatabase database;
    public SessionManager2 playlistHelper;
    public CloudPlaylistSync contentHelper;
    /**
     * The import last started. While it is set and not cancelled, onBackPressed opens the stop
     * confirmation instead of navigating. resetQrListener cancels it and sets it back to null.
     */
    public LoadM3UTask loadTask;
    public ListSelectionAdapter dataHelper;
    /**
     * Dismissed and cleared by dismissFirstSetupDialog, which onDestroy calls.
     */
    public AlertDialog firstSetupDialog;
    /**
     * Cache kept by showLoadingDialog, which takes the overlay from the layout or inflates and
     * attaches it. hideLoadingModal, updateLoadingModal, updateLoadingMessage and updateProgress
     * look the view up by id each time instead of using this field.
     */
    public FrameLayout loadingModal;
    /**
     * Guide message view inside the loading overlay, looked up by showLoadingDialog.
     */
    public TextView epgMessageView;
    public PlaylistDao playlistDao;

    public int pollIntervalMs = 2000;
    /**
     * Written by onPageSelected. onBackPressed and showConnectionMenu read it to choose between
     * moving one slide and leaving the screen.
     */
    public int currentSlide = 0;
    /**
     * A single worker thread, so short-URL lookups, guide downloads and background completions run
     * one at a time in the order they are submitted. Always reach it through getExecutor, which
     * replaces it once it has been shut down.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public int retryCount = 0;
    /**
     * Must be registered as a field initializer, before the activity reaches STARTED, because
     * registerForActivityResult throws when called later in the lifecycle. Picked documents go to
     * an AppIntroCallback built with 0.
     */
    public final ActivityResultLauncher<String[]> resultLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new AppIntroCallback(this, 0));

    /**
     * Set through markErrorShown and cleared again by resetQrListener when the QR listener is
     * re-armed.
     */
    public boolean errorShown = false;

    // État EPG
    public volatile boolean epgDone = false;
    /**
     * Volatile because startEpgProcessing writes these flags on the main thread while the guide
     * work runs on the executor thread. Each new guide run sets both flags back to false.
     */
    public volatile boolean epgStopped = false;

    // Variables pour les playlists additionnelles
    public boolean isAdditionalPlaylist = false;
    /**
     * Taken from the launching intent. When it is true, the connection slide sits at position 0,
     * which changes the slide names in onPageSelected and the Back behaviour.
     */
    public boolean skipWelcomeSlide = false;
    /**
     * -1 means the intent carried no user id. Together with isAdditionalPlaylist being false, it
     * makes Back do nothing on the connection slide.
     */
    public long userId = -1;

    public boolean epgStarted = false;
    /**
     * Guide URL from the last QR scan or from rememberEpgUrl. processXtreamConnection falls back
     * to it when it is called without an EPG URL.
     */
    public String customEpgUrl = null;
    public int lastProgressCount = 0;
    /**
     * Uptime in ms of the last status that was sent. sendEpgStatusUpdate drops any non-final
     * update that comes less than 500 ms after it.
     */
    public long lastProgressUpdate = 0L;

    /**
     * Check if an exception is related to stream format issues (ZIP/GZIP mismatch).
     */
    public static boolean isStreamFormatError(Throwable t) {
        // Walks the whole cause chain, so a ZipException wrapped in a RuntimeException, as
        // parseEpgStream rethrows it, is still recognised. Messages are lower-cased with
        // Locale.ROOT, so "GZIP" and "Chunked" match on any device locale. A null argument returns
        // false.
        while (t != null) {
            if (t instanceof java.util.zip.ZipException) return true;
            if (t instanceof java.net.ProtocolException) return true;
            String msg = t.getMessage();
            if (msg != null && msg.toLowerCase(java.util.Locale.ROOT).contains("gzip")) return true;
            if (msg != null && msg.toLowerCase(java.util.Locale.ROOT).contains("chunk")) return true;
            t = t.getCause();
        }
        return false;
    }

    public static String readTextSafely(XmlPullParser parser, String elementName) throws IOException {
        try {
            // nextText needs the parser on a START_TAG and reads the text up to the matching
            // END_TAG. Nested markup or malformed text makes it throw an XmlPullParserException.
            return parser.nextText();
        } catch (XmlPullParserException parserErr) {
            // The error is logged and the parser is pushed one token forward, so one broken title
            // or desc does not stop the whole guide. An IOException still propagates to the
            // caller.
            Log.w(TAG, "EPG Parsing - Texte invalide dans <" + elementName + ">, contenu ignoré.", parserErr);
            try {
                parser.nextToken();
            } catch (Exception ignore) {
                // Si recovery impossible, on laisse le parser avancer naturellement
            }
            // A broken element is stored as "", not null.
            return "";
        }
    }

    /**
     * Normalises optional URLs. null, "" and "   " all become null, so callers need only one null
     * check, and " x " becomes "x".
     */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** Applies focusability to a view and all its children, except dialog views. */
    public static void setFocusableRecursively(View view, boolean focusable) {
        // Children are handled first, then the view itself. The name test applies only to the view
        // itself: a view whose class's simple name contains "Dialog" keeps its own focus settings,
        // while its children are still changed.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setFocusableRecursively(group.getChildAt(i), focusable);
            }
        }
        if (!view.getClass().getSimpleName().contains("Dialog")) {
            view.setFocusable(focusable);
            view.setFocusableInTouchMode(focusable);
        }
    }

    public static void markErrorShown(AppIntroActivity activity) {
        // A static setter, so helper objects holding the activity can raise the flag.
        activity.errorShown = true;
    }

    public static void saveFilmsAndHashes(AppIntroActivity activity, ArrayList<FilmEntity> films, ArrayList<ContentHashEntity> filmHashes) throws java.io.IOException {
        // Bulk write through precompiled statements on Room's underlying SQLite database rather
        // than through a DAO.
        SupportSQLiteDatabase db = activity.database.getOpenHelper().getWritableDatabase();
        db.execSQL("PRAGMA foreign_keys = OFF");
        db.execSQL("PRAGMA synchronous = OFF");
        // If any bind or insert throws, setTransactionSuccessful is never reached, so
        // endTransaction rolls back films and hashes together.
        db.beginTransaction();
        try {
            // INSERT OR REPLACE deletes a conflicting row with the same key and writes the new
            // one, so re-importing a film id overwrites it. There are 30 placeholders for 30
            // columns.
            SupportSQLiteStatement filmStmt = db.compileStatement(
                "INSERT OR REPLACE INTO films " +
                "(id, idGroupe, nom, urlStream, logoUrl, description, note, groupe, category_id, " +
                "type, tvgId, qualite, langue, annee, backdropUrl, realisateur, acteurs, genres, " +
                "duree, dateSortie, trailerUrl, dateAjout, extension, film_progress, film_duration, " +
                "is_watched, group_order, userId, playlistId, groupId) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            );
            try {
                for (FilmEntity movie : films) {
                    // The bind order must follow the column list above exactly. Null strings are
                    // bound as "", or as "0" for note and "Autres" for groupe, because bindString
                    // rejects null.
                    filmStmt.bindLong(1, movie.id);
                    filmStmt.bindLong(2, movie.idGroupe);
                    filmStmt.bindString(3, movie.nom != null ? movie.nom : "");
                    filmStmt.bindString(4, movie.urlStream != null ? movie.urlStream : "");
                    filmStmt.bindString(5, movie.logoUrl != null ? movie.logoUrl : "");
                    filmStmt.bindString(6, movie.description != null ? movie.description : "");
                    filmStmt.bindString(7, movie.note != null ? movie.note : "0");
                    filmStmt.bindString(8, movie.groupe != null ? movie.groupe : "Autres");
                    filmStmt.bindString(9, movie.categoryId != null ? movie.categoryId : "");
                    filmStmt.bindString(10, movie.type != null ? movie.type : "");
                    filmStmt.bindString(11, movie.tvgId != null ? movie.tvgId : "");
                    filmStmt.bindString(12, movie.qualite != null ? movie.qualite : "");
                    filmStmt.bindString(13, movie.langue != null ? movie.langue : "");
                    // Year and groupId are the only columns bound as SQL NULL when they are
                    // absent.
                    if (movie.annee != null) {
                        filmStmt.bindLong(14, movie.annee.intValue());
                    } else {
                        filmStmt.bindNull(14);
                    }
                    filmStmt.bindString(15, movie.backdropUrl != null ? movie.backdropUrl : "");
                    filmStmt.bindString(16, movie.realisateur != null ? movie.realisateur : "");
                    filmStmt.bindString(17, movie.acteurs != null ? movie.acteurs : "");
                    filmStmt.bindString(18, movie.genres != null ? movie.genres : "");
                    filmStmt.bindString(19, movie.duree != null ? movie.duree : "");
                    filmStmt.bindString(20, movie.dateSortie != null ? movie.dateSortie : "");
                    filmStmt.bindString(21, movie.trailerUrl != null ? movie.trailerUrl : "");
                    filmStmt.bindLong(22, movie.dateAjout);
                    filmStmt.bindString(23, movie.extension != null ? movie.extension : "");
                    // film_progress and film_duration are always written as 0, so this insert
                    // stores no playback position.
                    filmStmt.bindLong(24, 0L);
                    filmStmt.bindLong(25, 0L);
                    filmStmt.bindLong(26, movie.isWatched ? 1L : 0L);
                    filmStmt.bindLong(27, movie.groupOrder);
                    filmStmt.bindLong(28, movie.userId);
                    filmStmt.bindLong(29, movie.playlistId);
                    if (movie.groupId != null) {
                        filmStmt.bindLong(30, movie.groupId);
                    } else {
                        filmStmt.bindNull(30);
                    }
                    filmStmt.executeInsert();
                    // Clears the values so the statement can be reused for the next film. The
                    // finally block closes the statement even when an insert fails.
                    filmStmt.clearBindings();
                }
            } finally {
                filmStmt.close();
            }

            // The hash statement is compiled only when there are hashes. An empty film list with
            // no hashes still commits an empty transaction.
            if (!filmHashes.isEmpty()) {
                SupportSQLiteStatement hashStmt = db.compileStatement(
                    "INSERT OR REPLACE INTO content_hashes " +
                    "(content_type, content_id, user_id, playlist_id, hash, last_checked) " +
                    "VALUES (?,?,?,?,?,?)"
                );
                try {
                    for (ContentHashEntity hash : filmHashes) {
                        hashStmt.bindString(1, hash.contentType != null ? hash.contentType : "");
                        hashStmt.bindLong(2, hash.contentId);
                        hashStmt.bindLong(3, hash.userId);
                        hashStmt.bindLong(4, hash.playlistId);
                        hashStmt.bindString(5, hash.hash != null ? hash.hash : "");
                        // A lastChecked of 0 counts as unset and is replaced with the current
                        // time. Any non-zero value is kept.
                        if (hash.lastChecked != 0) {
                            hashStmt.bindLong(6, hash.lastChecked);
                        } else {
                            hashStmt.bindLong(6, System.currentTimeMillis());
                        }
                        hashStmt.executeInsert();
                        hashStmt.clearBindings();
                    }
                } finally {
                    hashStmt.close();
                }
            }

            db.setTransactionSuccessful();
        } finally {
            // Runs on success and on failure: commit or rollback first, then foreign_keys is set
            // to ON and synchronous to NORMAL.
            db.endTransaction();
            db.execSQL("PRAGMA foreign_keys = ON");
            db.execSQL("PRAGMA synchronous = NORMAL");
        }
    }

    public static void updateLoadingModal(AppIntroActivity activity, String message, int progress, int current, boolean isPercentage) {
        // Looks the overlay up by id and does nothing unless it is VISIBLE. The change is posted
        // through runOnUiThread, so worker threads may call this.
        FrameLayout loadingModal = activity.findViewById(R.id.loadingModal);
        if (loadingModal != null && loadingModal.getVisibility() == View.VISIBLE) {
            activity.runOnUiThread(new LoadingModalUpdater(activity, message, loadingModal, current, progress, isPercentage, 1));
        }
    }

    public final void scheduleNavigation(boolean isUpdate, boolean isAdditionalPlaylist, PlaylistEntity playlist, long playlistId, boolean isAdditional) {
        // Delay choice: an update of the main playlist waits 1000 ms, any additional playlist 500
        // ms, and a first import 3000 ms. For example, isUpdate=true with
        // isAdditionalPlaylist=true gives 500, because the first test requires
        // !isAdditionalPlaylist. This parameter shadows the field of the same name.
        long delay = isUpdate && !isAdditionalPlaylist ? 1000 : (isAdditionalPlaylist ? 500 : 3000);

        // Posted on the main looper, so PlaylistAddCompletionTask runs on the UI thread whichever
        // thread calls this.
        new Handler(Looper.getMainLooper()).postDelayed(new PlaylistAddCompletionTask(this, playlistId, isUpdate, isAdditionalPlaylist, isAdditional, playlist), delay);
    }

    public final void handleQrCodeData(String url, String epgUrl) {
        Log.d(TAG, "[QR CODE] ========== QR Code data received in AppIntroActivity ==========");
        Log.d(TAG, "[QR CODE] URL received: " + UrlUtils.maskCredentials(url));
        Log.d(TAG, "[QR CODE] URL is null: " + (url == null));
        Log.d(TAG, "[QR CODE] URL is empty: " + url.trim().isEmpty());
        Log.d(TAG, "[QR CODE] URL length: " + url.length());
        Log.d(TAG, "[QR CODE] Current thread: " + Thread.currentThread().getName());
        Log.d(TAG, "[QR CODE] Provided EPG URL: "
                + (epgUrl == null ? "null" : UrlUtils.maskCredentials(epgUrl)));

        // Stored before the URL is checked, so a rejected scan still replaces the remembered guide
        // URL. processXtreamConnection later falls back to this field.
        customEpgUrl = trimToNull(epgUrl);

        // A URL that is blank after trimming stops here with an error dialog.
        if (url.trim().isEmpty()) {
            Log.e(TAG, "[QR CODE] Invalid URL received - null or empty");
            showErrorDialog(getString(R.string.qr_code_error_title),
                           getString(R.string.error_url_invalide_qr_code));
            return;
        }

        Log.d(TAG, "[QR CODE] About to call processUrlConnection with: " + UrlUtils.maskCredentials(url));
        try {
            // processUrlConnection reports its own validation failures through dialogs. This catch
            // only handles unexpected exceptions and formats their message into
            // error_traitement_url.
            processUrlConnection(url, customEpgUrl);
            Log.d(TAG, "[QR CODE] processUrlConnection completed successfully");
        } catch (Exception e) {
            Log.e(TAG, "[QR CODE] Error in processUrlConnection", e);
            showErrorDialog(getString(R.string.qr_code_error_title),
                           String.format(getString(R.string.error_traitement_url), e.getMessage()));
        }
    }

    public final void hideLoadingModal() {
        FrameLayout loadingModal = findViewById(R.id.loadingModal);
        if (loadingModal != null) {
            // GONE removes the overlay from layout. The update methods then stop touching it,
            // because each of them requires VISIBLE.
            loadingModal.setVisibility(View.GONE);
        }
    }

    /** Stores the stream delivery format ("hls" or "ts") from the URL's "output" query parameter. */
    public final void applyStreamFormatFromUrl(String url) {
        // "ts" is written only when an output parameter is present; a URL without one leaves the
        // stored preference unchanged. The name match ignores case, e.g. "?OUTPUT=m3u8" → "hls",
        // "?output=hls" → "hls", "?output=mpegts" → "ts".
        String format = "ts";
        if (url != null && !url.trim().isEmpty()) {
            try {
                Uri uri = Uri.parse(url);
                String output = null;
                // getQueryParameter matches names exactly, so the name found in the loop, with its
                // original case, is used to read the value.
                for (String name : uri.getQueryParameterNames()) {
                    if ("output".equalsIgnoreCase(name)) {
                        output = uri.getQueryParameter(name);
                        break;
                    }
                }
                if (output != null && !output.trim().isEmpty()) {
                    String normalized = output.trim().toLowerCase(Locale.ROOT);
                    if (normalized.startsWith("m3u8") || normalized.startsWith("hls")) {
                        format = "hls";
                    }
                    // Saved to IPTVPrefs with apply(), which writes asynchronously.
                    getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit().putString("stream_delivery_format", format).apply();
                    Log.d(TAG, "Stream format preference set from URL output parameter: " + format);
                }
            } catch (Exception e) {
                Log.w(TAG, "Unable to apply stream format from URL", e);
            }
        }
    }

    // ==================== Navigation vers écran suivant ====================
    public final void navigateToNextScreen() {
        Log.d(TAG, "navigateToNextScreen() appelée");
        // startEpgProcessing returns at once. The guide download goes on through the executor
        // while the Completable below runs separately.
        startEpgProcessing(1);

        AppIntroCallback firstCallback = new AppIntroCallback(this, 5);
        com.google.firebase.perf.transport.a_2 errorCallback = new com.google.firebase.perf.transport.a_2(15);
        AppIntroCallback secondCallback = new AppIntroCallback(this, 6);
        // fromAction runs the first callback on an IO thread. When it completes, the second runs
        // on the main thread. A failure goes to the second argument of subscribe instead.
        Completable.fromAction(firstCallback)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(secondCallback, errorCallback);
    }

    public final void showQrCodeError(String error) {
        Log.e(TAG, "========== QR CODE ERROR RECEIVED ==========");
        Log.e(TAG, "QR Code error: " + error);
        Log.e(TAG, "connectionMenuFragment is null: " + (connectionMenuFragment == null));

        String title = getString(R.string.qr_code_error_title);
        String message = error;
        // A single AppIntroTask serves both buttons, and DialogButtonListener tells them apart
        // with indexes 0 and 1.
        AppIntroTask errorTask = new AppIntroTask(this, 5);

        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.btn_corriger), new DialogButtonListener(errorTask, 0))
            .setNegativeButton(getString(R.string.btn_annuler), new DialogButtonListener(errorTask, 1))
            .setOnDismissListener(new AppIntroDismissListener(this, true))
            .show();
    }

    /**
     * Reads XMLTV programme entries from the stream into EPGEntity batches. overrideDates is
     * passed on to insertEpgPrograms and also decides how failures are handled: when it is true,
     * any exception is rethrown wrapped in a RuntimeException; when false, it is only logged.
     */
    public final void parseEpgStream(PushbackInputStream epgStream, boolean overrideDates) {
        try {
            Log.d(TAG, "parseEpgStreamWithNonExclusiveTransactions - Configuration du parser XML");

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns local names, so prefixed tags still
            // compare equal to "programme", "title" and "desc".
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            // Try to configure relaxed mode if supported
            try {
                // Relaxed mode lets the parser accept loosely formed XML. setFeature throws when
                // the feature is unsupported, and that is only logged.
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            } catch (Exception e) {
                // Fallback if relaxed mode is not supported
                Log.w(TAG, "Parser relaxed feature not available, continuing with strict mode");
            }

            // Wrap the input stream before parsing
            InputStream actualStream = NetworkUtils.unwrapGzipLayers(epgStream, TAG);
            // The encoding is fixed to UTF-8 rather than taken from the XML declaration.
            parser.setInput(actualStream, "UTF-8");

            // Half the configured guide batch size, with a floor of 1200. For example, 5000 gives
            // 2500, while 2000 gives 1000, which is raised to 1200.
            int batchSize = IptvUtils.getEpgBatchSize(this) / 2;
            batchSize = Math.max(batchSize, 1200);
            ArrayList<EPGEntity> batch = new ArrayList<>(batchSize);

            // Read once per run, so every programme of this run gets the same playlist id even if
            // the active playlist changes during parsing.
            long playlistId = playlistHelper.getActivePlaylistId();

            Log.d(TAG, "EPG Background - Parsing pour playlist ID: " + playlistId);

            int eventType = parser.getEventType();
            int processedCount = 0;
            EPGEntity current = null;

            // One pass over the document: a START_TAG opens or fills the current programme, and
            // the END_TAG of programme commits it. getName is null for text events, so they match
            // no tag.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("programme".equals(tag)) {
                            current = new EPGEntity();
                            // channel, start and stop are required. If any is missing, or
                            // normalizeTimestamp returns null, current becomes null, so the
                            // programme's title and desc are skipped and nothing is committed for
                            // it.
                            current.channel = parser.getAttributeValue(null, "channel");

                            String startTime = EpgTimeUtils.normalizeTimestamp(parser.getAttributeValue(null, "start"));
                            current.start = startTime;

                            String endTime = EpgTimeUtils.normalizeTimestamp(parser.getAttributeValue(null, "stop"));
                            current.stop = endTime;

                            // Validation immédiate
                            if (current.channel == null || startTime == null || endTime == null) {
                                current = null; // Ignorer entrée invalide
                            }
                        } else if (current != null) {
                            // title and desc are read only inside a programme that has the
                            // required attributes. Other child elements are passed over by the
                            // loop.
                            if ("title".equals(tag)) {
                                current.title = readTextSafely(parser, "title");
                            } else if ("desc".equals(tag)) {
                                current.desc = readTextSafely(parser, "desc");
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if ("programme".equals(tag)) {
                            if (current != null) {
                                // isValid is a second, entity-level check, run after the playlist
                                // id has been set.
                                current.playlistId = playlistId;

                                // Validation finale
                                if (current.isValid()) {
                                    batch.add(current);
                                    // Progress is sent every max(2000, batchSize) programmes, e.g.
                                    // every 2500 with a batch size of 2500. sendEpgStatusUpdate
                                    // may still drop it if it comes within 500 ms of the previous
                                    // one.
                                    processedCount++;

                                    // Mettre à jour la notification toutes les 2000 entrées (ou par lot)
                                    if (processedCount % Math.max(2000, batchSize) == 0) {
                                        // Notification de progression temporaire (pas 100%)
                                        sendEpgStatusUpdate(getString(R.string.update_epg_processing_progress, processedCount), processedCount, -1, false);
                                    }

                                    // Exécuter flush si batch atteint taille cible
                                    if (batch.size() >= batchSize) {
                                        // A copy is inserted, so batch can be cleared at once
                                        // afterwards. The insert runs synchronously on this
                                        // thread.
                                        ArrayList<EPGEntity> toFlush = new ArrayList<>(batch);
                                        if (!toFlush.isEmpty()) {
                                            IptvUtils.insertEpgPrograms(database, toFlush, overrideDates, true);
                                        }
                                        batch.clear();
                                        // A 1 ms pause between batches. An interrupt here throws
                                        // InterruptedException, which reaches the outer catch like
                                        // any parse error.
                                        Thread.sleep(1); // Micro pause
                                        // Log périodique
                                        if (processedCount % 5000 == 0) {
                                            // Logs only when a flush lands on a multiple of 5000.
                                            // A batch size of 2500 logs at 5000 and 10000; a batch
                                            // size of 1200 logs first at 30000.
                                            Log.d(TAG, "EPG Background - Programmes traités: " + processedCount);
                                        }
                                    }
                                }
                                // Cleared at the end of every programme, whether it was valid or
                                // not.
                                current = null;
                            }
                        }
                        break;
                }

                // next() rather than nextToken() skips comments and processing instructions and
                // merges adjacent text.
                eventType = parser.next();
            }

            // Flush final s'il reste des entrées
            if (!batch.isEmpty()) {
                // The rows left after the last full batch. For example, 3700 programmes with a
                // batch size of 1200 leave 100 here.
                IptvUtils.insertEpgPrograms(database, batch, overrideDates, true);
            }

            Log.i(TAG, "EPG Background - Traitement terminé. Total programmes: " + processedCount);

            // Notification finale simple avec le nombre traité
            sendEpgStatusUpdate(getString(R.string.update_epg_completed, processedCount), processedCount, processedCount, true);

            // Notifier les composants qu'une mise à jour EPG vient d'être terminée
            try {
                // The broadcast carries the playlist id read again now and today's date as ISO
                // text. A failed send is only logged, because the guide is already stored.
                long playlistIdForEvent = playlistHelper.getActivePlaylistId();
                Intent epgUpdated = new Intent("com.albevo.wave_iptv.ACTION_EPG_UPDATED");
                epgUpdated.putExtra("extra_epg_playlist_id", playlistIdForEvent);
                epgUpdated.putExtra("extra_epg_date", java.time.LocalDate.now().toString());
                BroadcastHelper.getInstance(this).sendBroadcast(epgUpdated);
                Log.d(TAG, "EPG Background - Broadcast ACTION_EPG_UPDATED envoyé");
            } catch (Exception bcErr) {
                Log.w(TAG, "EPG Background - Impossible d'envoyer le broadcast ACTION_EPG_UPDATED", bcErr);
            }

        } catch (Exception e) {
            Log.e(TAG, "Erreur lors du parsing EPG avec transactions non-exclusives", e);
            // In processEpgInBackground this flag equals "staging in use". Rethrowing there stops
            // the promotion and resets the staging table. When the flag is false, rows already
            // inserted stay in place.
            if (overrideDates) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Does nothing for a null stream. Staging is used only when the active playlist already has
     * live guide rows: a first guide is written directly, while a refresh is built aside and then
     * promoted with promoteStagingEpg.
     */
    public final void processEpgInBackground(final InputStream src) throws IOException {
        if (src == null) {
            Log.w(TAG, "processEPGInBackground - Stream EPG null");
            return;
        }

        final long playlistId = playlistHelper.getActivePlaylistId();
        // Checking playlistId > -1 first means hasLiveEpgRows is never queried when there is no
        // active playlist.
        final boolean useStagingTable = playlistId > -1 && IptvUtils.hasLiveEpgRows(database, playlistId);
        boolean stagingPrepared = false;
        boolean stagingInitialized = false;

        File tempFile = null;
        InputStream fileInputStream = null;
        PushbackInputStream parsingStream = null;

        try {
            if (useStagingTable) {
                IptvUtils.recreateEpgStagingTable(database);
                stagingPrepared = true;
            }

            // The whole download is first copied into a temp file in the cache directory, so the
            // network stream is fully read and closed before parsing begins.
            tempFile = File.createTempFile(EPG_TEMP_PREFIX, ".xml", getCacheDir());
            Log.d(TAG, "processEPGInBackground - Stockage temporaire du flux EPG dans " + tempFile.getAbsolutePath());

            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                // A 64 KiB copy buffer.
                final byte[] buffer = new byte[64 * 1024];
                int bytesRead;
                while ((bytesRead = src.read(buffer)) != -1) {
                    bos.write(buffer, 0, bytesRead);
                }
                bos.flush();
            } finally {
                // The source is closed even if copying fails. A close error is only logged, so it
                // does not hide the copy error.
                try {
                    src.close();
                } catch (IOException closeErr) {
                    Log.w(TAG, "processEPGInBackground - Erreur lors de la fermeture du flux source EPG", closeErr);
                }
            }

            fileInputStream = new BufferedInputStream(new FileInputStream(tempFile));
            parsingStream = NetworkUtils.unwrapGzipLayers(fileInputStream, "AppIntroActivity");
            Log.d(TAG, "processEPGInBackground - Début du parsing optimisé avec transactions non-exclusives");

            // useStagingTable is passed as overrideDates, which also makes parse errors propagate
            // back to here.
            parseEpgStream(parsingStream, useStagingTable);

            if (useStagingTable) {
                IptvUtils.promoteStagingEpg(database, playlistId, null);
                // Marks a successful promotion. Only after it is the staging table left as it is.
                stagingInitialized = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors du traitement EPG en arrière-plan", e);
            throw e;
        } finally {
            // Staging is reset only when it was recreated but never promoted, which means a
            // failure happened somewhere in between.
            if (useStagingTable && stagingPrepared && !stagingInitialized) {
                IptvUtils.resetEpgStaging(database);
            }
            // Only one stream is closed: the parsing stream when it exists, otherwise the raw file
            // stream.
            if (parsingStream != null) {
                try {
                    parsingStream.close();
                } catch (IOException streamCloseErr) {
                    Log.w(TAG, "Erreur lors de la fermeture du stream EPG", streamCloseErr);
                }
            } else if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException streamCloseErr) {
                    Log.w(TAG, "Erreur lors de la fermeture du flux EPG brut", streamCloseErr);
                }
            }
            // The temp file is deleted on every path. If the delete fails, it is logged and the
            // file stays in the cache directory.
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                Log.w(TAG, "processEPGInBackground - Impossible de supprimer le fichier temporaire EPG: " + tempFile.getAbsolutePath());
            }
        }
    }

    /**
     * Handles one pasted or scanned URL. It validates it, resolves a short link asynchronously and
     * continues through the resolution callback, then either hands off to processXtreamConnection
     * or starts a direct M3U import. Every error dialog shown here uses fromQRCode=true.
     */
    public final void processUrlConnection(String url, String epgUrl) {
        Log.d(TAG, "[PROCESS URL] ========== Processing URL connection directly ==========");
        Log.d(TAG, "[PROCESS URL] Input URL: " + UrlUtils.maskCredentials(url));
        String resolvedEpgUrl = trimToNull(epgUrl);
        Log.d(TAG, "[PROCESS URL] Provided custom EPG URL: "
                + (resolvedEpgUrl == null ? "null" : UrlUtils.maskCredentials(resolvedEpgUrl)));

        // Clears field errors from the previous attempt before new validation messages can appear.
        resetFieldErrorStates();

        // 1) Validation rapide de l'URL
        UrlValidationResult validation = UrlUtils.validateUrl(url);
        // validateUrl returns validity, an error message, the cleaned URL and a type code. Each
        // failure is also sent to analytics with a stage-specific reason string.
        if (!validation.valid) {
            String err = (String) validation.errorMessage;
            Log.e(TAG, "[PROCESS URL] URL validation failed: " + err);
            analytics.logConnectionFailure("url", "validation_error", err);
            showValidationError(err, true);
            return;
        }

        // 2) Vérifier si URL courte → résolution puis rappel avec l'URL résolue
        String cleanUrl = (String) validation.cleanedUrl;
        // A short link returns early. The loading overlay shows now, the lookup runs on the shared
        // executor, and the flow continues in UrlResolvedConsumer, which receives the resolved EPG
        // URL.
        if (UrlUtils.SHORTENER_PATTERN.matcher(cleanUrl).find()) {
            showLoadingDialog();
            updateLoadingMessage( getString(R.string.ui_resolving_short_url));

            CompletableFuture.supplyAsync(
                    new ShortUrlSupplier(this, cleanUrl, 2),
                    getExecutor()
            ).thenAccept(
                    new UrlResolvedConsumer(this, resolvedEpgUrl, 4)
            ).exceptionally(
                    error -> {
                        // exceptionally receives failures from both the lookup and the consumer.
                        // The handler is posted to the UI thread, and returning null ends the
                        // chain.
                        runOnUiThread(new OnboardingTaskRunner(this, error, 12));
                        return null;
                    }
            );
            return; // ← on sort, la suite se fait via le callback de résolution
        }

        // 3) Revalider  (au cas où)
        validation = UrlUtils.validateUrl(cleanUrl);
        if (!validation.valid) {
            String err = (String) validation.errorMessage;
            Log.e(TAG, "[PROCESS URL] URL validation failed after resolution: " + err);
            analytics.logConnectionFailure("url", "validation_error_post_resolution", err);
            showValidationError(err, true);
            return;
        }
        cleanUrl = (String) validation.cleanedUrl;

        // 4) Détecter le type (Xtream / M3U direct)
        int urlType = validation.urlType;
        Log.d(TAG, "[PROCESS URL] Cleaned URL: " + UrlUtils.maskCredentials(cleanUrl));
        applyStreamFormatFromUrl(cleanUrl);

        // urlType 1 takes the Xtream branch. Any other value is treated as a direct M3U link.
        if (urlType == 1) {
            // --- Xtream ---
            Log.d(TAG, "[PROCESS URL] URL detected as Xtream format");
            QrScanResult xtream = XtreamUrls.parseUrl(cleanUrl);
            if (xtream.valid) {
                Log.d(TAG, "[PROCESS URL] Valid Xtream URL parsed - Server: " + (String) xtream.server);
                // Server, username and password come from the parsed URL. true sends any later
                // error to the QR-style dialog.
                processXtreamConnection((String) xtream.server, (String) xtream.username, (String) xtream.password, resolvedEpgUrl, true);
            } else {
                String err = (String) xtream.error;
                Log.e(TAG, "[PROCESS URL] Xtream URL parsing failed: " + err);
                analytics.logConnectionFailure("xtream", "parsing_error", err);
                showValidationError(err, true);
            }
            return; // on laisse la suite gérer le spinner/erreurs
        }

        // --- M3U direct ---
        Log.d(TAG, "[PROCESS URL] Processing as M3U direct URL");

        // Normalisation simple (github/dropbox) → ?dl=1 pour download direct
        String finalUrl = cleanUrl;
        try {
            java.net.URL u = new java.net.URL(cleanUrl);
            String host = u.getHost();
            String path = u.getPath();
            String query = u.getQuery();

            if (host.equalsIgnoreCase("github.com") && path.contains("/blob/")) {
                finalUrl = "https://raw.githubusercontent.com" + path.replaceFirst("/blob/", "/");
            } else if (host.equalsIgnoreCase("github.com") && query != null && query.contains("raw=1") && path.contains("/blob/")) {
                finalUrl = "https://raw.githubusercontent.com" + path.replaceFirst("/blob/", "/");
            } else if (host.equalsIgnoreCase("gist.github.com")) {
                finalUrl = cleanUrl.replace("gist.github.com", "gist.githubusercontent.com");
            } else if (host.equalsIgnoreCase("www.dropbox.com") || host.equalsIgnoreCase("dropbox.com")) {
                finalUrl = cleanUrl.replace("www.dropbox.com", "dl.dropboxusercontent.com")
                        .replace("dropbox.com", "dl.dropboxusercontent.com");
                if (finalUrl.contains("dl=0")) finalUrl = finalUrl.replace("dl=0", "dl=1");
            }
        } catch (Exception ignore) {
            // on garde cleanUrl si parsing KO
        }
        if (!finalUrl.equals(cleanUrl)) {
            Log.d(TAG, "[PROCESS URL] Normalized direct URL: " + UrlUtils.maskCredentials(finalUrl));
        }

        // Validation basique de l'URL (schéma, hôte)
        try {
            // Checks only syntax (scheme and host). Whether the server can be reached is left to
            // the download itself.
            validateM3uUrl(finalUrl);
            Log.d(TAG, "[PROCESS URL] M3U URL verified: " + (finalUrl.equals(finalUrl) ? "no change" : "with fallback"));
        } catch (ContentParseException hostErr) {
            Log.e(TAG, "[PROCESS URL] M3U URL network validation failed", hostErr);
            String err = hostErr.message;
            analytics.logConnectionFailure("m3u", "network_validation_error", err);
            showValidationError(err, true);
            return;
        }

        // Applied again, because normalisation may have changed the query string.
        applyStreamFormatFromUrl(finalUrl);

        // 5) Afficher le spinner et lancer LoadM3UTask
        Log.d(TAG, "[PROCESS URL] Showing loading dialog...");
        showLoadingDialog();

        // Extraire un nom depuis l'URL pour l’affichage
        String playlistName;
        // The name is the last path segment without its last extension, e.g. /lists/my.tv.m3u →
        // "my.tv". A path ending in "/" gives an empty name, and an empty path falls back to
        // default_m3u_playlist_name.
        try {
            java.net.URL u2 = new java.net.URL(finalUrl);
            String path = u2.getPath();
            if (path != null && path.contains("/")) {
                playlistName = path.substring(path.lastIndexOf("/") + 1);
                if (playlistName.contains(".")) {
                    playlistName = playlistName.substring(0, playlistName.lastIndexOf("."));
                }
            } else {
                playlistName = getString(R.string.default_m3u_playlist_name);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error extracting playlist name from URL", e);
            playlistName = getString(R.string.default_m3u_playlist_name);
        }
        Log.d(TAG, "[PROCESS URL] Extracted playlist name: " + playlistName);

        // A direct import: type "M3U", no server or credentials, and the EPG URL passed along.
        M3uImportRequest params = new M3uImportRequest(playlistName, "M3U", finalUrl, null, null, null, resolvedEpgUrl);

        Log.d(TAG, "[PROCESS URL] Starting LoadM3UTask...");
        try {
            loadTask = new LoadM3UTask(this);
            Log.d(TAG, "[PROCESS URL] LoadM3UTask instance created");
            // The foreground service is started before the task executes. Exceptions from either
            // step are only logged.
            startImportService(playlistName);
            loadTask.execute(new M3uImportRequest[]{params});
            Log.d(TAG, "[PROCESS URL] LoadM3UTask.execute() called");
            Log.d(TAG, "[PROCESS URL] LoadM3UTask status: " + loadTask.getStatus());
        } catch (Exception e) {
            Log.e(TAG, "[PROCESS URL] ERROR creating or executing LoadM3UTask", e);
        }
    }

    /**
     * fromQRCode only chooses which error dialog is shown. XtreamUrls.validate also provides the
     * server, username and password used to build the request.
     */
    public final void processXtreamConnection(String server, String username, String password, String epgUrl, boolean fromQRCode) {
        Log.d(TAG, "Processing Xtream connection directly: " + server + " (fromQRCode: " + fromQRCode + ")");
        resetFieldErrorStates();
        String resolvedEpgUrl = trimToNull(epgUrl);
        QrScanResult xtream = XtreamUrls.validate(server, username, password);
        if (!xtream.valid) {
            String error = (String) xtream.error;
            analytics.logConnectionFailure("xtream", "validation_error", error);
            showValidationError(error, fromQRCode);
            return;
        }

        showLoadingDialog();
        // With no EPG URL given, the one remembered from a QR scan or from rememberEpgUrl is used.
        if (resolvedEpgUrl == null) {
            resolvedEpgUrl = trimToNull(customEpgUrl);
        }
        String defaultPlaylistName = getString(R.string.text_id_prefix, (String) xtream.server);
        // Type "id" with credentials; the playlist URL is built from the validated values.
        M3uImportRequest params = new M3uImportRequest(defaultPlaylistName, "id", xtream.buildPlaylistUrl(), (String) xtream.server, (String) xtream.username, (String) xtream.password, resolvedEpgUrl);

        // Diagnostic
        Log.d(TAG, "[XTREAM] Starting LoadM3UTask...");
        try {
            loadTask = new LoadM3UTask(this);
            Log.d(TAG, "[XTREAM] LoadM3UTask instance created");
            startImportService(defaultPlaylistName);
            loadTask.execute(new M3uImportRequest[]{params});
            Log.d(TAG, "[XTREAM] LoadM3UTask.execute() called");
            Log.d(TAG, "[XTREAM] LoadM3UTask status: " + loadTask.getStatus());
        } catch (Exception e) {
            Log.e(TAG, "[XTREAM] ERROR creating or executing LoadM3UTask", e);
        }
    }

    public final PlaylistCounts getContentCounts() {
        PlaylistCounts counts = new PlaylistCounts();

        // Counts for the active user and playlist when both are set. If either is -1, whole tables
        // are counted instead. The DAO queries run synchronously on the calling thread.
        long activeUserId = playlistHelper.getActiveUserId();
        long activePlaylistId = playlistHelper.getActivePlaylistId();

        if (activeUserId != -1 && activePlaylistId != -1) {
            counts.filmsCount = database.getFilmDao().countByUserAndPlaylist(activeUserId, activePlaylistId);
            counts.seriesCount = database.getSerieDao().countWithin(activePlaylistId, activeUserId);
            counts.channelsCount = database.getChaineTVDao().countInPlaylist(activeUserId, activePlaylistId);
        } else {
            counts.filmsCount = database.getFilmDao().getCount();
            counts.seriesCount = database.getSerieDao().getCount();
            counts.channelsCount = database.getChaineTVDao().getCount();
        }

        return counts;
    }

    public final void resetQrListener() {
        Log.d(TAG, "========== REACTIVATE QR CODE LISTENER AFTER ERROR ==========");
        Log.d(TAG, "Cleaning up error state...");

        // Stops a failed import so a new scan can start. The task is cancelled with interruption,
        // its own cancelled flag is set, and its api is asked to drop pending requests.
        if (loadTask != null) {
            if (!loadTask.isCancelled()) {
                loadTask.cancel(true);
                loadTask.cancelled = true;

                if (loadTask.api != null) {
                    try {
                        loadTask.api.cancelRequests();
                        Log.d(TAG, "Previous IdAPI cleaned up");
                    } catch (Exception e) {
                        Log.w(TAG, "Error cleaning up IdAPI", e);
                    }
                }
            }
            // Set to null so onBackPressed no longer treats an import as running.
            loadTask = null;
            Log.d(TAG, "Previous LoadM3UTask cleaned up");
        }

        hideLoadingModal();

        // Cleared so a later error can set it again.
        errorShown = false;

        Log.d(TAG, "Error state cleanup completed");

        try {
            if (connectionMenuFragment != null) {
                Log.d(TAG, "ConnectionMenuSlideFragment found - calling reactivateQRCodeListener()");
                // Exceptions from the fragment are logged rather than thrown, so the cleanup above
                // stays done.
                connectionMenuFragment.reactivateQrListener();
                Log.d(TAG, "QR code listener reactivated after error dialog");
            } else {
                Log.w(TAG, "ConnectionMenuSlideFragment is null, cannot reactivate QR code listener");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reactivating QR code listener after error", e);
        }
    }

    public final void resetFieldErrorStates() {
        try {
            if (connectionMenuFragment != null) {
                // Called before each validation, so the fields lose the errors of the earlier
                // attempt. Exceptions are only logged.
                connectionMenuFragment.resetFieldErrors();
                Log.d(TAG, "Field error states reset after dialog dismissal");
            } else {
                Log.w(TAG, "ConnectionMenuSlideFragment is null, cannot reset error states");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error resetting field error states", e);
        }
    }

    public final String resolveShortUrl(String shortUrl) throws ContentParseException {
        try {
            String currentUrl = shortUrl;
            // On tente d'abord un HEAD pour limiter la consommation de bande passante
            // puis on retombe sur un GET si le serveur renvoie 405 ou 400.
            int maxRedirects = 10;

            for (int i = 0; i < maxRedirects; i++) {
                URL url = new URL(currentUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Automatic following is off, so each Location header can be read here.
                // HttpURLConnection would also not follow a change between http and https on its
                // own.
                connection.setInstanceFollowRedirects(false);
                try {
                    // setRequestMethod throws only for methods it does not support; if it does,
                    // the request stays a GET.
                    connection.setRequestMethod("HEAD");
                } catch (ProtocolException ignored) {
                }
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile) WaveIPTV");

                int responseCode = connection.getResponseCode();

                // 300 counts as a redirect in the HEAD step but not in the GET retry below, where
                // it ends the resolution.
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                    responseCode == 307 || // Temporary Redirect
                    responseCode == 308 || // Permanent Redirect
                    responseCode == 300) { // Multiple Choices

                    String location = connection.getHeaderField("Location");
                    connection.disconnect();

                    if (location != null && !location.trim().isEmpty()) {
                        currentUrl = new URL(url, location).toString();
                    } else {
                        throw new ContentParseException(getString(R.string.error_short_url_resolution_failed));
                    }
                } else if (responseCode == HttpURLConnection.HTTP_BAD_METHOD || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // certains services ne répondent pas au HEAD, on refait une requête GET
                    connection.disconnect();
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile) WaveIPTV");
                    responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                        responseCode == 307 ||
                        responseCode == 308) {
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (location != null && !location.trim().isEmpty()) {
                            currentUrl = new URL(url, location).toString();
                        } else {
                            throw new ContentParseException(getString(R.string.error_short_url_resolution_failed));
                        }
                    } else {
                        // Any other GET status, including an error such as 404, returns the
                        // current URL as the resolved one.
                        connection.disconnect();
                        return currentUrl;
                    }
                } else {
                    // pas de redirection supplémentaire
                    connection.disconnect();
                    // Any non-redirect HEAD status, such as 200 or 404, ends the resolution with
                    // the current URL.
                    return currentUrl;
                }
            }

            // trop de redirections
            throw new ContentParseException(getString(R.string.error_short_url_resolution_failed));
        } catch (ContentParseException e) {
            // Rethrown unchanged, so its message is not replaced by the generic one below.
            throw e;
        } catch (Exception e) {
            String message = getString(R.string.error_short_url_resolution_failed);
            e.getMessage();
            throw new ContentParseException(message);
        }
    }

    public final void showErrorDialog(String title, String message) {
        // A plain AlertDialog with one OK button.
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ui_ok), new DialogButtonClickListener(1))
            .show();
    }

    public final void showLoadingDialog() {
        Log.d(TAG, "[LOADING] ========== Showing loading dialog ==========");

        // Uses the cached overlay, then the one in the layout, and only as a last resort inflates
        // m3u_loading_screen.
        if (loadingModal == null) {
            loadingModal = findViewById(R.id.loadingModal);
            Log.d(TAG, "[LOADING] LoadingModal found in layout: " + (loadingModal != null));
        }

        if (loadingModal == null) {
            Log.d(TAG, "[LOADING] LoadingModal not found, creating dynamically...");

            LayoutInflater inflater = getLayoutInflater();
            View inflated = inflater.inflate(R.layout.m3u_loading_screen, null);
            Log.d(TAG, "inflated has tvEpgBackgroundMessage = "
                    + (inflated.findViewById(R.id.tvEpgBackgroundMessage) != null));

            loadingModal = inflated.findViewById(R.id.loadingModal);

            epgMessageView = loadingModal.findViewById(R.id.tvEpgBackgroundMessage);
            Log.d(TAG, "tvEpgBackgroundMessage found in loadingModal = " + (epgMessageView != null));

            if (loadingModal == null) {
                Log.e(TAG, "[LOADING] ERROR: Could not find loadingModal in m3u_loading_screen layout");
                return;
            }

            // A view can have only one parent, and addView throws IllegalStateException otherwise.
            // So the overlay is removed from the inflated tree before it is added to
            // android.R.id.content.
            ViewGroup parent = (ViewGroup) loadingModal.getParent();
            if (parent != null) {
                parent.removeView(loadingModal);
                Log.d(TAG, "[LOADING] Removed loadingModal from parent view");
            }

            ViewGroup rootView = findViewById(android.R.id.content);
            rootView.addView(loadingModal);
            Log.d(TAG, "[LOADING] Added loadingModal to root view");
        }
        // Covers the overlay found in the layout, where the inflate branch that also sets this
        // view did not run.
        if (epgMessageView == null) {
            epgMessageView = loadingModal.findViewById(R.id.tvEpgBackgroundMessage);
            Log.d(TAG, "tvEpgBackgroundMessage found (second try) = " + (epgMessageView != null));
        }

        TextView loadingTitle = loadingModal.findViewById(R.id.loadingTitle);
        ProgressBar progressBar = loadingModal.findViewById(R.id.progressBar);
        TextView loadingMessage = loadingModal.findViewById(R.id.loadingMessage);
        Button btnStopLoading = loadingModal.findViewById(R.id.btnStopLoading);

        Log.d(TAG, "[LOADING] Loading views found - Title: " + (loadingTitle != null) +
              ", ProgressBar: " + (progressBar != null) +
              ", Message: " + (loadingMessage != null) +
              ", StopButton: " + (btnStopLoading != null));

        // Every call resets the title, progress, message and stop button, so calling it during an
        // import brings back the initial loading text.
        if (loadingTitle != null) {
            loadingTitle.setText(R.string.ui_loading_in_progress);
            Log.d(TAG, "[LOADING] Loading title configured");
        }

        if (progressBar != null) {
            // Indeterminate because no counts are known yet; the tint comes from colorAccent.
            progressBar.setIndeterminate(true);
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            Log.d(TAG, "[LOADING] Progress bar configured");
        }

        if (loadingMessage != null) {
            loadingMessage.setText(R.string.ui_retrieving_channels);
            Log.d(TAG, "[LOADING] Loading message configured");
        }

        if (btnStopLoading != null) {
            // Stop asks for confirmation instead of cancelling at once. Focus moves to it, so
            // D-pad navigation starts there.
            btnStopLoading.setOnClickListener(v -> showStopLoadingConfirmation());
            btnStopLoading.requestFocus();
            Log.d(TAG, "[LOADING] Stop button configured and focused");
        }

        loadingModal.setVisibility(View.VISIBLE);
        Log.d(TAG, "[LOADING] Loading dialog is now visible");
    }

    public final void showRenamePlaylistDialog(PlaylistEntity playlist, boolean isUpdate, boolean isAdditionalPlaylist, boolean isAdditional) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rename_playlist, null);
        EditText nameInput = dialogView.findViewById(R.id.etRenamePlaylistName);
        Button btnCancel = dialogView.findViewById(R.id.btnCancelRename);
        Button btnConfirm = dialogView.findViewById(R.id.btnConfirmRename);
        builder.setView(dialogView);
        playlist.getName();
        // The field is filled from RTXSpinner.SELECTED_PLAYLIST_NAME rather than from the playlist
        // argument, with the cursor placed at the end.
        nameInput.setText(RTXSpinner.SELECTED_PLAYLIST_NAME);
        nameInput.setSelection(nameInput.getText().length());

        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            // A transparent window background lets the custom layout draw its own shape.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        btnCancel.setOnClickListener(new PlaylistClickListener(this, dialog, isUpdate, isAdditionalPlaylist, playlist, isAdditional));
        btnConfirm.setOnClickListener(new RenameConfirmListener(this, nameInput, playlist, dialog, isUpdate, isAdditionalPlaylist, isAdditional));

        // Not cancelable, so the dialog closes only through its two buttons. Their listeners
        // receive the playlist and the three navigation flags.
        dialog.setCancelable(false);
        dialog.show();
        nameInput.requestFocus();
    }

    public final void showStopLoadingConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_stop_loading_confirmation, null);
        builder.setView(dialogView);

        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);

        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The window ends up with FLAG_NOT_TOUCH_MODAL cleared, so touches outside the dialog
            // stay with the dialog.
            dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            );
            dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            );
        }

        // Both buttons use DialogActionClickListener, told apart by 2 and 3. The show listener
        // receives the confirm button.
        btnCancel.setOnClickListener(new DialogActionClickListener(this, dialog, 2));

        btnConfirm.setOnClickListener(new DialogActionClickListener(this, dialog, 3));

        dialog.setOnShowListener(new DialogShowListener4(this, btnConfirm, 6));

        dialog.setOnDismissListener(new DialogClosedListener(this, 2));

        // Not cancelable, so Back and outside taps do not close the confirmation.
        dialog.setCancelable(false);
        dialog.show();
    }

    public final void showValidationError(String errorMessage, boolean fromQRCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_validation_error, null);
        builder.setView(dialogView);

        TextView errorTextView = dialogView.findViewById(R.id.tvErrorMessage);
        Button btnOk = dialogView.findViewById(R.id.btnOk);

        errorTextView.setText(errorMessage);

        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // fromQRCode goes to both the OK handler and the dismiss handler.
        btnOk.setOnClickListener(new ValidationClickListener(this, dialog, fromQRCode));

        dialog.setOnDismissListener(new AppIntroDismissListener(this, fromQRCode));

        dialog.setOnShowListener(new DialogShowListener4(this, btnOk, 6));

        dialog.show();
    }

    public final void startEpgProcessing(int attempt) {
        Log.d(TAG,
                "startEPGProcessingInBackground() - Démarrage du traitement EPG en arrière-plan (tentative "
                        + attempt + "/3)");

        // Both flags are reset before anything else, even when no playlist is active and the
        // method returns early.
        epgDone    = false;
        epgStopped = false;

        final long playlistId = playlistHelper.getActivePlaylistId();
        if (playlistId == -1) {
            Log.w(TAG, "Aucune playlist active trouvée pour l'EPG");
            return;
        }

        // Afficher "téléchargement en cours" dans la modale de chargement
        sendEpgStatusUpdate(getString(R.string.update_epg_downloading), 0, -1, false);

        // Start EPG pipeline: download on the shared executor, then consume the result
        CompletableFuture.supplyAsync(
                new EpgStreamSupplier(this, playlistId, 1),
                getExecutor()
        ).thenAccept(
                new EpgResultConsumer(this, attempt, 1)
        ).exceptionally(
                new EpgErrorHandler(this, attempt)
        );
    }

    public final void startImportService(String playlistName) {
        // ContextCompat uses startForegroundService on Android 8 and later, which requires the
        // service to call startForeground within a few seconds. The action string and the playlist
        // name extra tell the service what to show.
        Intent serviceIntent = new Intent(this, PlaylistImportForegroundService.class);
        serviceIntent.setAction("com.albevo.wave_iptv.action.START_IMPORT_FOREGROUND");
        serviceIntent.putExtra("extra_playlist_name", playlistName);
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    public final void validateUrlSyntax(String url) throws ContentParseException {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            String title = getString(R.string.text_url_invalide);
            getString(R.string.text_url_doit_commencer_par_http_ou_https);
            throw new ContentParseException(title);
        }

        try {
            java.net.URL urlObj = new java.net.URL(url);
            String host = urlObj.getHost();
            if (host == null || host.trim().isEmpty()) {
                String title = getString(R.string.text_url_invalide);
                getString(R.string.text_nom_dhote_invalide);
                throw new ContentParseException(title);
            }
            Log.d(TAG, "URL syntaxically valid, will test during actual download: " + UrlUtils.maskCredentials(url));
        } catch (MalformedURLException e) {
            String title = getString(R.string.text_url_invalide);
            e.getMessage();
            throw new ContentParseException(title);
        }
    }

    @Override
    public final void attachBaseContext(android.content.Context base) {
        // The language is applied before any resource is read. base is replaced with a context
        // configured for that locale, and the JVM default locale changes too. "sys_def" keeps the
        // system configuration.
        String lang = resolveLanguage(base);
        if (!lang.equals("sys_def")) {
            java.util.Locale locale = new java.util.Locale(lang);
            java.util.Locale.setDefault(locale);
            android.content.res.Configuration config = new android.content.res.Configuration(base.getResources().getConfiguration());
            config.setLocale(locale);
            base = base.createConfigurationContext(config);
        }
        super.attachBaseContext(base);
    }

    public final void updateLoadingMessage(String message) {
        FrameLayout loadingModal = findViewById(R.id.loadingModal);
        // Does nothing unless the overlay is VISIBLE. The text change is posted to the UI thread.
        if (loadingModal != null && loadingModal.getVisibility() == View.VISIBLE) {
            TextView loadingMessageTextView = loadingModal.findViewById(R.id.loadingMessage);
            if (loadingMessageTextView != null) {
                runOnUiThread(new TextUpdater(loadingMessageTextView, message, 6));
            }
        }
    }

    /** Valide la syntaxe d'une URL M3U (non vide, schéma http/https, hôte présent). */
    public final void validateM3uUrl(String url) throws ContentParseException {
        // Empty, non-http(s) and hostless URLs each throw with a title string. validateUrlSyntax
        // then repeats the scheme and host checks, and any other exception becomes
        // text_erreur_inattendue.
        if (url == null || url.trim().isEmpty()) {
            String title = getString(R.string.text_url_vide);
            getString(R.string.text_url_ne_peut_pas_etre_vide);
            throw new ContentParseException(title);
        }

        // 1) Vérifier le schéma
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            String title = getString(R.string.text_url_invalide);
            getString(R.string.text_url_doit_commencer_par_http_ou_https);
            throw new ContentParseException(title);
        }

        // 2) Vérifier que l'hôte est présent, puis la syntaxe complète
        try {
            String host = new java.net.URL(url).getHost();
            if (host == null || host.trim().isEmpty()) {
                String title = getString(R.string.text_url_invalide);
                getString(R.string.text_nom_dhote_invalide);
                throw new ContentParseException(title);
            }
            validateUrlSyntax(url);
        } catch (ContentParseException e) {
            throw e; // déjà formaté
        } catch (Exception e) {
            String title = getString(R.string.text_erreur_inattendue);
            getString(R.string.text_erreur_technique_lors_de_la_validation, e.getMessage());
            throw new ContentParseException(title);
        }
    }

    @Override
    public final void onBackPressed() {
        // A running import takes priority: Back asks whether to stop it.
        if (loadTask != null && !loadTask.isCancelled()) {
            Log.d(TAG, "Back button pressed during loading - triggering stop confirmation");
            showStopLoadingConfirmation();
            return;
        }
        int currentSlide = this.currentSlide;
        // With the welcome slide skipped, Back does nothing for a first profile (not an additional
        // playlist and no user id). Otherwise it finishes with RESULT_CANCELED. With the welcome
        // slide, slide 1 goes back one slide and slide 0 closes the screen.
        if (skipWelcomeSlide) {
            if (!isAdditionalPlaylist && userId == -1) {
                Log.d(TAG, "Back button pressed but ignored on connection slide");
            } else {
                if (isAdditionalPlaylist) {
                    Log.d(TAG, "Back button: returning to previous activity (additional playlist)");
                } else {
                    Log.d(TAG, "Back button: returning to previous activity (new profile)");
                }
                setResult(android.app.Activity.RESULT_CANCELED);
                finish();
            }
        } else if (currentSlide == 1) {
            goToPreviousSlide();
            Log.d(TAG, "Back button: returning to slide 1");
        } else {
            Log.d(TAG, "Back button: closing onboarding from welcome slide");
            setResult(android.app.Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public final void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applied again because the new configuration can carry the system locale back into this
        // activity's resources.
        applyLocale();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied right after super.onCreate, so the slides and strings built below use the chosen
        // language.
        applyLocale();

        // Orientation paysage
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        startTimeMillis = System.currentTimeMillis();
        analytics = new OnboardingAnalytics(this);

        // Initialiser le contexte pour UrlUtils et XtreamUrls
        UrlUtils.appContext = getApplicationContext();
        // Both utility classes get the application context, so their static fields do not keep
        // this activity alive after it is destroyed.
        XtreamUrls.appContext = getApplicationContext();

        // Initialize database and DAOs first
        database = AppDatabase.getInstance(getApplicationContext());
        // The DAO and helpers are set up before the onboarding decision below, which queries the
        // database.
        playlistDao = database.getPlaylistDao();
        playlistHelper = SessionManager2.getInstance(this);
        contentHelper = new CloudPlaylistSync(getApplicationContext());

        // Get parameters from intent
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults when an extra is missing: false, false and -1.
            isAdditionalPlaylist = intent.getBooleanExtra("is_additional_playlist", false);
            skipWelcomeSlide = intent.getBooleanExtra("skip_welcome_slide", false);
            userId = intent.getLongExtra("user_id", -1);
            Log.d(TAG, "Intent parameters - isAdditionalPlaylist: " + isAdditionalPlaylist +
                  ", skipWelcomeSlide: " + skipWelcomeSlide + ", providedUserId: " + userId);
        }

        // Décision d'onboarding : déjà complété (version >= 1) ou données existantes
        SharedPreferences onboardingPrefs = getSharedPreferences("wave_onboarding", MODE_PRIVATE);
        // Onboarding counts as done when it was completed with version ≥ 1, or when playlists
        // exist. The cached database_populated flag is trusted for 12 h (43,200,000 ms) after
        // database_last_check.
        boolean _hasCompleted = onboardingPrefs.getBoolean("onboarding_completed", false);
        int _completedVersion = onboardingPrefs.getInt("onboarding_version", 0);
        boolean _isUpdateSkip = _hasCompleted && _completedVersion >= 1;
        boolean _hasPlaylists = onboardingPrefs.getBoolean("database_populated", false);
        long _lastCheck = onboardingPrefs.getLong("database_last_check", 0L);
        boolean _cacheExpired = (System.currentTimeMillis() - _lastCheck) > (12 * 60 * 60 * 1000);

        // The playlist check is refreshed when no data is cached or the cache has expired. On the
        // main thread it waits at most 400 ms for OnboardingTaskRunner on Room's query executor.
        // On a timeout, an interrupt or an error, the AppIntroTask follow-up is queued instead and
        // this launch keeps the cached value.
        if (!_hasPlaylists || _cacheExpired) {
            AppIntroTask _followUp = new AppIntroTask(this, 10);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    AppDatabase _db = AppDatabase.getInstance(this);
                    CountDownLatch _latch = new CountDownLatch(1);
                    AtomicBoolean _result = new AtomicBoolean(_hasPlaylists);
                    _db.getQueryExecutor().execute(new OnboardingTaskRunner(_db, _result, _latch, 23));
                    // Attente courte du comptage des playlists, sinon suivi asynchrone
                    if (_latch.await(400L, TimeUnit.MILLISECONDS)) {
                        // database_last_check is updated in both outcomes, so the 12-hour window
                        // starts again.
                        _hasPlaylists = _result.get();
                        if (_hasPlaylists) {
                            onboardingPrefs.edit().putBoolean("database_populated", true)
                                          .putLong("database_last_check", System.currentTimeMillis()).apply();
                        } else {
                            onboardingPrefs.edit().putLong("database_last_check", System.currentTimeMillis()).apply();
                        }
                    } else {
                        Log.w("OnboardingPreferences", "Playlist count timed out, scheduling async follow-up");
                        AppDatabase.getInstance(this).getQueryExecutor().execute(_followUp);
                    }
                } catch (InterruptedException _e) {
                    // Restores the thread's interrupt status that await cleared when it threw.
                    Thread.currentThread().interrupt();
                    Log.w("OnboardingPreferences", "Playlist count interrupted", _e);
                    AppDatabase.getInstance(this).getQueryExecutor().execute(_followUp);
                } catch (Exception _e) {
                    Log.w("OnboardingPreferences", "Unable to perform playlist count synchronously", _e);
                    AppDatabase.getInstance(this).getQueryExecutor().execute(_followUp);
                }
            } else {
                // Off the main thread, the follow-up runs inline, then the flag is read again from
                // preferences, with the current value as the default.
                _followUp.run();
                _hasPlaylists = getSharedPreferences("wave_onboarding", MODE_PRIVATE).getBoolean("database_populated", _hasPlaylists);
            }
        }

        // Here the decision only feeds the is_first_launch property and the logs. The slides below
        // are added in every case.
        final boolean _shouldSkip = _isUpdateSkip || _hasPlaylists;
        Log.d("OnboardingPreferences",
              "Onboarding decision: completed=" + _hasCompleted + ", version=" + _completedVersion + "/1, hasData=" + _hasPlaylists + ", shouldSkip=" + _shouldSkip);
        boolean isFirstLaunch = !_shouldSkip;
        // Read after applyLocale, so it reports the language the app actually uses.
        String currentLanguage = getResources().getConfiguration().getLocales().get(0).getLanguage();

        String firstLaunchValue = String.valueOf(isFirstLaunch);
        FirebaseAnalytics firebase = (FirebaseAnalytics) analytics.store;
        firebase.setUserProperty("is_first_launch", firstLaunchValue);
        firebase.setUserProperty("app_language", currentLanguage);
        Log.d("OnboardingAnalytics", "User properties set: first_launch=" + isFirstLaunch + ", language=" + currentLanguage);

        // onPageSelected, onSkipPressed and onDonePressed all measure their times from this value.
        analytics.startTimestamp = System.currentTimeMillis();
        Bundle startBundle = new Bundle();
        startBundle.putLong("start_timestamp", analytics.startTimestamp);
        ((FirebaseAnalytics) analytics.store).logEvent("onboarding_started", startBundle);
        Log.d("OnboardingAnalytics", "Onboarding started");
        Log.d(TAG, "AppIntro started - First launch: " + isFirstLaunch + ", Language: " + currentLanguage);

        // Slide positions depend on this order: welcome at 0 and connection at 1, or the
        // connection slide alone at 0. onPageSelected and onBackPressed rely on that.
        if (!skipWelcomeSlide) {
            WelcomeSlideFragment welcomeSlide = new WelcomeSlideFragment();
            addSlide(welcomeSlide);
            Log.d(TAG, "WelcomeSlide added for first onboarding");
        }

        connectionMenuFragment = new ConnectionMenuSlideFragment();
        // Gives the fragment a direct reference back to this activity.
        connectionMenuFragment.onboardingActivity = this;
        addSlide(connectionMenuFragment);

        Log.d(TAG, "Slides configured: " + (skipWelcomeSlide ? 1 : 2) + " slides added (skipWelcomeSlide: " + skipWelcomeSlide + ")");

        setSwipeLock(false);
        setSystemBackButtonLocked(false);
        setVibrate(false);
        setSkipButtonEnabled(false);

        // post() runs each AppIntroTask after the AppIntro button views are attached; 2, 0 and 1
        // go to skip, next and done.
        findViewById(com.github.appintro.R.id.skip).post(new AppIntroTask(this, 2));

        setIndicatorColor(getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.text_secondary));

        findViewById(com.github.appintro.R.id.next).post(new AppIntroTask(this, 0));

        findViewById(com.github.appintro.R.id.done).post(new AppIntroTask(this, 1));

        Log.d(TAG, "AppIntro configuration completed - TV optimized");
    }

    @Override
    public final void onDestroy() {
        // The executor is shut down without waiting for running tasks; getExecutor would create a
        // new one if anything calls it later.
        super.onDestroy();
        dismissFirstSetupDialog();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        // isFinishing() is false when the activity is destroyed without finish() having been
        // called. That case is logged as an abandonment with the time spent since onCreate.
        if (!isFinishing()) {
            long timeSpent = System.currentTimeMillis() - startTimeMillis;
            Bundle bundle = new Bundle();
            bundle.putString("abandonment_screen", "onboarding");
            bundle.putLong("time_spent_ms", timeSpent);
            bundle.putDouble("time_spent_seconds", timeSpent / 1000.0);
            bundle.putString("last_user_action", "activity_destroyed");
            bundle.putLong("abandonment_timestamp", System.currentTimeMillis());
            ((FirebaseAnalytics) analytics.store).logEvent("user_abandoned", bundle);
            Log.w("OnboardingAnalytics",
                    "User ABANDONED at onboarding after " + timeSpent / 1000L + "s, last action: activity_destroyed");
            Log.w(TAG, "Onboarding activity destroyed unexpectedly");
        }
    }

    @Override
    public final void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Measured from analytics.startTimestamp, set in onCreate.
        long completionTime = System.currentTimeMillis() - analytics.startTimestamp;
        Bundle bundle = new Bundle();
        bundle.putLong("completion_time_ms", completionTime);
        bundle.putDouble("completion_time_seconds", completionTime / 1000.0);
        bundle.putString("completion_status", "success");
        ((FirebaseAnalytics) analytics.store).logEvent("onboarding_completed", bundle);
        Log.d("OnboardingAnalytics", "Onboarding COMPLETED successfully in " + completionTime / 1000L + "s");
        // Writes the preferences that make later starts count as already onboarded.
        markOnboardingComplete(this);
        Log.d(TAG, "Onboarding COMPLETED successfully");
    }

    @Override
    public final void onPageSelected(int pos) {
        super.onPageSelected(pos);
        // Stored first, because onBackPressed and showConnectionMenu rely on it.
        currentSlide = pos;

        String slideType;

        // With the welcome slide skipped, only position 0 is named. Any position past the known
        // slides is logged as unknown.
        if (skipWelcomeSlide) {
            if (pos == 0) {
                slideType = getString(R.string.slide_connection_menu_name);
            } else {
                slideType = getString(R.string.slide_unknown_name);
            }
        } else {
            if (pos == 0) {
                slideType = getString(R.string.slide_welcome_name);
            } else if (pos == 1) {
                slideType = getString(R.string.slide_connection_menu_name);
            } else {
                slideType = getString(R.string.slide_unknown_name);
            }
        }

        // 1-based for analytics: position 1 is reported as slide 2.
        int slideNumber = pos + 1;
        analytics.lastSlideTimestamp = System.currentTimeMillis();
        Bundle slideBundle = new Bundle();
        slideBundle.putInt("slide_number", slideNumber);
        slideBundle.putString("slide_name", slideType);
        slideBundle.putLong("time_since_start", analytics.lastSlideTimestamp - analytics.startTimestamp);
        ((FirebaseAnalytics) analytics.store).logEvent("slide_viewed", slideBundle);
        Log.d("OnboardingAnalytics", "Slide viewed: " + slideNumber + " (" + slideType + ")");

        setSkipButtonEnabled(false);

        View nextBtn = findViewById(com.github.appintro.R.id.next);
        View doneBtn = findViewById(com.github.appintro.R.id.done);
        View skipBtn = findViewById(com.github.appintro.R.id.skip);

        if (skipBtn != null) {
            skipBtn.setVisibility(View.GONE);
        }

        // The next button gets focus on the welcome slide. The done button is hidden on both known
        // slides, and the skip button on every slide.
        boolean isFirstVisibleSlide = !skipWelcomeSlide && pos == 0;
        boolean isConnectionSlide = (!skipWelcomeSlide && pos == 1) || (skipWelcomeSlide && pos == 0);

        if (isFirstVisibleSlide) {
            if (nextBtn != null) {
                nextBtn.requestFocus();
            }
            if (doneBtn != null) doneBtn.setVisibility(View.GONE);
        } else if (isConnectionSlide) {
            if (doneBtn != null) doneBtn.setVisibility(View.GONE);
        }

        Log.d(TAG, "Slide viewed: " + slideNumber + " (" + slideType + ")");
    }

    @Override
    public final void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        long timeSpent = System.currentTimeMillis() - analytics.startTimestamp;
        Bundle skipBundle = new Bundle();
        // Always records slide 1, whatever the current position.
        skipBundle.putInt("skipped_at_slide", 1);
        skipBundle.putString("skip_reason", "skip_button");
        skipBundle.putLong("time_spent_ms", timeSpent);
        skipBundle.putDouble("time_spent_seconds", timeSpent / 1000.0);
        ((FirebaseAnalytics) analytics.store).logEvent("onboarding_skipped", skipBundle);
        Log.w("OnboardingAnalytics", "Onboarding SKIPPED at slide 1 after " + timeSpent / 1000L + "s");
        SharedPreferences skipPrefs = getSharedPreferences("wave_onboarding", MODE_PRIVATE);
        int currentSkipCount = skipPrefs.getInt("skip_count", 0);
        // skip_count grows by one on each skip, e.g. 2 → 3. The slide and time of the last skip
        // are saved with it.
        skipPrefs.edit()
            .putInt("skip_count", currentSkipCount + 1)
            .putString("last_skip_at_slide", String.valueOf(1))
            .putLong("last_skip_timestamp", System.currentTimeMillis())
            .apply();
        Log.w("OnboardingPreferences", "Skip count incremented to: " + (currentSkipCount + 1) + " at slide: 1");
        Log.w(TAG, "Onboarding SKIPPED at slide 1");
        analytics.markOnboardingExited();
        // Skipping goes straight to M3ULoadingActivity. overridePendingTransition after finish
        // sets the fade for that exit.
        Intent loadingScreenIntent = new Intent(AppIntroActivity.this, M3ULoadingActivity.class);
        startActivity(loadingScreenIntent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public final void applyLocale() {
        String lang = resolveLanguage(this);
        // "sys_def" leaves the configuration as it is.
        if (lang.equals("sys_def")) return;
        java.util.Locale locale = new java.util.Locale(lang);
        java.util.Locale.setDefault(locale);
        Resources res = getResources();
        android.content.res.Configuration config = new android.content.res.Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Unlike attachBaseContext, which wraps a new context, this changes this activity's
        // existing Resources in place.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public final void dismissFirstSetupDialog() {
        // The field is cleared whether or not the dialog was showing. A failing dismiss is only
        // logged.
        if (firstSetupDialog != null) {
            if (firstSetupDialog.isShowing()) {
                try { firstSetupDialog.dismiss(); } catch (Exception e) {
                Log.w(TAG, "Unable to dismiss first user setup dialog cleanly", e);
            }
            }
            firstSetupDialog = null;
        }
    }

    public final void sendEpgStatusUpdate(String message, int count, int total, boolean isCompleted) {
        // Progress for the guide fills the 80–100 % range of the overall bar.
        Context appContext = getApplicationContext();
        if (appContext == null) {
            return;
        }

        long throttleNow = SystemClock.uptimeMillis();
        // A non-final update less than 500 ms after the last one is dropped. The final update
        // always passes and also restarts the timer. uptimeMillis does not jump when the wall
        // clock changes.
        if (!isCompleted && throttleNow - lastProgressUpdate < 500) {
            return;
        }
        lastProgressUpdate = throttleNow;
        lastProgressCount = count;

        // Si le total est inconnu (-1), estimer basé sur le nombre traité
        int safeTotal = total <= 0 ? -1 : total;
        int progress;

        // With a total: 80 + min(19, count×20/total), e.g. 500 of 1000 → 90. Without a total:
        // min(99, 80 + count/5000), e.g. 25000 → 85. A completed run is always 100.
        if (isCompleted) {
            progress = 100;
        } else if (safeTotal > 0) {
            // Si on a un total, calculer précisément
            progress = Math.min(19, (int) (count * 20.0F / safeTotal)) + 80;
        } else {
            // Si le total est inconnu, estimer basé sur le nombre de programmes traités
            progress = Math.min(99, count / 5000 + 80); // +1% tous les 5000 programmes
        }

        // Saved to IPTVPrefs for screens that read the status later. is_updating stays true until
        // the completed update.
        SharedPreferences.Editor editor = appContext.getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit();
        editor.putBoolean("is_updating", !isCompleted);
        editor.putString("last_update_status", message);
        editor.putInt("last_update_progress", progress);
        editor.putString("last_update_content_type", "epg");
        editor.putInt("last_update_content_progress", progress);
        editor.putInt("last_update_content_current", Math.max(0, count));
        // Sauvegarder -1 si inconnu pour affichage spécial
        editor.putInt("last_update_content_total", safeTotal);
        editor.putBoolean("last_update_content_completed", isCompleted);
        editor.putString("last_update_content_status", message);
        editor.apply();

        Intent statusIntent = new Intent("com.albevo.wave_iptv.UPDATE_STATUS");
        statusIntent.putExtra("status", message);
        statusIntent.putExtra("progress", progress);
        statusIntent.putExtra("content_type", "epg");
        statusIntent.putExtra("content_progress", progress);
        statusIntent.putExtra("content_current", Math.max(0, count));
        // Envoyer -1 si inconnu pour affichage spécial
        statusIntent.putExtra("content_total", safeTotal);
        statusIntent.putExtra("content_completed", isCompleted);
        // The same values are broadcast for screens that are listening now.
        BroadcastHelper.getInstance(appContext).sendBroadcast(statusIntent);

        if (isCompleted) {
            // Sent only on completion, and always with success=true.
            Intent completeIntent = new Intent("com.albevo.wave_iptv.UPDATE_COMPLETE");
            completeIntent.putExtra("success", true);
            completeIntent.putExtra("message", message);
            BroadcastHelper.getInstance(appContext).sendBroadcast(completeIntent);
        }
    }

    public final synchronized ExecutorService getExecutor() {
        // synchronized, so two threads cannot each create a new executor. A shut-down or
        // terminated executor is replaced by a fresh single-thread one.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    public final void runOnBackground(Runnable task) {
        // Runs on the same single thread as guide downloads and short-URL lookups, so the task
        // waits behind them.
        getExecutor().execute(task);
    }

    // Import state the onboarding's helpers share.
    /** Rows inserted per batch; LoadM3UTask sizes it from the memory available. */
    public int batchSize = 3000;
    public boolean isImporting = false;
    public int selectedAvatarPosition = 0;
    public int selectedAvatarResId = 0;
    /**
     * Cleared by onDialogDismissed.
     */
    public AlertDialog currentDialog;

    /** Remembers that the onboarding is done, so the next start skips it. */
    public static void markOnboardingComplete(Context context) {
        // Writes the two keys onCreate reads. Version 1 meets its version ≥ 1 test.
        context.getSharedPreferences("wave_onboarding", MODE_PRIVATE).edit()
                .putBoolean("onboarding_completed", true).putInt("onboarding_version", 1).apply();
    }

    /** Runs the end of an import off the main thread; it posts its dialogs to the main thread. */
    public final void scheduleCompletion(Runnable completion) {
        // Queued on the shared single-thread executor, behind any guide download or short-URL
        // lookup.
        runOnBackground(completion);
    }

    /** A dialog closed: its screen takes input again. */
    public final void onDialogDismissed() {
        currentDialog = null;
        // Makes the whole content tree focusable again, in touch mode too, except views whose
        // class name contains "Dialog".
        View content = findViewById(android.R.id.content);
        if (content != null) {
            setFocusableRecursively(content, true);
        }
    }

    /** Back to the connection menu slide, its fields usable again. */
    public final void showConnectionMenu() {
        onDialogDismissed();
        // Advances only when the welcome slide exists and is current. With skipWelcomeSlide, the
        // connection slide is already at position 0.
        if (!skipWelcomeSlide && currentSlide == 0) {
            goToNextSlide();
        }
    }

    /** One row of the loading modal (categories, films, series or live): "count / total", marked when done. */
    public static void updateProgress(AppIntroActivity activity, String type, int count, int total, boolean done) {
        FrameLayout loadingModal = activity.findViewById(R.id.loadingModal);
        if (loadingModal == null || loadingModal.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any type other than the three named ones falls through to the live row. For example,
        // "series", 40, 120 with done=true shows the text_series_traitees label followed by "40 /
        // 120 ✓".
        int labelId = "categories".equals(type) ? R.id.tvCategoriesLabel : "films".equals(type) ? R.id.tvVodLabel
                : "series".equals(type) ? R.id.tvSeriesLabel : R.id.tvLiveLabel;
        int textId = "categories".equals(type) ? R.string.text_chargement_des_categories : "films".equals(type) ? R.string.text_films_traites
                : "series".equals(type) ? R.string.text_series_traitees : R.string.text_chaines_tv_traitees;
        TextView label = loadingModal.findViewById(labelId);
        if (label != null) {
            String text = activity.getString(textId) + " " + count + " / " + total + (done ? " \u2713" : "");
            // The text is built on the calling thread and set on the UI thread.
            activity.runOnUiThread(() -> label.setText(text));
        }
    }

    /** Where the guide of the running import came from: the playlist's own EPG URL, and whether that download failed. */
    public volatile boolean epgFromUrl = false;
    public volatile boolean epgUrlFailed = false;

    /** Keeps the EPG URL the guide is read from, for a later import of the same session. */
    public final void rememberEpgUrl(String epgUrl) {
        // Stored untrimmed, unlike in handleQrCodeData. processXtreamConnection trims it when it
        // falls back to this field.
        customEpgUrl = epgUrl;
    }

    /** A short message over the onboarding. */
    public final void showToast(String message) {
        // Toast.makeText needs a thread with a Looper, so this is called from the main thread.
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
    }
}
