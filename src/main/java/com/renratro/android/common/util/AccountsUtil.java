package com.renratro.android.common.util;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.renratro.android.app.persistent.AppPrefs;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Framework account classes are looked up by name at runtime, so a missing class or method
 * surfaces as ClassNotFoundException or NoSuchMethodException from these helpers rather than at
 * class load.
 */
public class AccountsUtil {
	/*Display name given to the placeholder contacts created by gmailPatch*/
    public static final String GMAIL_CONTACT_NAME = "Unknown"; 

	public static Class<?> getAccountManagerClass() throws ClassNotFoundException {
		return Class.forName("android.accounts.AccountManager");
	}

	public static Class<?> getAccountClass() throws ClassNotFoundException { 
		return Class.forName("android.accounts.Account");
	} 

	public static Class<?> getAccountManagerCallbackClass() throws ClassNotFoundException { 
		return Class.forName("android.accounts.AccountManagerCallback");
	}

	public static Method getAccountManagerGetMethod() throws ClassNotFoundException, NoSuchMethodException {
		return getAccountManagerClass().getMethod("get", Context.class);
	}

	public static Method getGetAccountsMethod() throws ClassNotFoundException, NoSuchMethodException { 
		return getAccountManagerClass().getMethod("getAccounts"); 
	} 

	public static Method getGetAccountsByTypeMethod() throws ClassNotFoundException, NoSuchMethodException { 
		return getAccountManagerClass().getMethod("getAccountsByType", String.class); 
	} 

	public static Method getClearPasswordMethod() throws ClassNotFoundException, NoSuchMethodException { 
		return getAccountManagerClass().getMethod("clearPassword", getAccountClass()); 
	} 

	public static Method getRemoveAccountMethod() throws ClassNotFoundException, NoSuchMethodException { 
		return getAccountManagerClass().getMethod("removeAccount", getAccountClass(), getAccountManagerCallbackClass(), Handler.class); 
	} 

	public static Field getNameField() throws ClassNotFoundException, NoSuchFieldException { 
		return getAccountClass().getField("name"); 
	}

	public static Object getAccountManagerObject(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException{ 
		return getAccountManagerGetMethod().invoke(null, context); 
	}

	public static Object[] getAccountObjectArray(Object AccountManagerObject) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException{ 
		// A null argument array is how reflection calls a method with no parameters.
		return (Object[]) getGetAccountsMethod().invoke(AccountManagerObject, (Object[])null); 
	}

	public static Object[] getAccountByTypeObjectArray(Object AccountManagerObject, String type) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException{ 
		return (Object[]) getGetAccountsByTypeMethod().invoke(AccountManagerObject, type); 
	}

	public static void clearAccountPasswords(Context context) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Accounts are fetched once; a null array means nothing is cleared.
		Object account_manager_obj = getAccountManagerObject(context); 
		Object[] account_obj_array = getAccountObjectArray(account_manager_obj);
		if(account_obj_array != null){
			for(Object obj: account_obj_array){ 
				getClearPasswordMethod().invoke(account_manager_obj, obj); 
			} 
		}
	} 
	
