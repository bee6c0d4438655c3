/*
 * Pairs a group id with its sync version, as stored in full-sync results.
 */
package com.renratro.android.contactsync.model;

public class GroupVersion {
    public Long groupId;
    public Integer version;

    public GroupVersion(Long groupId, Integer version) {
        this.groupId = groupId;
        this.version = version;
    }

}
