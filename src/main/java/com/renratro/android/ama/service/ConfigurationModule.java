/*
 * Downloads an application flow and exchanges configuration properties with the server, each as a
 * single HTTP POST to the server URL from the Jabber service DAO. Both public methods follow the
 * same steps: create a private HttpClient and report 0.1 progress, then send through a private
 * helper. The helper writes the headers, attaches an EntityTemplate body from a content producer
 * and rejects replies other than 200. The caller then reports 0.5, hands the response to a
 * response handler, reports 1.0, and shuts the connection manager down in finally. Failures map to
 * AppFlowDownloadException codes "30" to "34" or PropertyExchangeException codes "3" to "7", each
 * code naming the step that failed.
 */
package com.renratro.android.ama.service;

import android.content.SharedPreferences;

import com.renratro.android.ama.domain.ApplicationFlow;
import com.renratro.android.ama.exception.AppFlowDownloadException;
import com.renratro.android.ama.exception.PropertyExchangeException;
import com.renratro.android.ama.service.http.AppFlowDownloadContentProducer;
import com.renratro.android.ama.service.http.AppFlowDownloadResponseHandler;
import com.renratro.android.ama.service.http.PropertyExchangeContentProducer;
import com.renratro.android.ama.service.http.PropertyExchangeResponseHandler;
import com.renratro.android.base.BaseModule;
import com.renratro.android.base.BaseResourceBundle;
import com.renratro.android.base.ProgressUpdater;
import com.renratro.android.dao.JabberServiceDao;

import java.io.IOException;
import java.util.Map;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.EntityTemplate;

/**
 * Configuration Module
 * AppFLow Download and Property Exchange
 */
public class ConfigurationModule extends BaseModule {

    private final static Logger s_logger = LoggerFactory.getLogger(ConfigurationModule.class);

    /**
     * Constructor
     */
    public ConfigurationModule(final JabberServiceDao jabberServiceDao,
            final BaseResourceBundle resourceBundle) {
        // The mJabberServiceDao and f_resourceBundle fields used below are not declared in this
        // class and are inherited.
        super(jabberServiceDao, resourceBundle);
    }

