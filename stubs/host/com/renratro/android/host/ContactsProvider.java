/*
 * Stand-in for the device's contacts provider, which Robolectric lacks. It keeps raw contacts
 * (account, deleted flag, sync1) and their data rows in an in-memory SQLite database and answers
 * ContactsContract's raw_contacts and data URIs as the device does: a delete without
 * caller_is_syncadapter=true only flags an account's raw contact deleted=1 (a local one, with no
 * account, is removed), with it the rows are removed. The display_name a raw contact reports is
 * its structured name row.
 */
package com.renratro.android.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class ContactsProvider extends ContentProvider
{
    /** The account the host's contacts are kept on. */
    public static final Account ACCOUNT = new Account("owner@gmail.com", "com.google");

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT = 2;
    private static final int DATA = 3;
    private static final UriMatcher s_matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static
    {
        s_matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        s_matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        s_matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private SQLiteDatabase m_db;

    /** Installs the provider under ContactsContract.AUTHORITY. */
    public static ContactsProvider register()
    {
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with a display name on the device account (added to the device if absent). */
    public static void addContact(Context context, String name)
    {
        AccountManager accounts = AccountManager.get(context);
        if (accounts.getAccountsByType(ACCOUNT.type).length == 0)
            accounts.addAccountExplicitly(ACCOUNT, null, null);
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, ACCOUNT.name);
        raw.put(RawContacts.ACCOUNT_TYPE, ACCOUNT.type);
        long id = ContentUris.parseId(context.getContentResolver().insert(RawContacts.CONTENT_URI, raw));
        ContentValues data = new ContentValues();
        data.put(Data.RAW_CONTACT_ID, id);
        data.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        data.put(StructuredName.DISPLAY_NAME, name);
        context.getContentResolver().insert(Data.CONTENT_URI, data);
    }

    /** The display names of the raw contacts not deleted, oldest first. */
    public static List<String> names(Context context)
    {
        List<String> names = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] { RawContacts.DISPLAY_NAME_PRIMARY }, RawContacts.DELETED + " = 0", null, RawContacts._ID))
        {
            while (c.moveToNext())
                names.add(c.getString(0));
        }
        return names;
    }

    @Override
    public boolean onCreate()
    {
        m_db = SQLiteDatabase.create(null);
        m_db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, "
                + "account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0, sync1 TEXT)");
        m_db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
                + "mimetype TEXT, data1 TEXT)");
        m_db.execSQL("CREATE VIEW raw_contacts_view AS SELECT r.*, (SELECT data1 FROM data d WHERE d.raw_contact_id = r._id "
                + "AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM raw_contacts r");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String table = s_matcher.match(uri) == DATA ? "data" : "raw_contacts_view";
        return m_db.query(table, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return ContentUris.withAppendedId(uri, m_db.insertOrThrow(table(uri), "_id", values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return m_db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        String where = where(uri, selection);
        int count;
        if (s_matcher.match(uri) == DATA)
            count = m_db.delete("data", where, selectionArgs);
        else if (uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false))
            count = m_db.delete("raw_contacts", where, selectionArgs);
        else
        {
            ContentValues deleted = new ContentValues();
            deleted.put(RawContacts.DELETED, 1);
            String scope = where == null ? "" : "(" + where + ") AND ";
            count = m_db.update("raw_contacts", deleted, scope + "account_name IS NOT NULL", selectionArgs)
                    + m_db.delete("raw_contacts", scope + "account_name IS NULL", selectionArgs);
        }
        m_db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    private static String table(Uri uri)
    {
        switch (s_matcher.match(uri))
        {
            case RAW_CONTACTS: case RAW_CONTACT: return "raw_contacts";
            case DATA: return "data";
            default: throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    /** The selection, narrowed to the row a raw_contacts/# uri names. */
    private static String where(Uri uri, String selection)
    {
        table(uri);
        if (s_matcher.match(uri) != RAW_CONTACT)
            return selection;
        String id = "_id = " + ContentUris.parseId(uri);
        return selection == null ? id : id + " AND (" + selection + ")";
    }
}
