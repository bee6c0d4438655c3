/*
 * Stand-in for the phone's SMS store and its messaging app, which Robolectric lacks. The messaging
 * app keeps each text that arrives and that no receiver before it aborts in the inbox, one thread
 * per address, in an in-memory SQLite database. The store answers content://sms/inbox queries and
 * deletes a thread through content://sms/conversations/<thread_id>, as the device's does: only
 * what the app calls.
 */
package com.renratro.android.host;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class SmsProvider extends ContentProvider
{
    private static final String AUTHORITY = "sms";
    private static final Uri INBOX_URI = Uri.parse("content://sms/inbox");
    private static final int INBOX = 1;
    private static final int CONVERSATION = 2;
    private static final UriMatcher s_matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static
    {
        s_matcher.addURI(AUTHORITY, "inbox", INBOX);
        s_matcher.addURI(AUTHORITY, "conversations/#", CONVERSATION);
    }

    private SQLiteDatabase m_db;

    /** Installs the store under the sms authority, and the messaging app's receiver, which runs after the app's. */
    public static void register(Context context)
    {
        Robolectric.setupContentProvider(SmsProvider.class, AUTHORITY);
        context.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent))
                {
                    ContentValues values = new ContentValues();
                    values.put("address", message.getOriginatingAddress());
                    values.put("body", message.getMessageBody());
                    context.getContentResolver().insert(INBOX_URI, values);
                }
            }
        }, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    /** Each text in the inbox as "address: body", oldest first. */
    public static List<String> inbox(Context context)
    {
        List<String> texts = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(INBOX_URI, new String[] { "address", "body" }, null, null, "_id"))
        {
            while (c.moveToNext())
                texts.add(c.getString(0) + ": " + c.getString(1));
        }
        return texts;
    }

    @Override
    public boolean onCreate()
    {
        m_db = SQLiteDatabase.create(null);
        m_db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        match(uri, INBOX);
        return m_db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** A text joins its address's thread, or starts a new one. */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        match(uri, INBOX);
        values.put("thread_id", DatabaseUtils.longForQuery(m_db, "SELECT IFNULL((SELECT thread_id FROM sms WHERE address = ?), "
                + "(SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))", new String[] { values.getAsString("address") }));
        return ContentUris.withAppendedId(uri, m_db.insertOrThrow("sms", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        match(uri, CONVERSATION);
        return m_db.delete("sms", "thread_id = ?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    private static void match(Uri uri, int expected)
    {
        if (s_matcher.match(uri) != expected)
            throw new IllegalArgumentException("unknown uri " + uri);
    }
}
