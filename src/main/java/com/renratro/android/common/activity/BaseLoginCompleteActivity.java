/*
 * Setup-complete screen: it shows a new- or returning-user message, chosen by the "newUser" intent
 * extra, and becomes the click listener for whichever sync yes, sync no and main menu buttons the
 * subclass supplies. Any click picks the next activity and marks setup complete. It then starts
 * the property-exchange service if one is given, saves the subclass's sync-content value and, when
 * alarms are supported, registers the first alarms before finishing. customizeUI,
 * setOnClickListeners, processClick and applicationSupportsAlarms can be overridden to change
 * these steps.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.features.BaseFeaturesManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseLoginCompleteActivity extends Activity implements View.OnClickListener
{
   private static final Logger s_logger = LoggerFactory.getLogger(BaseLoginCompleteActivity.class);
   public static final String EXTRA_NEW_USER = "newUser";

   // Layout
   protected abstract int getLayout();

   // UI elements
   protected abstract Button getSyncYesButton();
   protected abstract Button getSyncNoButton();
   protected abstract Button getMainMenuButton();
   protected abstract TextView getConfirmationTextView();

   // UI element identifiers
   protected abstract int getSyncYesButtonId();
   protected abstract int getSyncNoButtonId();
   protected abstract int getMainMenuButtonId();

   // Strings
   protected abstract int getNewUserTextId();
   protected abstract int getReturnUserTextId();

   // Features
   protected abstract BaseFeaturesManager getFeaturesManager(Context context);

   // Activities
   protected abstract Class<?> getSyncActivityClass();
   protected abstract Class<?> getMainMenuActivityClass();
   protected abstract Class<?> getErrorScreenActivityClass();

   // Preferences
   protected abstract int getSyncContent();

   // Alarms
   protected abstract Class<?> getAlarmReceiverClass();
   
   // Property exchange
   protected abstract Class<?> getPropertyExchangeSyncService();
   
   // Alarms
   protected abstract void setDefaultBackupAlarm();
   protected abstract void setDefaultLocationAlarm();

   protected AppPrefs mAppPrefs;

   private Button mSyncYesButton;
   private Button mSyncNoButton;
   private Button mMainMenuButton;

   private TextView mSetupCompleteText;

   /**
    * The true default never survives onCreate, which overwrites it with the intent extra, or with
    * false when the extra is absent.
    */
   protected boolean mNewUser = true;

   protected boolean applicationSupportsAlarms()
   {
      return true;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(getLayout());

      // What UI elements do we have(?)
      Intent intent = getIntent();
      
      mAppPrefs = new AppPrefs(this);
      mNewUser = intent.getBooleanExtra(EXTRA_NEW_USER, false);
      mSyncYesButton = getSyncYesButton();
      mSyncNoButton = getSyncNoButton();
      mMainMenuButton = getMainMenuButton();
      mSetupCompleteText = getConfirmationTextView();

      // Change setup complete text depending on new user status
      if (mNewUser)
      {
         mSetupCompleteText.setText(getNewUserTextId());
      }
      else
      {
         mSetupCompleteText.setText(getReturnUserTextId());
      }
      // customizeUI runs after the message is set and before listeners are attached, so a subclass
      // can change views before any click is possible.
      customizeUI();
      setOnClickListeners();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }

   public void onClick(View view)
   {
      int id = view.getId();

      // User Clicks Sync button or other...
      Intent intent = processClick(id);

      // processClick here never returns null, but an override may return null to stay on this
      // screen; the setup steps below still run either way.
      if (intent != null)
      {
         startActivity(intent);
      }

      // Set Setup Complete
      mAppPrefs.setSetupComplete(true);
      
      // Start property exchange service
      if (getPropertyExchangeSyncService() != null)
      {
         Intent propExchangeSync = new Intent(getApplicationContext(), getPropertyExchangeSyncService());
         // The lock is taken before startService, so it is already held when the service starts.
         AppState.acquireLock(getApplicationContext(), "com.renratro.android.wakelock.property.exchange.service", 1);
         startService(propExchangeSync);
      }
      
      // Saved before registerFirstAlarm reads it back, so the backup alarm check sees this value
      // rather than an older one.
      mAppPrefs.setSyncContent(getSyncContent());

      // Register the first alarm
      if (applicationSupportsAlarms())
      {
         registerFirstAlarm();
      }
      
      // Called last, after every click, so this screen closes whichever button was pressed.
      finish();
   }

   /**
    * Worked cases: sync content 0 with sub level 3 sets both alarms, because bits 1 and 2 are both
    * set. Content 0, sub level 0 and location off sets neither alarm. Content 2 with sub level 0
    * sets only the backup alarm.
    */
   private void registerFirstAlarm()
   {
      // Set the backup alarm if content is selected or sync is in the subscription level,
      // and the location alarm if location is enabled or in the subscription level
      if (mAppPrefs.getSyncContent() > 0 || ((mAppPrefs.getSubLevel() & 1L) == 1L))
      {
         setDefaultBackupAlarm();
      }
      if (mAppPrefs.getLocationEnable() || ((mAppPrefs.getSubLevel() & 2L) == 2L))
      {
         setDefaultLocationAlarm();
      }
   }

   protected void customizeUI()
   {
      // Do nothing by default
   }

   protected void setOnClickListeners()
   {
      // Null buttons are skipped, so a subclass layout may leave out any of the three.
      if (mSyncYesButton != null)
      {
         mSyncYesButton.setOnClickListener(this);
      }
      if (mSyncNoButton != null)
      {
         mSyncNoButton.setOnClickListener(this);
      }
      if (mMainMenuButton != null)
      {
         mMainMenuButton.setOnClickListener(this);
      }
   }

   /**
    * Yes goes to sync only when "sync" is approved for the subscription level. Otherwise yes, no
    * and main menu all go to the main menu. Any other id logs a warning and goes to the error
    * screen.
    */
   protected Intent processClick(int buttonId)
   {
      BaseFeaturesManager fm = getFeaturesManager(getApplicationContext());
      Class<?> nextActivityClass;

      // User Clicks Sync button or other...
      if (buttonId == getSyncYesButtonId() && fm.actionApprovedForSubLevel("sync"))
      {
         nextActivityClass = getSyncActivityClass();
      }
      else if (buttonId == getMainMenuButtonId() || buttonId == getSyncNoButtonId() || buttonId == getSyncYesButtonId())
      {
         nextActivityClass = getMainMenuActivityClass();
      }
      else
      {
         nextActivityClass = getErrorScreenActivityClass();

         s_logger.warn("Unexpected button: " + buttonId);
      }
      return new Intent(getApplicationContext(), nextActivityClass);
   }
}
