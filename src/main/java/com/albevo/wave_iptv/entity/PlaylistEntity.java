/*
 * Holds one playlist's connection details, dates, type, owner and active flag as public fields
 * with getters and setters. getName is the one accessor that does not return its field unchanged;
 * it passes the field through SpinnerUtilitis.resolveServiceName.
 */
package com.albevo.wave_iptv.entity;

import com.renvavo.w.a.v.e.id.SpinnerUtilitis;

import java.util.Date;

public class PlaylistEntity {
    public long playlistId;
    /**
     * Since the fields are public, code that reads name directly skips the resolution that getName
     * applies.
     */
    public String name;
    public String serverUrl;
    public String username;
    public String password;
    public String epgUrl;
    public Date addedDate;
    /**
     * Can be set through setLastUpdateDate or through PlaylistDao.updateLastUpdateDate with a
     * playlist id.
     */
    public Date lastUpdateDate;
    public String type;
    public long userOwnerId;
    /**
     * Read through isActive and written through setActive, not a get/set pair named after the
     * field.
     */
    public boolean isActive;

    public Date getAddedDate() {
        return addedDate;
    }

    public String getEpgUrl() {
        return epgUrl;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    /**
     * Only the getter resolves; setName stores its argument raw, so feeding getName's result back
     * into setName may store a value different from before.
     */
    public String getName() {
        return SpinnerUtilitis.resolveServiceName(name);
    }

    public String getPassword() {
        return password;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getType() {
        return type;
    }

    public long getUserOwnerId() {
        return userOwnerId;
    }

    public String getUsername() {
        return username;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setAddedDate(Date addedDate) {
        this.addedDate = addedDate;
    }

    public void setEpgUrl(String epgUrl) {
        this.epgUrl = epgUrl;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserOwnerId(long userOwnerId) {
        this.userOwnerId = userOwnerId;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
