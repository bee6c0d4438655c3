/*
 * Shows one upgrade button that closes this screen and opens the upgrade URL with ACTION_VIEW. The
 * URL comes from AppPrefs, with the subclass default passed in as the fallback.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.app.persistent.AppPrefs;

public abstract class BaseUpgradeActivity extends Activity {
    
    protected abstract int getLayout();
    protected abstract Button getUpgradeButton();
    protected abstract String getDefaultUpgradeURL();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());
   
        getUpgradeButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // finish only marks the activity to close, so the lines that follow still run and
                // can start the viewer from this activity.
                finish();
                AppPrefs prefs = new AppPrefs(getApplicationContext());
                String upgrade = prefs.getUpgradeURL(getDefaultUpgradeURL());
                // When no URL is available, nothing is opened, but the screen still closes.
                if (upgrade != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgrade));
                    startActivity(intent);
                }
            }
        });
    }
}
