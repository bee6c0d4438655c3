/*
 * Connects the legacy Contacts provider to the differential sync content producer. The base class
 * decides which contacts and groups to send, and these overrides serialize each one through the
 * legacy helper using the context's content resolver.
 */
package com.renratro.android.contactsync.legacy;

import android.content.Context;

import com.renratro.android.contactsync.results.DifferentialSyncResults;
import com.renratro.android.sync.ISyncCallback;

import java.io.IOException;
import java.io.OutputStream;

public class DifferentialContactSyncContentProducerLegacy extends BaseDifferentialContactSyncContentProducer {
    public DifferentialContactSyncContentProducerLegacy(DifferentialSyncResults differentialSyncResults, ISyncCallback syncCallback, Context context, String direction) {
        super(differentialSyncResults, syncCallback, context, direction);
    }

    @Override
    protected void writeContact(Long rawContactId, OutputStream os) throws IOException {
        // The resolver is fetched from the context on each call rather than stored.
        ContactSyncContentProducerHelperLegacy.writeContact(mContext.getContentResolver(), rawContactId, os);
    }
    
    @Override
    protected void writeGroup(Long groupId, OutputStream os) throws IOException {
        ContactSyncContentProducerHelperLegacy.writeGroup(mContext.getContentResolver(), groupId, os);
    }
}
