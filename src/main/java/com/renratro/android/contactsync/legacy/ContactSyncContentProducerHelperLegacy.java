/*
 * Serializes contacts and groups from the legacy Contacts provider into XML fragments written
 * straight to a caller's OutputStream. writeGroup reads one group row and emits a single
 * self-closing group element. writeContact queries the person row and each kind of child row
 * filtered by the person id, then emits a contact element that wraps one child element per row.
 * The private query interfaces pair each projection with fixed column indexes, so every reader
 * depends on the projection order. Nothing is buffered or shared between calls; each method opens
 * its own cursors and closes them before returning.
 */
package com.renratro.android.contactsync.legacy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.GroupMembership;
import android.provider.Contacts.Groups;
import android.provider.Contacts.Organizations;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.provider.Contacts.Photos;

import com.renratro.android.net.ProtocolConstants;
import com.renratro.android.util.Base64Util;
import com.renratro.android.util.XmlEncoder;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Holds only static methods; implementing ProtocolConstants brings those constants into scope
 * without qualification.
 */
public class ContactSyncContentProducerHelperLegacy implements ProtocolConstants {
    private static final Logger s_logger = LoggerFactory.getLogger(ContactSyncContentProducerHelperLegacy.class);
    
    /**
     * Expects groupId to name an existing group, because the columns are read from the first row
     * of a query addressed to that single id.
     */
    public static void writeGroup(ContentResolver contentResolver, Long groupId, OutputStream os) throws IOException {
        
        // Get the group
        Uri groupUri = ContentUris.withAppendedId(Groups.CONTENT_URI, groupId);
        // The query is addressed by the group's own URI, so at most one row comes back;
        // moveToFirst positions the cursor on it before any column is read.
        Cursor groupCursor = contentResolver.query(groupUri, GroupsQuery.GROUPS_PROJECTION, null, null, null);
        groupCursor.moveToFirst();
        
        try {
            String title = groupCursor.getString(GroupsQuery.GROUPS_NAME_COLUMN);
            String notes = groupCursor.getString(GroupsQuery.GROUPS_NOTES_COLUMN);
            
            // The whole element is built as one string. Title and notes pass through
            // XmlEncoder.encode before being placed inside the quoted attributes, while the id
            // comes from the numeric parameter and is written as is.
            String xmlStr = "<group xmlns=\"http://group.android.sync.ama.renratro.com\" id=\"" + groupId + "\" title=\"" + XmlEncoder.encode(title) + "\" "
            + "notes=\"" + XmlEncoder.encode(notes) + "\"/>";
            
            // getBytes() with no argument uses the platform default charset, so non-ASCII text
            // reaches the stream in that encoding.
            os.write(xmlStr.getBytes()); 
            
        } finally {
            groupCursor.close();
        }
    }

