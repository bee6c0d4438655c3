package com.renratro.android.ama.domain;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One plugin row, as written by BasePluginSyncContentProducer.writePlugin.
 */
public class MixinPlugins {
    public String pluginId;
    public String mimetype;
    public int plugin_type;
    public String uuid;
    public int state;
    public String package_name;
    public String plugin_name;

    /**
     * The first tag must be <plugin>, or require throws XmlPullParserException. Only its attributes
     * are read; a missing string attribute leaves its field null.
     */
    public static MixinPlugins parseXml(String xml) throws XmlPullParserException, IOException {
        MixinPlugins retVal = new MixinPlugins();

        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "plugin");
        retVal.pluginId = parser.getAttributeValue(null, "plugin_id");
        retVal.mimetype = parser.getAttributeValue(null, "mimetype");
        retVal.plugin_type = Integer.parseInt(parser.getAttributeValue(null, "plugin_type"));
        retVal.uuid = parser.getAttributeValue(null, "uuid");
        retVal.state = Integer.parseInt(parser.getAttributeValue(null, "state"));
        retVal.package_name = parser.getAttributeValue(null, "package");
        retVal.plugin_name = parser.getAttributeValue(null, "plugin_name");

        return retVal;
    }
}
