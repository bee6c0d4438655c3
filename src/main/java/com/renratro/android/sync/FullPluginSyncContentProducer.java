package com.renratro.android.sync;

import android.content.Context;
import android.database.Cursor;

import com.renratro.android.Mixins;
import com.renratro.android.contactsync.results.FullSyncResults;

import java.io.IOException;
import java.io.OutputStream;

public class FullPluginSyncContentProducer extends BasePluginSyncContentProducer {

    public FullPluginSyncContentProducer(Context context, FullSyncResults syncResults) {
        super(context);
    }
    
    protected void writeAllPlugins(OutputStream os) throws IOException {
        // The order must match the positions writePlugin reads. install_state feeds installed,
        // mixin_type feeds plugin_type, and name feeds plugin_name.
        String projection[] = { "_id", "mimetype",
                "install_state", "mixin_type",
                "uuid", "times_used",
                "state", "package",
                "name" };

        
        final Cursor pluginCursor = f_context.getContentResolver().query(
                Mixins.Plugins.CONTENT_URI, projection, null, null, null);
        try {
            while (pluginCursor.moveToNext()) {
                // Each plugin goes in its own record inside a CDATA section, so its XML travels as
                // text.
                os.write(TAG_RECORD);
                os.write(CDATA);
                super.writePlugin(pluginCursor, os);
                os.write(CDATA_END);
                os.write(TAG_RECORD_END);
            }
        } finally {
            pluginCursor.close();
        }
        
    }


    /**
     * An empty plugin table still produces the full envelope. The stream is closed afterwards, so
     * it can't be reused.
     */
    @Override
    public void writeTo(OutputStream os) throws IOException {
        os.write(TAG_ASYNCML);
        os.write(TAG_REQUEST);
        os.write(TAG_SYNC);

        writeAllPlugins(os);

        os.write(TAG_SYNC_END);
        os.write(TAG_REQUEST_END);
        os.write(TAG_ASYNCML_END);

        os.flush();
        os.close();
    }

}
