package com.renratro.android.contactsync.model;

import com.renratro.android.util.Base64Util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A raw contact as ContactSyncContentProducerHelper.writeContact writes it, with source-id added
 * by the server.
 */
public class RawContact {
    private static final Logger s_logger = LoggerFactory.getLogger(RawContact.class);

    /**
     * Per child element: its name, its mimetype, then pairs of attribute and data column.
     */
    private static final String[][] ELEMENTS = {
            { "email", "vnd.android.cursor.item/email_v2", "address", "data1", "type", "data2", "label", "data3" },
            { "event", "vnd.android.cursor.item/contact_event", "start-date", "data1", "type", "data2", "label", "data3" },
            { "group", "vnd.android.cursor.item/group_membership", "group-id", "data1" },
            { "im", "vnd.android.cursor.item/im", "address", "data1", "type", "data2", "label", "data3",
                    "protocol", "data5", "custom-protocol", "data6" },
            { "nickname", "vnd.android.cursor.item/nickname", "nickname", "data1", "type", "data2", "label", "data3" },
            { "note", "vnd.android.cursor.item/note", "note", "data1" },
            { "organization", "vnd.android.cursor.item/organization", "company-name", "data1", "type", "data2",
                    "label", "data3", "title", "data4", "department", "data5", "job-description", "data6",
                    "symbol", "data7", "phonetic-name", "data8", "office-location", "data9" },
            { "phone", "vnd.android.cursor.item/phone_v2", "phonenumber", "data1", "type", "data2", "label", "data3" },
            { "photo", "vnd.android.cursor.item/photo", "data", "data15" },
            { "relation", "vnd.android.cursor.item/relation", "name", "data1", "type", "data2", "label", "data3" },
            { "structured-name", "vnd.android.cursor.item/name", "displayname", "data1", "firstname", "data2",
                    "lastname", "data3", "prefix", "data4", "middlename", "data5", "suffix", "data6",
                    "phonetic-firstname", "data7", "phonetic-middlename", "data8", "phonetic-lastname", "data9" },
            { "structured-postal", "vnd.android.cursor.item/postal-address_v2", "address", "data1", "type", "data2",
                    "label", "data3", "street", "data4", "pobox", "data5", "neighborhood", "data6", "city", "data7",
                    "region", "data8", "zip", "data9", "country", "data10" },
            { "website", "vnd.android.cursor.item/website", "url", "data1", "type", "data2", "label", "data3" } };

    public String rawContactId;
    public String sourceId;
    public String accountType;
    public String accountName;
    public List<RawContactData> dataList = new ArrayList<RawContactData>();

    /**
     * One data row: its mimetype, its id (null when the element has no data-id) and its columns.
     */
    public static class RawContactData {
        public String mimeType;
        public Long dataId;
        public List<RawContactDataField> dataFieldList = new ArrayList<RawContactDataField>();

        /**
         * One column of a data row: a column name such as data1, and its value.
         */
        public static class RawContactDataField {
            public String type;
            public Object data;

            public RawContactDataField(String type, Object data) {
                this.type = type;
                this.data = data;
            }
        }
    }

    /**
     * The first tag must be <contact>, and each child must be one of the empty elements that
     * writeContact writes, or XmlPullParserException is thrown. Missing attributes give no field;
     * photo data is decoded from Base64 into a byte[].
     */
    public static RawContact parseXml(String xml) throws XmlPullParserException, IOException {
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Parsing ContactXml: " + xml);
        }

        RawContact retVal = new RawContact();

        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "contact");
        retVal.rawContactId = parser.getAttributeValue(null, "raw-contact-id");
        retVal.sourceId = parser.getAttributeValue(null, "source-id");
        retVal.accountType = parser.getAttributeValue(null, "account-type");
        retVal.accountName = parser.getAttributeValue(null, "account-name");

        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String tagName = parser.getName();
            String[] element = null;
            for (String[] e : ELEMENTS) {
                if (e[0].equals(tagName)) {
                    element = e;
                }
            }
            if (element == null) {
                throw new XmlPullParserException("INVALID TAG: " + tagName, parser, null);
            }

            RawContactData data = new RawContactData();
            data.mimeType = element[1];
            String dataId = parser.getAttributeValue(null, "data-id");
            if (dataId != null) {
                data.dataId = Long.valueOf(dataId);
            }
            for (int i = 2; i < element.length; i += 2) {
                String value = parser.getAttributeValue(null, element[i]);
                if (value != null) {
                    data.dataFieldList.add(new RawContactData.RawContactDataField(element[i + 1],
                            element[i + 1].equals("data15") ? Base64Util.decode(value) : value));
                }
            }
            retVal.dataList.add(data);

            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, tagName);
        }
        parser.require(XmlPullParser.END_TAG, null, "contact");

        return retVal;
    }
}
