/*
 * Builds a Group from an XML string by reading only the root start tag, which must be named group,
 * and copying four of its attributes into public fields. Child elements and text are never read.
 * An attribute that is missing leaves its field null. If the first tag is not group, require
 * throws XmlPullParserException, and no Group is returned.
 */
package com.renratro.android.contactsync.model;

import java.io.IOException;
import java.io.StringReader;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Group {
    private static final Logger s_logger = LoggerFactory.getLogger(Group.class);

    public String groupId;
    public String sourceId;
    public String title;
    public String notes;

    public static Group parseXml(String xml) throws XmlPullParserException, IOException {
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Parsing ContactXml: " + xml);
        }

        Group retVal = new Group();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "group");
        retVal.groupId = parser.getAttributeValue(null, "group-id");
        retVal.sourceId = parser.getAttributeValue(null, "source-id");
        retVal.title = parser.getAttributeValue(null, "title");
        retVal.notes = parser.getAttributeValue(null, "notes");

        return retVal;
    }
}
