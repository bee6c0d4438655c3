/*
 * Shows a titleless login screen and at once puts up a horizontal progress dialog that cannot be
 * dismissed. It hands this activity and the dialog to the subclass's login task and starts the
 * task straight away. This class never updates or dismisses the dialog and never sets the result
 * codes it declares.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;

import com.renratro.android.common.task.BaseLoginTask;

public abstract class BaseLoginActivity extends Activity
{
   public static final int RESULT_CODE_LOGIN_SUCCESS = 2000;
   public static final int RESULT_CODE_LOGIN_FAILED = 2001;

   protected abstract int getLayout();
   protected abstract BaseLoginTask getLoginTask(Activity activity, ProgressDialog progressDialog);

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(getLayout());

      // Initialize and show progress dialog
      ProgressDialog progressDialog = new ProgressDialog(BaseLoginActivity.this);
      progressDialog.setOwnerActivity(this);
      progressDialog.setIndeterminate(false);
      // Not cancelable, so the back key cannot close the dialog while the task runs.
      progressDialog.setCancelable(false);
      progressDialog.setTitle("");
      progressDialog.setMessage("");
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      // The bar runs from 0 to 100, and title and message start empty.
      progressDialog.setMax(100);
      progressDialog.show();
      
      // Doing all the synchronous stuff on a background thread
      BaseLoginTask loginTask = getLoginTask(this, progressDialog);
      loginTask.execute();
   }
}
