/*
 * Rebuilds a SerieEntity from a Parcel field by field. A Parcel carries no field names, so each
 * read must match the writer's type and position exactly; one mismatch shifts every later field.
 * The kind field is stored but never consulted while reading.
 */
package common;

import android.os.Parcel;
import android.os.Parcelable;

import com.albevo.wave_iptv.SerieEntity;

/**
 * Parcelable.Creator of SerieEntity (kind 1): reads the fields in the order writeToParcel writes them.
 */
public final class EntityCreator implements Parcelable.Creator<SerieEntity> {
    public final int kind;

    public EntityCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public SerieEntity createFromParcel(Parcel in) {
        SerieEntity s = new SerieEntity();
        s.seriesId = in.readInt();
        s.title = in.readString();
        s.originalTitle = in.readString();
        s.posterUrl = in.readString();
        s.group = in.readString();
        s.logoUrl = in.readString();
        s.description = in.readString();
        s.seasonCount = in.readInt();
        s.lastWatchedAt = in.readLong();
        s.watchedAt = in.readLong();
        s.genre = in.readString();
        s.cast = in.readString();
        // The boolean travels as a byte, and any nonzero value reads as true.
        s.favorite = in.readByte() != 0;
        s.releaseDate = in.readString();
        s.watchedEpisodes = in.readInt();
        s.totalEpisodes = in.readInt();
        s.network = in.readString();
        s.status = in.readString();
        s.creator = in.readString();
        s.runtime = in.readInt();
        s.director = in.readString();
        s.country = in.readString();
        s.year = in.readInt();
        s.language = in.readString();
        s.rating = in.readString();
        s.episodeCount = in.readInt();
        s.createdAt = in.readLong();
        s.updatedAt = in.readLong();
        // readValue carries a type tag that can encode null, unlike readLong, which is why the
        // nullable Long fields use it.
        s.playlistId = (Long) in.readValue(Long.class.getClassLoader());
        s.trailerUrl = in.readString();
        s.backdropUrl = in.readString();
        s.userId = in.readLong();
        s.groupId = (Long) in.readValue(Long.class.getClassLoader());
        s.categoryId = in.readString();
        s.groupOrder = in.readInt();
        return s;
    }

    @Override
    public SerieEntity[] newArray(int size) {
        // Returns an array of nulls of the requested size, as the Creator contract expects.
        return new SerieEntity[size];
    }
}
