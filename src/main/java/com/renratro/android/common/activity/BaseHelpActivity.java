/*
 * Base for help screens. It inflates the subclass layout with no title bar and makes the optional
 * back button close the screen. It then calls the formatText and customizeUI hooks in that order;
 * both are empty by default.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Super class for all Help activities.
 */
public abstract class BaseHelpActivity extends Activity
{

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Get rid of window decorator border.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(getLayout());

      // A null back button is allowed; the screen then has no close button of its own.
      if (getBackButton() != null)
      {
         getBackButton().setOnClickListener(new View.OnClickListener()
         {

            @Override
            public void onClick(View view)
            {
               finish();
            }
         });
      }

      formatText();
      customizeUI();
   }

   /**
    * Gets the content view for the help activity.
    * 
    * @return The content view.
    */
   protected abstract int getLayout();

   /**
    * Gets the back button view
    * 
    * @return The <code>Button</code> for back.
    */
   protected abstract Button getBackButton();

   protected void formatText()
   {
   }

   protected void customizeUI()
   {
   }
}
