/*
 * Extends the account-info screen with sync statistics and the next location-check time.
 * setAccountInfo first runs the parent's version, then reads six contact counters and the next
 * location time from a new AppPrefs. It turns each value into display text through the subclass's
 * formatting hooks and writes the results into the subclass's text views. The next-check label
 * shows the never-synced text unless location is enabled and a time is stored.
 */
package com.renratro.android.common.activity;

import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseFullAccountInfoActivity extends BaseAccountInfoActivity
{
   // //////////////////////////////////////////
   // Class data
   // //////////////////////////////////////////
   private static final Logger s_logger = LoggerFactory.getLogger(BaseFullAccountInfoActivity.class);

   // //////////////////////////////////////////
   // Protected methods
   // //////////////////////////////////////////

   protected abstract TextView getAddedContactsMobileTextView();

   protected abstract TextView getUpdatedContactsMobileTextView();

   protected abstract TextView getDeletedContactsMobileTextView();

   protected abstract TextView getAddedContactsServerTextView();

   protected abstract TextView getUpdatedContactsServerTextView();

   protected abstract TextView getDeletedContactsServerTextView();

   protected abstract TextView getNextLocationCheckTextView();

   protected abstract String getNeverLocationSyncText();

   /**
    * Receives one argument: the date-time string, already formatted.
    */
   protected abstract String getLocationCheckText(Object... args);

   /**
    * Each count hook receives the int counter, boxed, as its only vararg.
    */
   protected abstract String getContactsAddedInMobileText(Object... args);

   protected abstract String getContactsUpdatedInMobileText(Object... args);

   protected abstract String getContactsDeletedInMobileText(Object... args);

   protected abstract String getContactsAddedInServerText(Object... args);

   protected abstract String getContactsUpdatedInServerText(Object... args);

   protected abstract String getContactsDeletedInServerText(Object... args);

   protected void setAccountInfo()
   {
      // The parent's setAccountInfo runs before any of the statistics below are written.
      super.setAccountInfo();

      TextView addedContactsMobile = getAddedContactsMobileTextView();
      TextView updatedContactsMobile = getUpdatedContactsMobileTextView();
      TextView deletedContactsMobile = getDeletedContactsMobileTextView();
      TextView addedContactsServer = getAddedContactsServerTextView();
      TextView updatedContactsServer = getUpdatedContactsServerTextView();
      TextView deletedContactsServer = getDeletedContactsServerTextView();

      TextView nextLocationCheck = getNextLocationCheckTextView();

      // A new AppPrefs is created on each call; no instance is kept as a field.
      AppPrefs appPreferences = new AppPrefs(this);
      int numContactsAddedInMobile = appPreferences.getNumContactsCreatedInServer();
      int numContactsUpdatedInMobile = appPreferences.getNumContactsUpdatedInServer();
      int numContactsDeletedInMobile = appPreferences.getNumContactsDeletedInServer();
      int numContactsAddedInServer = appPreferences.getNumContactsCreatedInMobile();
      int numContactsUpdatedInServer = appPreferences.getNumContactsUpdatedInMobile();
      int numContactsDeletedInServer = appPreferences.getNumContactsDeletedInMobile();

      Date nextLocationCheckTime = appPreferences.getNextLocationTime();

      String contactsAddedInMobileText = getContactsAddedInMobileText(numContactsAddedInMobile);
      String contactsUpdatedInMobileText = getContactsUpdatedInMobileText(numContactsUpdatedInMobile);
      String contactsDeletedInMobileText = getContactsDeletedInMobileText(numContactsDeletedInMobile);

      String contactsAddedInServerText = getContactsAddedInServerText(numContactsAddedInServer);
      String contactsUpdatedInServerText = getContactsUpdatedInServerText(numContactsUpdatedInServer);
      String contactsDeletedInServerText = getContactsDeletedInServerText(numContactsDeletedInServer);

      addedContactsMobile.setText(contactsAddedInMobileText);
      updatedContactsMobile.setText(contactsUpdatedInMobileText);
      deletedContactsMobile.setText(contactsDeletedInMobileText);
      addedContactsServer.setText(contactsAddedInServerText);
      updatedContactsServer.setText(contactsUpdatedInServerText);
      deletedContactsServer.setText(contactsDeletedInServerText);

      // This default covers two cases: location disabled, and no stored time.
      String nextLocationCheckText = getNeverLocationSyncText();

      // Both conditions are needed. With location off, any stored time is ignored, and a null time
      // has nothing to format.
      if (appPreferences.getLocationEnable() && nextLocationCheckTime != null)
      {
         // Uses FULL style for the date and SHORT style for the time, in the device's default
         // locale, so the wording follows the device language.
         DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale
            .getDefault());
         nextLocationCheckText = getLocationCheckText(dateFormat.format(nextLocationCheckTime));
         nextLocationCheck.setText(nextLocationCheckText);
      }

      nextLocationCheck.setText(nextLocationCheckText);

   }

}
