/*
 * Row model that pairs a playlist with its user, its selection flag and the texts used for its
 * expiration display.
 */
package viewmodel;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

public final class PlaylistItem {
    /**
     * The false initializer is always replaced in the constructor by the result of the type check.
     */
    public boolean isIdType = false;
    public final PlaylistEntity playlist;
    public final UserEntity user;
    public final boolean isSelected;
    public final String loadingText;
    public final String notAvailableText;
    /**
     * expirationText is the only text field that is not final; the other two keep the texts passed
     * in.
     */
    public String expirationText;

    public PlaylistItem(PlaylistEntity playlistEntity, UserEntity userEntity, boolean z, String str, String str2) {
        this.playlist = playlistEntity;
        this.user = userEntity;
        this.isSelected = z;
        // The literal is compared first, so a null type yields false instead of throwing.
        boolean equals = "id".equals(playlistEntity.getType());
        this.isIdType = equals;
        this.loadingText = str;
        this.notAvailableText = str2;
        // Playlists of type "id" show the loading text until their expiration is fetched.
        this.expirationText = equals ? str : str2;
    }
}
