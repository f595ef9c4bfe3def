package com.renvavo.w.a.v.e.id;

import com.renvavo.w.a.v.e.network.PortalModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Portal names by address, from the last portal list the panel gave. */
public final class SpinnerUtilitis {
    private static final Map<String, String> URL_NAMES = new HashMap<>();

    private SpinnerUtilitis() {
    }

    public static synchronized void buildUrlNameMap(List<PortalModel> portals) {
        URL_NAMES.clear();
        for (PortalModel portal : portals) {
            if (portal.url != null && !portal.url.isEmpty()) {
                URL_NAMES.put(portal.url, portal.name);
            }
        }
    }

    /** The portal's name when the value is a known portal address, else the value itself. */
    public static synchronized String resolveServiceName(String value) {
        String name = value == null ? null : URL_NAMES.get(value);
        return name != null ? name : value;
    }
}
