/*
 * Shows a sync failure screen. onCreate reads the error code and message from the launching
 * intent's extras, which use the same keys BaseSyncActivity puts in its error bundle, and shows
 * them in a subclass-supplied text view. Subclasses also supply the layout, the OK button and the
 * formatting of the code. The button only closes the screen.
 */
package com.renratro.android.backup.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseSyncFailedActivity extends Activity
{
	private static final Logger s_logger = LoggerFactory.getLogger(BaseSyncFailedActivity.class);

	private String mOperation;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// no title for window
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// setup content view
		setContentView(getLayout());

		Button okButton = getOkButton();
		TextView errorCodeTextView = getErrorCodeTextView();

		Bundle bundle = getIntent().getExtras();
		String invokedFrom = null;
		if (bundle != null)
		{
			invokedFrom = bundle.getString("com.renratro.android.extra.invoked.from");
			mOperation = bundle.getString("com.renratro.android.extra.operation");
			String errorCode = bundle.getString("com.renratro.android.extra.error.code");
			// The text view is made visible only when a code is present. The message is appended
			// only alongside a code, so formatted text T and message M give "T (M)".
			if (errorCode != null)
			{
				String errorCodeText = getErrorCodeText(errorCode);
				errorCodeTextView.setText(errorCodeText);
				errorCodeTextView.setVisibility(View.VISIBLE);
				String errorMessage = bundle.getString("com.renratro.android.extra.error.message");
				if (errorMessage != null)
				{
					errorCodeTextView.setText(errorCodeText + " (" + errorMessage + ")");
				}
			}
		}
		else
		{
			// Any bundle passes this check, even one without the named key. Only a null bundle
			// throws.
			throw new RuntimeException("Required extras missing: com.renratro.android.extra.invoked.from");
		}

		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	protected abstract int getLayout();

	protected abstract Button getOkButton();

	protected abstract TextView getErrorCodeTextView();

	protected abstract Class<?> getMainMenuActivityClass();

	protected abstract String getErrorCodeText(Object... args);
}
