package com.renvavo.w.a.v.e.network;

/** One portal of the panel's list: {"id", "name", "url", "epg_url"}. */
public class PortalModel {
    public final int id;
    public final String name;
    public final String url;
    public final String epgUrl;

    public PortalModel(int id, String name, String url, String epgUrl) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.epgUrl = epgUrl;
    }

    @Override
    public String toString() {
        return name;
    }
}
