/*
 * Base for a titleless screen that shows the subclass's layout resource. The window feature is
 * requested before the content is set, and no views or listeners are wired here.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseLanguageActivity extends Activity
{
   private static final Logger s_logger = LoggerFactory.getLogger(BaseLanguageActivity.class);
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      
      setContentView(getLayout());
   }
   
   protected abstract int getLayout();
}
