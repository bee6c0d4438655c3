/*
 * Sends a status acknowledgement to the server as one HTTP POST. performSmsAck gets a client from
 * BaseModule.createHttpClient, adds the shared headers with request type status-update and data
 * type status, and streams the body from an SmsAckContentProducer. Failures come back as
 * BaseException carrying the SENDING_LOCATIONS error codes and no operation.
 */
package com.renratro.android.base;

import com.renratro.android.dao.JabberServiceDao;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.EntityTemplate;

public class AckModule extends BaseModule
{
	public AckModule( final JabberServiceDao jabberServiceDao,
			final BaseResourceBundle resourceBundle )
	{
		super(jabberServiceDao, resourceBundle);
	}

	/**
	 * Posts one status record to the server URL, with the status as the record's subject
	 * attribute. Throws BaseException on transport errors or any reply other than 200.
	 */
	public void performSmsAck( final String action, final String status,
			final String content, final long timestamp,
			final boolean isAutomatic ) throws BaseException
	{
		// Passing false makes this client the module's session client, so clients created later
		// with session maintenance share its cookie store.
		final HttpClient client = this.createHttpClient(false);
		final HttpPost method = new HttpPost(
				this.mJabberServiceDao.getServerUrl());

		// The producer writes the body only when the client sends the request, through the
		// EntityTemplate set below.
		final SmsAckContentProducer entityProducer = new SmsAckContentProducer(action,
				status, content, timestamp);

		super.writeHeaders(method, BaseModule.REQUESTTYPE_STATUS_UPDATE,
				BaseModule.DATATYPE_STATUS, isAutomatic);

		method.setEntity(new EntityTemplate(entityProducer));

		HttpResponse response;

		try
		{
			response = client.execute(method);
		}
		catch ( final ClientProtocolException e )
		{
			throw new BaseException("Failed to send client ack status",
					BaseErrorCodes.ERROR_CODE_SENDING_LOCATIONS_CLIENT_PROTOCOL, e,
					null);
		}
		catch ( final IOException e )
		{
			throw new BaseException("Failed to send client ack status",
					BaseErrorCodes.ERROR_CODE_SENDING_LOCATIONS_IO, e,
					null);
		}

		// Only exactly 200 counts as success. Any other code, for example 204 or 500, raises error
		// code 11.
		if ( response.getStatusLine().getStatusCode() != 200 )
		{
			throw new BaseException(
					"Invalid status code receieved from server: "
							+ response.getStatusLine().getStatusCode(),
					BaseErrorCodes.ERROR_CODE_SENDING_LOCATIONS_INVALID_SERVER_RESPONSE,
					null);
		}
	}
}
