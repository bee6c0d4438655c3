/*
 * Writes the property-exchange request body: each client map entry becomes a property element with
 * name and value attributes, nested inside the asyncml, request and property-exchange tags from
 * ProtocolConstants. The stream is flushed and closed when done.
 */
package com.renratro.android.ama.service.http;

import com.renratro.android.net.ProtocolConstants;
import com.renratro.android.util.XmlEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

public class PropertyExchangeContentProducer implements ContentProducer,
        ProtocolConstants {
        
    // // // // // // Constants
    
    private static final Logger s_logger = LoggerFactory.getLogger( PropertyExchangeContentProducer.class );

    // // // // // // Fields
    
    private final Map<String, ?> f_clientProperties;
    
    // // // // // // Constructors

    public PropertyExchangeContentProducer(Map<String, ?> clientProperties) {
        // The map is kept by reference, so entries are read when writeTo runs, not when
        // constructed.
        f_clientProperties = clientProperties;
    }

    // // // // // // Methods
    
    /**
     * @see org.apache.http.entity.ContentProducer#writeTo(java.io.OutputStream)
     */
    public void writeTo(OutputStream os) throws IOException {
        // Begin the message
        os.write(TAG_ASYNCML);
        // Request stuff
        os.write(TAG_REQUEST);
        // Begin sending our properties
        os.write(TAG_PROPERTY_EXCHANGE);
        
        Object property;
        // Properties are written in the map's keySet iteration order, which depends on the map
        // type the caller passes.
        for (String propertyName : f_clientProperties.keySet()) {
            property = f_clientProperties.get(propertyName);
            
            // Only String values go through XmlEncoder; other values use string concatenation, so
            // Integer 5 writes value="5" and null writes value="null". Names are never encoded.
            if (property instanceof String)
                os.write(("<property name=\"" + propertyName 
                            + "\" value=\"" + XmlEncoder.encode((String)property) + "\"/>").getBytes());
            else
                os.write(("<property name=\"" + propertyName 
                            + "\" value=\"" + property + "\"/>").getBytes());
        }
        
        // Client is done sending properties
        os.write(TAG_PROPERTY_EXCHANGE_END);
        // Close the request
        os.write(TAG_REQUEST_END);
        // Close the message
        os.write(TAG_ASYNCML_END);
        os.flush();
        // Closing here means the body is written once per writeTo call and the caller cannot
        // append more.
        os.close();
    }
}
