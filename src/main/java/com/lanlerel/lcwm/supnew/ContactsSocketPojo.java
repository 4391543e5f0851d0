/*
 * Plain holder of one contact's uid, first name, avatar URL and status, set through setters;
 * ContactsAdapterSocket shows the name, status and avatar in each row and matches its filter
 * against the first name.
 */
package com.lanlerel.lcwm.supnew;

/**
 * One contact of the contacts document, as SettingContact lists it.
 */
public class ContactsSocketPojo {
    private String uid;
    private String firstName;
    private String avatarImageUrl;
    private String status;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getAvatarImageUrl() {
        return avatarImageUrl;
    }

    public void setAvatarImageUrl(String avatarImageUrl) {
        this.avatarImageUrl = avatarImageUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
