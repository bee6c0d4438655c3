/*
 * Shows a restore-instruction screen built from a subclass string resource with the stored
 * instruction URL substituted in, rendered as HTML with tappable links, plus one button back to
 * the main menu. The flag that leads users here is set by BaseClientFlowActivity's login handling,
 * and this screen clears it when destroyed.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;

public abstract class BaseCloudContactsRestoreActivity extends Activity {

	private static final String TAG = BaseCloudContactsRestoreActivity.class.getSimpleName();
	protected AppPrefs mAppPrefs;
	private Button mMainMenuButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(getLayout());
        
        mAppPrefs = new AppPrefs(this);

		mMainMenuButton = getMainMenuButton();
		mMainMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mainMenuButtonClicked();
			}
		});
	
		processInstruction();
	}

	@Override
	protected void onDestroy() {
	    // Clearing in onDestroy rather than on the button means any exit, the back key included,
	    // stops the instruction from showing again.
	    mAppPrefs.setCloudContactsRestoreInstruction(false);
	    super.onDestroy();
	}
	
    protected void mainMenuButtonClicked() {
    	Intent mainMenu = new Intent(this, getMainMenuActivity());
    	// CLEAR_TOP closes the activities above an existing main menu instance in the task instead
    	// of stacking a new one on top.
    	mainMenu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(mainMenu);
        finish();
    }

    protected void processInstruction() {
        // The URL fills the format placeholder in the resource, and LinkMovementMethod makes the
        // resulting anchor respond to taps.
        String instruction = getString(getRestoreInstruction(),mAppPrefs.getCloudContactsInstructionUrl());
        getRestoreInstructionTextView().setText(Html.fromHtml(instruction));
        getRestoreInstructionTextView().setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    protected abstract int getLayout();
    protected abstract Button getMainMenuButton();
    protected abstract Class<?> getMainMenuActivity();
    protected abstract int getRestoreInstruction();
    protected abstract TextView getRestoreInstructionTextView();
}
