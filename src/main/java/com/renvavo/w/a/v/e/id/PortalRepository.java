package com.renvavo.w.a.v.e.id;

import android.content.Context;

/** The built-in portal list of the HARDCODE mode: none is shipped, so it is empty. */
public final class PortalRepository {
    private PortalRepository() {
    }

    public static String getportals(Context context) {
        return "{\"portals\":[]}";
    }
}
