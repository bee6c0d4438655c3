package com.renratro.android.base;

import com.renratro.android.dao.LocationDao;
import com.renratro.android.net.ProtocolConstants;
import com.renratro.android.util.XmlEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.entity.ContentProducer;

/**
 * Writes one location record per fix inside a sync request. Closing tags mirror the opening ones
 * in reverse order.
 */
public class LocationContentProducer implements ContentProducer, ProtocolConstants
{
	private final List<LocationDao> f_locations;

	public LocationContentProducer( final List<LocationDao> locations )
	{
		this.f_locations = locations;
	}

	@Override
	public void writeTo( final OutputStream outputStream ) throws IOException
	{
		outputStream.write(TAG_ASYNCML);
		outputStream.write(TAG_REQUEST);
		outputStream.write(TAG_SYNC);
		for ( final LocationDao location : this.f_locations )
		{
			outputStream.write(TAG_RECORD_LOCATION);
			outputStream.write(CDATA);
			outputStream.write(("<location xmlns=\"http://location.sync.vendor.example\""
					+ " provider=\""
					+ XmlEncoder.encode(location.provider)
					+ "\" latitude=\""
					+ location.latitude
					+ "\" longitude=\""
					+ location.longitude
					+ "\" accuracy=\""
					+ location.accuracy
					+ "\" altitude=\""
					+ location.altitude
					+ "\" timestamp=\""
					+ location.timestamp
					+ "\"/>").getBytes());
			outputStream.write(CDATA_END);
			outputStream.write(TAG_RECORD_LOCATION_END);
		}
		outputStream.write(TAG_SYNC_END);
		outputStream.write(TAG_REQUEST_END);
		outputStream.write(TAG_ASYNCML_END);
		outputStream.flush();
		outputStream.close();
	}
}
