/*
 * Streams the ack list as a request body. An asyncml and ack wrapper surrounds one self-closing
 * record element per ack, each carrying master id, source id, result and data type as attributes.
 */
package com.renratro.android.contactsync;

import com.renratro.android.net.ProtocolConstants;
import com.renratro.android.sync.SyncSummary;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

public class ContactSyncAckContentProducer implements ContentProducer, ProtocolConstants {
	private static final Logger s_logger = LoggerFactory.getLogger(ContactSyncAckContentProducer.class);
	
	private final Collection<SyncSummary.Ack> f_ackList;
	
	public ContactSyncAckContentProducer(Collection<SyncSummary.Ack> ackList){
		f_ackList = ackList;
	}

	public void writeTo(OutputStream outputStream) throws IOException {
		outputStream.write(TAG_ASYNCML);
		outputStream.write(TAG_ACK);
		
		// A record that fails is logged and skipped, and the later records are still written.
		for (SyncSummary.Ack ack : f_ackList) {
			try {
				writeAck(ack, outputStream);
			} catch (Exception e) {
				s_logger.error("Failed to write ack: " + ack, e);
			}
		}
		
		outputStream.write(TAG_ACK_END);
		outputStream.write(TAG_ASYNCML_END);
		outputStream.flush();
		// writeTo closes the stream itself, so the caller gets it back already closed.
		outputStream.close();
	}
	
	private void writeAck(final SyncSummary.Ack ack, final OutputStream outputStream) throws UnsupportedEncodingException, IOException {
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append("<record");
		strBuilder.append(" masterid=\"").append(ack.masterId).append('"');
		strBuilder.append(" sourceid=\"").append(ack.sourceId).append('"');
		strBuilder.append(" result=\"").append(ack.result).append('"');
		strBuilder.append(" data-type=\"").append(ack.contentType).append('"');
		strBuilder.append("/>");
		
		// Each record is encoded as UTF-8, while the wrapper tags are written as byte arrays taken
		// from ProtocolConstants.
		outputStream.write(strBuilder.toString().getBytes("UTF-8"));
	}
}
