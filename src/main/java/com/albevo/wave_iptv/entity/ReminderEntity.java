/*
 * Holds one reminder: owner user, content type and id, title, scheduled time, note, and active and
 * recurring flags. It has a no-argument constructor and a full one that leaves id unset.
 */
package com.albevo.wave_iptv.entity;

import java.util.Date;

public class ReminderEntity {

    /**
     * Stays 0 until set; ReminderDao.saveReminder returns an id that setId can store.
     */
    public long id;

    public long userId;

    public String contentType;

    public String contentId;

    public String title;

    /**
     * The constructor and setScheduledAt keep the caller's Date object itself, so later changes to
     * that object show up here.
     */
    public Date scheduledAt;

    public String note;

    /**
     * Passed to the full constructor, unlike isRecurring.
     */
    public boolean isActive;

    public boolean isRecurring;
    // Constructeur
    public ReminderEntity() {}

    /**
     * isRecurring is not a parameter and is always false after this constructor; only setRecurring
     * changes it.
     */
    public ReminderEntity(long userId, String contentType, String contentId, String title, Date scheduledAt, String note, boolean isActive) {
        this.userId = userId;
        this.contentType = contentType;
        this.contentId = contentId;
        this.title = title;
        this.scheduledAt = scheduledAt;
        this.note = note;
        this.isActive = isActive;
        this.isRecurring = false;
    }

    // Getters et Setters
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getScheduledAt() {
        return scheduledAt;
    }

    public void setScheduledAt(Date scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isRecurring() {
        return isRecurring;
    }

    public void setRecurring(boolean recurring) {
        isRecurring = recurring;
    }
}
