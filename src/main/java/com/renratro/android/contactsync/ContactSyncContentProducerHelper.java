/*
 * Turns Android contact data into XML and writes it to a stream the caller supplies; the caller
 * keeps the stream, which is flushed or written but never closed here. writeGroup reads one group
 * row through the ContentResolver and emits a standalone document through an XmlPullParser
 * serializer. writeContact reads every entity row of one raw contact and builds the XML by hand:
 * one contact element, with one self-closing child per recognised data row, text escaped by
 * XmlEncoder and photo bytes by Base64Util. Each method checks Thread.interrupted and throws
 * SyncCancelledException to stop a sync, and closes its cursor in a finally block. The two methods
 * share only the logger and may be called in any order.
 */
package com.renratro.android.contactsync;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.renratro.android.sync.exceptions.SyncCancelledException;
import com.renratro.android.util.Base64Util;
import com.renratro.android.util.XmlEncoder;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ContactSyncContentProducerHelper
{

    /**
     * Shared by both static methods; each debug call is wrapped in isDebugEnabled so the string
     * concatenation costs nothing when debug output is off.
     */
    private static final Logger s_logger = LoggerFactory.getLogger(ContactSyncContentProducerHelper.class);

    /**
     * Queries the Groups row for groupId with the title and notes columns, then writes one group
     * element inside its own XML document. Nothing is written if the serializer cannot be created,
     * if the cursor has no rows, or if the first row's title is null.
     */
    public static void writeGroup(Context context, Long groupId, OutputStream os) throws IOException,
            SyncCancelledException
    {
        // The Long is unboxed for withAppendedId, so a null groupId throws NullPointerException
        // here. An id of 7 gives the Groups content URI followed by "/7".
        Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, groupId);
        if (s_logger.isDebugEnabled())
            s_logger.debug("GrouptId: " + groupId);

        // s stays null when the factory fails; the error is logged and not rethrown, so the caller
        // sees a normal return with an empty stream.
        XmlSerializer s = null;
        try
        {
            s = XmlPullParserFactory.newInstance().newSerializer();
        }
        catch (XmlPullParserException e)
        {
            s_logger.error("Failed to initialize xmlserializer", e);
        }

        if (s != null)
        {

            // The projection order fixes the column indices used below: 0 is title and 1 is notes.
            Cursor c = context.getContentResolver().query(
                    uri,
                    new String[] { "title", "notes" }, null,
                    null,
                    null);

            // Binds the serializer to the caller's stream in UTF-8, matching the encoding named in
            // startDocument.
            s.setOutput(os, "UTF-8");
            try
            {
                // only the first row is written
                while (c.moveToNext())
                {
                    // A null title ends the method with no output, because the return below still
                    // runs after this block.
                    if (!c.isNull(0))
                    {

                        // Thread.interrupted clears the interrupt flag as it reads it, so the
                        // cancellation is reported only through this exception. The check runs
                        // only when the first row has a title.
                        if (Thread.interrupted())
                            throw new SyncCancelledException("Sync cancelled");

                        // Passing true as standalone puts standalone="yes" in the XML declaration.
                        // writeContact writes no declaration at all.
                        s.startDocument("UTF-8", true);
                        s.startTag("http://group.android.sync.ama.renratro.com",
                                "group");
                        // The group-id attribute comes from the parameter, not from the cursor,
                        // which does not select the id column.
                        s.attribute(null, "group-id",
                                Long.toString(groupId));
                        s.attribute(null, "title", c.getString(0));
                        // Title is always present on this path, and notes is left out when null.
                        if (!c.isNull(1))
                            s.attribute(null, "notes", c.getString(1));

                        s.endTag("http://group.android.sync.ama.renratro.com", "group");
                        s.endDocument();
                        // Flushing pushes the serializer's buffered output into os before the
                        // method returns; without it, bytes could stay in the serializer and never
                        // reach the stream.
                        s.flush();
                    }
                    // Sits inside the loop, so the loop stops after the first row whether or not
                    // an element was written.
                    return;
                }
            }
            finally
            {
                // Runs on every exit, including the SyncCancelledException path and IOExceptions
                // from the stream.
                c.close();
            }
        }
    }

    /**
     * Writes one contact element whose children come from the raw contact's entity rows. Each
     * child is chosen by the row's mimetype and carries the row's data-id plus attributes read
     * from the generic data columns. Rows with an unknown mimetype are skipped.
     */
    public static void writeContact(Context context, Long rawContactId, OutputStream os) throws IOException,
            SyncCancelledException
    {
        // Cancellation is checked once, before the query. Rows are not checked again, so once
        // started, a contact is written to the end.
        if (Thread.interrupted())
            throw new SyncCancelledException("Sync cancelled");

        Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
        // The entity sub-path returns one row per data item joined with the raw contact's own
        // columns, so the account columns repeat on every row.
        Uri entUri = Uri.withAppendedPath(uri, "entity");

        if (s_logger.isDebugEnabled())
        {
            s_logger.debug("RawContactId: " + rawContactId);
            s_logger.debug("EntityUri: " + entUri);
        }

        // Index map for the reads below: 0 data_id, 1 version, 2 mimetype, 3 to 17 data1 to data15
        // (data n sits at index n + 2), 18 account_type, 19 account_name. For example, data15 is
        // at 15 + 2 = 17, the index the photo branch reads.
        Cursor c = context.getContentResolver().query(
                entUri,
                new String[] { "data_id",
                        "version",
                        "mimetype",
                        "data1", // generic
                        "data2", // generic
                        "data3", // generic
                        "data4", // generic
                        "data5", // generic
                        "data6", // generic
                        "data7", // generic
                        "data8", // generic
                        "data9", // generic
                        "data10", // generic
                        "data11", // generic
                        "data12", // generic
                        "data13", // generic
                        "data14", // generic
                        "data15", // generic
                        "account_type",
                        "account_name"
                },
                null, null, null);

        try
        {
            // An empty cursor takes the else branch, so the output becomes a bare element such as
            // <contact xmlns="..." raw-contact-id="42"></contact>.
            if (c.moveToFirst())
            {
                // Account values are read from the first row only. Both must be non-null for
                // either attribute to be written.
                String accountType = c.getString(18);
                String accountName = c.getString(19);
                if (accountType != null && accountName != null)
                {
                    // The opening tag is built by string concatenation, with the account values
                    // escaped through XmlEncoder. getBytes uses the platform default charset, and
                    // no XML declaration is written.
                    os
                            .write(("<contact xmlns=\"http://contact.android.sync.ama.renratro.com\" raw-contact-id=\"" + rawContactId + "\" account-type=\"" + XmlEncoder.encode(accountType) + "\" account-name=\"" + XmlEncoder.encode(accountName) + "\">")
                                    .getBytes());
                }
                else
                {
                    os
                            .write(("<contact xmlns=\"http://contact.android.sync.ama.renratro.com\" raw-contact-id=\"" + rawContactId + "\">")
                                    .getBytes());
                }

                // A do-while loop is needed because moveToFirst has already placed the cursor on
                // the first row; a plain while (moveToNext) loop would skip that row.
                do
                {
                    Long dataId = c.getLong(0);
                    if (s_logger.isDebugEnabled())
                        s_logger.debug("DataId: " + dataId);

                    if (dataId != null)
                    {
                        // The mimetype selects the element. A null mimetype, or one that matches
                        // no branch, writes nothing for that row.
                        String mimetype = c.getString(2);
                        if (s_logger.isDebugEnabled())
                            s_logger.debug("MimeType: " + mimetype);

                        if (mimetype != null)
                        {
                            if (mimetype.equals("vnd.android.cursor.item/email_v2"))
                            {
                                String address = c.getString(3);
                                int type = c.getInt(4);
                                String label = c.getString(5);
                                if (address != null)
                                {
                                    os.write(("<email ").getBytes());
                                    os.write(("data-id=\"" + dataId + "\" ").getBytes());
                                    os.write(("address=\"" + XmlEncoder.encode(address) + "\" ").getBytes());
                                    os.write(("type=\"" + type + "\" ").getBytes());
                                    if (label != null)
                                        os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                                    os.write("/>".getBytes());
                                }
                            }
                            else if (mimetype.equals("vnd.android.cursor.item/contact_event"))
                            {
                                // Same column layout as email, but the event element is not gated
                                // on a value: start-date is always passed to XmlEncoder and
                                // written.
                                String startDate = c.getString(3);
                                int type = c.getInt(4);
                                String label = c.getString(5);

                                os.write(("<event ").getBytes());
                                os.write(("data-id=\"" + dataId + "\" ").getBytes());
                                os.write(("start-date=\"" + XmlEncoder.encode(startDate) + "\" ").getBytes());
                                os.write(("type=\"" + type + "\" ").getBytes());
                                if (label != null)
                                    os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                                os.write("/>".getBytes());
                            }
                            else if (mimetype.equals("vnd.android.cursor.item/group_membership"))
                            {
                                // data1 of a membership row holds a group row id, the same kind of
                                // id that writeGroup receives. The element is always written.
                                Long groupId = c.getLong(3);

                                os.write(("<group ").getBytes());
                                os.write(("data-id=\"" + dataId + "\" ").getBytes());
                                os.write(("group-id=\"" + groupId + "\" ").getBytes());
                                os.write("/>".getBytes());
                            }
                            else if (mimetype.equals("vnd.android.cursor.item/im"))
                            {
                                // The address comes from data1, the type from data2 and the label
                                // from data3; the protocol comes from data5 at index 7 and the
                                // custom protocol from data6 at index 8.
                                String data = c.getString(3);
                                int type = c.getInt(4);
                                String label = c.getString(5);
                                String protocol = c.getString(7);
                                String customProtocol = c.getString(8);

                                if (data != null)
                                {
                                    os.write(("<im ").getBytes());
                                    os.write(("data-id=\"" + dataId + "\" ").getBytes());
                                    os.write(("address=\"" + XmlEncoder.encode(data) + "\" ").getBytes());
                                    os.write(("type=\"" + type + "\" ").getBytes());
                                    if (label != null)
                                        os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());

                                    // Unlike the other text attributes, protocol is written
                                    // without XmlEncoder.
                                    if (protocol != null)
                                        os.write(("protocol=\"" + protocol + "\" ").getBytes());

                                    if (customProtocol != null)
                                    {
                                        os.write(("custom-protocol=\"" + XmlEncoder.encode(customProtocol) + "\" ").getBytes());
                                    }

                                    os.write("/>".getBytes());
                                }
                            }
                            else if (mimetype.equals("vnd.android.cursor.item/nickname"))
                            {
                                // Type and label are read only once the value has passed the null
                                // check; a null nickname writes no element.
                                String value = c.getString(3);
                                if (value != null)
                                {
                                    int type = c.getInt(4);
                                    String label = c.getString(5);

                                    os.write(("<nickname ").getBytes());
                                    os.write(("data-id=\"" + dataId + "\" ").getBytes());
                                    os.write(("nickname=\"" + XmlEncoder.encode(value) + "\" ").getBytes());
                                    os.write(("type=\"" + type + "\" ").getBytes());
                                    if (label != null)
                                        os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                                    os.write("/>".getBytes());
                                }
                            }
                            else if (mimetype.equals("vnd.android.cursor.item/note"))
                            {
                                // A note uses only data1, and a null note writes no element.
                                String note = c.getString(3);
                                if (note != null)
                                {

                                    os.write(("<note ").getBytes());
                                    os.write(("data-id=\"" + dataId + "\" ").getBytes());
                                    os.write(("note=\"" + XmlEncoder.encode(note) + "\" ").getBytes());
                                    os.write("/>".getBytes());
                                }
                            }
                            else if (mimetype.equals("vnd.android.cursor.item/organization"))
                            {
                                // Column layout: data1 company, data2 type, data3 label, data4
                                // title, data5 department, data6 job description, data7 symbol,
                                // data8 phonetic name, data9 office location (indices 3 to 11).
                                String company = c.getString(3);
                                int type = c.getInt(4);
                                String label = c.getString(5);
                                String title = c.getString(6);
                                String department = c.getString(7);
                                String jobDescription = c.getString(8);
                                String symbol = c.getString(9);
                                String phoneticName = c.getString(10);
                                String officeLocation = c.getString(11);

                                // Written even when every text field is null; the element then
                                // carries only data-id and type.
                                os.write(("<organization ").getBytes());

                                os.write(("data-id=\"" + dataId + "\" ").getBytes());
                                if (company != null)
                                    os.write(("company-name=\"" + XmlEncoder.encode(company) + "\" ").getBytes());
                                os.write(("type=\"" + type + "\" ").getBytes());
                                if (label != null)
                                    os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                                if (title != null)
                                    os.write(("title=\"" + XmlEncoder.encode(title) + "\" ").getBytes());
                                if (department != null)
                                    os.write(("department=\"" + XmlEncoder.encode(department) + "\" ").getBytes());
                                if (jobDescription != null)
                                    os.write(("job-description=\"" + XmlEncoder.encode(jobDescription) + "\" ").getBytes());
                                if (symbol != null)
                                    os.write(("symbol=\"" + XmlEncoder.encode(symbol) + "\" ").getBytes());
                                if (phoneticName != null)
                                    os.write(("phonetic-name=\"" + XmlEncoder.encode(phoneticName) + "\" ").getBytes());
                                if (officeLocation != null)
                                    os.write(("office-location=\"" + XmlEncoder.encode(officeLocation) + "\" ").getBytes());
                                os.write("/>".getBytes());
                            }
                            else if (mimetype.equals("vnd.android.cursor.item/phone_v2"))
                            {
                                // The number comes from data1, the type from data2 and the label
                                // from data3, and the element is skipped when the number is null.
                                // The number is logged before that check, so null numbers still
                                // appear in the debug output.
                                String number = c.getString(3);
                                int type = c.getInt(4);
                                String label = c.getString(5);

                                if (s_logger.isDebugEnabled())
                                    s_logger.debug("phone: " + number);

                                if (number != null)
                                {
                                    os.write(("<phone ").getBytes());
                                    os.write(("data-id=\"" + dataId + "\" ").getBytes());
                                    os.write(("phonenumber=\"" + XmlEncoder.encode(number) + "\" ").getBytes());
                                    os.write(("type=\"" + type + "\" ").getBytes());
                                    if (label != null)
                                        os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                                    os.write("/>".getBytes());
                                }
                            }
                            else if (mimetype.equals("vnd.android.cursor.item/photo"))
                            {
                                // The photo blob is read from index 17, which is data15. The
                                // element is written only when Base64Util returns a non-null
                                // string, and the encoded text goes into the data attribute
                                // without XmlEncoder.
                                byte[] bytes = c.getBlob(17);

                                String encoded = Base64Util.encode(bytes);

                                if (encoded != null)
                                {

                                    os.write(("<photo ").getBytes());
                                    os.write(("data-id=\"" + dataId + "\" ").getBytes());

                                    os.write(("data=\"" + encoded + "\" ").getBytes());
                                    os.write("/>".getBytes());
                                }
                            }
                            else if (mimetype.equals("vnd.android.cursor.item/relation"))
                            {
                                // The name comes from data1, the type from data2 and the label
                                // from data3, and a null name writes no element.
                                String name = c.getString(3);
                                int type = c.getInt(4);
                                String label = c.getString(5);
                                if (name != null)
                                {
                                    os.write(("<relation ").getBytes());
                                    os.write(("data-id=\"" + dataId + "\" ").getBytes());
                                    os.write(("name=\"" + XmlEncoder.encode(name) + "\" ").getBytes());
                                    os.write(("type=\"" + type + "\" ").getBytes());
                                    if (label != null)
                                        os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                                    os.write("/>".getBytes());
                                }
                            }
                            else if (mimetype.equals("vnd.android.cursor.item/name"))
                            {
                                // Column layout: data1 display name, data2 first name, data3 last
                                // name, data4 prefix, data5 middle name, data6 suffix, data7 to
                                // data9 phonetic first, middle and last names (indices 3 to 11).
                                String displayName = c.getString(3);
                                String firstName = c.getString(4);
                                String lastName = c.getString(5);
                                String prefix = c.getString(6);
                                String middleName = c.getString(7);
                                String suffix = c.getString(8);
                                String phFirstName = c.getString(9);
                                String phMiddleName = c.getString(10);
                                String phLastName = c.getString(11);

                                if (s_logger.isDebugEnabled())
                                {
                                    s_logger.debug("displayName: " + displayName);
                                    s_logger.debug("firstName: " + firstName);
                                    s_logger.debug("lastName: " + lastName);
                                }

                                // The structured-name element is always written with its data-id,
                                // even when every name part is null; each part appears only when
                                // it is non-null.
                                os.write(("<structured-name ").getBytes());
                                os.write(("data-id=\"" + dataId + "\" ").getBytes());
                                if (displayName != null)
                                    os.write(("displayname=\"" + XmlEncoder.encode(displayName) + "\" ").getBytes());
                                if (firstName != null)
                                    os.write(("firstname=\"" + XmlEncoder.encode(firstName) + "\" ").getBytes());
                                if (lastName != null)
                                    os.write(("lastname=\"" + XmlEncoder.encode(lastName) + "\" ").getBytes());
                                if (prefix != null)
                                    os.write(("prefix=\"" + XmlEncoder.encode(prefix) + "\" ").getBytes());
                                if (middleName != null)
                                    os.write(("middlename=\"" + XmlEncoder.encode(middleName) + "\" ").getBytes());
                                if (suffix != null)
                                    os.write(("suffix=\"" + XmlEncoder.encode(suffix) + "\" ").getBytes());
                                if (phFirstName != null)
                                    os.write(("phonetic-firstname=\"" + XmlEncoder.encode(phFirstName) + "\" ").getBytes());
                                if (phMiddleName != null)
                                    os.write(("phonetic-middlename=\"" + XmlEncoder.encode(phMiddleName) + "\" ").getBytes());
                                if (phLastName != null)
                                    os.write(("phonetic-lastname=\"" + XmlEncoder.encode(phLastName) + "\" ").getBytes());
                                os.write("/>".getBytes());
                            }
                            else if (mimetype.equals("vnd.android.cursor.item/postal-address_v2"))
                            {
                                // The values are read out of column order: street is data4 (6),
                                // the PO box data5 (7), the neighbourhood data6 (8), the city
                                // data7 (9), the state data8 (10), the postal code data9 (11) and
                                // the country data10 (12).
                                String address = c.getString(3);
                                int type = c.getInt(4);
                                String label = c.getString(5);
                                String poBox = c.getString(7);
                                String street = c.getString(6);
                                String city = c.getString(9);
                                String state = c.getString(10);
                                String postalCode = c.getString(11);
                                String country = c.getString(12);
                                String neighborhood = c.getString(8);
                                os.write(("<structured-postal ").getBytes());
                                os.write(("data-id=\"" + dataId + "\" ").getBytes());

                                if (address != null)
                                    os.write(("address=\"" + XmlEncoder.encode(address) + "\" ").getBytes());

                                // Attributes follow a fixed order: address, type, label, street,
                                // pobox, neighborhood, city, region, zip, country. state is
                                // written as region and postalCode as zip.
                                os.write(("type=\"" + type + "\" ").getBytes());
                                if (label != null)
                                    os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());

                                if (street != null)
                                    os.write(("street=\"" + XmlEncoder.encode(street) + "\" ").getBytes());
                                if (poBox != null)
                                    os.write(("pobox=\"" + XmlEncoder.encode(poBox) + "\" ").getBytes());
                                if (neighborhood != null)
                                    os.write(("neighborhood=\"" + XmlEncoder.encode(neighborhood) + "\" ").getBytes());
                                if (city != null)
                                    os.write(("city=\"" + XmlEncoder.encode(city) + "\" ").getBytes());
                                if (state != null)
                                    os.write(("region=\"" + XmlEncoder.encode(state) + "\" ").getBytes());
                                if (postalCode != null)
                                    os.write(("zip=\"" + XmlEncoder.encode(postalCode) + "\" ").getBytes());
                                if (country != null)
                                    os.write(("country=\"" + XmlEncoder.encode(country) + "\" ").getBytes());
                                os.write("/>".getBytes());
                            }
                            else if (mimetype.equals("vnd.android.cursor.item/website"))
                            {
                                // The URL comes from data1, the type from data2 and the label from
                                // data3, and the element is skipped when the URL is null.
                                String url = c.getString(3);
                                int type = c.getInt(4);
                                String label = c.getString(5);
                                if (url != null)
                                {
                                    os.write(("<website ").getBytes());
                                    os.write(("data-id=\"" + dataId + "\" ").getBytes());
                                    os.write(("url=\"" + XmlEncoder.encode(url) + "\" ").getBytes());
                                    os.write(("type=\"" + type + "\" ").getBytes());
                                    if (label != null)
                                        os.write(("label=\"" + XmlEncoder.encode(label) + "\" ").getBytes());
                                    os.write("/>".getBytes());
                                }
                            }
                        }
                    }
                } while (c.moveToNext());
            }
            else
            {
                os.write(("<contact xmlns=\"http://contact.android.sync.ama.renratro.com\" raw-contact-id=\"" + rawContactId + "\">")
                        .getBytes());
            }

            // The closing tag follows both the empty branch and the filled branch. If an exception
            // leaves the try block first, it is not written and os ends part-way through a
            // contact.
            os.write("</contact>".getBytes());
        }
        finally
        {
            // Closes the cursor on every exit, including IOExceptions thrown by the stream during
            // the row loop.
            c.close();
        }

    }
}
