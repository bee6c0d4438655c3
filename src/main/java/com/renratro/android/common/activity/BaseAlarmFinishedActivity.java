/*
 * Base screen shown when an alarm has finished, with two buttons. It inflates the subclass layout,
 * creates AppPrefs, finds both buttons by subclass-supplied ids and wires them, then calls
 * customUI. One button opens the subclass's main menu activity and the other returns to the home
 * screen; both then finish this activity.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.app.persistent.AppPrefs;

public abstract class BaseAlarmFinishedActivity extends Activity
{
	private Button mainMenuButton;
	private Button closeButton;
	protected AppPrefs mAppPrefs = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());
		mAppPrefs = new AppPrefs(this);
		// Buttons are wired before customUI, so an override can change them.
		initButtons();
		
		customUI();
	}
	
	protected void customUI()
	{
	
	}

	private void initButtons()
	{
		// The layout set in onCreate must contain both ids, since the found views are used without
		// a null check.
		mainMenuButton = (Button) findViewById(getMainMenuButtonId());
		mainMenuButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The target activity is chosen by the subclass; finishing afterwards removes this
				// screen from the back stack.
				Intent mainMenuIntent = new Intent(BaseAlarmFinishedActivity.this, getMainMenuActivity());
				startActivity(mainMenuIntent);
				finish();
				
			}
		});
		
		closeButton = (Button) findViewById(getCloseButtonId());
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// A MAIN intent with the HOME category brings up the launcher, leaving the app in
				// the background.
				Intent closeIntent = new Intent(Intent.ACTION_MAIN);
				closeIntent.addCategory(Intent.CATEGORY_HOME);
				startActivity(closeIntent);
				finish();
			}
		});
	}

	protected abstract int getLayout();

	protected abstract int getMainMenuButtonId();

	protected abstract int getCloseButtonId();

	protected abstract Class<?> getMainMenuActivity();

}
