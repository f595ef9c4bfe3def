package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.ReminderEntity;

public interface ReminderDao {
    /**
     * Returns the reminder's id. Reminders cannot be read or removed through this interface.
     */
    long saveReminder(ReminderEntity reminderEntity);

    /** A reminder that has fired is put away. */
    void deactivateReminder(long id);
}