	/*  Removes all accounts of given account types from the system.
	 */
	public static void removeAccounts(Context context, String [] account_types) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Each type is queried separately; a type with no accounts removes nothing.
		Object account_manager_obj = getAccountManagerObject(context);  
		for(String type:account_types){ 
			Object[] account_obj_array = getAccountByTypeObjectArray(account_manager_obj, type);
			for(Object obj:account_obj_array){
				// removeAccount runs asynchronously, so the accounts may still exist when this
				// method returns.
				getRemoveAccountMethod().invoke(account_manager_obj, obj, null, null);    //no callback or handler is passed
			}
        } 
	}

	/*  Removes all accounts from the system. 
	 */
	public static void removeAllAccounts(Context context) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Object account_manager_obj = getAccountManagerObject(context);
		Object[] account_obj_array = getAccountObjectArray(account_manager_obj);
		if(account_obj_array != null){
			for(Object obj: account_obj_array){ 
				getRemoveAccountMethod().invoke(account_manager_obj, obj, null, null);    //no callback or handler is passed
			} 
		} 
	}
	
	/*  Returns a valid GMail account id. If no GMail account is present an empty string will be returned. 
     */
	public static String getValidGMailID(Context context, String gmailAccountType){ 
		// Callers get "" both when no account of the type exists and when any reflection or
		// permission error occurs.
		String accountName = "";
		try{
			Object account_manager_obj = getAccountManagerObject(context);
			Object[] account_obj_array = getAccountByTypeObjectArray(account_manager_obj, gmailAccountType); 
			if(null != account_obj_array && account_obj_array.length > 0){ 
				// Only the first account of the type is used, in the order the account manager
				// returns them.
				accountName = (String) getNameField().get(account_obj_array[0]); 
			} 
		} 
		catch (Exception ex) { 
			accountName = ""; 
		}
		return accountName;
	}

	/*  For every Gmail account that has some raw contacts but fewer than noOfGmailContacts,
	 *  inserts placeholder contacts until the account holds noOfGmailContacts raw contacts.
	 */
	public static void gmailPatch(Context context, String gmailAccountType, int noOfGmailContacts) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchFieldException, OperationApplicationException, RemoteException {
		Object account_manager_obj = getAccountManagerObject(context);
		Object[] account_obj_array = getAccountByTypeObjectArray(account_manager_obj, gmailAccountType);
		// Each account is counted and padded independently; a failure on one account throws and
		// leaves later accounts untouched.
		if(null != account_obj_array && account_obj_array.length > 0){ 
			for(Object accountObj: account_obj_array){
				int nContactToCreate = 0;
				String account_name = (String) getNameField().get(accountObj);
				Cursor c = context.getContentResolver().query(android.provider.ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SYNC1}, ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=?", new String[]{gmailAccountType, account_name}, null);
				// An account with no raw contacts at all is skipped, as is one already at or above
				// the target. Example: target 5, 2 present, so 3 placeholders are inserted.
				if(0 == c.getCount() || c.getCount() >= noOfGmailContacts){ 
					nContactToCreate = 0; 
				}
				else{
					nContactToCreate = noOfGmailContacts - c.getCount();
				}
				// The cursor is closed before the batch runs, so the count is not kept open across
				// the insert.
				c.close();
				if(nContactToCreate > 0){
					ArrayList<ContentProviderOperation> operation_list = createGMailPatchContact(context, gmailAccountType, account_name, nContactToCreate);
					// All placeholders for one account go in a single batch; a failing operation
					// throws OperationApplicationException.
					context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operation_list);
				}
			} 
		} 
	}
	
	/**
	 * Builds two operations per contact, a raw contact insert followed by its name row, so count 3
	 * yields 6 operations. count of zero or less yields an empty list.
	 */
	public static ArrayList<ContentProviderOperation> createGMailPatchContact(Context context, String AccountType, String AccountName, int count){
		ContentProviderOperation.Builder builder = null; 
		ArrayList<ContentProviderOperation> operation_list = new ArrayList<ContentProviderOperation>();
		for(int i = 0; i < count; i++){
			builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
			builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, AccountName);
			builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, AccountType);
			operation_list.add(builder.build());
			// The name row must come after its raw contact, because the back reference points at
			// an earlier index in the same list.
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			// refer to the raw contact inserted just above
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, operation_list.size() - 1);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, GMAIL_CONTACT_NAME);
			operation_list.add(builder.build());
		}
		return operation_list;
	}
	
	/*  Turns the global sync setting (master sync) off if it is on, and records in the prefs whether it was on. */
    public static void disableMasterSync(AppPrefs appPref) 
    		throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException 
    {
    	Class<?> ContentResolver = Class.forName("android.content.ContentResolver");
    	Method setMasterSyncAutomatically = ContentResolver.getMethod("setMasterSyncAutomatically", boolean.class);
    	Method getMasterSyncAutomatically = ContentResolver.getMethod("getMasterSyncAutomatically"); 
		// Both sync methods are static, hence the null receiver. The state is read before changing
		// it so the prefs record it.
		Object result = getMasterSyncAutomatically.invoke(null); 
		boolean isEnabled = ((Boolean) result).booleanValue();
    	if(isEnabled){
    		setMasterSyncAutomatically.invoke(null, false); 
    		// true in the prefs means this call switched sync off; false means it was already off
    		// and should stay that way.
    		appPref.setEnableGlobalSyncSettings(true); 
    	}
    	else{
    		appPref.setEnableGlobalSyncSettings(false); 
    	}
    }
    
    /* Turns the global sync setting (master sync) on and clears the flag recorded in the prefs. */
    public static void enableMasterSync(AppPrefs appPref) 
    		throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException 
    {
		Class<?> ContentResolver = Class.forName("android.content.ContentResolver");
		Method setMasterSyncAutomatically = ContentResolver.getMethod("setMasterSyncAutomatically", boolean.class);
		// Sync is turned on regardless of what the prefs recorded.
		setMasterSyncAutomatically.invoke(null, true);
		appPref.setEnableGlobalSyncSettings(false); 
	}
}
