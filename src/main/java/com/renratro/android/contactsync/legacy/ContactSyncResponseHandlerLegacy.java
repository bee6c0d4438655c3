/*
 * Applies contact changes received from a sync server to the legacy Contacts provider and reports
 * each result back as an acknowledgement. handleContactXml parses one contact's XML into a list of
 * per-table operations, then branches on the operation name. Create inserts the person row first
 * and hangs every other row off its new id; update rewrites rows by id and then deletes device
 * rows the server no longer lists; delete removes the person row. getAllDataForContact takes a
 * snapshot of existing row ids before an update so the pruning step knows which rows were left
 * untouched.
 */
package com.renratro.android.contactsync.legacy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.GroupMembership;
import android.provider.Contacts.People;
import android.provider.Contacts.Photos;

import com.renratro.android.contactsync.BaseContactSyncResponseHandler;
import com.renratro.android.contactsync.ContactHandlerException;
import com.renratro.android.contactsync.model.legacy.LegacyContact;
import com.renratro.android.sync.SyncSummary;
import com.renratro.android.sync.SynchronizationManagerCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.xmlpull.v1.XmlPullParserException;

public class ContactSyncResponseHandlerLegacy extends BaseContactSyncResponseHandler {
    private final static Logger s_logger = LoggerFactory.getLogger(ContactSyncResponseHandlerLegacy.class);
    
    /**
     * Taken from the context at construction and used for every provider call.
     */
    private ContentResolver mContentResolver;

    public ContactSyncResponseHandlerLegacy(Context context, SynchronizationManagerCallback synchMgrCallback) {
        super(context, synchMgrCallback, null);
        
        mContentResolver = context.getContentResolver();
    }
    
