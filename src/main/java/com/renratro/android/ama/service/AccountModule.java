/*
 * Sends login, account-provisioning and password-change requests as HTTP POSTs to the server URL
 * held by the Jabber service DAO, and turns the replies into a LoginResults or a LoginException.
 * Both public methods follow one sequence: build a fresh HttpClient, write the request headers
 * through BaseModule.writeHeaders, execute, reject any status other than 200, then call
 * checkForErrorMessage. That method pull-parses the XML body and throws on the first error
 * element. The client's connection manager is shut down in a finally block on every path.
 * performLogin then reads three required and two optional response headers into the result.
 */
package com.renratro.android.ama.service;

import com.renratro.android.ama.domain.LoginResults;
import com.renratro.android.ama.exception.ErrorMessageException;
import com.renratro.android.ama.exception.LoginException;
import com.renratro.android.base.BaseModule;
import com.renratro.android.base.BaseResourceBundle;
import com.renratro.android.dao.JabberServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Authentication Processor
 */
public class AccountModule extends BaseModule {

    /**
     * Constructor
     */
    public AccountModule(final JabberServiceDao jabberServiceDao,
            final BaseResourceBundle resourceBundle) {
        // The mJabberServiceDao field used below is not declared in this class and is inherited.
        super(jabberServiceDao, resourceBundle);
    }

    /**
     * Perform Login
     * @return
     * @throws LoginException
     */
    public LoginResults performLogin(final boolean newAccount,
            final HashMap<String, String> extraHeaders) throws LoginException {
        // Each call builds its own client, and the finally block shuts its connection manager
        // down, so a client is never shared between calls.
        final HttpClient httpClient = createHttpClient(false);
        LoginResults retVal = new LoginResults();
        try {
            //Build the request to hit the server with.
            final HttpPost httpPost = new HttpPost(mJabberServiceDao.getServerUrl());
            final String requestType;
            // The flag only changes the request type passed to writeHeaders: true sends
            // "provision", false sends "login".
            if (true == newAccount) {
                requestType = "provision";
            } else {
                requestType = "login";
            }
            super.writeHeaders(httpPost, requestType, null, false);
            
            // A null or empty map adds nothing. addHeader appends rather than replaces, so a key
            // that writeHeaders already wrote is sent twice, once with each value.
            if (extraHeaders != null && !extraHeaders.isEmpty()) {
                final Iterator<String> iter = extraHeaders.keySet().iterator();
                String key;
                
                while(iter.hasNext()) {
                    key = iter.next();
                    httpPost.addHeader(key, extraHeaders.get(key));
                }
            }
            
            //Send the request to the server.
            final HttpResponse response;
            // Both transport failures are wrapped with their cause kept, so callers only ever see
            // LoginException from this step.
            try {
                response = httpClient.execute(httpPost);
            } catch (final ClientProtocolException e) {
                throw new LoginException("Failed to send request", e);
            } catch (final IOException e) {
                throw new LoginException("Failed to send request", e);
            }
            
            //Make sure the response status is OK.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // A reply such as 500 yields a message ending in "500". The body is not parsed in
                // that case, so any error element it holds is not reported.
                throw new LoginException(
                        "Invalid status code receieved from server: "
                        + response.getStatusLine().getStatusCode());
            }
            
            //Make sure there was no error message.
            try {
                // An error element in the body surfaces as the LoginException thrown by
                // checkForErrorMessage itself, unwrapped. Only read or parse failures arrive as
                // ErrorMessageException and get wrapped here. The check consumes the response
                // body.
                checkForErrorMessage(response);
            } catch (final ErrorMessageException e) {
                throw new LoginException("Failed to check for error message", e);
            }
            
            //Extract the response headers.
            final Header accountExistsHeader = response.getFirstHeader("account-exists");
            // The three headers are checked in this order, so only the first missing one is named.
            // Nothing from the response is copied until all three are present.
            if (accountExistsHeader == null) {
                throw new LoginException("AccountExists header not found");
            }
            final Header endpointExistsHeader = response.getFirstHeader("endpoint-exists");
            if (endpointExistsHeader == null) {
                throw new LoginException("EndpointExists header not found");
            }
            final Header authenticatedHeader = response.getFirstHeader("authenticated");
            if (authenticatedHeader == null) {
                throw new LoginException("Authenticated header not found");
            }
            //Get the Subscription Level from the headers.
            Header subLevelHeader = null;
            // These two headers are optional. When either is absent, the matching LoginResults
            // field keeps whatever value the new LoginResults started with.
            if (response.containsHeader("sub_level")) {
                subLevelHeader = response.getFirstHeader("sub_level");
            }
            //Get the Session Id from the headers.
            Header securitySessionHeader = null;
            if (response.containsHeader("security-session-identifier")) {
                securitySessionHeader = response.getFirstHeader("security-session-identifier");
            }
            
            
            //Extract the data from headers.
            retVal.accountAlreadyExists = Boolean.parseBoolean(accountExistsHeader.getValue());
            retVal.endpointAlreadyExists = Boolean.parseBoolean(endpointExistsHeader.getValue());
            retVal.authenticated = Boolean.parseBoolean(authenticatedHeader.getValue());
            if (subLevelHeader != null) {
                // A value of "3" becomes 3L. A non-numeric value such as "gold" throws
                // NumberFormatException, which is unchecked and leaves the method as that
                // exception rather than as a LoginException.
                retVal.subscriptionLevel = Long.parseLong(subLevelHeader.getValue());
            }
            if (securitySessionHeader != null) {
                retVal.securitySessionId = securitySessionHeader.getValue();
            }
       } finally {
           // Runs after a return value is prepared and after every throw above, releasing the
           // connections this call opened.
           httpClient.getConnectionManager().shutdown();
       }
        
