package com.renratro.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Xml;

import com.renratro.android.app.state.AppState;
import com.renratro.android.net.ProtocolConstants;
import com.renratro.android.sync.exceptions.SyncCancelledException;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;
import org.xmlpull.v1.XmlSerializer;

/**
 * Streams every SMS row as XML inside the protocol wrapper tags and reports progress per row. The
 * cursor is opened in the constructor and closed at the end of writeTo, so one instance serves a
 * single write.
 */
public class SmsContentProducer implements ContentProducer, ProtocolConstants
{
 // SMS table columns
 public static final String		SMS_ADDRESS			 = "address";
 public static final String		SMS_BODY			 = "body";
 public static final String		SMS_DATE			 = "date";
 public static final String		SMS_PROTOCOL		 = "protocol";
 public static final String		SMS_READ			 = "read";
 public static final String		SMS_STATUS			 = "status";
 public static final String		SMS_SUBJECT			 = "subject";
 public static final String		SMS_TYPE			 = "type";
 public static final String		SMS_SERVICE_CENTER	 = "service_center";
 public static final String		SMS_LOCKED			 = "locked";

 public static final Uri		SMS_CONTENT_URI		 = Uri.parse("content://sms");
 private static final Logger	sLogger				 = LoggerFactory.getLogger(CallLogContentProducer.class);
 // Cursor
 private Cursor					mSmsCursor;
 // Projection
 private final static String[]	SMS_OLD_PROJECTION	 =
													 { SMS_ADDRESS, SMS_DATE, SMS_PROTOCOL, SMS_READ, SMS_STATUS, SMS_TYPE, SMS_SUBJECT, SMS_BODY,
		SMS_SERVICE_CENTER };
 private final static String[]	SMS_NEW_PROJECTION	 =
													 { SMS_ADDRESS, SMS_DATE, SMS_PROTOCOL, SMS_READ, SMS_STATUS, SMS_TYPE, SMS_SUBJECT, SMS_BODY,
		SMS_SERVICE_CENTER, SMS_LOCKED };

 private int					mTotalCount			 = 0;
 private int					mCurrentCount		 = 0;
 private int					mProgress			 = 0;
 private ISyncCallback			mCallback			 = null;
 private String[]				mCurrentProjection;
 private XmlSerializer			mSerializer;

 public SmsContentProducer(Context context, ISyncCallback callback)
 {
  mCallback = callback;
  // new XmlSerializer
  mSerializer = Xml.newSerializer();
  int sdkVersion = AppState.getSDKVersion();
  // Above SDK 5 the projection also requests the "locked" column; both projections share the same
  // leading column order.
  if (sdkVersion > 5)
  {
   mCurrentProjection = SMS_NEW_PROJECTION;
  }
  else
  {
   mCurrentProjection = SMS_OLD_PROJECTION;
  }
  mSmsCursor = context.getContentResolver().query(SMS_CONTENT_URI, mCurrentProjection, null, null, null);
  mTotalCount = mSmsCursor.getCount();

  if (mCallback != null)
  {
   // An empty table is counted as 1 so the progress maximum is never zero.
   if (mTotalCount == 0)
   {
    mTotalCount = 1;
   }
   try
   {
    mCallback.setProgressMax(mTotalCount);
   }
   catch (RemoteException e)
   {
    e.printStackTrace();
   }
  }
 }

 @Override
 public void writeTo(OutputStream os) throws IOException
 {
  try
  {
   mSerializer.setOutput(os, "UTF-8");
   os.write(TAG_ASYNCML);
   os.write(TAG_REQUEST);
   os.write(TAG_SYNC);
   mSerializer.startTag("", "smses");
   mSerializer.attribute(null, "count", String.valueOf(mSmsCursor.getCount()));

   int projectionSize = mCurrentProjection.length;

   while (mSmsCursor.moveToNext())
   {
    // Thread.interrupted() clears the interrupt flag. writeTo may only throw IOException, so the
    // cancellation travels as its cause.
    if (Thread.interrupted())
    {
     IOException e = new IOException();
     e.initCause(new SyncCancelledException("Sync Cancelled"));
     throw e;
    }

    mSerializer.startTag("", "sms");

    // Columns are read by index in projection order. Null columns are left out, so an sms element
    // may carry fewer attributes than the projection has.
    for (int i = 0; i < projectionSize; i++)
    {
     if (!mSmsCursor.isNull(i))
     {
      mSerializer.attribute("", mSmsCursor.getColumnName(i), mSmsCursor.getString(i));
     }
    }

    mSerializer.endTag("", "sms");
    update();
   }

   mSerializer.endTag("", "smses");
   // The serializer buffers, so it must be flushed before the raw end tags go to the same stream,
   // or they would land ahead of the XML.
   mSerializer.flush();
   os.write(TAG_SYNC_END);
   os.write(TAG_REQUEST_END);
   os.write(TAG_ASYNCML_END);
  }
  finally
  {
   // Runs on success, cancellation or error, so the stream and cursor are always closed.
   mSmsCursor.close();
   try
   {
    os.flush();
   }
   finally
   {
    os.close();
   }
  }
 }

 private void update()
 {
  mCurrentCount++;
  if (mCallback == null)
  {
   return;
  }
  // Whole-percent progress, e.g. 3 of 4 rows gives 300 / 4 = 75.
  mProgress = (mCurrentCount * 100) / mTotalCount;

  try
  {
   mCallback.onProgressUpdate(mProgress);
  }
  catch (RemoteException e)
  {
   e.printStackTrace();
  }
 }
}
