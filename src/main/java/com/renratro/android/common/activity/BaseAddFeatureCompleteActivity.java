/*
 * Base screen with two buttons and a text view, shown after a feature request. onCreate inflates
 * the subclass layout, caches the subclass's views, and makes this activity the click listener for
 * both buttons. onClick compares the clicked view's id with the subclass ids and calls the
 * matching left or right hook, both no-ops by default.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;

public abstract class BaseAddFeatureCompleteActivity extends Activity implements
		View.OnClickListener
{
	private Button mLeftButton;
	private Button mRightButton;
	private TextView mTextView;
	protected AppPrefs mAppPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());
		mAppPrefs = new AppPrefs(this);

		mLeftButton = getLeftButton();
		mRightButton = getRightButton();
		mTextView = getTextView();

		// The getters are called a second time here, so they must return the same buttons each
		// time for the cached fields and the listeners to match.
		getLeftButton().setOnClickListener(this);
		getRightButton().setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Clicks whose id matches neither button id are ignored.
		final int id = v.getId();

		if (id == getLeftButtonId())
		{
			leftButtonClicked();
		}
		else if (id == getRightButtonId())
		{
			rightButtonClicked();
		}
	}

	/**
	 * Override hooks; the base versions do nothing, so a button with no override has no effect.
	 */
	protected void leftButtonClicked()
	{
	}

	protected void rightButtonClicked()
	{
	}

	protected abstract int getLayout();

	protected abstract Button getLeftButton();

	protected abstract int getLeftButtonId();

	protected abstract Button getRightButton();

	protected abstract int getRightButtonId();

	protected abstract TextView getTextView();

	protected abstract int getTextViewId();
}
