package com.renratro.android.contactsync.model;

/**
 * Pairs a raw contact id with the sync version read during a full sync.
 */
public class RawContactVersion {
    public Long rawContactId;
    public Integer version;

    public RawContactVersion(Long rawContactId, Integer version) {
        this.rawContactId = rawContactId;
        this.version = version;
    }

}