    /**
     * Emits one contact element for rawContactId, with source-id set to that id. It contains
     * person, phone, contact-method, organization, group and photo children, always in that order.
     * A contact with no rows of some kind simply has no children of that kind, and the opening and
     * closing tags are written even when every cursor is empty.
     */
    public static void writeContact(ContentResolver contentResolver, Long rawContactId, OutputStream os) throws IOException {
        
        // Get the raw contact
        Uri personUri = ContentUris.withAppendedId(People.CONTENT_URI, rawContactId);
        // All six cursors are opened before the try block so the finally clause can close every
        // one of them. The child queries select rows whose person column equals the raw id, which
        // is concatenated into the selection string.
        Cursor peopleCursor = contentResolver.query(personUri, PeopleQuery.PEOPLE_PROJECTION, null, null, null);
        Cursor phoneCursor = contentResolver.query(Phones.CONTENT_URI, PhoneQuery.PHONE_PROJECTION, "person=" + rawContactId, null, null);
        Cursor contactMethodCursor = contentResolver.query(ContactMethods.CONTENT_URI, ContactMethodsQuery.CONTACT_METHOD_PROJECTION, "person=" + rawContactId, null, null);
        Cursor organizationCursor = contentResolver.query(Organizations.CONTENT_URI, OrganizationsQuery.ORGANIZATION_PROJECTION, "person=" + rawContactId, null, null);
        Cursor groupMembershipCursor = contentResolver.query(GroupMembership.CONTENT_URI, GroupMembershipQuery.GROUPMEMBERSHIP_PROJECTION, "person=" + rawContactId, null, null);
        Cursor photoCursor = contentResolver.query(Photos.CONTENT_URI, PhotosQuery.PHOTO_PROJECTION, "person=" + rawContactId, null, null);
        
        try {
            String personStartTagStr = "<contact xmlns=\"http://contact.legacy.android.sync.ama.renratro.com\" source-id=\"" + rawContactId + "\">";
            os.write(personStartTagStr.getBytes());

            // Write out this person's person row
            while (peopleCursor.moveToNext()) {
                String displayName = peopleCursor.getString(PeopleQuery.PEOPLE_DISPLAY_NAME_COLUMN);
                String name = peopleCursor.getString(PeopleQuery.PEOPLE_NAME_COLUMN);
                String notes = peopleCursor.getString(PeopleQuery.PEOPLE_NOTES_COLUMN);
                
                // Attributes are written one at a time, each followed by a space, and null text
                // columns are left out rather than written empty. For example, a row with only a
                // display name of Ann and id 7 yields <person id="7" display-name="Ann" />.
                String peopleStartTagStr = "<person ";
                os.write(peopleStartTagStr.getBytes());
                String id = "id=\"" + rawContactId + "\" ";
                os.write(id.getBytes());
                
                if(displayName != null) {
                    os.write(("display-name=\"" + XmlEncoder.encode(displayName) + "\" ").getBytes());
                }
                if(name != null) {
                    os.write(("name=\"" + XmlEncoder.encode(name) + "\" ").getBytes());
                }
                if(notes != null) {
                    os.write(("notes=\"" + XmlEncoder.encode(notes) + "\" ").getBytes());
                }

                final String peopleEndTagStr = "/>";
                os.write(peopleEndTagStr.getBytes());
            } // while
            
            // Write out this person's phone rows
            while (phoneCursor.moveToNext()) {
                int id = phoneCursor.getInt(PhoneQuery.PHONES_ID_COLUMN);
                boolean isPrimary = phoneCursor.getInt(PhoneQuery.PHONE_IS_PRIMARY_COLUMN) == 1; // (1=true; 0=false)
                String value = phoneCursor.getString(PhoneQuery.PHONES_NUMBER_COLUMN);
                int type = phoneCursor.getInt(PhoneQuery.PHONES_TYPE_COLUMN);
                String label = phoneCursor.getString(PhoneQuery.PHONES_LABEL_COLUMN);

                final String phoneStartTagStr = "<phone ";
                os.write(phoneStartTagStr.getBytes());
                os.write(("id=\"" + id + "\" ").getBytes());
                // isPrimary is concatenated as a Java boolean, so the attribute holds the literal
                // text true or false; any stored value other than 1 reads as false.
                os.write(("is-primary=\"" + isPrimary + "\" ").getBytes());
                if(value != null) {
                    os.write(("number=\"" + XmlEncoder.encode(value) + "\" ").getBytes());
                }
                // The numeric columns id and type are always written and are not escaped; only the
                // text columns number and label are optional.
                os.write(("type=\"" + type + "\" ").getBytes());
                if(label != null) {
                    os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                }
                final String phoneEndTagStr = "/>";
                os.write(phoneEndTagStr.getBytes());
            }

            // Write out this person's ContactMethod rows
            while (contactMethodCursor.moveToNext()) {
                int id = contactMethodCursor.getInt(ContactMethodsQuery.CONTACT_METHOD_ID_COLUMN);
                boolean isPrimary = contactMethodCursor.getInt(ContactMethodsQuery.CONTACT_METHOD_IS_PRIMARY_COLUMN) == 1; // (1=true; 0=false)
                String value = contactMethodCursor.getString(ContactMethodsQuery.CONTACT_METHOD_DATA_COLUMN);
                int kind = contactMethodCursor.getInt(ContactMethodsQuery.CONTACT_METHOD_KIND_COLUMN);
                int type = contactMethodCursor.getInt(ContactMethodsQuery.CONTACT_METHOD_TYPE_COLUMN);
                String label = contactMethodCursor.getString(ContactMethodsQuery.CONTACT_METHOD_LABEL_COLUMN);
                String auxData = contactMethodCursor.getString(ContactMethodsQuery.CONTACT_METHOD_AUX_DATA_COLUMN);
                
                // Skip creating XML fragment if we don't have account data
                if (value != null) {
                    // A row whose data column is null produces no element at all, unlike the phone
                    // loop, which keeps the element and only leaves out the number attribute.
                    final String contactMethodStartTagStr = "<contact-method ";
                    os.write(contactMethodStartTagStr.getBytes());
                    os.write(("id=\"" + id + "\" ").getBytes());
                    os.write(("data=\"" + XmlEncoder.encode(value) + "\" ").getBytes());
                    os.write(("is-primary=\"" + isPrimary + "\" ").getBytes());
                    os.write(("type=\"" + type + "\" ").getBytes());
                    os.write(("kind=\"" + kind + "\" ").getBytes());
                    if(label != null) {
                        os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                    }
                    // aux-data is emitted only for rows of kind Contacts.KIND_IM that have a
                    // non-null value; for every other kind the column is read and then dropped.
                    if(Contacts.KIND_IM == kind && auxData != null) {
                        os.write(("aux-data=\"" + XmlEncoder.encode(auxData) + "\" ").getBytes());
                    }
                    final String contactMethodEndTagStr = "/>";
                    os.write(contactMethodEndTagStr.getBytes());
                }
            }
            
            // Organization rows follow the phone pattern: every row produces an element, and
            // company, label and title are left out when null.
            while (organizationCursor.moveToNext()) {
                int id = organizationCursor.getInt(OrganizationsQuery.ORGANIZATIONS_ID_COLUMN);
                String company = organizationCursor.getString(OrganizationsQuery.ORGANIZATIONS_COMPANY_COLUMN);
                int type = organizationCursor.getInt(OrganizationsQuery.ORGANIZATIONS_TYPE_COLUMN);
                String label = organizationCursor.getString(OrganizationsQuery.ORGANIZATIONS_LABEL_COLUMN);
                String title = organizationCursor.getString(OrganizationsQuery.ORGANIZATIONS_TITLE_COLUMN);
                boolean isPrimary = organizationCursor.getInt(OrganizationsQuery.ORGANIZATIONS_IS_PRIMARY_COLUMN) == 1; // (1=true; 0=false)

                final String organizationStartTagStr = "<organization ";
                os.write(organizationStartTagStr.getBytes());
                os.write(("id=\"" + id + "\" ").getBytes());
                os.write(("is-primary=\"" + isPrimary + "\" ").getBytes());
                if(company != null) {
                    os.write(("company=\"" + XmlEncoder.encode(company) + "\" ").getBytes());
                }
                os.write(("type=\"" + type + "\" ").getBytes());
                if(label != null) {
                    os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                }
                if(title != null) {
                    os.write(("title=\"" + XmlEncoder.encode(title) + "\" ").getBytes());
                }
                final String organizationEndTagStr = "/>";
                os.write(organizationEndTagStr.getBytes());
            }
            
            // Each membership row produces a group element whose id attribute holds the group's
            // id, not the membership row's id, so it matches the id that writeGroup writes for
            // that group.
            while (groupMembershipCursor.moveToNext()) {
                int id = groupMembershipCursor.getInt(GroupMembershipQuery.GROUPMEMBERSHIP_ID_COLUMN);
                int groupId = groupMembershipCursor.getInt(GroupMembershipQuery.GROUPMEMBERSHIP_GROUP_ID_COLUMN);
                
                final String groupMembershipStartTagStr = "<group ";
                os.write(groupMembershipStartTagStr.getBytes());
                os.write(("id=\"" + groupId + "\" ").getBytes());
                final String groupMembershipEndTagStr = "/>";
                os.write(groupMembershipEndTagStr.getBytes());
            }
            
            while (photoCursor.moveToNext()) {
                int id = photoCursor.getInt(PhotosQuery.PHOTO_ID_COLUMN);
                // The blob is Base64-encoded because an XML attribute can only carry text. A row
                // whose encoded data comes back null is skipped, and the encoded text is written
                // without XmlEncoder.
                String data = Base64Util.encode(photoCursor.getBlob(PhotosQuery.PHOTO_DATA_COLUMN));
                
                if(data != null) {
                    final String photoStartTagStr = "<photo ";
                    os.write(photoStartTagStr.getBytes());
                    os.write(("id=\"" + id + "\" ").getBytes());
                    os.write(("data=\"" + data + "\" ").getBytes());
                    final String photoEndTagStr = "/>";
                    os.write(photoEndTagStr.getBytes());
                }
            }

            // This balances the start tag written before the loops, which is why every child
            // element must stay self-closing.
            final String personEndTagStr = "</contact>";
            os.write(personEndTagStr.getBytes());

        } finally {
            // Runs whether the writes finish or throw IOException, so all six cursors are released
            // either way.
            peopleCursor.close();
            phoneCursor.close();
            contactMethodCursor.close();
            organizationCursor.close();
            groupMembershipCursor.close();
            photoCursor.close();
        }
    }
    
