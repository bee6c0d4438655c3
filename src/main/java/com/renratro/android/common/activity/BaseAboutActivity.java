/*
 * Base screen for an "about" page. It hides the title bar, inflates the subclass layout, fills the
 * subclass's version view with text built from the installed app version, and wires an optional
 * back button to close the screen. Subclasses supply the views and strings through the abstract
 * getters, and can change the text afterwards in formatText.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.app.state.AppState;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseAboutActivity extends Activity
{
	private static final Logger s_logger = LoggerFactory
			.getLogger(BaseAboutActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());

		TextView versionTextView = getVersionTextView();
		// The app version is passed as the single vararg argument, so a subclass format string can
		// refer to it as its first argument.
		String versionText = getVersionText(AppState
				.getApplicationVersion(getApplicationContext()));
		s_logger.debug("Displaying VersionText: " + versionText);
		versionTextView.setText(versionText);

		// A subclass may return null to have no back button.
		if (this.getBackButton() != null)
		{
			getBackButton().setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					BaseAboutActivity.this.finish();
				}
			});
		}

		// Runs last, after the version text is set, so an override can restyle text that is
		// already filled in.
		formatText();
	}

	protected void formatText()
	{
	};

	protected abstract int getLayout();

	protected abstract TextView getVersionTextView();

	protected abstract String getVersionText(Object... args);

	protected abstract Button getBackButton();
}
