package app.dao;

/**
 * content_id and hash of one row of content_hashes.
 */
public class ContentHashRow {
    public int contentId;
    public String hash;
}
