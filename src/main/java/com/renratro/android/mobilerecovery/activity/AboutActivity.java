/*
 * Fills in the about screen of the base about activity with this app's layout, version view and
 * version label. onCreate then shows the about link as styled HTML and opens a separate address in
 * a viewing activity when the link is tapped.
 */
package com.renratro.android.mobilerecovery.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.common.activity.BaseAboutActivity;
import com.renratro.android.mobilerecovery.R;

public class AboutActivity extends BaseAboutActivity {

	@Override
	protected int getLayout() {
		return R.layout.layout_about;
	}

	@Override
	protected TextView getVersionTextView() {
		return (TextView) findViewById(R.id.textview_version);
	}

	@Override
	protected String getVersionText(Object... params) {
		// Joins the localized version label, a space and the first parameter, so "2.1" gives the
		// label followed by " 2.1"; params must hold at least one element.
		return getString(R.string.STRING_VERSION) + " " + params[0];
	}

	@Override
	protected Button getBackButton() {
		return null;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The view is looked up only after super.onCreate, so the layout must be in place by then.
    	TextView urlTxtView = (TextView) findViewById(R.id.textview_about_url);
    	String text = String.format(getResources().getString(R.string.STRING_ABOUT_URL));
    	CharSequence styledText = Html.fromHtml(text);
    	urlTxtView.setText(styledText);
    	urlTxtView.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View view) {
				// The shown text and the opened address come from two different resources, so both
				// must be changed together.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.STRING_ABOUT_URL_TO_GO)));
    			startActivity(myIntent);
			}
		});
    	
    }
}
