package com.albevo.wave_iptv.entity;

/**
 * The hash of one imported item, so that a re-import can skip unchanged items: a row of
 * content_hashes.
 */
public class ContentHashEntity {
    public String contentType;
    public int contentId;
    public long userId;
    public long playlistId;
    public String hash;
    public long lastChecked;

    public ContentHashEntity() {}

    public ContentHashEntity(String contentType, int contentId, long userId, long playlistId, String hash, long lastChecked) {
        this.contentType = contentType;
        this.contentId = contentId;
        this.userId = userId;
        this.playlistId = playlistId;
        this.hash = hash;
        this.lastChecked = lastChecked;
    }
}