    /**
     * Each index below is a position in PEOPLE_PROJECTION. Adding or reordering projection entries
     * means updating the matching constants, or getString will read the wrong column.
     */
    private interface PeopleQuery {
        final String[] PEOPLE_PROJECTION = new String[] {
                People.DISPLAY_NAME,
                People.NAME,
                People.PHONETIC_NAME,
                People.NOTES,
                People.IM_ACCOUNT,
                People.IM_HANDLE,
                People.IM_PROTOCOL,
        };

        final int PEOPLE_DISPLAY_NAME_COLUMN = 0;
        final int PEOPLE_NAME_COLUMN = 1;
        final int PEOPLE_PHONETIC_NAME_COLUMN = 2;
        final int PEOPLE_NOTES_COLUMN = 3;
        final int PEOPLE_IM_ACCOUNT_COLUMN = 4;
        final int PEOPLE_IM_HANDLE_COLUMN = 5;
        final int PEOPLE_IM_PROTOCOL_COLUMN = 6;
    }
    
    /**
     * Indexes follow PHONE_PROJECTION order, so number is index 3, after label, which is not the
     * order the writer reads them in.
     */
    private interface PhoneQuery {
        final String[] PHONE_PROJECTION = new String[] {
                Phones._ID,
                Phones.TYPE,
                Phones.LABEL,
                Phones.NUMBER,
                Phones.ISPRIMARY,
        };