    /**
     * Returns an Ack carrying the local contact id and the server's source id. Parse failures and
     * unknown operation names surface as ContactHandlerException instead.
     */
    @Override
    protected SyncSummary.Ack handleContactXml(String contactXmlStr, String operation) throws ContactHandlerException {
        LegacyContact contact;
        try {
            // XML pull errors and IO errors are wrapped the same way, so callers only have to
            // handle ContactHandlerException.
            contact = LegacyContact.parseXml(contactXmlStr);
        } catch (XmlPullParserException e) {
            throw new ContactHandlerException("Failed to parse contact xml", e);
        } catch (IOException e) {
            throw new ContactHandlerException("Failed to parse contact xml", e);
        }

        ArrayList<LegacyContact.ContactOperation> operations = contact.mOperations;

        if(operation.equals("create")) {
            
            // The first operation is taken to be the People row. Removing it leaves the list
            // holding only dependent rows, and those need the id this insert returns.
            LegacyContact.ContactOperation people = operations.remove(0);
            s_logger.debug("INSERTING into " + people.mTargetUri);
            Uri newUri = mContentResolver.insert(people.mTargetUri, people.mCv);
            // The new id is the last path segment of the returned URI; for example, a URI ending
            // in /42 gives 42.
            long newId = Long.parseLong(newUri.getLastPathSegment());

            // Keep the local ID in the parent contact object
            contact.mLocalContactId = String.valueOf(newId);

            for(LegacyContact.ContactOperation contactOp : operations) {
                // Target URIs are compared by their string form. Group membership and photo rows
                // go through the People helper methods, which take the new id or URI directly.
                // Every other row gets its person column set to the new id and is inserted into
                // its own table.
                if(contactOp.mTargetUri.toString().equals(GroupMembership.CONTENT_URI.toString())) {
                    People.addToGroup(mContentResolver, newId, contactOp.mCv.getAsLong(GroupMembership.GROUP_ID));
                } else if(contactOp.mTargetUri.toString().equals(Photos.CONTENT_URI.toString())) {
                    People.setPhotoData(mContentResolver, newUri, contactOp.mCv.getAsByteArray(Photos.DATA));
                } else {
                    contactOp.mCv.put("person", newId);                    
                    mContentResolver.insert(contactOp.mTargetUri, contactOp.mCv);
                }
            }    
            
        } else if(operation.equals("update")) {
            
            /*
             * Collect the contact data we have on the device
             */
            HashMap<Uri, ArrayList<Long>> deviceContactData = new HashMap<Uri, ArrayList<Long>>();
            // Must run before any operation is applied, so the snapshot reflects the device state
            // the server's update is compared against.
            getAllDataForContact(contact.mLocalContactId, deviceContactData);
            
            /*
             * Handle update and insert operation
             */
            for(LegacyContact.ContactOperation contactOp : operations) {

                // An mId of -1 marks a row that has no device id; such a row is inserted rather
                // than updated.
                long dataId = contactOp.mId;
                Uri contentUri = contactOp.mTargetUri;
                ContentValues cv = contactOp.mCv;
                
                // The People row is updated in place at the contact's own URI, and its mId is not
                // used.
                if(contentUri.toString().equals(People.CONTENT_URI.toString())) {
                    Uri contactUri = ContentUris.withAppendedId(contentUri, Long.parseLong(contact.mLocalContactId));
                    mContentResolver.update(contactUri, cv, null, null);                  
                }
                else if(contentUri.toString().equals(Photos.CONTENT_URI.toString())) {
                    s_logger.debug("UPDATING [UPDATE] Setting Photo");
                    Uri contactUri = ContentUris.withAppendedId(People.CONTENT_URI, Long.parseLong(contact.mLocalContactId));
                    People.setPhotoData(mContentResolver, contactUri, cv.getAsByteArray(Photos.DATA));
                }
                else if(contentUri.toString().equals(GroupMembership.CONTENT_URI.toString())){
                    s_logger.debug("UPDATING [INSERT] Insert GroupMembership");
                    // A membership change is done as insert-then-delete. The new row is inserted
                    // first, and the old row named by dataId is removed only when the insert
                    // returned a URI, so a failed insert leaves the old membership in place.
                    cv.put("person", contact.mLocalContactId);
                    Uri newUri = mContentResolver.insert(GroupMembership.CONTENT_URI, cv);
                    if(newUri != null){
                        s_logger.debug("UPDATING [DELETE] Delete GroupMembership");
                        Uri deleteUri = ContentUris.withAppendedId(GroupMembership.CONTENT_URI, dataId);                    
                        mContentResolver.delete(deleteUri, null, null);
                    }
                }
                else {
                    if(dataId != -1) {
                        s_logger.debug("UPDATING [UPDATE] DataId = " + dataId + ", ContentUri = " + contentUri.toString());
    
                        Uri updateUri = ContentUris.withAppendedId(contentUri, dataId);
                        mContentResolver.update(updateUri, contactOp.mCv, null, null);
    
                        ArrayList<Long> dataList = deviceContactData.get(contentUri);
                        if(dataList != null) {
                            s_logger.debug("UPDATING [UPDATE] Removing DataId = " + dataId + " from the list");
                            // Boxing with Long.valueOf selects ArrayList.remove(Object) rather
                            // than removal by index. Dropping the id from the snapshot stops the
                            // pruning pass below from deleting this row.
                            dataList.remove(Long.valueOf(dataId));
                        }
                    }
                    else {
                        s_logger.debug("UPDATING [INSERT] DataId = " + dataId + ", ContentUri = " + contentUri.toString());

                        // Keep the ContactId
                        cv.put("person", contact.mLocalContactId);
                        // Newly inserted rows never enter the snapshot, so the pruning pass cannot
                        // delete them.
                        Uri result = mContentResolver.insert(contentUri, cv);                        
                        long newDataId = ContentUris.parseId(result);
                    }
                }
            }
            
            /*
             * Handle remove operation
             */
            Iterator<Map.Entry<Uri, ArrayList<Long>>> it = deviceContactData.entrySet().iterator();
            // Any ids still here were on the device but not named by an update operation, so each
            // is deleted from its table. Only phones, organizations and contact methods are in the
            // snapshot, so group memberships and photos are never pruned here.
            while (it.hasNext()) {
                Map.Entry<Uri, ArrayList<Long>> pairs = it.next();
                Uri contentUri = pairs.getKey();
                ArrayList<Long> list = pairs.getValue();
                
                for(Long dataId : list) {
                    s_logger.debug("UPDATING [DELETE] DataId = " + dataId + ", ContentUri = " + contentUri.toString());

                    Uri deleteUri = ContentUris.withAppendedId(contentUri, dataId);
                    mContentResolver.delete(deleteUri, null, null);
                }
            }
        } else if(operation.equals("delete")) {            
            // Removes the People row by _id, with the id passed as a bound selection argument.
            mContentResolver.delete(People.CONTENT_URI, "_id=?", new String[] { contact.mLocalContactId });
            s_logger.debug("[DELETE] RawContactId[" + contact.mLocalContactId + "]");
        } else {
            throw new ContactHandlerException("INVALID OPERATION: " + operation);
        }
        
        s_logger.debug("SourceId: " + contact.mSourceId);
        s_logger.debug("MasterId: " + contact.mLocalContactId);
        // Reached only when no exception was thrown, so the status is always SUCCESS. For create,
        // the local id is the one just assigned by the insert.
        return new SyncSummary.Ack(contact.mLocalContactId, contact.mSourceId, "contact", "SUCCESS", operation, ""); 
    }

