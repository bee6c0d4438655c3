/*
 * Applies an HTTP sync response whose XML body lists operations, each carrying its own nested XML
 * as text, to the device's media. The outer SAX handler in parseResponse pipes the text of each
 * operation element to a ParseCDATA worker thread. The worker parses that text, base64-decodes
 * file content into MediaStore or external storage, deletes media, updates hashes in SyncDatabase,
 * counts results in SyncResults and queues acks on mAck. Failures from either thread land in
 * mSyncException, which callers read through getSyncException after handleResponse returns. The
 * database opened in the constructor is closed at the end of handleResponse, so each instance
 * serves one response.
 */
package com.renratro.android.filesync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.renratro.android.base.BaseErrorCodes;
import com.renratro.android.persistent.SyncDatabase;
import com.renratro.android.sync.SyncResults;
import com.renratro.android.sync.SyncSummary;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.exceptions.OutOfSpaceException;
import com.renratro.android.sync.exceptions.SyncException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContentSyncResponseHandler implements ResponseHandler<Void> {

    protected final static Logger s_logger = LoggerFactory
	    .getLogger(ContentSyncResponseHandler.class);

    private static final String TAG = ContentSyncResponseHandler.class
	    .getSimpleName();

    /**
     * Written by both the outer parse thread and the ParseCDATA worker; the first failure stored
     * is normally kept, and a non-null value makes the outer handler stop at its next start tag.
     */
    private SyncException mSyncException;
    protected final ContentSyncAckContentProducer mAck;
    private final SyncResults mResults;
    /**
     * Opened in the constructor and closed in handleResponse's finally block, so hash updates only
     * work during a single handleResponse call.
     */
    private final SyncDatabase f_database;
    private final SynchronizationManagerCallback synchronizationManagerCallback;

    private final ContentResolver mContentResolver;

    public ContentSyncResponseHandler(
	    final Context context,
	    final SynchronizationManagerCallback synchronizationManagerCallback,
	    final ContentSyncAckContentProducer ack,
	    final SyncResults syncResults) {
	mAck = ack;
	this.synchronizationManagerCallback = synchronizationManagerCallback;
	mContentResolver = context.getContentResolver();
	mResults = syncResults;
	f_database = new SyncDatabase(context);
    }

    @Override
    public Void handleResponse(HttpResponse response)
	    throws ClientProtocolException, IOException {

	// Parse failures are not thrown to the HTTP client but stored for getSyncException, while an
	// IllegalStateException is rethrown as a protocol failure.
	try {
	    parseResponse(response);
	} catch (final IllegalStateException e) {
	    throw new ClientProtocolException(e);
	} catch (final ParserConfigurationException e) {
	    s_logger.error("Failed to parse response", e);
	    mSyncException = new SyncException(e.getMessage(), "1", e, "");
	} catch (SAXException e) {
	    s_logger.error("Failed to parse response", e);
	    // a failure the cdata thread set first is kept
	    if (mSyncException == null) {
		mSyncException = new SyncException(e.getMessage(), "1", e, "");
	    }
	} finally {
	    // Runs whether or not parsing succeeded, so the rest of the body is consumed and the
	    // database released on every path.
	    response.getEntity().consumeContent();
	    f_database.close();
	}
	// Always null; the outcome is reported through mResults, mAck and mSyncException instead.
	return null;
    }

    public SyncException getSyncException() {
	return mSyncException;
    }

    private void parseResponse(HttpResponse response)
	    throws ParserConfigurationException, SAXException,
	    IllegalStateException, IOException {
	SAXParserFactory spf = SAXParserFactory.newInstance();

	SAXParser sp = spf.newSAXParser();

	// The fields pis, pos and thread hold the pipe and worker for the operation element currently
	// open, so one worker runs per operation.
	DefaultHandler handler = new DefaultHandler() {

	    PipedInputStream pis;
	    PipedOutputStream pos;
	    ParseCDATA thread;

	    @Override
	    public void startDocument() {
	    };

	    @Override
	    public void startElement(String uri, String localName, String qName,
		    Attributes attributes) throws SAXException {

		// if there was an exception from threaded cdata parse rethrow it here
		if (mSyncException != null) {
		    throw new SAXException(mSyncException.getMessage());
		}

		Log.d(TAG, "<" + localName + ">");
		// An error element only records a server error with its message and operation; parsing
		// goes on and the error is raised at the next start tag by the check above.
		if (localName.equals("error")) {
		    final String message = attributes.getValue("message");
		    final String operation = attributes.getValue("operation");
		    mSyncException = new SyncException(message, BaseErrorCodes.ERROR_CODE_SERVER_ERROR, message,
			    operation);
		} else if (localName.equals("operation")) {
		    final String operation = attributes.getValue("type");
		    final String masterId = attributes.getValue("masterid");
		    final String sourceId = attributes.getValue("sourceid");

		    // setup the pipes and launch the thread start parsing
		    pis = new PipedInputStream();
		    try {
			pos = new PipedOutputStream(pis);

			s_logger.debug("Parsing operation[" + operation
				+ "]masterid[" + masterId + "]sourceId["
				+ sourceId + "]");
			// masterId and sourceId are only logged here; the worker takes its ids from the
			// content element inside the operation text.
			thread = new ParseCDATA(pis, operation);
			thread.start();

		    } catch (IOException e) {
			s_logger.error("Error parsing cdata", e);
		    }
		}
	    }

	    @Override
	    public void endElement(String uri, String localName, String qName)
		    throws SAXException {
		Log.d(TAG, "</" + localName + ">");
		if (localName.equals("operation") && thread != null) {
		    // this is the end of the operation so close the pos object
		    // and join back with the main thread;
		    s_logger.info("Stopping the thread from reading");
		    try {
			// Closing the write end gives the worker end-of-stream so its parser can finish, and
			// join waits so the next operation cannot start while this one still writes files.
			pos.close();
			thread.join();
		    } catch (InterruptedException e) {
			s_logger.info("Thread interrupted", e);
		    } catch (IOException e) {
			s_logger.info("Failed to close pos", e);
		    }
		    // With pos cleared, characters drops any text until the next operation opens a new
		    // pipe.
		    pos = null;

		}
	    }

	    @Override
	    public void characters(char ch[], int start, int length)
		    throws SAXException {
		// text outside an operation has no pipe and is skipped
		if (pos == null) {
		    return;
		}
		// getBytes uses the platform default charset, and a write blocks while the pipe buffer is
		// full until the worker reads, so the two parsers move in step.
		try {
		    // Write the chars as bytes to the pipe.
		    pos.write(new String(ch, start, length).getBytes());
		    pos.flush();
		} catch (IOException e) {
		    throw new SAXException(e);
		}

	    }

	    @Override
	    public void endDocument() {
	    };
	};

	// Parse the XML
	sp.parse(response.getEntity().getContent(), handler);

    }

    /**
     * Maps the three content types to their external MediaStore collections; any other type gives
     * null.
     */
    private Uri getMediaUri(String contentType) {

	if (contentType.equals("vnd.android.cursor.dir/audio")) {
	    return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	}

	if (contentType.equals("vnd.android.cursor.dir/image")) {
	    return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	if (contentType.equals("vnd.android.cursor.dir/video")) {
	    return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	}
	return null;
    }

    /**
     * Worker thread that parses one operation's text as its own XML document, reading from the
     * pipe until the outer handler closes the write end, and handles each content element
     * according to mOperation.
     */
    private class ParseCDATA extends Thread {

	private String mContentType;
	private String mimeType;
	private String name;
	private String hash;

	private Uri mediaUri;

	private final String mOperation;

	private InputStream is;

	private OutputStream os;
	private String mSourceId;
	private String mMasterId;

	/**
	 * is is the pipe's read end; operation is the type attribute of the operation element, handled
	 * as transmit, create or delete.
	 */
	public ParseCDATA(InputStream is, String operation) {
	    this.is = is;
	    mOperation = operation;
	}

	/**
	 * Partial three-byte output group and the position (1 to 4) of the next base64 char; as fields
	 * they survive across characters calls, so text arriving as "TW" then "Fu" yields the same
	 * three bytes as "TWFu".
	 */
	byte[] mOutput = new byte[3];
	int mState = 1;

	@Override
	public void run() {
	    SAXParserFactory spf = SAXParserFactory.newInstance();

	    DefaultHandler handler = new DefaultHandler() {

		@Override
		public void startDocument() {
		};

		@Override
		public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {

		    // The attribute string is built only for the debug log line.
		    String atts = "";
		    for (int i = 0; i < attributes.getLength(); i++) {
			atts += " " + attributes.getLocalName(i) + "="
				+ attributes.getValue(i);
		    }

		    Log.d(TAG, "  <" + localName + atts + ">");

		    if (localName.equals("content")) {
			// The id attribute goes to mSourceId and source-id to mMasterId; both are copied into
			// every ack for this content.
			mSourceId = attributes.getValue("id");
			mMasterId = attributes.getValue("source-id");
			mContentType = attributes.getValue("content-type");
			mimeType = attributes.getValue("mime-type");
			name = attributes.getValue("name");
			hash = attributes.getValue("hash");

			// Transmit only counts the item and forwards its type and id to mAck.transmit; no file
			// is touched.
			if (mOperation.equals("transmit")) {
			    s_logger.debug("Transmit contentType["
				    + mContentType + "]mimeType[" + mimeType
				    + "]name[" + name + "]hash[" + hash
				    + "]srouceId[" + mMasterId + "]");
			    result(mContentType, mOperation);

			    mAck.transmit(mContentType, mSourceId);

			} else if (mOperation.equals("create")) {

			    synchronizationManagerCallback
				    .updateStatusMessage("Receiving File: "
					    + name);

			    if (s_logger.isDebugEnabled()) {
				s_logger.debug("Create contentType["
					+ mContentType + "]mimeType["
					+ mimeType + "]name[" + name + "]hash["
					+ hash + "]srouceId[" + mMasterId + "]");
			    }

			    // Title and display name both take the name attribute; the MIME type is added only
			    // when non-empty.
			    final ContentValues cv = new ContentValues();
			    cv.put(MediaStore.Video.VideoColumns.TITLE, name);
			    cv.put(
				    android.provider.MediaStore.Video.VideoColumns.DISPLAY_NAME,
				    name);
			    if (mimeType != null && !mimeType.equals("")) {
				cv.put(MediaStore.MediaColumns.MIME_TYPE,
					mimeType);
			    }
			    try {

				// Images are inserted into MediaStore first and written through the stream the
				// resolver opens; the hash is stored under the numeric id at the end of the
				// returned URI.
				if (mContentType
					.equals("vnd.android.cursor.dir/image")) {
				    mediaUri = mContentResolver.insert(
					    getMediaUri(mContentType), cv);
				    s_logger.debug("Creating file at "
					    + mediaUri);
				    os = mContentResolver
					    .openOutputStream(mediaUri);
				    result(mContentType, mOperation);
				    f_database.setHash(
					    Long.valueOf(mediaUri
						    .getLastPathSegment()),
					    mContentType, hash);
				} else {
				    // Other types go to a media folder on external storage: the file is opened
				    // first, then registered with its absolute path as the DATA column.
				    File sdcard = Environment.getExternalStorageDirectory();
				    String path = sdcard + "/media/";
				    String fileName = name;

				    boolean dirExists = new File(path).exists();
				    if (dirExists == false) {
					new File(path).mkdirs();
				    }
				    // resolveMediaFile throws FileNotFoundException when the name leads outside
				    // the folder, which the catch below turns into no write and no success ack.
				    File mediaFile = resolveMediaFile(new File(path),
					    path + fileName);
				    os = new FileOutputStream(mediaFile);
				    cv.put(MediaStore.Images.Media.DATA,
					    mediaFile.getAbsolutePath());
				    mediaUri = mContentResolver.insert(
					    getMediaUri(mContentType), cv);

				    result(mContentType, mOperation);
				    f_database.setHash(
					    Long.valueOf(mediaUri
						    .getLastPathSegment()),
					    mContentType, hash);

				}
			    } catch (FileNotFoundException e) {
				s_logger.error("Failed to open outputstream", e);
				// no file was written, so no success ack is sent
				mediaUri = null;
			    }

			} else if (mOperation.equals("delete")) {
			    synchronizationManagerCallback
				    .updateStatusMessage("Deleting File: "
					    + name);
			    if (s_logger.isDebugEnabled()) {
				s_logger.debug("Delete contentType["
					+ mContentType + "]mimeType[" + mimeType
					+ "]name[" + name + "]hash[" + hash
					+ "]srouceId[" + mMasterId + "]");
			    }

			    // delete the thing as requested
			    mediaUri = ContentUris.withAppendedId(
				    getMediaUri(mContentType),
				    Long.valueOf(mSourceId));

			    // deal with audio stuff
			    int result;
			    // For audio, the file named by the DATA column is deleted first and the row is
			    // removed only if that succeeded, so result is 1 or 0; other types use the row
			    // count from delete.
			    if ("vnd.android.cursor.dir/audio"
				    .equals(mContentType)) {

				String[] proj = { MediaStore.Audio.Media.DATA };
				Cursor c = mContentResolver.query(mediaUri, proj,
					null, null, null);
				c.moveToFirst();
				String fPath = c.getString(0);

				File fdelete = new File(fPath);
				if (fdelete.delete()) {
				    result = 1;
				} else {
				    result = 0;
				}

				if (result > 0) {
				    mContentResolver.delete(mediaUri, null, null);
				}
			    } else {
				result = mContentResolver.delete(mediaUri, null,
					null);
			    }

			    // A positive result acks SUCCESS, drops the stored hash and counts the delete;
			    // otherwise a FAILURE ack is queued and the counters stay unchanged.
			    if (result > 0) {
				mAck.mAcks.add(new SyncSummary.Ack(mSourceId, mMasterId,
					mContentType, "SUCCESS", mOperation, ""));

				f_database.removeHash(
					Long.valueOf(mediaUri
						.getLastPathSegment()),
					mContentType);
				result(mContentType, mOperation);
			    } else {
				mAck.mAcks
					.add(new SyncSummary.Ack(mSourceId, mMasterId,
						mContentType, "FAILURE",
						mOperation, ""));
			    }
			} else {
			    // An unknown operation aborts this worker's parse; run records it in
			    // mSyncException if none is set yet.
			    throw new SAXException("Unsupported Operation: "
				    + mOperation);
			}
		    }

		}

		@Override
		public void endElement(String uri, String localName, String qName)
			throws SAXException {
		    Log.d(TAG, "  </" + localName + ">");

		    // Closing os at the end of each content element finishes the file, and clearing it
		    // makes characters ignore later text until another create opens a stream.
		    if (localName.equals("content") && os != null) {
			try {
			    os.close();
			} catch (IOException e) {
			    throw new SAXException(e);
			} finally {
			    os = null;
			}
		    }

		    // The create success ack is queued only after the stream is closed and only when a
		    // media row was created.
		    if (localName.equals("content")
			    && mOperation.equals("create")
			    && mediaUri != null) {
			mAck.mAcks.add(new SyncSummary.Ack(mSourceId, mMasterId,
				mContentType, "SUCCESS", mOperation, ""));
		    }
		}

		// Text is decoded only while a create stream is open, so transmit and delete contents
		// write nothing.
		public void characters(char ch[], int start, int length)
			throws SAXException {
		    try {
			if (os != null) {
			    decode(new String(ch, start, length), os);
			}
		    } catch (IOException e) {
			// On a write failure the partial entry is removed (for audio the file, then the row),
			// an OutOfSpaceException is recorded and the parse is aborted; the outer parser sees
			// it at its next start tag.
			s_logger.error("Failed to decode", e);

			// something happened, we didn't write everything,
			// so delete it
			if ("vnd.android.cursor.dir/audio".equals(mContentType)) {
			    String[] proj = { MediaStore.Audio.Media.DATA };
			    Cursor c = mContentResolver.query(mediaUri, proj,
				    null, null, null);
			    c.moveToFirst();
			    String fPath = c.getString(0);
			    File fdelete = new File(fPath);

			    int result;
			    if (fdelete.delete()) {
				result = 1;
			    } else {
				result = 0;
			    }

			    if (result > 0) {
				mContentResolver.delete(mediaUri, null, null);
			    }

			} else {
			    mContentResolver.delete(mediaUri, null, null);
			}

			mSyncException = new OutOfSpaceException(
				e.getMessage());
			throw new SAXException(e.getMessage());
		    }
		}

		@Override
		public void endDocument() {
		};

	    };

	    // A SAXException keeps any failure recorded earlier; IO and configuration errors are only
	    // logged.
	    try {
		SAXParser parser = spf.newSAXParser();
		parser.parse(is, handler);
	    } catch (SAXException e) {
		s_logger.error("Failed to parse xml", e);
		if (mSyncException == null) {
		    mSyncException = new SyncException(e.getMessage(), "1", e, "");
		}
	    } catch (IOException e) {
		s_logger.error("Failed to parse xml", e);
	    } catch (ParserConfigurationException e) {
		s_logger.error("Failed to parse xml", e);
	    } finally {
		try {
		    // Once the read end is closed, further writes by the outer handler to the pipe fail
		    // with IOException, which its characters method turns into a SAXException.
		    is.close();
		} catch (IOException e) {
		    s_logger.info("Failed to close stream", e);
		}
	    }
	}

	/**
	 * Decodes base64 text into os, four chars to three bytes, skipping whitespace; it returns
	 * false on a char outside the alphabet or bad padding, and characters ignores that return
	 * value.
	 */
	public boolean decode(String data, OutputStream os) throws IOException {

	    boolean wellFormed = true;
	    int i;
	    for (i = 0; i < data.length(); i++) {
		char character = data.charAt(i);
		if (!Character.isWhitespace(character)) {

		    byte byte6bit = 0;

		    // Maps each char to its 6-bit value: A-Z to 0-25, a-z to 26-51, 0-9 to 52-61, '+' to
		    // 62, '/' to 63; for example 'u' gives 46.
		    if (character >= 'A' && character <= 'Z') {
			byte6bit = (byte) (character - 'A');
		    } else if (character >= 'a' && character <= 'z') {
			byte6bit = (byte) (character - 'a' + 26);
		    } else if (character >= '0' && character <= '9') {
			byte6bit = (byte) (character - '0' + 26 + 26);
		    } else if (character == '+') {
			byte6bit = 62;
		    } else if (character == '/') {
			byte6bit = 63;
		    } else if (character == '=') {
			// '=' starts padding; leaving the loop with i on it lets the padding check below run.
			break;
		    } else {
			// Returns at once; bytes already written stay written and mState keeps its value.
			return false; // not a good char
		    }

		    // Example "TWFu" gives 19, 22, 5, 46: state 1 sets 76, state 2 makes it 77 and sets
		    // 96, state 3 makes that 97 and sets 64, state 4 makes it 110 and writes 77, 97, 110.
		    switch (mState) {
		    case 1:
			mOutput[0] = (byte) (byte6bit << 2);
			break;
		    case 2:
			mOutput[0] |= (byte) (byte6bit >>> 4);
			mOutput[1] = (byte) ((byte6bit & 0xF) << 4);
			break;
		    case 3:
			mOutput[1] |= (byte) (byte6bit >>> 2);
			mOutput[2] = (byte) ((byte6bit & 0x3) << 6);
			break;
		    case 4:
			mOutput[2] |= byte6bit;
			os.write(mOutput, 0, mOutput.length);
			break;
		    }

		    mState++;
		    if (mState > 4) {
			mState = 1;
		    }
		}
	    }

	    // At '=', mState tells how many chars of the group came: 3 means two chars and one byte, 4
	    // means three chars and two bytes; for example "TQ==" writes the single byte 77.
	    if (i < data.length()) { // should be padding
		switch (mState) {
		case 3:
		    os.write(mOutput, 0, 1);
		    if (data.charAt(i) != '='
			    || (i + 1 < data.length() && data.charAt(i + 1) != '=')) {
			wellFormed = false;
		    }
		    break;
		case 4:
		    os.write(mOutput, 0, 2);
		    if (data.charAt(i) != '=') {
			wellFormed = false;
		    }
		    break;
		default:
		    wellFormed = false;
		}
		// the padding ends the data, so the next content starts afresh
		mState = 1;
	    } else {
		// if we get here, mState should be 1
		if (mState != 1) {
		    wellFormed = false;
		}
	    }
	    return wellFormed;
	}

	/**
	 * Accepts the target only if its canonical path lies under the base folder; the appended
	 * separator keeps a sibling folder whose name starts with "media" out, and a name like "../x"
	 * is rejected.
	 */
	private File resolveMediaFile(File base, String filePath)
		throws FileNotFoundException {
	    File target = new File(filePath);
	    String basePath;
	    String targetPath;
	    try {
		basePath = base.getCanonicalPath() + File.separator;
		targetPath = target.getCanonicalPath();
	    } catch (IOException e) {
		throw new FileNotFoundException(e.getMessage());
	    }
	    if (!targetPath.startsWith(basePath)) {
		throw new FileNotFoundException("Invalid file name: " + filePath);
	    }
	    return target;
	}

	/**
	 * Routes to the counter method for the operation; other operations change nothing.
	 */
	private void result(String contentType, String operation) {
	    if (operation.equals("create")) {
		setCreateCount(contentType);
	    } else if (operation.equals("transmit")) {
		setTransmitCount(contentType);
	    } else if (operation.equals("delete")) {
		setDeleteCount(contentType);
	    }
	}

	/**
	 * Create raises the per-type client add count and the running total; unknown content types are
	 * ignored here and in the two methods below.
	 */
	private void setCreateCount(String contentType) {

	    if (contentType.equals("vnd.android.cursor.dir/audio")) {
		mResults.mAudioAddClient++;
		mResults.mNumTotalAudios++;
	    } else if (contentType.equals("vnd.android.cursor.dir/image")) {
		mResults.mImageAddClient++;
		mResults.mNumTotalImages++;
	    } else if (contentType.equals("vnd.android.cursor.dir/video")) {
		mResults.mVideoAddClient++;
		mResults.mNumTotalVideos++;
	    }
	}

	/**
	 * Transmit raises only the server add count and leaves the totals alone.
	 */
	private void setTransmitCount(String contentType) {

	    if (contentType.equals("vnd.android.cursor.dir/audio")) {
		mResults.mAudioAddServer++;
	    } else if (contentType.equals("vnd.android.cursor.dir/image")) {
		mResults.mImageAddServer++;
	    } else if (contentType.equals("vnd.android.cursor.dir/video")) {
		mResults.mVideoAddServer++;
	    }
	}

	/**
	 * Delete raises the client delete count and lowers the running total that create raised.
	 */
	private void setDeleteCount(String contentType) {
	    if (contentType.equals("vnd.android.cursor.dir/audio")) {
		mResults.mAudioDeleteClient++;
		mResults.mNumTotalAudios--;
	    } else if (contentType.equals("vnd.android.cursor.dir/image")) {
		mResults.mImageDeleteClient++;
		mResults.mNumTotalImages--;
	    } else if (contentType.equals("vnd.android.cursor.dir/video")) {
		mResults.mVideoDeleteClient++;
		mResults.mNumTotalVideos--;
	    }
	}
    }
}
