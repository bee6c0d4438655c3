/*
 * Screen shown when a function ends, with an optional title, a message and up to two buttons whose
 * actions subclasses can replace. onCreate sets the layout, creates the shared AppPrefs and lets
 * customUI adjust the screen. It then fills the title and message from the Intent's extras, wires
 * whichever buttons exist and finally calls setupButtonText. By default the left button opens
 * either the sync activity or the main menu, and the right button just closes the screen.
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
import com.renratro.android.common.features.BaseFeaturesManager;

/**
 * This activity is shown to the user when the current function ends.
 */
public abstract class BaseFunctionEndedActivity extends Activity
{
   private static final String TAG = BaseFunctionEndedActivity.class.getSimpleName();

   // Whether the caller asked to offer the restore option
   protected boolean mRestoreOption = false;
   /**
    * Created in onCreate before customUI and the button handlers run, so both can use it.
    */
   protected AppPrefs mAppPrefs;

   /*
    * (non-Javadoc)
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Get rid of window decorator border.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(getLayout());
      mAppPrefs = new AppPrefs(this);

      // customUI runs before the extras are read, so any text it sets on the message or title view
      // is replaced when the Intent carries those extras.
      this.customUI();

      // Get the message from the intent.
      Intent intent = getIntent();

      String message = null;
      String title = null;

      // Without extras, message and title stay null and mRestoreOption keeps its false default.
      if (intent.getExtras() != null)
      {
         message = intent.getStringExtra("com.renratro.android.extra.message.message");
         title = intent.getStringExtra("com.renratro.android.extra.title.message");
         mRestoreOption = intent.getBooleanExtra("com.renratro.android.extra.show.restore.option", false);
      }

      TextView messageTextView = getMessageTextView();
      TextView titleTextView = getTitleTextView();

      // The message view is not null-checked, so a subclass must return a real view whenever a
      // message extra is sent. The title view may be null.
      if (message != null)
      {
         messageTextView.setVisibility(View.VISIBLE);
         messageTextView.setText(message);
      }

      if (title != null && titleTextView != null)
      {
         titleTextView.setVisibility(View.VISIBLE);
         titleTextView.setText(title);
      }

      // Either button may be null; its listener is then skipped.
      if (getLeftButton() != null)
      {
         getLeftButton().setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               leftButtonClicked();
            }
         });
      }

      if (getRightButton() != null)
      {
         getRightButton().setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               rightButtonClicked();
            }
         });
      }
      // Called last, after the listeners are set, so an override can rely on the buttons and
      // extras being in place.
      setupButtonText();
   }

   protected void setupButtonText()
   {
   }

   public void customUI()
   {
   };

   /**
    * This method is used for custom actions when the user clicks on the button on the left, typically the "sync" button
    */
   protected void leftButtonClicked()
   {
      Intent intent;

      BaseFeaturesManager fm = getFeaturesManager(getApplicationContext());

      // The sync path needs all three conditions: the caller asked for the restore option, the
      // subclass has a sync activity, and the subscription level allows "sync". If any one is
      // false, the main menu opens instead. The restore instruction is saved in prefs before sync
      // starts.
      if (mRestoreOption && getSyncActivity() != null && fm.actionApprovedForSubLevel("sync"))
      {
         intent = new Intent(getApplicationContext(), getSyncActivity());
         // The extra asks the sync activity to schedule an automatic sync. CLEAR_TOP reuses an
         // existing instance in the task and removes the activities above it.
         intent.putExtra("com.renratro.android.extra.schedule.auto.sync", true);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         mAppPrefs.setCloudContactsRestoreInstruction(true);
      }
      else
      {
         intent = new Intent(getApplicationContext(), getMainMenuActivity());
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      }

      startActivity(intent);
      // This screen closes itself on both paths.
      finish();
   }

   /**
    * This method is used for custom actions when the user clicks on the button on the right, typically the "close" button
    */
   protected void rightButtonClicked()
   {
      finish();
   }

   /**
    * You can have your implementation of features manager here. You can then apply filtering based on some criteria
    * 
    * @return The <code>BaseFeaturesManager</code> instance
    */
   protected abstract BaseFeaturesManager getFeaturesManager(Context applicationContext);

   /**
    * Get the message text view.
    * 
    * @return The <code>TextView</code>.
    */
   protected abstract TextView getMessageTextView();

   /**
    * Get the title text view.
    * 
    * @return The <code>TextView</code>.
    */
   protected abstract TextView getTitleTextView();

   /**
    * Get the left button of the screen.
    * 
    * @return The <code>Button</code>
    */
   protected abstract Button getLeftButton();

   /**
    * Get the right button of the screen.
    * 
    * @return The <code>Button</code>
    */
   protected abstract Button getRightButton();

   /**
    * The main menu activity. This should be overridden by sub-classes.
    * 
    * @return the menu activity class.
    */
   protected abstract Class<?> getMainMenuActivity();

   /**
    * The sync activity. This should be defined by the subclass of this activity if the sync button exists and should
    * be executed when clicking on the sync button.
    * 
    * @return the sync activity.
    */
   protected abstract Class<?> getSyncActivity();

   protected abstract int getLayout();

}
