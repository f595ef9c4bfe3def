package com.albevo.wave_iptv.entity;

import java.util.Date;

/**
 * A profile: a row of the users table.
 */
public class UserEntity {
    public long userId;
    public String name;
    public String avatar;
    public Date createdAt;
    public Date lastActiveAt;

    // Accessors the profile screens call.
    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
