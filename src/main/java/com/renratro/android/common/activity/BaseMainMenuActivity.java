/*
 * Main menu that shows the last and next sync times from AppPrefs and routes five buttons to
 * backup, settings, help, about or exit through one listener. The sync text is rebuilt on every
 * resume. While the screen is resumed, it is also rebuilt when any of four time keys changes: the
 * preference callback posts a message, and the Handler reruns setAccountInfo. onKeyDown follows
 * two hidden key sequences with one shared counter and opens a secret menu or GPS settings when
 * one completes. If setup is not complete, any button press just closes the screen.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.common.features.BaseFeaturesManager;
import com.renratro.android.enums.AutoSyncFrequency;
import com.renratro.android.widget.Toaster;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseMainMenuActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener
{
   private static final Logger s_logger = LoggerFactory.getLogger(BaseMainMenuActivity.class);
   
   /**
    * Ten volume keys. Entering them in order finishes this screen and opens the secret-menu
    * activity.
    */
   private static final int[] SECRET_MENU = new int[]
   {
      KeyEvent.KEYCODE_VOLUME_UP, 
      KeyEvent.KEYCODE_VOLUME_DOWN,
      KeyEvent.KEYCODE_VOLUME_DOWN,
      KeyEvent.KEYCODE_VOLUME_UP,
      KeyEvent.KEYCODE_VOLUME_UP,
      KeyEvent.KEYCODE_VOLUME_UP,
      KeyEvent.KEYCODE_VOLUME_DOWN,
      KeyEvent.KEYCODE_VOLUME_DOWN,
      KeyEvent.KEYCODE_VOLUME_DOWN,
      KeyEvent.KEYCODE_VOLUME_DOWN,
   };
   
   /**
    * Seven letter keys. Entering them in order opens GPS settings without finishing this screen.
    */
   private static final int[] GPS_SECRET_MENU = new int[]
   {
      KeyEvent.KEYCODE_A,
      KeyEvent.KEYCODE_S,
      KeyEvent.KEYCODE_U,
      KeyEvent.KEYCODE_R,
      KeyEvent.KEYCODE_I,
      KeyEvent.KEYCODE_O,
      KeyEvent.KEYCODE_N
   };

   // Content
   protected abstract int getLayout();

   protected abstract Class<?> getSecretMenuActivityClass();
   protected abstract Class<?> getSettingsActivityClass();
   protected abstract Class<?> getHelpActivityClass();
   protected abstract Class<?> getAboutActivityClass();
   protected abstract Class<?> getSyncActivityClass();
   protected abstract Class<?> getGPSSettingsActivityClass();
   
   // Sync info text
   protected abstract String getLastSyncInfoNeverText();
   protected abstract String getLastSyncInfoText(Object... args);
   protected abstract String getNextSyncInfoNeverText();
   protected abstract String getNextSyncInfoText(Object... args);
   
   // Messages
   protected abstract int noDataOptionsSelectedTextID();

   // Feature manager
   protected abstract BaseFeaturesManager getFeaturesManager(Context context);

   // Buttons
   protected abstract Button getBackupButton();
   protected abstract Button getSettingsButton();
   protected abstract Button getHelpButton();
   protected abstract Button getAboutButton();
   protected abstract Button getExitButton();
   
   // TextViews
   protected abstract TextView getLastBackupInfoTextView();
   protected abstract TextView getNextBackupTextView();
   
   // Button ids
   protected abstract int getBackupButtonId();
   protected abstract int getSettingsButtonId();
   protected abstract int getHelpButtonId();
   protected abstract int getAboutButtonId();
   protected abstract int getExitButtonId();

   // SD card
   protected abstract String getMountWarningText();
   
   protected AppPrefs appPreferences;
   /**
    * Created with the activity on the main thread, so handleMessage runs there and may update
    * views. The message contents are ignored: any message triggers a refresh.
    */
   protected Handler mHandler = new Handler()
   {
      public void handleMessage(Message m)
      {
         setAccountInfo();

         // Redraw the view - this may be unnecessary
         getLastBackupInfoTextView().invalidate();
         getNextBackupTextView().invalidate();
      }
   };

   /**
    * Index of the next expected key, shared by both sequences. It never reaches 10, because it is
    * reset on reaching 10 for the volume sequence and 7 for the letter sequence.
    */
   private int f_secretCode;
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(getLayout());
      
      // Menu buttons
      Button backupButton = getBackupButton();
      Button settingsButton = getSettingsButton();
      Button helpButton = getHelpButton();
      Button aboutButton = getAboutButton();
      Button exitButton = getExitButton();

      MainMenuOnClickListener onClickListener = new MainMenuOnClickListener();

      appPreferences = new AppPrefs(this);
      // Cleared each time the menu is created.
      appPreferences.setInitialSetupSync(false);
      
      backupButton.setOnClickListener(onClickListener);
      settingsButton.setOnClickListener(onClickListener);
      helpButton.setOnClickListener(onClickListener);
      aboutButton.setOnClickListener(onClickListener);
      exitButton.setOnClickListener(onClickListener);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      setAccountInfo();
      // Listening only between onResume and onPause. Changes made while paused are picked up by
      // the setAccountInfo call on the next resume.
      appPreferences.registerOnSharedPreferenceChangeListener(this);
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      appPreferences.unregisterOnSharedPreferenceChangeListener(this);
   }
   
   public boolean onKeyDown(int keyCode, KeyEvent event) 
   {
      // The volume sequence is checked first at the current index. Because one counter serves both
      // sequences, progress on one counts toward the other: VOLUME_UP followed by S, U, R, I, O, N
      // also reaches 7 and opens GPS settings.
      if (SECRET_MENU[f_secretCode] == keyCode)
      {
         f_secretCode++;

         if (f_secretCode == SECRET_MENU.length)
         {
            finish();
            startActivity(new Intent(getApplicationContext(), getSecretMenuActivityClass()));

            f_secretCode = 0;
         }
      }
      else if (f_secretCode < GPS_SECRET_MENU.length && GPS_SECRET_MENU[f_secretCode] == keyCode)
      {
         f_secretCode++;
         
         getFeaturesManager(getApplicationContext());
         if (f_secretCode == GPS_SECRET_MENU.length)
         {
            startActivity(new Intent(getApplicationContext(), getGPSSettingsActivityClass()));
            
            f_secretCode = 0;
         }
      }
      else
      {
         // A key that matches neither sequence resets the counter. That key is not counted again
         // as a first key, so a mistyped VOLUME_UP followed by VOLUME_UP leaves the counter at 0,
         // not 1.
         f_secretCode = 0;
      }
      
      // The key is always passed on, so volume changes and the back key still work while a
      // sequence is being entered.
      return super.onKeyDown(keyCode, event);
   }

   /**
    * Reads its own AppPrefs instead of the field and falls back to the "never" texts unless a time
    * is stored. The next time is also hidden when auto-sync frequency is NEVER, even if one is
    * stored. Dates use the default locale with a full date and short time.
    */
   private void setAccountInfo()
   {
   	TextView lastBackupTextView = getLastBackupInfoTextView();
   	TextView nextBackupTextView = getNextBackupTextView();
      
      AppPrefs appPreferences = new AppPrefs(this);
      Date lastSyncTime = appPreferences.getLastSyncTime();
      Date nextSyncTime = appPreferences.getNextSyncTime();
      int numContactsSynchronized = appPreferences.getNumContactsSaved();

      // Set date format
      DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale.getDefault());
      
      // Set last backup time to get from preferences
      String lastSyncText = getLastSyncInfoNeverText();
      if (lastSyncTime != null)
      {
         String stringLastSyncTime = dateFormat.format(lastSyncTime);
         
         // The saved contact count and the formatted time are passed as format arguments to the
         // subclass's text, in that order.
         lastSyncText = getLastSyncInfoText(numContactsSynchronized, stringLastSyncTime);
      }
      
      // Set next backup time from preferences
      String nextSyncText = getNextSyncInfoNeverText();
      if (nextSyncTime != null && appPreferences.getAutosyncFrequency() != AutoSyncFrequency.NEVER)
      {
         String stringNextSyncTime = dateFormat.format(nextSyncTime);
         
         nextSyncText = getNextSyncInfoText(stringNextSyncTime);
      }

      lastBackupTextView.setText(lastSyncText);
      nextBackupTextView.setText(nextSyncText);
   }

   public void onSharedPreferenceChanged(SharedPreferences preference, String key)
   {
      // Only these four keys start a refresh; changes to other preferences leave the text as it
      // is.
      if (key.equals("last_sync_time") || 
          key.equals("next_sync_time") ||
          key.equals("gps_last_backup_time") ||
          key.equals("gps_next_backup_time"))
      {
         mHandler.sendEmptyMessage(0);
      }
   }

   private class MainMenuOnClickListener implements View.OnClickListener
   {
      public void onClick(View v)
      {
         // This check comes before the id test, so even exit only finishes here.
         if (!appPreferences.getSetupComplete())
         {
            // No SetupComplete - finish
            finish();
            return;
         }
         
         int id = v.getId();
         
         if (id == getBackupButtonId())
         {
            int syncContent = appPreferences.getSyncContent();
            if (syncContent > 0)
            {
               // Content 1 syncs without a storage check. Any value above 1 needs external storage
               // mounted, so content 2 with the card removed shows the mount warning instead.
               if (syncContent == 1 || (syncContent > 1 && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
               {
                  BaseFeaturesManager fm = getFeaturesManager(getApplicationContext());
                  
                  // Sync only if approved for the subscription level
                  if (fm.actionApprovedForSubLevel("sync"))
                  {
                     // The extra records this class's name as the screen that started the sync.
                     startActivity(new Intent(getApplicationContext(), getSyncActivityClass()).putExtra("com.renratro.android.extra.invoked.from", BaseMainMenuActivity.class.getName()));
                  }
               }
               else
               {
                  Toaster.showToast(getApplicationContext(), getMountWarningText());
               }
            }
            else
            {
               // Content 0 or below means no data is selected for backup, so only a toast is
               // shown.
               Toaster.showToast(getApplicationContext(), getApplicationContext().getString(noDataOptionsSelectedTextID()));
            }
         }
         else if (id == getSettingsButtonId())
         {
            startActivity(new Intent(getApplicationContext(), getSettingsActivityClass()));
         }
         else if (id == getHelpButtonId())
         {
            startActivity(new Intent(getApplicationContext(), getHelpActivityClass()));
         }
         else if (id == getAboutButtonId())
         {
            startActivity(new Intent(getApplicationContext(), getAboutActivityClass()));
         }
         else if (id == getExitButtonId())
         {
            finish();
         }
      }
   }
}
