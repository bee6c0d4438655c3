package com.renratro.android.base;

import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.dao.LocationDao;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.EntityTemplate;

/**
 * Uploads stored location fixes to the server as a sync request of data type location.
 */
public class LocationModule extends BaseModule
{
	public LocationModule( final JabberServiceDao jabberServiceDao,
			final BaseResourceBundle resourceBundle )
	{
		super(jabberServiceDao, resourceBundle);
	}

	/**
	 * Posts one location record per fix to the server URL. Throws BaseException on transport
	 * errors or any reply other than 200.
	 */
	public void performLocationSync( final List<LocationDao> locations,
			final boolean isAutomatic ) throws BaseException
	{
		final HttpClient client = this.createHttpClient(false);
		final HttpPost method = new HttpPost(
				this.mJabberServiceDao.getServerUrl());

		super.writeHeaders(method, BaseModule.REQUESTTYPE_SYNC,
				BaseModule.DATATYPE_LOCATION, isAutomatic);

		method.setEntity(new EntityTemplate(new LocationContentProducer(locations)));

		HttpResponse response;

		try
		{
			response = client.execute(method);
		}
		catch ( final ClientProtocolException e )
		{
			throw new BaseException("Failed to send locations",
					BaseErrorCodes.ERROR_CODE_SENDING_LOCATIONS_CLIENT_PROTOCOL, e,
					null);
		}
		catch ( final IOException e )
		{
			throw new BaseException("Failed to send locations",
					BaseErrorCodes.ERROR_CODE_SENDING_LOCATIONS_IO, e,
					null);
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}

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
