/*
 * Shows a titleless screen whose layout and yes/no buttons come from a subclass, and on a click
 * moves to the next screen. Both buttons share one listener. The listener asks the subclass's
 * features manager whether "sync" is approved, picks the sync, main-menu or error activity, then
 * finishes this screen before starting the next.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.common.features.BaseFeaturesManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseInitialSyncActivity extends Activity
{
   private static final Logger s_logger = LoggerFactory.getLogger(BaseInitialSyncActivity.class);
   public static final String INITIAL_SYNC = "initial_sync";
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Must come before setContentView, because Android rejects window feature requests once
      // content has been set.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(getLayout());
      
      // Set click listener
      Button yesButton = getYesButton();
      Button noButton = getNoButton();

      InitialBackupOnClickListener onClickListener = new InitialBackupOnClickListener();

      yesButton.setOnClickListener(onClickListener);
      noButton.setOnClickListener(onClickListener);
   }
   
   protected abstract int getLayout();
   protected abstract BaseFeaturesManager getFeaturesManager(Context context);
   
   protected abstract Button getYesButton();
   protected abstract int getYesButtonId();

   protected abstract Button getNoButton();
   protected abstract int getNoButtonId();
   
   protected abstract Class<?> getSyncActivityClass();
   protected abstract Class<?> getMainMenuActivityClass();
   protected abstract Class<?> getErrorScreenActivityClass();

   private class InitialBackupOnClickListener implements View.OnClickListener
   {
      public void onClick(View view)
      {
         BaseFeaturesManager fm = getFeaturesManager(getApplicationContext());
         Class<?> nextActivityClass;
         
         int id = view.getId();
         // Yes leads to sync only when "sync" is approved for the subscription level. An
         // unapproved yes fails this test but matches the next branch, so it lands on the main
         // menu just as no does.
         if (id == getYesButtonId() && fm.actionApprovedForSubLevel("sync"))
         {
            nextActivityClass = getSyncActivityClass();
         }
         else if (id == getNoButtonId() || id == getYesButtonId())
         {
            nextActivityClass = getMainMenuActivityClass();
         }
         else
         {
            // Reached only for a view id that matches neither button, which can only happen if
            // this listener is attached to some other view; the user still leaves this screen.
            nextActivityClass = getErrorScreenActivityClass();
            
            s_logger.warn("Unexpected button: " + id);
         }
         
         s_logger.info("NextActivity: " + nextActivityClass.getName());
         
         // Finishing first drops this screen from the back stack, so back from the next activity
         // does not return here; startActivity still runs because finish only schedules the close.
         finish();
         startActivity(new Intent(getApplicationContext(), nextActivityClass));
      }
   }
}
