package com.renratro.android.sync;

import android.content.Context;
import android.database.Cursor;

import com.renratro.android.net.ProtocolConstants;
import com.renratro.android.util.XmlEncoder;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

/**
 * Base for producers that write plugin rows as self-closing plugin elements.
 */
public abstract class BasePluginSyncContentProducer implements ContentProducer, ProtocolConstants {
    private static final Logger s_logger = LoggerFactory.getLogger(BasePluginSyncContentProducer.class);

    protected final Context f_context;

    public BasePluginSyncContentProducer(Context context) {
        f_context = context;
    }

    /**
     * Reads the cursor by position, so its projection must list id, mimetype, install state, type,
     * uuid, times used, state, package and name in that order. Each attribute ends with a space so
     * the next can follow directly. Text values are escaped; a null one is written as "null".
     */
    protected void writePlugin(Cursor c, OutputStream os) throws IOException {
        byte[] buf;
        s_logger.debug("PluginId: " + c.getLong(0));
        os.write("<plugin xmlns=\"http://plugin.android.sync.ama.renratro.com\" ".getBytes());
        buf = ("plugin_id=\"" + c.getLong(0) + "\" ").getBytes();
        os.write(buf);
        buf = ("mimetype=\"" + XmlEncoder.encode(String.valueOf(c.getString(1))) + "\" ").getBytes();
        os.write(buf);
        buf = ("installed=\"" + c.getInt(2) + "\" ").getBytes();
        os.write(buf);
        buf = ("plugin_type=\"" + c.getInt(3) + "\" ").getBytes();
        os.write(buf);
        buf = ("uuid=\"" + XmlEncoder.encode(String.valueOf(c.getString(4))) + "\" ").getBytes();
        os.write(buf);
        buf = ("times_used=\"" + c.getInt(5) + "\" ").getBytes();
        os.write(buf);
        buf = ("state=\"" + c.getInt(6) + "\" ").getBytes();
        os.write(buf);
        buf = ("package=\"" + XmlEncoder.encode(String.valueOf(c.getString(7))) + "\" ").getBytes();
        os.write(buf);
        buf = ("plugin_name=\"" + XmlEncoder.encode(String.valueOf(c.getString(8))) + "\" ").getBytes();
        os.write(buf);
        os.write("/>".getBytes());
    }

    public abstract void writeTo(OutputStream os) throws IOException;
}
