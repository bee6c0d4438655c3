/*
 * Writes the XML request body that asks the server for one named property's download. The fixed
 * protocol tags from ProtocolConstants wrap a single prop-download element.
 */
package com.renratro.android.ama.service.http;

import com.renratro.android.net.ProtocolConstants;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

public class AppFlowDownloadContentProducer implements ContentProducer,
        ProtocolConstants {
        
    // // // // // // Constants
    
    private static final Logger s_logger = LoggerFactory.getLogger( AppFlowDownloadContentProducer.class );

    // // // // // // Fields
    
    private final String f_propertyName;
    
    // // // // // // Constructors

    public AppFlowDownloadContentProducer(String propertyName) {
        // The name is inserted into the element text as given, with no XML encoding.
        f_propertyName = propertyName;
    }

    // // // // // // Methods
    
    /**
     * @see org.apache.http.entity.ContentProducer#writeTo(java.io.OutputStream)
     */
    public void writeTo(OutputStream os) throws IOException {
        // Begin the message
        os.write(TAG_ASYNCML);
        // The request tag must open inside the asyncml tag, and the end tags below close them in
        // reverse order.
        os.write(TAG_REQUEST);
        
        // The property to fetch
        os.write(("<prop-download name=\"" + f_propertyName + "\" />").getBytes());
        
        // Close the request
        os.write(TAG_REQUEST_END);
        // Close the message
        os.write(TAG_ASYNCML_END);
        os.flush();
        // The stream is closed here, so nothing can be written to it after writeTo returns.
        os.close();
    }
}
