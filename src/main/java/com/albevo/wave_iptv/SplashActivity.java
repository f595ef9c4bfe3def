package com.albevo.wave_iptv;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.data.BillingHelper;
import app.data.SessionManager2;
import app.data.SessionState;
import app.ui.SplashTask;
import app.iptv.util.IptvUtils;

import com.myapp.wave.R;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher: shows the splash, once offers the TV recommendation, checks the stored session in
 * the background, then opens the onboarding (nothing imported yet), the profile choice (no usable
 * session) or the screen the startup preference names.
 */
public class SplashActivity extends BaseActivity {

    public static final String ONBOARDING = "com.albevo.wave_iptv.onboarding.AppIntroActivity";
    public static final String PROFILES = ProfileSelectionActivity.class.getName();
    public static final String FILMS = "com.albevo.wave_iptv.FilmsActivity";
    public static final String GUIDE = "com.albevo.wave_iptv.MainActivity2";

    /** 0 before the first splash, 1 while a splash runs, 2 once it has routed. */
    public static int splashState;

    public ExecutorService executor;
    public ExecutorService secondaryExecutor;
    public SessionManager2 session;
    public SessionManager2 sessionManager;
    public long splashStartTime;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable pendingNavigation;
    /** 1 after a recovered session, 2 on the fast path of a stored valid session. */
    public int navigationState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashState = 1;
        splashStartTime = SystemClock.elapsedRealtime();
        executor = Executors.newFixedThreadPool(2);
        secondaryExecutor = Executors.newSingleThreadExecutor();
        session = SessionManager2.getInstance(getApplicationContext());
        sessionManager = session;
        SharedPreferences appPrefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        if (!IptvUtils.isTvDevice(this) && !appPrefs.getBoolean("tv_recommendation_shown", false)) {
            showTvRecommendation();
        } else {
            continueStartup(true);
        }
    }

    /** The app is made for TV; a phone or tablet user is told so once. */
    public void showTvRecommendation() {
        View view = getLayoutInflater().inflate(R.layout.dialog_tv_recommendation, null);
        Dialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).create();
        view.findViewById(R.id.btnTvRecommendationOk).setOnClickListener(v -> {
            // The flag is stored before startup continues, so the dialog is not shown again.
            getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("tv_recommendation_shown", true).apply();
            dialog.dismiss();
            continueStartup(false);
        });
        dialog.show();
    }

    /**
     * Preloads the posters and checks the stored session off the main thread, then routes on the
     * main thread; a second later the premium/access state is refreshed (SplashTask 4, 5, 6).
     */
    public void continueStartup(boolean firstLaunchOfSplash) {
        Log.d("SplashActivity", "continueStartup (direct=" + firstLaunchOfSplash + ")");
        BillingHelper.init(getApplicationContext());
        new SplashTask(this, 1).run();
        new SplashTask(this, 4).run();
    }

    public void onSessionChecked(Boolean sessionValid, Throwable error) {
        if (error != null) {
            Log.e("SplashActivity", "Erreur d'initialisation de la session", error);
            recoverSession("init_exception");
        } else if (Boolean.TRUE.equals(sessionValid) && session.hasValidSession()) {
            prepareNavigation();
            navigationState = 2;
            goToMain(true);
        } else {
            recoverSession("init_invalid");
        }
    }

    /** Rebuilds a session from the database, or finds that the user must choose or import. */
    public void recoverSession(String reason) {
        Log.w("SplashActivity", "attemptSessionRecovery (" + reason + ")");
        CompletableFuture.supplyAsync(() -> {
                    SessionState state = session.restoreSession();
                    String target = state.autoRestored ? null
                            : session.database.getPlaylistDao().countPlaylists() > 0 ? PROFILES : ONBOARDING;
                    return new Object[]{state, target};
                }, secondaryExecutor)
                .whenComplete((result, error) -> runOnUiThread(() -> {
                    if (error != null) {
                        Log.e("SplashActivity", "attemptSessionRecovery: erreur (" + reason + ")", error);
                        showMessage(null, getString(R.string.splash_session_error));
                        proceedWithSession(null, PROFILES);
                    } else {
                        proceedWithSession((SessionState) result[0], (String) result[1]);
                    }
                }));
    }

    /** A null target means the session was restored: the main screen follows. */
    public void proceedWithSession(SessionState state, String targetActivity) {
        prepareNavigation();
        if (targetActivity == null) {
            navigationState = 1;
            goToMain(false);
            return;
        }
        Intent intent = new Intent().setClassName(this, targetActivity);
        scheduleNavigation(1, intent);
    }

    /** Stops the start-up work that is no longer needed. */
    public void prepareNavigation() {
        new SplashTask(this, 0).run();
    }

    /** Opens the screen chosen in the startup preference: the live guide, series or films. */
    public void goToMain(boolean fastPath) {
        String startup = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).getString("startup_screen", "last");
        Intent intent = new Intent();
        if ("epg".equalsIgnoreCase(startup)) {
            intent.setClassName(this, GUIDE).putExtra("navigateTo", "epg");
        } else {
            intent.setClassName(this, FILMS);
            if ("series".equalsIgnoreCase(startup)) {
                intent.putExtra("initialContentType", "series");
            }
        }
        scheduleNavigation(fastPath ? 2 : navigationState, intent);
    }

    /** The splash stays at least 2.8 s on the fast path and 4.2 s otherwise. */
    public void scheduleNavigation(int mode, Intent intent) {
        long elapsed = SystemClock.elapsedRealtime() - splashStartTime;
        long remainingDelay = Math.max(0L, (mode == 2 ? 2800L : 4200L) - elapsed);
        Runnable navigation = () -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            splashState = 2;
            startActivity(intent);
            finish();
        };
        if (pendingNavigation != null) {
            handler.removeCallbacks(pendingNavigation);
        }
        pendingNavigation = navigation;
        handler.postDelayed(navigation, remainingDelay);
    }

    public void showMessage(String title, String message) {
        Toast.makeText(this, title != null ? title + "\n" + message : message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        if (pendingNavigation != null) {
            handler.removeCallbacks(pendingNavigation);
        }
        prepareNavigation();
        super.onDestroy();
    }
}
