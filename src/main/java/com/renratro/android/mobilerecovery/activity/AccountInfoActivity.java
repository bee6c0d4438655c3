/*
 * Shows the phone number and email stored in the app preferences on a screen without a title bar,
 * reading them once when the activity is created.
 */
package com.renratro.android.mobilerecovery.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.mobilerecovery.R;

public class AccountInfoActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Android requires window features to be requested before setContentView, or it throws.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.layout_accountinfo);
      setAccountInfo();
      
    }
    
    private void setAccountInfo(){
    	
    	AppPrefs pref = new AppPrefs(this);
    
    	TextView phoneNumber = (TextView)findViewById(R.id.accountinfo_phonenumber);
    	TextView email = (TextView)findViewById(R.id.accountinfo_email);
    	
    	// Each string resource is a format that takes the stored value as its only argument.
    	phoneNumber.setText(getString(R.string.STRING_PHNO, pref.getPhoneNumber()));
    	email.setText(getString(R.string.STRING_EMAIL, pref.getEmail()));
    }
    
}