       return retVal;
    }
    
    /**
     * Perform Change Password
     * @param oldPassword
     * @param newPassword
     * @throws LoginException
     */
    public void performChangePassword(final String oldPassword, final String newPassword)
                throws LoginException {
        // Follows the same client lifetime and response checks as performLogin, but returns
        // nothing: returning normally means the change was accepted.
        final HttpClient httpClient = createHttpClient(false);
        
        try {
            //Build the request to hit the server with.
            final HttpPost httpPost = new HttpPost(mJabberServiceDao.getServerUrl());
            try {
                // The new password is the raw request body. The encoding failure StringEntity
                // declares is wrapped as a LoginException.
                httpPost.setEntity(new StringEntity(newPassword));
            } catch (final UnsupportedEncodingException e) {
                throw new LoginException("Failed to set password", e);
            }
            // The old password goes to writeHeaders as an extra argument, so the two passwords
            // travel separately, one in the body and one through the header writer.
            super.writeHeaders(httpPost, "password-change", null, false, oldPassword);
            
            //Send the request to the server.
            final HttpResponse response;
            try {
                response = httpClient.execute(httpPost);
            } catch (final ClientProtocolException e) {
                throw new LoginException("Failed to send request", e);
            } catch (final IOException e) {
                throw new LoginException("Failed to send request", e);
            }
            
            //Make sure the response status is OK.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new LoginException(
                        "Invalid status code receieved from server: "
                        + response.getStatusLine().getStatusCode());
            }
            
            //Make sure there was no error message.
            try {
                // A server error element reaches the caller as an unwrapped LoginException. Read
                // or parse failures are wrapped in a LoginException with the ErrorMessageException
                // as cause.
                checkForErrorMessage(response);
            } catch (final ErrorMessageException e) {
                throw new LoginException("Failed to check for error message", e);
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
    
    /**
     * Check for Error Message
     * @param httpResponse
     * @throws ErrorMessageException
     * @throws LoginException
     */
    protected void checkForErrorMessage(final HttpResponse httpResponse) throws ErrorMessageException,
                        LoginException {
        // A response with no entity, or an entity whose content stream is null, returns normally
        // and counts as "no error message".
        final HttpEntity httpEntity = httpResponse.getEntity();
        if (httpEntity != null) {
            //Get the content object.
            final InputStream content;
            try {
                content = httpEntity.getContent();
            } catch (final IllegalStateException e) {
                throw new ErrorMessageException("Failed to read response", e);
            } catch (final IOException e) {
                throw new ErrorMessageException("Failed to read response", e);
            }
    
            //Create the XmlPullParser object.
            if (content != null) {
                try {
                    final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    final XmlPullParser xmlPullParser = factory.newPullParser();
                    // A null encoding lets the parser work out the input encoding itself.
                    xmlPullParser.setInput(content, null);
            
                    int eventType = xmlPullParser.getEventType();
                    // Walks the events until the end of the document and stops at the first start
                    // tag named "error". For example, <r><ok/><error message="m"
                    // operation="o"/></r> throws LoginException("m", "o"), and elements after it
                    // are never read.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xmlPullParser.getName().equals("error")) {
                                
                                final String msg = xmlPullParser.getAttributeValue("",
                                        "message");
                                final String operation = xmlPullParser.getAttributeValue("",
                                        "operation");
                                // The catch clauses below do not catch LoginException, so it
                                // leaves this method unchanged. Each attribute the element lacks
                                // is passed as null.
                                throw new LoginException(msg, operation);
                            }
                        }
                        eventType = xmlPullParser.next();
                    }
                } catch (final XmlPullParserException e) {
                    // Malformed XML or a stream failure while parsing becomes an
                    // ErrorMessageException that keeps the cause.
                    throw new ErrorMessageException("Failed to parse response", e);
                } catch (final IOException e) {
                    throw new ErrorMessageException("Failed to parse response", e);
                }
            }
        }
    }
}
