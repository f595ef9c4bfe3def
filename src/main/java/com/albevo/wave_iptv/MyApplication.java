package com.albevo.wave_iptv;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.iptv.util.StorageMaintenance;
import app.iptv.util.TimeZoneGuard;

import java.util.concurrent.Executors;

/**
 * The application: keeps the process-wide context for the helpers that have no other one, and
 * defers the start-up housekeeping until the first frame has been posted.
 */
public class MyApplication extends Application {

    public static volatile MyApplication instanceRef;

    public static Context appContext() {
        MyApplication app = instanceRef;
        return app != null ? app.getApplicationContext() : null;
    }

    public static Context getAppContext() {
        return appContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instanceRef = this;
        // The time zone rules are needed by the first screen's guide times.
        TimeZoneGuard.INSTANCE.ensureThreeTenInit(this);
        new Handler(Looper.getMainLooper()).post(() -> runDeferredInit(this));
    }

    /** Work that can wait for the first screen: cache sweeps run off the main thread. */
    public static void runDeferredInit(MyApplication app) {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                StorageMaintenance.INSTANCE.sweepEpgCache(app);
                StorageMaintenance.INSTANCE.clearGlideCache(app);
            } catch (Exception e) {
                Log.w("MyApplication", "Deferred init failed", e);
            }
        });
    }
}
