package com.renratro.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.renratro.android.Mixins;
import com.renratro.android.ama.domain.MixinPlugins;
import com.renratro.android.base.BaseErrorCodes;
import com.renratro.android.contactsync.ContactHandlerException;
import com.renratro.android.sync.exceptions.SyncException;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the server's asyncml reply to a plugin sync and applies each create, update or delete to
 * the local plugin table.
 */
public class PluginSyncResponseHandler implements ResponseHandler<SyncSummary> {
    protected static final Logger s_logger = LoggerFactory.getLogger(PluginSyncResponseHandler.class);

    protected final Context f_context;

    public PluginSyncResponseHandler(Context context) {
        f_context = context;
    }

    /**
     * Parser and state errors become ClientProtocolException. A server-reported error is returned
     * inside the summary rather than thrown, so callers must check syncException.
     */
    @Override
    public SyncSummary handleResponse(HttpResponse response) throws ClientProtocolException,
            IOException {
        SyncSummary retVal;
        try {
            retVal = _handleResponse(response);
        } catch (XmlPullParserException e) {
            throw new ClientProtocolException(e);
        } catch (IllegalStateException e) {
            throw new ClientProtocolException(e);
        } catch (SyncException e) {
            retVal = new SyncSummary();
            retVal.syncException = e;
        }

        return retVal;
    }

    private SyncSummary _handleResponse(HttpResponse response) throws XmlPullParserException,
            IllegalStateException, IOException, SyncException {
        XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = xppf.newPullParser();

        HttpEntity httpEntity = response.getEntity();

        // A null encoding lets the parser detect it from the document.
        xpp.setInput(httpEntity.getContent(), null);

        // Skip any leading <processing> tags
        xpp.nextTag();
        // nextTag throws if anything other than whitespace sits between tags.
        while (xpp.getName().equals("processing")) {
            xpp.require(XmlPullParser.START_TAG, null, "processing");
            xpp.nextTag(); // Move to the end tag
            xpp.require(XmlPullParser.END_TAG, null, "processing");
            xpp.nextTag(); // Consume end tag, go to the next tag
        }

        // An error element in place of asyncml ends parsing with code "1".
        if (xpp.getName().equals("error")) {
            String errorMessage = xpp.getAttributeValue(null, "message");
            String operation = xpp.getAttributeValue(null, "operation");
            throw new SyncException(errorMessage, BaseErrorCodes.ERROR_CODE_SERVER_ERROR, operation);
        }

        xpp.require(XmlPullParser.START_TAG, null, "asyncml");
        xpp.nextTag();
        xpp.require(XmlPullParser.START_TAG, null, "response");

        SyncSummary syncSummary = new SyncSummary();
        syncSummary.ackList = new ArrayList<SyncSummary.Ack>();

        xpp.nextTag(); // Consume response start tag
        // A summary element is stepped over one tag at a time (start, then end), so it only parses
        // when it has no children.
        while ((xpp.getName().equals("operation"))
                || (xpp.getName().equals("summary"))) {

            if (xpp.getName().equals("operation")) {
                String operationType = xpp.getAttributeValue(null, "type");

            // Consume start tag
            xpp.next();
                String pluginXmlStr = xpp.getText();
            SyncSummary.Ack ack = null;
            try {
                    ack = handlePluginXml(pluginXmlStr, operationType);
            } catch (ContactHandlerException che) {
                    s_logger.error("Failed to handle plugin. Skipping.", che);
            }

            if (ack != null) {
                syncSummary.ackList.add(ack);
                if (operationType.equals("create")) {
                    ++syncSummary.createCount;
                } else if (operationType.equals("update")) {
                    ++syncSummary.updateCount;
                } else if (operationType.equals("delete")) {
                    ++syncSummary.deleteCount;
                } else {
                    s_logger.error("Invalid operationType: " + operationType);
                }
            }

            // Consume end tag
            xpp.nextTag();
                xpp.require(XmlPullParser.END_TAG, null, "operation");
            }

            xpp.nextTag(); //Get the next operation
        }

        xpp.require(XmlPullParser.END_TAG, null, "response");
        xpp.nextTag();
        xpp.require(XmlPullParser.END_TAG, null, "asyncml");

        return syncSummary;
    }

    protected SyncSummary.Ack handlePluginXml(String xmlStr, String operation)
            throws ContactHandlerException {
        MixinPlugins plugin;
        String id;
        try {
            plugin = MixinPlugins.parseXml(xmlStr);
        } catch (XmlPullParserException e) {
            throw new ContactHandlerException("Failed to parse plugin xml", e);
        } catch (IOException e) {
            throw new ContactHandlerException("Failed to parse plugin xml", e);
        }

        // Create acks with the new local row id. Update and delete match rows by mimetype, so
        // mimetype acts as the key, and they ack with the server's plugin id.
        if (operation.equals("create")) {
            ContentValues cv  = toContentValues(plugin);
            Uri uri = f_context.getContentResolver().insert(Mixins.Plugins.CONTENT_URI, cv);
            id = uri.getLastPathSegment();
        } else if (operation.equals("update")) {
            ContentValues cv  = toContentValues(plugin);
            // Every row with this mimetype is changed, and the affected count is not checked.
            f_context.getContentResolver().update(Mixins.Plugins.CONTENT_URI, cv, 
                    "mimetype=?", new String[] { String.valueOf(plugin.mimetype) });
            id = plugin.pluginId;
        } else if (operation.equals("delete")) {
            f_context.getContentResolver().delete(Mixins.Plugins.CONTENT_URI,
                    "mimetype=?", new String[] { String.valueOf(plugin.mimetype) });
            id = plugin.pluginId;
        } else {
            throw new ContactHandlerException("INVALID OPERATION: " + operation);
        }

        s_logger.debug("PluginId: " + plugin.pluginId);
        s_logger.debug("PluginName: " + plugin.plugin_name);

        // The ack pairs the local id with the server plugin id and always reports SUCCESS.
        return new SyncSummary.Ack(id, plugin.pluginId, null, "SUCCESS",
                operation, "");
    }

    /**
     * Column names match those read back by FullPluginSyncContentProducer. install_state and
     * times_used are not set here.
     */
    public ContentValues toContentValues(MixinPlugins p) {
        ContentValues cv = new ContentValues();

        cv.put("mimetype", p.mimetype);
        cv.put("mixin_type", p.plugin_type);
        cv.put("uuid", p.uuid);
        cv.put("state", p.state);
        cv.put("package", p.package_name);
        cv.put("name", p.plugin_name);
        return cv;
    }
}
