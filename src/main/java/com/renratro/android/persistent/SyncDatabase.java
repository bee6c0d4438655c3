package com.renratro.android.persistent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Wraps one writable SQLite database. It stores the last-synced version of each raw contact and
 * group, and a hash per data id and content type.
 */
public class SyncDatabase
{
    private static final Logger s_logger = LoggerFactory.getLogger(SyncDatabase.class);

    private static final String DATABASE_NAME = "SyncDatabase";
    /**
     * Raising this value makes SQLiteOpenHelper run onUpgrade on existing databases. Fresh
     * installs get the full schema from onCreate.
     */
    private static final int CURR_VERSION = 2;
    private static final String TABLE_RAWCONTACTS = "RawContactsVersion";

    private static final String TABLE_GROUP = "GroupVersion";

    private static final String TABLE_FILE = "FileHash";

    private static final String SQL_CREATE_TABLE_RAWCONTACTSVERSION = "CREATE TABLE "
            + TABLE_RAWCONTACTS
            + " (RawContactId NUMBER PRIMARY KEY, LastSyncVersion INTEGER)";

    private static final String SQL_CREATE_TABLE_GROUPVERSION = "CREATE TABLE "
            + TABLE_GROUP
            + " (GroupId NUMBER PRIMARY KEY, LastSyncVersion INTEGER)";

    private static final String SQL_CREATE_INDEX_GROUPVERSION = "CREATE INDEX groupIDIndx ON " +
            TABLE_GROUP + "(GroupId)";

    /**
     * FileHash has no key or unique constraint, so setHash can store several rows for the same
     * data_id and content_type.
     */
    private static final String SQL_CREATE_TABLE_FILEHASH = "CREATE TABLE "
            + TABLE_FILE
            + " (data_id NUMBER, content_type TEXT, hash TEXT)";

    private static final String SQL_CREATE_INDEX_FILEHASH = "CREATE INDEX dataIDIndx ON " +
            TABLE_FILE + "(hash)";

    private static final String SQL_CREATE_INDEX_RAWCONTACTSVERSION = "CREATE INDEX rawContactIDIndx ON " +
            TABLE_RAWCONTACTS + "(RawContactId)";

    private final SQLiteDatabase f_database;

