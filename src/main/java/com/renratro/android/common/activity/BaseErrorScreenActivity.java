/*
 * Shows an error screen whose message and optional error code come from the launching Intent's
 * extras, and closes it when the OK button is pressed. Subclasses supply the layout, the views and
 * the error-code wording. onCreate inflates the layout first, fills the views from the extras,
 * then wires the button. If the caller set the data-settings extra and showDataSettings() allows
 * it, the button opens the system wireless settings before finishing.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseErrorScreenActivity extends Activity
{

   // //////////////////////////////////////////
   // Class data
   // //////////////////////////////////////////

   public static final String INTENT_EXTRA_ERRORMESSAGE = "ErrorMessage";
   public static final String INTENT_EXTRA_ERRORCODE = "ErrorCode";
   /**
    * Boolean extra. It is read only when showDataSettings() returns true, and defaults to false
    * when absent.
    */
   public static final String INTENT_EXTRA_DATA_SETTINGS = "data_settings";

   private static final Logger s_logger = LoggerFactory.getLogger(BaseErrorScreenActivity.class);


   // //////////////////////////////////////////
   // Our data
   // //////////////////////////////////////////

   protected boolean mShowDataSettings = false;


   // //////////////////////////////////////////
   // Protected methods
   // //////////////////////////////////////////

   protected boolean showDataSettings()
   {
      // This base default lets the data-settings extra take effect. A subclass can return false to
      // ignore the extra, which leaves mShowDataSettings false.
      return true;
   };

   /**
    * Get the error message text view.
    * 
    * @return The <code>TextView</code>.
    */
   protected abstract TextView getErrorMessageTextView();

   /**
    * Get the error code text view.
    * 
    * @return The <code>TextView</code>.
    */
   protected abstract TextView getErrorCodeTextView();

   /**
    * Get the OK button.
    * 
    * @return The <code>Button</code>.
    */
   protected abstract Button getOkButton();

   /**
    * Get the appropriate error code text for the error screen.
    * 
    * @param args
    *           The error code argument.
    * @return The error code text.
    */
   protected abstract String getErrorCodeText(Object... args);

   /**
    * Getter for the layout Id
    * 
    * @return layout id value
    */
   protected abstract int getLayout();

   // //////////////////////////////////////////
   // Event overrides
   // //////////////////////////////////////////

   /*
    * (non-Javadoc)
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Get rid of window decorator border.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      // This must come after requestWindowFeature, because Android rejects window features once
      // content is set. The abstract view getters are called after this, so they can find their
      // views in the inflated layout.
      setContentView(getLayout());

      s_logger.info("ErroScreen activiated");

      TextView errorMessageTextView = getErrorMessageTextView();
      TextView errorCodeTextView = getErrorCodeTextView();

      // Parse the error message and error code.
      Bundle extras = getIntent().getExtras();
      // With no extras at all, the layout's own texts stay in place and mShowDataSettings stays
      // false.
      if (extras != null)
      {
         String errorMessageText = extras.getString(INTENT_EXTRA_ERRORMESSAGE);
         if (errorMessageText != null)
         {

            errorMessageTextView.setText(errorMessageText);

         }

         String errorCode = extras.getString(INTENT_EXTRA_ERRORCODE);
         // The error code view is made visible only here, so without a code it keeps whatever
         // visibility the layout gives it. The raw code string is passed to getErrorCodeText as
         // its single vararg.
         if (errorCode != null)
         {
            String errorCodeText = getErrorCodeText(errorCode);

            errorCodeTextView.setText(errorCodeText);
            errorCodeTextView.setVisibility(View.VISIBLE);
         }

         if (showDataSettings())
            mShowDataSettings = extras.getBoolean(INTENT_EXTRA_DATA_SETTINGS, false);
      }

      Button exitButton = getOkButton();
      exitButton.setOnClickListener(new View.OnClickListener()
      {

         public void onClick(View v)
         {
            // Settings is started before finish(), so the user lands in the wireless settings
            // rather than on the previous screen.
            if (mShowDataSettings)
            {
               // Go to Wireless Settings.
               startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }

            finish();
         }
      });

   }

}
