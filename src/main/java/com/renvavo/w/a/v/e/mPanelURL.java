package com.renvavo.w.a.v.e;

import android.content.Context;

/**
 * Where the portal list comes from. The address is a setting (SharedPreferences "rtx_panel", key
 * "panel_url"), which a run or test points at the IPTV stand-in server; without it the list is empty.
 */
public final class mPanelURL {
    public static final String PREFS = "rtx_panel";
    public static final String KEY_PANEL_URL = "panel_url";

    public static String mPanelURL = "";
    /** "GOOGLE": the address is the JSON itself; otherwise mmm.json is read below it. */
    public static String Panel_mod = "";
    /** "HARDCODE": the list comes from PortalRepository instead of the panel. */
    public static String App_mod = "";
    public static boolean TrustManagerEnable = false;
    public static String NextActivity = "com.albevo.wave_iptv.SplashActivity";

    private mPanelURL() {
    }

    /** Reads the panel address setting. */
    public static void load(Context context) {
        String url = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PANEL_URL, "");
        if (url != null && !url.isEmpty() && !url.endsWith("/") && !Panel_mod.equals("GOOGLE")) {
            url = url + "/";
        }
        mPanelURL = url == null ? "" : url;
    }
}
