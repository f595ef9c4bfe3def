/*
 * Returns the application context held by MyApplication.instanceRef; it throws
 * IllegalStateException rather than return null when that instance or its context is missing.
 */
package app.ui;

import android.content.Context;

import com.albevo.wave_iptv.MyApplication;

public final class AppContextProvider {
    public static Context getAppContext() {
        Context ctx = (MyApplication.instanceRef != null)
                ? MyApplication.instanceRef.getApplicationContext()
                : null;
        if (ctx == null) throw new IllegalStateException("MyApplication instance not initialised");
        return ctx;
    }
}
