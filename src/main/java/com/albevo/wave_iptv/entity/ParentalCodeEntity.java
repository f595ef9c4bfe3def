package com.albevo.wave_iptv.entity;

import java.util.Date;

/**
 * A user's parental PIN: a row of parental_codes.
 */
public class ParentalCodeEntity {
    public long userId;
    public String pinCode;
    public boolean isActive;
    public int failedAttempts;
    public Date lastUpdated = new Date();
}
