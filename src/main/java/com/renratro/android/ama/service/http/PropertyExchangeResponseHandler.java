/*
 * Applies a property-exchange reply: each returned property is put into the supplied
 * SharedPreferences editor, except names starting with "log", which change a logger's level. Edits
 * are committed once after the last property element. handleResponse returns null on success and
 * returns, not throws, a PropertyExchangeException built from a server error element. Parser and
 * stream-state failures become ClientProtocolException.
 */
package com.renratro.android.ama.service.http;

import android.content.SharedPreferences;

import com.renratro.android.ama.exception.PropertyExchangeException;
import com.renratro.android.util.LoggerUtil;

import java.io.IOException;

import net.sf.microlog.core.Level;
import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PropertyExchangeResponseHandler 
        implements ResponseHandler<PropertyExchangeException> {

    // // // // // // Constants
    
    private static final Logger s_logger = LoggerFactory.getLogger( PropertyExchangeResponseHandler.class );
    
    // // // // // // Fields

    private final SharedPreferences.Editor f_editor;
    
    // // // // // // Constructors

    public PropertyExchangeResponseHandler(SharedPreferences.Editor editor) {
        // This handler calls commit on the editor itself, so the caller need not.
        f_editor = editor;
    }

    // // // // // // Methods
    
    /**
     * @see org.apache.http.client.ResponseHandler#handleResponse(org.apache.http.HttpResponse)
     */
    @Override
    public PropertyExchangeException handleResponse(HttpResponse httpResponse)
            throws ClientProtocolException, IOException {
        // Stays null unless the reply is an error element.
        PropertyExchangeException retVal = null;
        try {
            _handleResponse(httpResponse);
        } catch (XmlPullParserException e) {
            throw new ClientProtocolException(e);
        } catch (IllegalStateException e) {
            throw new ClientProtocolException(e);
        } catch (PropertyExchangeException e) {
            retVal = e;
        }
        return retVal;        
    }

    private void _handleResponse(HttpResponse httpResponse) throws XmlPullParserException, IllegalStateException, IOException, PropertyExchangeException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(httpResponse.getEntity().getContent(), null);
        parser.nextTag(); // Eat all possible whitespace so we hit the start of the command
        
        while (parser.getName().equals("processing")) {
            parser.require(XmlPullParser.START_TAG, null, "processing");
            // Don't know what it means?
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, "processing");
            parser.nextTag();
        }
        
        parser.require(XmlPullParser.START_TAG, null, "asyncml");
        parser.nextTag(); //Expecting an error or a response element
        
        if (parser.getName().equals("error")) {
            String errorMessage = parser.getAttributeValue(null, "message");
            String operation    = parser.getAttributeValue(null, "operation");
            
            // The error element's message and operation attributes feed the exception; either may
            // be null if absent.
            throw new PropertyExchangeException(errorMessage, "1", errorMessage, operation);
        }
        
        // Do what the property element calls for
        parser.require(XmlPullParser.START_TAG, null, "response");
        parser.nextTag(); //Expecting property elements
        while (parser.getName().equals("property")) {
            String propertyName     = parser.getAttributeValue(null, "name");
            String propertyValue    = parser.getAttributeValue(null, "value");
            
            s_logger.debug("Read property: [Name: " + propertyName + "][Value: " + propertyValue + "]");
            
            // The first four characters are dropped, so "log.net" names logger "net", and the
            // value text is turned into a Level by Level.stringToLevel.
            if (propertyName.startsWith("log")) {
                LoggerUtil.changeLogLevel(propertyName.substring(4, propertyName.length()), Level.stringToLevel(propertyValue));
            }
            else
                handleProperty(propertyName, propertyValue);
            parser.nextTag();
            // Each property must be an empty element; its end tag must come right after the start
            // tag.
            parser.require(XmlPullParser.END_TAG, null, "property");
            parser.nextTag();
        }
        // Reached only after every property parsed, so an exception earlier skips the commit here.
        commitProperties();
        parser.require(XmlPullParser.END_TAG, null, "response");
        parser.nextTag();
        // Content after the closing asyncml tag is not read.
        parser.require(XmlPullParser.END_TAG, null, "asyncml");


    }

    private void handleProperty(String propertyName, String propertyValue) {
        // Every value is stored as a string, whatever it looks like.
        f_editor.putString(propertyName, propertyValue);
    }

    private void commitProperties() {
        f_editor.commit();
    }
}