    /**
     *
     * @param progressCallback
     * @param appFlowName
     * @return ApplicationFlow
     * @throws AppFlowDownloadException
     */
    public ApplicationFlow performAppFlowDownload(final ProgressUpdater progressCallback,
                                                  final String appFlowName)
            throws AppFlowDownloadException {
        // Each download builds its own client, and the finally block shuts it down, so no client
        // outlives the call.
        final HttpClient httpClient = createHttpClient(false);
        final ApplicationFlow appFlow;

        try {
            // progressCallback is optional, and null skips all three updates. The first update,
            // 0.1 with the connecting text, is reported before anything is sent.
            if (progressCallback != null) {
                progressCallback.updateProgress(0.1f, f_resourceBundle.getConnectingText());
            }

            //Build the request to hit the server with.
            final HttpResponse response;

            try {
                // The helper raises a status other than 200 as a ClientProtocolException, so a
                // reply such as 404 is reported here with code "30".
                response = sendAppFlowDownloadRequest(httpClient, appFlowName);
            } catch (final ClientProtocolException e) {
                throw new AppFlowDownloadException("Failed to send app flow download request", 
                        "30",
                        null, e);
            } catch (final IOException e) {
                // An I/O failure while sending gets code "31", keeping it apart from a protocol
                // failure, and leaves the user message null.
                throw new AppFlowDownloadException("Failed to send app flow download request", 
                        "31",
                        null, e);
            }

            // Check for Response Status
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new AppFlowDownloadException(
                        "Invalid status code receieved from server: " 
                                                 + response.getStatusLine().getStatusCode(),
                        "32",
                        null);
            }

            if (progressCallback != null) {
                // The 0.5 update still uses the connecting text and is reported only once a 200
                // response has been accepted.
                progressCallback.updateProgress(0.5f, f_resourceBundle.getConnectingText());
            }

            //Process the response and extract the content.
            final AppFlowDownloadResponseHandler responseHandler
                                                   = new AppFlowDownloadResponseHandler();
            // get property data
            try {
                // The handler turns the response into the ApplicationFlow. Its protocol and I/O
                // failures map to codes "33" and "34".
                appFlow = responseHandler.handleResponse(response);
            } catch (final ClientProtocolException e) {
                 throw new AppFlowDownloadException("Failed to read server properties",
                         "33",
                         null, e);
            } catch (final IOException e) {
                throw new AppFlowDownloadException("Failed to read server properties",
                        "34",
                        null, e);
            }

            if (progressCallback != null) {
                // The completed text is reported only after the flow is obtained. On any failure
                // the callback never receives 1.0.
                progressCallback.updateProgress(1.0f, f_resourceBundle.getCompletedText());
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // appFlow is always assigned here, because every other path through the try block throws.
        return appFlow;
    }

    /**
     * Perform Property Exchange
     * @param anonymousPropertyExchange
     * @param silentPropertyExchange
     * @param sharedPreferences
     * @param progressCallback
     * @param upload
     * @param localProperties
     * @throws PropertyExchangeException
     */
    public void performPropertyExchange(final boolean anonymousPropertyExchange,
                    final boolean silentPropertyExchange,
                    final SharedPreferences sharedPreferences,
                    final ProgressUpdater progressCallback,
                    final boolean upload,
                    final Map<String, ?> localProperties)
            throws PropertyExchangeException {
        // Same per-call client lifetime as the download: it is created here and shut down in
        // finally.
        final HttpClient httpClient = createHttpClient(false);

        try {
            if (progressCallback != null) {
                progressCallback.updateProgress(0.1f, f_resourceBundle.getConnectingText());
            }

            //Build the request to hit the server with.
            final HttpResponse response;
            try {
                // upload picks the body source. True sends localProperties and false sends every
                // entry from sharedPreferences.getAll(). The same flag also picks the request type
                // inside sendClientProperties.
                if (upload) {
                    response = sendClientProperties(anonymousPropertyExchange,
                                                    silentPropertyExchange,
                                                    httpClient, localProperties, upload);
                } else {
                    response = sendClientProperties(anonymousPropertyExchange,
                                                    silentPropertyExchange,
                                                    httpClient, sharedPreferences.getAll(), upload);
                }
            } catch (final ClientProtocolException e) {
                // A reply other than 200, raised by the helper as a ClientProtocolException, is
                // reported here with code "3". I/O failures get "4".
                throw new PropertyExchangeException("Failed to send client properties", 
                        "3",
                        null, e);
            } catch (final IOException e) {
                throw new PropertyExchangeException("Failed to send client properties", 
                        "4",
                        null, e);
            }

            // Check for Response Status
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new PropertyExchangeException(
                        "Invalid status code receieved from server: " 
                                                 + response.getStatusLine().getStatusCode(),
                        "5",
                        null);
            }

            if (progressCallback != null) {
                progressCallback.updateProgress(0.5f, f_resourceBundle.getConnectingText());
            }

            //Process the response and extract the content.
            final PropertyExchangeResponseHandler responseHandler
                                                   = new PropertyExchangeResponseHandler(
                                                                       sharedPreferences.edit());
            // get property data
            try {
                // The handler reports a server-side failure by returning an exception instead of
                // throwing, and null means success. Because it was built with
                // sharedPreferences.edit(), sharedPreferences must be non-null even when upload is
                // true.
                final PropertyExchangeException peException
                                                 = responseHandler.handleResponse(response);
                if (peException != null) {
                    // The catch clauses below take only ClientProtocolException and IOException,
                    // so the returned exception reaches the caller with its own code, unwrapped.
                    throw peException;
                }
            } catch (final ClientProtocolException e) {
                 throw new PropertyExchangeException("Failed to read server properties",
                         "6",
                         null, e);
            } catch (final IOException e) {
                throw new PropertyExchangeException("Failed to read server properties",
                        "7",
                        null, e);
            }

            if (progressCallback != null) {
                // Completion is reported only when the handler returned null.
                progressCallback.updateProgress(1.0f, f_resourceBundle.getCompletedText());
            }
        } finally {
            // Shuts down the connections on success and on every exception path.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Send App Flow Download Request
     * @param httpClient
     * @param appFlowName
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    private HttpResponse sendAppFlowDownloadRequest(final HttpClient httpClient,
                                                  final String appFlowName)
            throws ClientProtocolException, IOException {

        //Build the entity to send to the server.
        final HttpPost httpPost = new HttpPost(mJabberServiceDao.getServerUrl());
        // The request type is "property-download". The flow name travels in the body through the
        // content producer, not in the headers.
        super.writeHeaders(httpPost, "property-download", null, false);
        final AppFlowDownloadContentProducer contentProducer
                                             = new AppFlowDownloadContentProducer(appFlowName);
        // The EntityTemplate writes the producer's output into the request body when the request
        // is executed.
        httpPost.setEntity(new EntityTemplate(contentProducer));

        //Send the request to the server.
        final HttpResponse retVal = httpClient.execute(httpPost);

        //Make sure the response status is OK.
        if (retVal.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // Turning a status other than 200 into ClientProtocolException sends it to the
            // caller's first catch clause. A response is returned only with status 200.
            throw new ClientProtocolException(
                    "Invalid status code receieved from server: "
                    + retVal.getStatusLine().getStatusCode());
        }

        return retVal;
    }

    /**
     * Send Client Properties to server.
     * @param anonymous
     * @param silent
     * @param httpClient
     * @param clientProperties
     * @param upload
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    private HttpResponse sendClientProperties(final boolean anonymous,
                                              final boolean silent,
                                              final HttpClient httpClient,
                                              final Map<String, ?> clientProperties,
                                              final boolean upload)
            throws ClientProtocolException, IOException {

        //Build the entity to send to the server.
        final HttpPost httpPost = new HttpPost(mJabberServiceDao.getServerUrl());
        // The property map is wrapped by the producer and becomes the request body once it is set
        // as the entity below.
        final PropertyExchangeContentProducer contentProducer
                                             = new PropertyExchangeContentProducer(clientProperties);
        
        // anonymous outranks upload when choosing the request type. For example, anonymous=true
        // gives "property-exchange-anonymous" whatever upload is; false/true gives
        // "property-exchange-sync"; false/false gives "property-exchange". silent is forwarded as
        // writeHeaders' last argument in all three cases.
        if (anonymous) {
            super.writeHeaders(httpPost, "property-exchange-anonymous", null, silent);
        } else {
            if (upload) {
                super.writeHeaders(httpPost, "property-exchange-sync", null, silent);
            } else {
                super.writeHeaders(httpPost, "property-exchange", null, silent);
            }
        }
        httpPost.setEntity(new EntityTemplate(contentProducer));

        //Send the request to the server.
        final HttpResponse retVal = httpClient.execute(httpPost);

        //Make sure the response status is OK.
        if (retVal.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // As in the download helper, a status other than 200 becomes ClientProtocolException,
            // which the caller reports with code "3".
            throw new ClientProtocolException(
                    "Invalid status code receieved from server: "
                    + retVal.getStatusLine().getStatusCode());
        }

        return retVal;
    }
}
