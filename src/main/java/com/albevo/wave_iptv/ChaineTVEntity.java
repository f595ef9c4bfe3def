package com.albevo.wave_iptv;

/**
 * One live channel of a user's playlist: a row of the chaines_tv table, keyed by (id, userId, playlistId).
 */
public class ChaineTVEntity {
    public int id;
    public long userId;
    public long playlistId;
    public Long groupId;
    public String nom;
    public String urlStream;
    public String logoUrl;
    public String tvgId;
    public long dateAjout = System.currentTimeMillis();
    public int tvArchive;
    public Integer tvArchiveDuration = 0;
    public String categoryId;
    public Integer displayOrder = -1;
    public Integer originalOrder = -1;
    public String customName = "";
    public boolean isHidden;
    public int idGroupe;
    public String groupe = "Autres";
    public boolean isFavorite;
    public int groupOrder;

    public int getId() {
        return id;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public String getNom() {
        return nom;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getGroupe() {
        return groupe;
    }

    public String getCustomName() {
        return customName;
    }

    /** The name the provider gave the channel. */
    public String getOriginalName() {
        return nom;
    }

    /** The user's name for the channel when one is set, else the provider's. */
    public String getDisplayName() {
        return customName != null && !customName.isEmpty() ? customName : nom;
    }

    /** Xtream's tv_archive flag: the provider keeps past programmes of this channel. */
    public boolean hasReplay() {
        return tvArchive != 0;
    }

    public boolean hasCatchup() {
        return hasReplay();
    }

    /** How many days back the provider keeps (tv_archive_duration). */
    public Integer getCatchupDays() {
        return tvArchiveDuration != null ? tvArchiveDuration : 0;
    }
}
