/*
 * Turns parsed group and contact XML records into Contacts provider operations. Group records are
 * written at once in a batch of their own. Each contact record instead appends its operations to a
 * list shared across calls, and commitContactBatch later applies that list in one batch and fills
 * in the row ids of newly inserted contacts on the matching acks. So handleContactXml must be
 * called for every contact in a batch before commitContactBatch, and each ack keeps the list index
 * of its raw-contact insert so the commit can read its result. getAccountTypeAndName picks the
 * account and group that new and updated contacts are attached to.
 */
package com.renratro.android.contactsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.contactsync.model.Group;
import com.renratro.android.contactsync.model.RawContact;
import com.renratro.android.contactsync.model.RawContact.RawContactData;
import com.renratro.android.contactsync.model.RawContact.RawContactData.RawContactDataField;
import com.renratro.android.sync.SyncSummary;
import com.renratro.android.sync.SyncSummary.Ack;
import com.renratro.android.sync.SynchronizationManagerCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.xmlpull.v1.XmlPullParserException;

public class ContactSyncResponseHandler extends BaseContactSyncResponseHandler
{
	protected static final Logger s_logger = LoggerFactory.getLogger(ContactSyncResponseHandler.class);
	
	/**
	 * Pending contact operations. The list is created on the first handleContactXml call and
	 * shared by later calls, so back-references can point at absolute positions in it.
	 * commitContactBatch applies it and sets it back to null on success, while a failed apply
	 * leaves it in place.
	 */
	private ArrayList<ContentProviderOperation> contentProviderOperationList = null;
	
	public ContactSyncResponseHandler(Context context, SynchronizationManagerCallback synchronizationManagerCallback, String validAccountTypes)
	{
		super(context, synchronizationManagerCallback, validAccountTypes);
	}

	/**
	 * Parses a group record and applies its single insert, update or delete immediately, then
	 * returns an Ack whose id is the group's row id. Any operation string other than create,
	 * update or delete throws ContactHandlerException, as do parse and provider failures.
	 */
	protected SyncSummary.Ack handleGroupXml(String groupXmlStr, String operation) throws ContactHandlerException
	{
		Group group = null;
		try
		{
			group = Group.parseXml(groupXmlStr);
		}
		catch (XmlPullParserException e)
		{
			throw new ContactHandlerException("Failed to parse contact xml", e);
		}
		catch (IOException e)
		{
			throw new ContactHandlerException("Failed to parse contact xml", e);
		}

		ContentProviderOperation.Builder builder;

		// A local list, unlike the contact path, because group changes are not deferred to
		// commitContactBatch.
		ArrayList<ContentProviderOperation> contentProviderOperationListGroup = new ArrayList<ContentProviderOperation>();
		// Insert
		if (operation.equals("create"))
		{
			builder = ContentProviderOperation.newInsert(Groups.CONTENT_URI);
			builder.withValue(Groups.NOTES, group.notes);
			builder.withValue(Groups.TITLE, group.title);
			contentProviderOperationListGroup.add(builder.build());
		}
		// Update
		else if (operation.equals("update"))
		{
			builder = ContentProviderOperation.newUpdate(Groups.CONTENT_URI);
			// Update and delete select the row by the group id carried in the XML, so they change
			// no row if that id matches none.
			builder.withSelection("_id = ?", new String[] { group.groupId });
			builder.withValue(Groups.NOTES, group.notes);
			builder.withValue(Groups.TITLE, group.title);

			contentProviderOperationListGroup.add(builder.build());
		}
		// Delete
		else if (operation.equals("delete"))
		{
			builder = ContentProviderOperation.newDelete(Groups.CONTENT_URI);
			builder.withSelection("_id = ?", new String[] { group.groupId });
			contentProviderOperationListGroup.add(builder.build());
		}
		else
		{
			throw new ContactHandlerException("INVALID OPERATION: " + operation);
		}
		
		s_logger.debug("ContentProviderOperationList: " +  contentProviderOperationListGroup);
		s_logger.debug("ContentProviderOperationList(SIZE): " + contentProviderOperationListGroup.size());
		
		ContentProviderResult[] batchResultArray = null;
		try
		{
			batchResultArray = mContext.getContentResolver().applyBatch(
				ContactsContract.AUTHORITY, contentProviderOperationListGroup);
		}
		catch (RemoteException e)
		{
			throw new ContactHandlerException("Failed to apply contact batch", e);
		}
		catch (OperationApplicationException e)
		{
			throw new ContactHandlerException("Failed to apply contact batch", e);
		}
		
		
		// When the record carries no group id, the id is read from the URI of the first result,
		// which for a create is the new group row; for example a result URI ending in /42 gives
		// the sourceId 42.
		String sourceId = group.groupId;
		if (sourceId == null)
		{
			s_logger.debug("SourceId is null, looking up uri of first insert to get the rawContactId");
			Uri resultUri = null;
			try 
			{
				resultUri = batchResultArray[0].uri;
				s_logger.debug("TmpUri: " + resultUri);
				sourceId = Long.toString(ContentUris.parseId(batchResultArray[0].uri));
			}
			catch (Exception e)
			{
				throw new ContactHandlerException("Failed to parse uri from batch insert: " + resultUri, e);
			}
		}
		s_logger.debug("SourceId: " + sourceId);
		return new SyncSummary.Ack(sourceId, group.sourceId, "group", "SUCCESS", operation, "");
	}
	
