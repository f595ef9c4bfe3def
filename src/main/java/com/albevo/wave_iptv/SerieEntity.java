/*
 * Mutable series record with public fields for identity, artwork, metadata, season structure,
 * local viewing state, ownership, grouping and timestamps. It implements Parcelable so it can be
 * passed between Android components. writeToParcel writes the fields in a fixed order with no
 * names, so whatever reads the parcel back must read them in exactly that order.
 */
package com.albevo.wave_iptv;

import android.os.Parcel;
import android.os.Parcelable;

import common.EntityCreator;

public class SerieEntity implements Parcelable {

    public  int seriesId;
    public  String title;
    public  String originalTitle;

    // Visual
       public String posterUrl;
       public String backdropUrl;
       public String logoUrl;

    // Metadata
       public String description;
       public String genre;
       public String cast;
       public String director;
       public String creator;
       public String network;
       public String country;
       public String language;
       public String rating;
       public String status;
       public String releaseDate;
       public int year;

    // External
       public  String trailerUrl;

    // Structure
       public int seasonCount;
       public int episodeCount;
       public int runtime;

    // Local
       public String group;
       public boolean favorite;
       public int watchedEpisodes;
       public int totalEpisodes;
       public long watchedAt;
       public long lastWatchedAt;
       /**
        * Boxed and nullable. writeValue records the value's type as well, so a null survives the
        * parcel.
        */
       public Long playlistId;
       /** Owner profile, group and category of the series (columns userId, groupId, category_id, group_order). */
       public long userId;
       /**
        * Nullable for the same reason as playlistId, and written the same way.
        */
       public Long groupId;
       public String categoryId;
       public int groupOrder;
    // Timestamps
       public long createdAt;
       public long updatedAt;

    public SerieEntity() {}

    /**
     * Ignores its argument and leaves every field at its default, exactly like the no-argument
     * constructor.
     */
    public SerieEntity(int unused) {}

    /**
     * Only null falls back to "Autres"; an empty group string is returned unchanged.
     */
    public final String getCategory() {
        return group == null ? "Autres" : group;
    }

    // --------------------
    // Parcelable
    // --------------------

    @Override
     public final void writeToParcel(Parcel dest, int flags) {
        // Every field except streamUrl is written. Adding a field means adding it here and to the
        // reading side at the same position.
        dest.writeInt(seriesId);
        dest.writeString(title);
        dest.writeString(originalTitle);
        dest.writeString(posterUrl);
        dest.writeString(group);
        dest.writeString(logoUrl);
        dest.writeString(description);
        dest.writeInt(seasonCount);
        dest.writeLong(lastWatchedAt);
        dest.writeLong(watchedAt);
        dest.writeString(genre);
        dest.writeString(cast);
        // Parcel in this code has no boolean write, so the flag goes out as byte 1 or 0.
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeString(releaseDate);
        dest.writeInt(watchedEpisodes);
        dest.writeInt(totalEpisodes);
        dest.writeString(network);
        dest.writeString(status);
        dest.writeString(creator);
        dest.writeInt(runtime);
        dest.writeString(director);
        dest.writeString(country);
        dest.writeInt(year);
        dest.writeString(language);
        dest.writeString(rating);
        dest.writeInt(episodeCount);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeValue(playlistId);
        dest.writeString(trailerUrl);
        dest.writeString(backdropUrl);
        dest.writeLong(userId);
        dest.writeValue(groupId);
        dest.writeString(categoryId);
        dest.writeInt(groupOrder);
    }

    @Override
     public final int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    /**
     * Android finds the unparceling factory through this public static field, which must be named
     * CREATOR.
     */
    public static final Parcelable.Creator<SerieEntity> CREATOR = new EntityCreator(1);


    /** The stream URL the content update builds for a series (not stored). */
    public String streamUrl;
}
