package com.renratro.android.base;

import com.renratro.android.net.ProtocolConstants;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

/**
 * Closing tags mirror the opening ones in reverse order.
 */
public class SmsAckContentProducer implements ContentProducer, ProtocolConstants
{
	private final String f_status;
	private final String f_operation;
	private final String f_content;
	private final long f_timestamp;

	public SmsAckContentProducer( final String operation,
			final String status, final String content, final long timestamp )
	{
		this.f_operation = operation;
		this.f_status = status;
		this.f_content = content;
		this.f_timestamp = timestamp;
	}

	@Override
	public void writeTo( final OutputStream outputStream ) throws IOException
	{
		outputStream.write(TAG_ASYNCML);
		outputStream.write(TAG_REQUEST);
		outputStream.write(TAG_SYNC);
		outputStream.write(TAG_RECORD_STATUS);
		outputStream.write(CDATA);
		// getBytes() uses the platform default charset. The timestamp is written as a plain
		// decimal number.
		outputStream.write(("<status xmlns=\"http://status.sync.vendor.example\""
				+ " id=\"1\" type=\""
				+ escapeAttribute(this.f_operation)
				+ "\" subject=\""
				+ escapeAttribute(this.f_status)
				+ "\" content=\""
				+ escapeAttribute(this.f_content)
				+ "\" timestamp=\""
				+ this.f_timestamp
				+ "\"/>").getBytes());
		outputStream.write(CDATA_END);
		outputStream.write(TAG_RECORD_STATUS_END);
		outputStream.write(TAG_SYNC_END);
		outputStream.write(TAG_REQUEST_END);
		outputStream.write(TAG_ASYNCML_END);
		outputStream.flush();
		outputStream.close();
	}

	// Keeps values from breaking out of the status attribute or the CDATA section
	private static String escapeAttribute( final String value )
	{
		// & is replaced first so the entities added next are not escaped again. A null value
		// becomes the text "null". For example, a<"b gives a&lt;&quot;b.
		return String.valueOf(value).replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
