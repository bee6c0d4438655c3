/*
 * Runs the first-time setup behind a progress dialog that the user cannot cancel. A worker thread
 * loads the configuration properties, resolves the identifiers, derives a handshake token, picks
 * the auto-sync settings, stores everything in AppPrefs and runs a property exchange through
 * ConfigurationModule. Progress travels from the worker thread through a ProgressUpdater to a
 * Handler created on the main thread, whose ProgressCallback drives the dialog. The Next button
 * opens the application-flow activity for a result, and this screen finishes when that activity
 * returns the close code.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.ama.exception.PropertyExchangeException;
import com.renratro.android.ama.service.ConfigurationModule;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.properties.PropertiesHelper;
import com.renratro.android.app.state.AppState;
import com.renratro.android.base.BaseResourceBundle;
import com.renratro.android.base.ProgressUpdater;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.common.handlers.DefaultProgressUpdater;
import com.renratro.android.common.handlers.ProgressCallback;
import com.renratro.android.common.handlers.SubTaskProgressUpdater;
import com.renratro.android.enums.AutoSyncDayOfMonth;
import com.renratro.android.enums.AutoSyncDayOfWeek;
import com.renratro.android.enums.AutoSyncFrequency;
import com.renratro.android.enums.AutoSyncTimeOfDay;
import com.renratro.android.exception.ConfigurationException;
import com.renratro.android.util.Md5Util;

import java.util.Properties;
import java.util.Random;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseInitialSetupActivity extends Activity
{
   // //////////////////////////////////////////
   // Class data
   // //////////////////////////////////////////
   private static final Logger s_logger = LoggerFactory.getLogger(BaseInitialSetupActivity.class);

   // //////////////////////////////////////////
   // Our data
   // //////////////////////////////////////////
   protected AppPrefs mAppPrefs;

   // //////////////////////////////////////////
   // Protected methods
   // //////////////////////////////////////////
   protected abstract int getLayout();

   protected abstract Button getNextButton();

   protected abstract int getConfigResourceID();

   protected abstract Class<?> getApplicationFlowActivityClass();

   protected abstract String getProgressTitle();

   protected abstract String getProgressMessage();

   protected abstract String getProgressInitialSetupStartText();

   protected abstract String getProgressConnectingText();

   protected abstract String getProgressDoneText();

   protected abstract BaseResourceBundle getSyncResourceBundle();

   /**
    * Created in onCreate and dismissed by cancelProgress when the setup thread ends.
    */
   private ProgressDialog f_progressDialog;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {

      super.onCreate(savedInstanceState);

      // Get rid of window decorator border.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(getLayout());

      mAppPrefs = new AppPrefs(this);

      // The Next button is optional; the setup thread starts whether or not it exists.
      Button introLeftButton = getNextButton();
      if (introLeftButton != null)
      {
         introLeftButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // Uses request code 0; onActivityResult checks only the result code.
               BaseInitialSetupActivity.this.startActivityForResult(new Intent(
                  BaseInitialSetupActivity.this.getApplicationContext(), getApplicationFlowActivityClass()), 0);
            }
         });
      }

      /*
       * Setup progress dialog
       */
      f_progressDialog = new ProgressDialog(this);
      f_progressDialog.setIndeterminate(false);
      // Not cancelable, so the dialog stays until cancelProgress runs at the end of
      // InitialSetupThread.run().
      f_progressDialog.setCancelable(false);

      f_progressDialog.setTitle(getProgressTitle());
      f_progressDialog.setMessage(getProgressMessage());
      f_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      f_progressDialog.setMax(100);
      f_progressDialog.show();

      ProgressCallback callback = new ProgressCallback(f_progressDialog);
      // The Handler is built on the main thread. Messages the updater posts from the setup thread
      // are therefore handled by the callback on the main looper, where the dialog can be changed.
      Handler handler = new Handler(callback);

      DefaultProgressUpdater progressUpdater = new DefaultProgressUpdater(handler);

      InitialSetupThread thread = new InitialSetupThread(this, progressUpdater);
      // Starts right after the dialog is shown. Nothing waits for the thread, and it writes
      // mAppPrefs from its own thread.
      thread.start();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Result code 100 tells this activity to close as well
      if (resultCode == BaseApplicationFlowActivity.RESULT_CODE_CLOSE)
      {
         this.finish();
      }
   }

   /**
    * Hook passed to AppState.getDeviceIdentifier together with appendExtraIdentifier(); the base
    * returns an empty string.
    */
   protected String genericIdentifier()
   {
      return "";
   }

   private class InitialSetupThread extends Thread
   {
      private final Logger s_logger = LoggerFactory.getLogger(InitialSetupThread.class);

      private final BaseInitialSetupActivity f_activity;

      private final ProgressUpdater f_progressUpdater;

      public InitialSetupThread(BaseInitialSetupActivity activity, ProgressUpdater progressUpdater)
      {
         f_activity = activity;
         f_progressUpdater = progressUpdater;
      }

      @Override
      public void run()
      {
         // Only these two checked exceptions are caught. Any other exception thrown in
         // doInitialSetup ends the thread before cancelProgress runs.
         try
         {
            doInitialSetup();
         }
         catch (ConfigurationException e)
         {
            // A configuration failure closes this screen, and the dialog is still dismissed below.
            s_logger.error("Failed to do initial setup.", e);

            // Could not get the properties so just finish.
            f_activity.finish();
         }
         catch (PropertyExchangeException e)
         {
            // A failed exchange is only logged, and the preferences written earlier in
            // doInitialSetup stay stored.
            s_logger.error("Failed to do property-exchange during initial setup. "
               + "Allowing user to proceed regardless.", e);
         }

         f_activity.cancelProgress();
      }

      private void doInitialSetup() throws ConfigurationException, PropertyExchangeException
      {

         // Progress is given as fractions of the whole, reported in this order: 0.1, 0.2, 0.3,
         // then the exchange's share, then 1.0.
         f_progressUpdater.updateProgress(0.1f, getProgressInitialSetupStartText());

         Properties configProperties = PropertiesHelper.loadConfigurationProperties(BaseInitialSetupActivity.this,
            getConfigResourceID());

         String featuresString = configProperties.getProperty("features");
         // A missing "features" key stores -1. A present value must be a decimal integer;
         // otherwise Integer.parseInt throws NumberFormatException, which run() does not catch.
         int features = featuresString != null ? Integer.parseInt(featuresString) : -1;

         String endpointIdentifier = configProperties.getProperty("endpoint-identifier");
         s_logger.debug("Found Config EndpointIdentifier: " + endpointIdentifier);
         // A configured value takes priority, and only a missing key triggers the device lookup.
         // The phone number below follows the same rule.
         if (endpointIdentifier == null)
         {
            endpointIdentifier = AppState.lookupEndpointIdentifier(BaseInitialSetupActivity.this
               .getApplicationContext());
            s_logger.debug("Found Actual EndpointIdentifier: " + endpointIdentifier);
         }

         String deviceIdentifier = AppState.getDeviceIdentifier(appendExtraIdentifier(), genericIdentifier());
         s_logger.debug("Found DeviceIdentifier: " + deviceIdentifier);

         String phoneNumber = configProperties.getProperty("phonenumber");
         s_logger.debug("Found Config PhoneNumber: " + phoneNumber);
         if (phoneNumber == null)
         {
            phoneNumber = AppState.lookupPhoneNumber(BaseInitialSetupActivity.this.getApplicationContext());
            s_logger.debug("Found Actual PhoneNumber: " + phoneNumber);
         }

         // The account identifier is the phone number, whether it was configured or looked up.
         String accountIdentifier = phoneNumber;
         s_logger.debug("Found AccountIdentifier: " + accountIdentifier);

         String serverUrl = configProperties.getProperty("serverUrl");
         s_logger.debug("Found ServerUrl: " + serverUrl);

         String autoSyncInterval = configProperties.getProperty("autosync-interval");
         s_logger.debug("Found AutoSyncInterval: " + autoSyncInterval);

         String autoSyncDayOfMonthStr = configProperties.getProperty("autosync-dayofmonth");
         s_logger.debug("Found AutoSyncDayOfMonth: " + autoSyncDayOfMonthStr);

         String autoSyncDayOfWeekStr = configProperties.getProperty("autosync-dayofweek");
         s_logger.debug("Found AutoSyncDayOfWeek: " + autoSyncDayOfWeekStr);

         String autoSyncTimeOfDayStr = configProperties.getProperty("autosync-timeofday");
         s_logger.debug("Found AutoSyncTimeOfDay: " + autoSyncTimeOfDayStr);

         String smsSender = configProperties.getProperty("sms-sender");
         s_logger.debug("Found SmsSender: " + smsSender);

         // For account identifier 123, the hashed input is "socks123". A null identifier gives
         // "socksnull" through string concatenation. getBytes() uses the platform default charset.
         String plainHandshakeToken = "socks" + accountIdentifier;
         String handshakeToken = Md5Util.generateMd5HashString(plainHandshakeToken.getBytes());
         s_logger.debug("Generated HandshakeToken");
         mAppPrefs.setHandshakeToken(handshakeToken);

         f_progressUpdater.updateProgress(0.2f, getProgressInitialSetupStartText());

         /*
          * Randomly generate auto-sync values if none were provided in the configuration.
          */
         Random random = new Random(System.currentTimeMillis());

         AutoSyncDayOfMonth autoSyncDayOfMonth = AutoSyncDayOfMonth.getAutoSyncDayOfMonth(autoSyncDayOfMonthStr);
         if (autoSyncDayOfMonth == AutoSyncDayOfMonth.NONE)
         {
            autoSyncDayOfMonth = AppState.generateRandomDayOfMonth(random);
         }

         AutoSyncDayOfWeek autoSyncDayOfWeek = AutoSyncDayOfWeek.getAutoSyncDayOfWeek(autoSyncDayOfWeekStr);
         if (autoSyncDayOfWeek == AutoSyncDayOfWeek.NONE)
         {
            autoSyncDayOfWeek = AppState.generateRandomDayOfWeek(random);
         }

         AutoSyncTimeOfDay autoSyncTimeOfDay = AutoSyncTimeOfDay.getAutoSyncTimeOfDay(autoSyncTimeOfDayStr);
         if (autoSyncTimeOfDay == AutoSyncTimeOfDay.NONE)
         {
            autoSyncTimeOfDay = AppState.generateRandomTimeOfDay(random);
         }

         // All values are stored before mAppPrefs is handed to the property exchange below.
         mAppPrefs.setAccountIdentifier(accountIdentifier);
         mAppPrefs.setEndpointIdentifier(endpointIdentifier);
         mAppPrefs.setDeviceIdentifier(deviceIdentifier);
         mAppPrefs.setPhoneNumber(phoneNumber);
         mAppPrefs.setServerUrl(serverUrl);
         mAppPrefs.setSmsSender(smsSender);
         // The frequency is never randomised; it comes straight from the configured interval
         // string.
         mAppPrefs.setAutosyncFrequency(AutoSyncFrequency.getAutoSyncFrequency(autoSyncInterval));
         mAppPrefs.setAutosyncDayOfMonth(autoSyncDayOfMonth);
         mAppPrefs.setAutosyncDayOfWeek(autoSyncDayOfWeek);
         mAppPrefs.setAutosyncTimeOfDay(autoSyncTimeOfDay);
         mAppPrefs.setFeatures(features);

         /*
          * Now that we have an endpoint-identifier, reconfigure logging to use it.
          */
         LoggerFactory.getLoggerRepository().setDefaultClientId(endpointIdentifier);

         f_progressUpdater.updateProgress(0.3f, getProgressConnectingText());

         /*
          * Retrieve the ConfigurationModule from the application manager and run the property exchange.
          */
         ConfigurationModule configurationModule = ApplicationManager.getInstance().retrieveModule(ConfigurationModule.class);
         // The exchange receives mAppPrefs holding the values just stored, and reports its
         // progress through a SubTaskProgressUpdater that wraps the same updater with 0.6 and 0.3.
         // Its PropertyExchangeException propagates to run().
         configurationModule.performPropertyExchange(true, false, mAppPrefs, new SubTaskProgressUpdater(
            f_progressUpdater, 0.6f, 0.3f), false, null);

         // Reached only when the exchange returns normally.
         f_progressUpdater.updateProgress(1.0f, getProgressDoneText());
      }
   }

   /**
    * Second identifier hook, also an empty string in the base. Overriding either hook changes the
    * device identifier stored during setup.
    */
   protected String appendExtraIdentifier()
   {
      return "";
   }

   public void cancelProgress()
   {
      // Called from InitialSetupThread, not from the main thread.
      f_progressDialog.dismiss();
   }
}