    /*
     * Needed to properly handle UPDATE. Collects the ids of the contact's phone, organization and contact method
     * rows, so that rows not updated by the sync can be removed afterwards.
     */
    private void getAllDataForContact(String rawContactId, HashMap<Uri, ArrayList<Long>> deviceContactData) {
        // Only _id is needed because the snapshot records row ids, and the same one-column
        // projection works for all three tables.
        String[] maskDataProjection =
        {
            Contacts.Phones._ID
        };
        
        // Loop through the phone numbers
        String[] selectionArgs = new String[] { rawContactId };
        Cursor cursor = mContentResolver.query(Contacts.Phones.CONTENT_URI, maskDataProjection, "person = ?", selectionArgs, null);
        
        // A table with no rows for this contact gets no map entry, which the update loop handles
        // by checking for a null list.
        if(cursor.getCount() > 0) {
            ArrayList<Long> dataIds = new ArrayList<Long>();
            
            while(cursor.moveToNext()) {
                dataIds.add(cursor.getLong(0));
            }
            
            deviceContactData.put(Contacts.Phones.CONTENT_URI, dataIds);
        }
        cursor.close();
        
        cursor = mContentResolver.query(Contacts.Organizations.CONTENT_URI, maskDataProjection, "person = ?", selectionArgs, null);
        
        if(cursor.getCount() > 0) {
            ArrayList<Long> dataIds = new ArrayList<Long>();
            
            while(cursor.moveToNext()) {
                dataIds.add(cursor.getLong(0));
            }
            
            deviceContactData.put(Contacts.Organizations.CONTENT_URI, dataIds);
        }
        cursor.close();
        
        cursor = mContentResolver.query(Contacts.ContactMethods.CONTENT_URI, maskDataProjection, "person = ?", selectionArgs, null);
        
        if(cursor.getCount() > 0) {
            ArrayList<Long> dataIds = new ArrayList<Long>();
            
            while(cursor.moveToNext()) {
                dataIds.add(cursor.getLong(0));
            }
            
            deviceContactData.put(Contacts.ContactMethods.CONTENT_URI, dataIds);
        }    
        cursor.close();
    }
    
    /**
     * Joins ids into a comma-separated string: for example, [3, 7] builds "3,7," and deleting the
     * last character leaves "3,7". The list must be non-empty, because on an empty buffer
     * deleteCharAt(-1) throws.
     */
    private String transformListToWhereString(ArrayList<Long> list) {
        StringBuilder buffer = new StringBuilder();
        for (Long dataId : list) {
            buffer.append(dataId + ",");
        }
        
        buffer.deleteCharAt(buffer.length() -1);
        
        return buffer.toString();
    }
}
