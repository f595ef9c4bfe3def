package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.ReminderEntity;

public interface ReminderDao {
    /**
     * The only operation; reminders cannot be read or removed through this interface.
     */
    void saveReminder(ReminderEntity reminderEntity);
}