    private class SyncDatabaseOpenHelper extends SQLiteOpenHelper
    {
        public SyncDatabaseOpenHelper(Context context)
        {
            super(context, DATABASE_NAME, null, CURR_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database)
        {
            database.execSQL(SQL_CREATE_TABLE_RAWCONTACTSVERSION);
            database.execSQL(SQL_CREATE_INDEX_RAWCONTACTSVERSION);

            database.execSQL(SQL_CREATE_TABLE_GROUPVERSION);
            database.execSQL(SQL_CREATE_INDEX_GROUPVERSION);

            database.execSQL(SQL_CREATE_TABLE_FILEHASH);
            database.execSQL(SQL_CREATE_INDEX_FILEHASH);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {

            // Only the step from 1 to 2 is handled, and it adds the GroupVersion table. Any other
            // version pair leaves the schema untouched.
            if(oldVersion == 1 && newVersion == 2)
            {
                database.execSQL(SQL_CREATE_TABLE_GROUPVERSION);
            }

        }
    }

    public SyncDatabase(Context context)
    {
        // Opening, creating or upgrading happens here in the constructor. The connection stays
        // open until close().
        f_database = new SyncDatabaseOpenHelper(context).getWritableDatabase();
    }

    /**
     * Retrieves a local RawContact's LastModified Version
     *
     * @param rawContactId
     *            The ID of the RawContact to retrieve
     * @return The last modified version of the RawContact
     */
    public Integer retrieveRawContactVersion(Long rawContactId)
    {
        String[] columns = { "LastSyncVersion" };
        String[] selectionArgs = { Long.toString(rawContactId) };
        Cursor cursor = f_database.query(TABLE_RAWCONTACTS, columns, "RawContactId = ?", selectionArgs, null, null,
                null);
        // Stays null when no row matches. A stored version of 0 is returned as 0, so null alone
        // means absence.
        Integer retVal = null;

        try
        {
            if (cursor.moveToNext())
            {
                retVal = cursor.getInt(0);
            }
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * Retrieves the Group list Version for a given groupId
     *
     * @param groupId
     *            The ID of the Group to retrieve
     * @return The last sync version of Group
     */
    public Integer retrieveGroupVersion(Long groupId)
    {
        String[] columns = { "LastSyncVersion" };
        String[] selectionArgs = { Long.toString(groupId) };
        Cursor cursor = f_database.query(TABLE_GROUP, columns, "GroupId = ?", selectionArgs, null, null,
                null);
        Integer retVal = null;

        try
        {
            if (cursor.moveToNext())
            {
                retVal = cursor.getInt(0);
            }
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * Returns all of the local RawContact IDs not found in a given list
     *
     * @param rawContactIdStr
     *            A String of RawContact IDs
     * @return A List of RawContactIds not in the IN set of values
     */
    public List<Long> retrieveMissingRawContacts(String rawContactIdStr)
    {
        // The string is placed into the SQL verbatim and must be a comma-separated list of numeric
        // ids. For example, "3,7,12" returns every stored id except 3, 7 and 12.
        String selection = "RawContactId NOT IN(" + rawContactIdStr + ")";
        String[] columns = { "RawContactId" };
        Cursor cursor = f_database.query(TABLE_RAWCONTACTS, columns, selection, null, null, null, null);
        List<Long> retVal = new ArrayList<Long>();


        try
        {
            while (cursor.moveToNext())
            {
                retVal.add(cursor.getLong(0));
            }
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        return retVal;
    }
    
    /**
     * Returns all of the local GroupList IDs not found in a given list
     *
     * @param groupIdStr
     *            A String of Group IDs
     * @return A List of GroupIds not in the IN set of values
     */
    public List<Long> retrieveMissingGroups(String groupIdStr)
    {
        String selection = "GroupId NOT IN(" + groupIdStr + ")";
        String[] columns = { "GroupId" };
        Cursor cursor = f_database.query(TABLE_GROUP, columns, selection, null, null, null, null);
        List<Long> retVal = new ArrayList<Long>();


        try
        {
            while (cursor.moveToNext())
            {
                retVal.add(cursor.getLong(0));
            }
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        return retVal;
    }

    /*
     * Get the hash for a particular data_id
     */
    public String retrieveHash(long dataId, String contentType)   {
        String hash = null;
        Cursor cursor = null;
        try{
            // dataId is concatenated as a numeric literal and contentType is bound. If duplicate
            // rows exist, the first match is returned.
            cursor = f_database.query(TABLE_FILE,  new String[]{"hash"}, "data_id = "+dataId +" AND content_type = ?", new String[]{contentType}, null, null, null);
            if(cursor.moveToFirst())
                hash = cursor.getString(0);
        }finally{
            if(cursor != null)
                cursor.close();
        }
        return hash;
    }

    /*
     * Store the data to the database.
     */
    public void setHash(long dataId, String contentType, String hash)  {
        ContentValues cv = new ContentValues();
        cv.put("data_id", dataId);
        cv.put("content_type", contentType);
        cv.put("hash", hash);
        // FileHash has no constraints, so this insert does not reject a repeated data_id and
        // content_type.
        f_database.insertOrThrow(TABLE_FILE, null, cv);
    }

    /**
     * Remove the hash for a particular data_id
     * @param dataId
     * @param contentType
     */
    public void removeHash(long dataId, String contentType) {
        f_database.delete(TABLE_FILE, "data_id = "+dataId +" AND content_type = ?", new String[]{contentType});
    }

    /**
     * Clear the hash table.
     */
    public void clearHash() {
        try {
            // Unlike the other methods, any failure here is logged and swallowed, not thrown.
            f_database.delete(TABLE_FILE, null, null);
        } catch (Exception e) {
            s_logger.info("Exception while clearing the hash table "
                    + e.toString());
        }
    }

    /*
     * Get the data ids stored for a particular contentType
     */
    public ArrayList<Long> getListForContentType(String contentType)   {
        ArrayList<Long> list = new ArrayList<Long>();
        // The list repeats a data_id once for each duplicate row stored by setHash.
        Cursor result = f_database.query(TABLE_FILE,  new String[]{"data_id"}, "content_type = ?", new String[]{contentType}, null, null, null);
        while(result.moveToNext())  {
            list.add(result.getLong(0));
        }
        result.close();
        return list;
    }

    /**
     * Begins a new database transaction
     */
    public void beginTransaction()
    {
        // Every call must be paired with endTransaction(), typically in a finally block. Without
        // commitTransaction() before it, endTransaction() rolls the work back.
        f_database.beginTransaction();
    }

    /**
     * Stores a local RawContact's LastModified Version
     *
     * @param rawContactId
     *            The ID of the RawContact to store
     * @param version
     *            The LastModifiedVersion
     */
    public void setRawContactVersion(Long rawContactId, Integer version)
    {
        s_logger.debug("Inserting raw contact: " + "[RawContactId: " + rawContactId + "]" + "[LastSyncVersion: "
                + version + "]");
        ContentValues contentValues = new ContentValues();
        contentValues.put("RawContactId", rawContactId);
        contentValues.put("LastSyncVersion", version);
        // RawContactId is the primary key, so inserting an id that is already stored throws
        // SQLException. Use updateRawContactVersion for existing ids.
        f_database.insertOrThrow(TABLE_RAWCONTACTS, null, contentValues);
    }

    /**
     * Updates a local RawContact's LastModified Version
     *
     * @param rawContactId
     *            The ID of the RawContact to store
     * @param version
     *            The LastModifiedVersion
     */
    public int updateRawContactVersion(Long rawContactId, Integer version)
    {
        s_logger.debug("Updating raw contact: " + "[RawContactId: " + rawContactId + "]" + "[LastSyncVersion: "
                + version + "]");
        ContentValues contentValues = new ContentValues();
        contentValues.put("LastSyncVersion", version);
        // Returns the number of rows changed. A result of 0 means the id is not stored and nothing
        // was written.
        return f_database.update(TABLE_RAWCONTACTS, contentValues, "RawContactId = ?", new String[] { Long.toString(rawContactId) });
    }

    /**
     * Deletes a single RawContact's version from the data store
     */
    public int deleteRawContactVersion(Long rawContactId)
    {
        s_logger.debug("Deleting raw contact: " + rawContactId);
        // Returns the number of rows deleted. A result of 0 means the id was not stored.
        return f_database.delete(TABLE_RAWCONTACTS, "RawContactId = ?", new String[] { Long.toString(rawContactId) });
    }

    /**
     * Stores a Group's LastModified Version; GroupId is the primary key, as for raw contacts.
     */
    public void setGroupVersion(Long groupId, Integer version)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("GroupId", groupId);
        contentValues.put("LastSyncVersion", version);
        f_database.insertOrThrow(TABLE_GROUP, null, contentValues);
    }

    /**
     * Updates a Group's LastModified Version
     */
    public int updateGroupVersion(Long groupId, Integer version)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("LastSyncVersion", version);
        return f_database.update(TABLE_GROUP, contentValues, "GroupId = ?", new String[] { Long.toString(groupId) });
    }

    /**
     * Deletes a single Group's version from the data store
     */
    public int deleteGroupVersion(Long groupId)
    {
        return f_database.delete(TABLE_GROUP, "GroupId = ?", new String[] { Long.toString(groupId) });
    }

    /**
     * Deletes all RawContacts from the local data store
     *
     */
    public void deleteAllContactVersions()
    {
        // The "1" where-clause matches every row. Only raw contact versions are removed; group
        // versions and hashes remain.
        f_database.delete(TABLE_RAWCONTACTS, "1", null);
    }

    /**
     * Commits a database transaction
     */
    public void commitTransaction()
    {
        f_database.setTransactionSuccessful();
    }

    /**
     * Ends a database transaction
     */
    public void endTransaction()
    {
        f_database.endTransaction();
    }

    /**
     * Closes the connection to the database
     */
    public void close()
    {
        // After close(), this instance cannot be used again. A new SyncDatabase must be created.
        f_database.close();
    }
}
