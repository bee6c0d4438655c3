/*
 * Turns an XML app-flow reply into an ApplicationFlow holding its screens, each with an optional
 * form of inputs and a list of transitions. handleResponse wraps _handleResponse. Parser and
 * stream-state failures are rethrown as ClientProtocolException, while a server error element
 * yields an ApplicationFlow whose f_exception is set instead of a thrown exception. Parsing is a
 * strict pull walk in which require checks the current tag and nextTag advances. The reply's
 * elements must therefore nest and order exactly as the code expects: optional empty processing
 * elements, then asyncml, then error or response, then application-flow.
 */
package com.renratro.android.ama.service.http;

import com.renratro.android.ama.domain.ApplicationFlow;
import com.renratro.android.ama.domain.ApplicationForm;
import com.renratro.android.ama.domain.ApplicationInput;
import com.renratro.android.ama.domain.ApplicationScreen;
import com.renratro.android.ama.domain.ApplicationTransition;
import com.renratro.android.ama.exception.AppFlowDownloadException;

import java.io.IOException;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppFlowDownloadResponseHandler implements ResponseHandler<ApplicationFlow> {

    // // // // // // Constants
    
    private static final Logger s_logger = LoggerFactory.getLogger( AppFlowDownloadResponseHandler.class );
    
    // // // // // // Methods
    
    /**
     * @see org.apache.http.client.ResponseHandler#handleResponse(org.apache.http.HttpResponse)
     */
    @Override
    public ApplicationFlow handleResponse(HttpResponse httpResponse) throws ClientProtocolException, IOException {
        ApplicationFlow retVal = null;
        try {
            retVal = _handleResponse(httpResponse);
        } catch (XmlPullParserException e) {
            // IllegalStateException can come from getContent when the entity's stream was already
            // consumed.
            throw new ClientProtocolException(e);
        } catch (IllegalStateException e) {
            throw new ClientProtocolException(e);
        } catch (AppFlowDownloadException e) {
        	//we got an appFlowDownloadException, but we'll still return this object with an exception field set
        	s_logger.error("Failed to download appflow", e);
        	// Only f_exception is set on this object, so callers must check it before trusting the
        	// screen list or names.
        	retVal = new ApplicationFlow();
        	retVal.f_exception = e;
        }
        return retVal;        
    }

    private ApplicationFlow _handleResponse(HttpResponse httpResponse) throws XmlPullParserException, IllegalStateException, IOException, AppFlowDownloadException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // A null encoding lets the parser detect the charset from the stream itself.
        parser.setInput(httpResponse.getEntity().getContent(), null);
        parser.nextTag(); // Eat all possible whitespace so we hit the start of the command
        
        // Any number of processing elements are skipped, but each must be empty, or the END_TAG
        // require fails with XmlPullParserException.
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
            // A missing message attribute gives null for both message arguments.
            throw new AppFlowDownloadException(errorMessage, "1", errorMessage);
        }
        
        // Do what the app flow element calls for
        parser.require(XmlPullParser.START_TAG, null, "response");
        parser.nextTag(); //Expecting an application-flow element
        parser.require(XmlPullParser.START_TAG, null, "application-flow");
        
        ApplicationFlow retVal = new ApplicationFlow();
        List<ApplicationScreen> screens = retVal.getScreens();
        
        retVal.setAppFlowDescription(parser.getAttributeValue(null, "description"));
        retVal.setAppFlowName(parser.getAttributeValue(null, "name"));
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric attribute, and
        // handleResponse does not catch it.
        retVal.setStartScreenId(Integer.parseInt(parser.getAttributeValue(null, "start-screen-id")));
        
        parser.nextTag(); //Expecting an application-screen element
        // A flow with zero screens is accepted, leaving the list empty.
        while(parser.getName().equals("application-screen")) {
            parser.require(XmlPullParser.START_TAG, null, "application-screen");
            ApplicationScreen appScreen = new ApplicationScreen();
            appScreen.setBody(parser.getAttributeValue(null, "body"));
            appScreen.setId(Integer.parseInt(parser.getAttributeValue(null, "id")));
            appScreen.setTitle(parser.getAttributeValue(null, "title"));
            parser.nextTag(); //Expecting an application-form or application-transition element
            // Forms and transitions may appear in any order and any number within a screen.
            while (parser.getName().equals("application-form") || parser.getName().equals("application-transition")) {
                if (parser.getName().equals("application-form")) {
                    parser.require(XmlPullParser.START_TAG, null, "application-form");
                    ApplicationForm appForm = new ApplicationForm();
                    appForm.setId(Integer.parseInt(parser.getAttributeValue(null, "id")));
                    parser.nextTag(); //Expecting an application-input element
                    while(parser.getName().equals("application-input")) {
                        parser.require(XmlPullParser.START_TAG, null, "application-input");
                        
                        String prompt = parser.getAttributeValue(null, "prompt");
                        int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                        // Boolean.parseBoolean gives true only for "true" in any case, so an
                        // absent attribute means false.
                        boolean allowLetters = Boolean.parseBoolean(parser.getAttributeValue(null, "allow-letters"));
                        boolean allowWhitespace = Boolean.parseBoolean(parser.getAttributeValue(null, "allow-whitespace"));
                        
                        ApplicationInput appInput = new ApplicationInput(prompt, id);
                        appInput.setAllowLetters(allowLetters);
                        appInput.setAllowWhitespace(allowWhitespace);
                        
                        parser.nextTag();
                        while(parser.getName().equals("valid-response")) {
                            parser.require(XmlPullParser.START_TAG, null, "valid-response");
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, which is why END_TAG is required next.
                            appInput.addValidResponse(parser.nextText());
                            parser.require(XmlPullParser.END_TAG, null, "valid-response");
                            parser.nextTag();
                        }
                        
                        appForm.addInput(appInput);
                        parser.require(XmlPullParser.END_TAG, null, "application-input");
                        parser.nextTag();
                    }
                    appScreen.setForm(appForm);
                    // The input loop stops on a non-input tag, which must be this form's end tag.
                    parser.require(XmlPullParser.END_TAG, null, "application-form");
                }
                else if (parser.getName().equals("application-transition")) {
                    parser.require(XmlPullParser.START_TAG, null, "application-transition");
                    String description = parser.getAttributeValue(null, "description");
                    boolean isForward = Boolean.parseBoolean(parser.getAttributeValue(null, "forward"));
                    String transition = parser.getAttributeValue(null, "transition");
                    appScreen.addTransition(new ApplicationTransition(description, isForward, transition));
                    // A transition must be an empty element; the next tag has to be its own end
                    // tag.
                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "application-transition");
                }
                // Both branches leave the parser on an end tag, so this single step moves to the
                // next sibling or to the screen's end tag.
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, null, "application-screen");
            
            screens.add(appScreen);
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "application-flow");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, "response");
        parser.nextTag();
        // Nothing after the closing asyncml tag is read.
        parser.require(XmlPullParser.END_TAG, null, "asyncml");
        
        return retVal;
    }
}
