package com.albevo.wave_iptv;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Database tests run the DAO calls off the main thread, as the app does, and start each test
 * with no open instance and no database file.
 */
public abstract class DbTestSupport {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    protected Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    protected <T> T off(Callable<T> call) throws Exception {
        return worker.submit(call).get();
    }

    protected void offRun(Runnable run) throws Exception {
        worker.submit(run).get();
    }

    @After
    public void closeDatabase() throws Exception {
        worker.shutdown();
        Field field = AppDatabase.class.getDeclaredField("INSTANCE");
        field.setAccessible(true);
        AppDatabase db = (AppDatabase) field.get(null);
        if (db != null) db.close();
        field.set(null, null);
        context().deleteDatabase("iptv_database");
    }
}