	/**
	 * Parses a contact record and queues its operations on the shared list without applying them.
	 * The returned Ack carries the index of the raw-contact insert for create, or -1 otherwise, so
	 * commitContactBatch can look up the new row id.
	 */
	@Override
	protected SyncSummary.Ack handleContactXml(String contactXmlStr, String operation) throws ContactHandlerException
	{
		RawContact rawContact = null;
		try
		{
			rawContact = RawContact.parseXml(contactXmlStr);
		}
		catch (XmlPullParserException e)
		{
			throw new ContactHandlerException("Failed to parse contact xml", e);
		}
		catch (IOException e)
		{
			throw new ContactHandlerException("Failed to parse contact xml", e);
		}

		ContentProviderOperation.Builder builder;

		// we need backreferences here. queue operations to turn into array once
		// we add them all


		int batchResultArrayId = -1;
		if (contentProviderOperationList == null)
		{
			contentProviderOperationList = new ArrayList<ContentProviderOperation>();
		
			s_logger.debug("Creating contentProviderOperationList");
		}

		// Insert
		if (operation.equals("create"))
		{

			// Account type and name are set up to four times, and each later withValue replaces
			// the earlier value. Precedence therefore runs: null, then the default account, then
			// the record's own account when an installed account of that type has the same name,
			// then the account from the accounts field when it is set.
			builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
	
			builder.withValue(RawContacts.ACCOUNT_TYPE, null);
			builder.withValue(RawContacts.ACCOUNT_NAME, null);
	
			// we assume defaultAccount to have type & name != null
			if (mDefaultAccount != null)
			{
				builder.withValue(RawContacts.ACCOUNT_TYPE, mDefaultAccount.type);
				builder.withValue(RawContacts.ACCOUNT_NAME, mDefaultAccount.name);
			}
	
			// find account type in both db and the accountManager list
			if (rawContact.accountName != null && !rawContact.accountName.equals(""))
			{
				Account account = QueryUtil.findAccount(mContext, rawContact.accountType);
				if (account != null && account.name.equals(rawContact.accountName))
				{
					builder.withValue(RawContacts.ACCOUNT_TYPE, rawContact.accountType);
					builder.withValue(RawContacts.ACCOUNT_NAME, rawContact.accountName);
				}
			}
			
			// check if to be add BlurAccount
			if (accounts != null)
			{
				s_logger.debug("accounts[TYPE] != null ");
				// Indexes used here: TYPE is the account type, NAME the name, GROUPID the group row id.
				builder.withValue(RawContacts.ACCOUNT_TYPE, accounts[TYPE]);
				builder.withValue(RawContacts.ACCOUNT_NAME, accounts[NAME]);
			}
			
			
			
			s_logger.debug("SourceId: " + rawContact.sourceId);
	
			contentProviderOperationList.add(builder.build());
			
			// The index is absolute within the shared list, so back-references stay correct across
			// records: if five operations are already queued, this insert sits at 5, its data rows
			// refer to result 5, and the Ack stores 5 for the commit to read.
			batchResultArrayId = (contentProviderOperationList.size() - 1);
	
			// Insert the data
			for (RawContactData data : rawContact.dataList)
			{
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	
				builder.withValue(Data.MIMETYPE, data.mimeType);
				// The raw contact id does not exist until the batch runs, so it is taken from the
				// result of the insert at batchResultArrayId.
				builder.withValueBackReference(Data.RAW_CONTACT_ID, batchResultArrayId);
				
				s_logger.debug("MimeType: " + data.mimeType);
				
				for (RawContactDataField dataField : data.dataFieldList)
				{
					// Each field name from the XML is used directly as a Data column key.
					builder.withValue(dataField.type, dataField.data);
					s_logger.debug("[INSERT] Type[" + dataField.type + "] = Data[" + dataField.data + "]");
				}
	
				contentProviderOperationList.add(builder.build());
			}
			
			if (accounts != null)
			{
				s_logger.debug("accounts[GROUPID] = " + accounts[GROUPID]);
				// Adds the new contact to the group whose row id is accounts[GROUPID].
				contentProviderOperationList.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)						
						.withValueBackReference(GroupMembership.RAW_CONTACT_ID, batchResultArrayId)
						.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
						.withValue(GroupMembership.GROUP_ROW_ID, accounts[GROUPID])
						.build());
			}
		}
		// Update
		else if (operation.equals("update"))
		{
			// Update reconciles the stored data rows of this raw contact with the record. Rows
			// whose id appears in the record are updated, record entries with no id or an unknown
			// id are inserted, and stored rows left over are deleted.
			Cursor dataCursor = mContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.Data._ID, Data.MIMETYPE },
					Data.RAW_CONTACT_ID + "=?",
					new String[] { rawContact.rawContactId },
					null);
			// Maps each stored data row id to its MIME type, which the delete step needs to
			// recognise photo rows.
			HashMap<Long, String> dataIdMimeTypes = new HashMap<Long, String>();
			try
			{
				while (dataCursor.moveToNext())
				{
					dataIdMimeTypes.put(dataCursor.getLong(0), dataCursor.getString(1));
					s_logger.debug("MIME_TYPE: " + dataCursor.getString(1));
				}
	
			}
			finally
			{
				dataCursor.close();
			}
			s_logger.debug("DataIdList: " + dataIdMimeTypes);
	
			for (RawContactData data : rawContact.dataList)
			{
				Long dataId = data.dataId;
				s_logger.debug("DataId = " + data.dataId);
	
				// Worked case: stored rows 10, 11 and 12 (12 a photo) and record entries with ids
				// 10 and none give an update of 10, an insert, and deletes of 11 and 12, with 12
				// kept when the ignore-photo preference is on.
				if (dataId != null && dataIdMimeTypes.containsKey(dataId))
				{
					builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
					builder.withSelection("_id = ?", new String[] { Long.toString(dataId) });
	
					for (RawContactDataField dataField : data.dataFieldList)
					{
						builder.withValue(dataField.type, dataField.data);
						s_logger.debug("[Update(update)] Type[" + dataField.type + "] Data[" + dataField.data + "] DataId[" + dataId + "]");
					}
	
					contentProviderOperationList.add(builder.build());
				}
				else
				{
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					builder.withValue(Data.MIMETYPE, data.mimeType);
					// The contact already exists here, so its id is written directly instead of as
					// a back-reference.
					builder.withValue(Data.RAW_CONTACT_ID, rawContact.rawContactId);
	
					for (RawContactDataField dataField : data.dataFieldList)
					{
						builder.withValue(dataField.type, dataField.data);
						s_logger.debug("[Update(new)] MimeType[" + data.mimeType + "] Type[" + dataField.type + "] Data[" + dataField.data + "] RawContactId[" + rawContact.rawContactId + "]");
					}
					
					contentProviderOperationList.add(builder.build());
				}
	
				// We've handled add/update, so remove data Ids from the update list, so we know which ones to delete
				if (dataId != null)
				{
					dataIdMimeTypes.remove(dataId);
				}
			}
	
			// When this preference is set, stored photo rows not named in the record are left in
			// place rather than deleted.
			boolean ignoreContactPhoto = new AppPrefs(mContext).getIgnoreContactPhoto();
			// Delete
			for (Long dataId : dataIdMimeTypes.keySet())
			{
				if(!(dataIdMimeTypes.get(dataId).equals("vnd.android.cursor.item/photo") && ignoreContactPhoto))
				{
					builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
					builder.withSelection("_id = ?", new String[] { Long.toString(dataId) });
					contentProviderOperationList.add(builder.build());
					s_logger.debug("[Update(delete)] DataId[" + dataId + "]");
				}
			}
			
			if (accounts != null)
			{
				s_logger.debug("accounts[GROUPID] = " + accounts[GROUPID]);
				// When the accounts field is set, every update adds a membership row for the
				// selected group, written with the existing raw contact id.
				contentProviderOperationList.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)						
						.withValue(GroupMembership.RAW_CONTACT_ID, rawContact.rawContactId)
						.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
						.withValue(GroupMembership.GROUP_ROW_ID, accounts[GROUPID])
						.build());
			}
	
		}
		// Delete
		else if (operation.equals("delete"))
		{
			// Removes the raw contact row whose id the record carries; no separate data-row
			// deletes are queued.
			builder = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI);
			builder.withSelection("_id = ?", new String[] { rawContact.rawContactId });
			contentProviderOperationList.add(builder.build());
			s_logger.debug("[DELETE] RawContactId[" + rawContact.rawContactId + "]");
		}
		else
		{
			throw new ContactHandlerException("INVALID OPERATION: " + operation);
		}
		
		s_logger.debug("ContentProviderOperationList: " +  contentProviderOperationList);
		s_logger.debug("ContentProviderOperationList(SIZE): " + contentProviderOperationList.size());

		// Success
		String sourceId = rawContact.rawContactId;
		s_logger.debug("SourceId: " + sourceId);
		s_logger.debug("MasterId: " + rawContact.sourceId);
		// The record's raw contact id becomes the Ack's sourceId; when it is null,
		// commitContactBatch fills it from the insert result at the stored index.
		return new SyncSummary.Ack(sourceId, rawContact.sourceId, "contact", "SUCCESS", operation, "", batchResultArrayId);
	}
	
	/**
	 * Applies every queued contact operation in one batch. For acks from position
	 * startContactCount onward, it fills a missing sourceId from the URI of the insert at the
	 * ack's stored index. Returns false with nothing applied when no list exists, and false when
	 * the provider rejects the batch.
	 */
	@Override
	public boolean commitContactBatch(Collection<SyncSummary.Ack> acks, int startContactCount)
	{
		ContentProviderResult[] batchResultArray = null;

		if (contentProviderOperationList != null)
		{
			try
			{
				s_logger.debug("Saving contact batch");
				batchResultArray = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProviderOperationList);
				
				int contactCount = 0;
				s_logger.debug("Total Query : " + batchResultArray.length);
				
				for (Ack ack : acks)
				{
					// Acks before startContactCount are counted but not touched; with a start of
					// 3, only the fourth ack onward is looked at.
					if(contactCount >= startContactCount)
					{
						s_logger.debug("Get Source ID for....: " + contactCount);
						// sourceId from the results might be null, for inserts we need to use uri
						if (ack.sourceId == null && ack.batchResultArrayId != -1)
						{
							s_logger.debug("SourceId is null, looking up uri of first insert to get the rawContactId");
							try 
							{
								// parseId reads the trailing number of the inserted raw contact
								// URI; on failure the ack keeps a null sourceId and the loop goes
								// on.
								ack.sourceId = Long.toString(ContentUris.parseId(batchResultArray[ack.batchResultArrayId].uri));
								s_logger.debug("sourceId: " + ack.sourceId + "@"+ack.batchResultArrayId);
							}
							catch (Exception e)
							{
								s_logger.error("No idea why there is an exception, Just skip this contacts from the ack list : " + e);
							}
						}
					}
					contactCount++;
				}
				// Clearing and nulling the list makes the next handleContactXml start a fresh
				// batch with indexes from 0.
				contentProviderOperationList.clear();
				contentProviderOperationList = null;
				return true;
			}
			catch (RemoteException e)
			{
				s_logger.error("Failed to apply contact batch : " + e);
			}
			catch (OperationApplicationException e)
			{
				s_logger.error("Failed to apply contact batch : " + e);
			}
		}

		return false;
	}
	
	/**
	 * Chooses the account that new and updated contacts are assigned to and the group they join.
	 * Accounts of the connected type are tried before accounts of the unconnected type, both
	 * matched case-insensitively, and an account is taken only if the Groups table has a row for
	 * its type. Returns type, name and group row id in the TYPE, NAME and GROUPID slots, or null
	 * when nothing qualifies.
	 */
	@Override
	public String[] getAccountTypeAndName()
	{
		AccountManager am = AccountManager.get(mContext);
		Account[] accounts = am.getAccounts();
		
		String blurAccount[] = new String[3];
		
		String connectedBlurAccountType = mAppPref.getConnectedBlurAccountType();
		String unConnectedBlurAccountType = mAppPref.getUnConnectedBlurAccountType();
		
		if (accounts != null && accounts.length > 0)
		{	
			for (int i = 0; i < accounts.length; i++)
			{
				s_logger.debug("accounts[i].type = " + accounts[i].type);

				if (connectedBlurAccountType != null && accounts[i].type.equalsIgnoreCase(connectedBlurAccountType))
				{
					Cursor cursor = mContext.getContentResolver().query(
							ContactsContract.Groups.CONTENT_URI,
							new String[] { Groups._ID },
							Groups.ACCOUNT_TYPE + " = ?",
							new String[] { accounts[i].type }, null);
					
					// An account whose type has no group rows is skipped, so a later account may
					// still match.
					if (!cursor.moveToFirst())
					{
						cursor.close();
						continue;
					}
					
					s_logger.debug("Connected Account - cursor.getString(0) = " + String.valueOf(cursor.getLong(cursor.getColumnIndex(Groups._ID))));
					
					blurAccount[TYPE] = accounts[i].type;
					blurAccount[NAME] = accounts[i].name;
					// The group row the cursor returns first is used when several exist for the
					// type.
					blurAccount[GROUPID] = String.valueOf(cursor.getLong(cursor.getColumnIndex(Groups._ID)));
					
					cursor.close();

					return blurAccount;
				}
			}
			// This second pass runs only when no connected-type account with a group was found,
			// because a match above returns at once.
			for (int i = 0; i < accounts.length; i++)
			{
				
				if (unConnectedBlurAccountType != null && accounts[i].type.equalsIgnoreCase(unConnectedBlurAccountType))
				{
					Cursor cursor = mContext.getContentResolver().query(
							ContactsContract.Groups.CONTENT_URI,
							new String[] { Groups._ID },
							Groups.ACCOUNT_TYPE + " = ?",
							new String[] { accounts[i].type }, null);
					
					if (!cursor.moveToFirst())
					{
						cursor.close();
						continue;
					}
					
					s_logger.debug("Connected Account - cursor.getString(0) = " + String.valueOf(cursor.getLong(cursor.getColumnIndex(Groups._ID))));
					
					blurAccount[TYPE] = accounts[i].type;
					blurAccount[NAME] = accounts[i].name;
					blurAccount[GROUPID] = String.valueOf(cursor.getLong(cursor.getColumnIndex(Groups._ID)));
					
					cursor.close();
					
					return blurAccount;
				}
				
			}
		}
		return null;
	}
	
}