        final int PHONES_ID_COLUMN = 0;
        final int PHONES_TYPE_COLUMN = 1;
        final int PHONES_LABEL_COLUMN = 2;
        final int PHONES_NUMBER_COLUMN = 3;
        final int PHONE_IS_PRIMARY_COLUMN = 4;
    }
    
    /**
     * Seven indexes follow CONTACT_METHOD_PROJECTION order and must be changed together with it.
     */
    private interface ContactMethodsQuery {
        final String[] CONTACT_METHOD_PROJECTION = new String[] {
                ContactMethods._ID,
                ContactMethods.KIND,
                ContactMethods.TYPE,
                ContactMethods.LABEL,
                ContactMethods.DATA,
                ContactMethods.AUX_DATA,
                ContactMethods.ISPRIMARY,
        };

        final int CONTACT_METHOD_ID_COLUMN = 0;
        final int CONTACT_METHOD_KIND_COLUMN = 1;
        final int CONTACT_METHOD_TYPE_COLUMN = 2;
        final int CONTACT_METHOD_LABEL_COLUMN = 3;
        final int CONTACT_METHOD_DATA_COLUMN = 4;
        final int CONTACT_METHOD_AUX_DATA_COLUMN = 5;
        final int CONTACT_METHOD_IS_PRIMARY_COLUMN = 6;
    }

    /**
     * Indexes follow ORGANIZATION_PROJECTION order, with the primary flag last at index 5.
     */
    private interface OrganizationsQuery {
        final String[] ORGANIZATION_PROJECTION = new String[] {
                Organizations._ID,
                Organizations.COMPANY,
                Organizations.TYPE,
                Organizations.LABEL,
                Organizations.TITLE,
                Organizations.ISPRIMARY,
        };

        final int ORGANIZATIONS_ID_COLUMN = 0;
        final int ORGANIZATIONS_COMPANY_COLUMN = 1;
        final int ORGANIZATIONS_TYPE_COLUMN = 2;
        final int ORGANIZATIONS_LABEL_COLUMN = 3;
        final int ORGANIZATIONS_TITLE_COLUMN = 4;
        final int ORGANIZATIONS_IS_PRIMARY_COLUMN = 5;
    }

    /**
     * Only the row id and the group id are projected; the writer reads just these two columns.
     */
    private interface GroupMembershipQuery {
        final String[] GROUPMEMBERSHIP_PROJECTION = new String[] {
                GroupMembership._ID,
                GroupMembership.GROUP_ID,
        };

        final int GROUPMEMBERSHIP_ID_COLUMN = 0;
        final int GROUPMEMBERSHIP_GROUP_ID_COLUMN = 1;
    }

    /**
     * Indexes follow GROUPS_PROJECTION; writeGroup reads name and notes, and the id comes from its
     * parameter.
     */
    private interface GroupsQuery {
        final String[] GROUPS_PROJECTION = new String[] {
                Groups._ID,
                Groups.NAME,
                Groups.NOTES,
        };

        final int GROUPS_ID_COLUMN = 0;
        final int GROUPS_NAME_COLUMN = 1;
        final int GROUPS_NOTES_COLUMN = 2;
    }
    
    /**
     * The photo blob is at index 1, after the row id.
     */
    private interface PhotosQuery {
        final String[] PHOTO_PROJECTION = new String[] {
                Photos._ID,
                Photos.DATA,
        };

        final int PHOTO_ID_COLUMN = 0;
        final int PHOTO_DATA_COLUMN = 1;
    }
}
