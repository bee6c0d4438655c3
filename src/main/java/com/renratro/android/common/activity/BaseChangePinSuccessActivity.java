/*
 * Shows the screen that follows a PIN change, with two optional buttons. OK just closes this
 * screen. The main-menu button opens the subclass's main menu activity and then closes this one.
 * Subclasses supply the layout, the buttons and the target class, and a null button simply gets no
 * listener.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseChangePinSuccessActivity extends Activity {
	
	private static final Logger s_logger = LoggerFactory.getLogger(BaseChangePinSuccessActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title-less window feature has to be requested before setContentView, or Android
		// rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());   
		
		Button okButton = getOkButton();
		if (okButton != null){
			okButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					finish();
				}
				
			});
		}
		Button mainMenuButton = getMainMenuButton();
		if (mainMenuButton != null){
			mainMenuButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// The target class is read from getMainMenuActivityClass at click time, not
					// when the screen is created.
					Intent mainMenuIntent = new Intent(BaseChangePinSuccessActivity.this,
							getMainMenuActivityClass());
					
					startActivity(mainMenuIntent);
					finish();
				}
			});
		}
	}

	protected abstract int getLayout();
	
	protected abstract Button getOkButton();
	
	protected abstract Button getMainMenuButton();
	
	protected abstract Class<?> getMainMenuActivityClass();
	
}
