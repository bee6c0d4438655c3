/*
 * Builds a settings menu whose buttons each open another screen, with the layout, button views,
 * view ids and target classes all supplied by subclasses. When the device language is Spanish,
 * every button's text size is set to a subclass-chosen value. One shared listener maps the clicked
 * view's id to a target class and starts it. Unknown ids fall back to an error-screen class. The
 * change-PIN and data-options buttons may be null and are skipped; the other buttons are used
 * without null checks.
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

public abstract class BaseSettingsActivity extends Activity {

    protected abstract int getLayout();

    protected abstract Button getAccountInfoButton();
    protected abstract Button getAutoSyncButton();
    protected abstract Button getChangePinButton();
    protected abstract Button getLangButton();
    protected abstract Button getDataOptionsButton();
    protected abstract Button getHelpButton();

    protected abstract float getSpanishTextSize();

    protected abstract Class<?> getAccountInfoActivityClass();
    protected abstract Class<?> getAutoSyncDetailsActivityClass();
    protected abstract Class<?> getChangePinActivityClass();
    protected abstract Class<?> getLanguageActivityClass();
    protected abstract Class<?> getDataOptionsActivityClass();
    protected abstract Class<?> getHelpActivityClass();
    protected abstract Class<?> getErrorScreenActivityClass();

    protected abstract int getAccountInfoButtonId();
    protected abstract int getChangePinButtonId();
    protected abstract int getAutoSyncButtonId();
    protected abstract int getLangButtonId();
    protected abstract int getDataOptionsId();
    protected abstract int getHelpButtonId();

    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and so
     * on.  This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured.
     *
     * @param savedInstanceState May contain the previous state of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        Button accountInfoButton;
        Button autoSyncButton;
        Button changePinButton;
        Button langButton;
        Button dataOptionsButton;
        Button helpButton;
        
        accountInfoButton = getAccountInfoButton();
        autoSyncButton = getAutoSyncButton();
        changePinButton = getChangePinButton();
        langButton = getLangButton();
        dataOptionsButton = getDataOptionsButton();
        helpButton = getHelpButton();

        // Only the language part of the locale is compared, ignoring case, so any Spanish region
        // (for example es-ES or es-MX) gets the smaller text.
        if(getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("es")) {
            accountInfoButton.setTextSize(getSpanishTextSize());
            autoSyncButton.setTextSize(getSpanishTextSize());
            if(changePinButton != null)
                changePinButton.setTextSize(getSpanishTextSize());
            langButton.setTextSize(getSpanishTextSize());
            if(dataOptionsButton != null)
                dataOptionsButton.setTextSize(getSpanishTextSize());
            helpButton.setTextSize(getSpanishTextSize());
        }
        

        // One listener serves every button and tells them apart by view id, so the id getters must
        // return the ids of the views the button getters return.
        SettingsOnClickListener listener = new SettingsOnClickListener(this);

        accountInfoButton.setOnClickListener(listener);
        autoSyncButton.setOnClickListener(listener);
        if(changePinButton != null)
            changePinButton.setOnClickListener(listener);
        langButton.setOnClickListener(listener);
        if(dataOptionsButton != null)
            dataOptionsButton.setOnClickListener(listener);
        helpButton.setOnClickListener(listener);
    }

    private class SettingsOnClickListener implements View.OnClickListener{
        private final Logger s_logger = LoggerFactory.getLogger(SettingsOnClickListener.class);
        /**
         * The activity that starts the next screen; here it is always the enclosing settings
         * activity.
         */
        private final Activity f_activity;


        public SettingsOnClickListener(Activity activity){
            f_activity = activity;
        }

        public void onClick(View view) {
            int viewId = view.getId();
            Class<?> nextScreen;

            s_logger.debug("ViewClick: " + viewId);
            // Ids are tested in this order and the first match wins; if getChangePinButtonId and
            // getLangButtonId both returned 5, a click on id 5 would open the change-PIN screen.
            if(viewId == getAccountInfoButtonId()) {
                nextScreen = getAccountInfoActivityClass();
            }
            else if(viewId == getAutoSyncButtonId()) {
                nextScreen = getAutoSyncDetailsActivityClass();
            }
            else if(viewId == getChangePinButtonId()) {
                nextScreen = getChangePinActivityClass();
            }
            else if(viewId == getLangButtonId()) {
                nextScreen = getLanguageActivityClass();
            }
            else if(viewId == getDataOptionsId()) {
                nextScreen = getDataOptionsActivityClass();
            }
            else if(viewId == getHelpButtonId()) {
                nextScreen = getHelpActivityClass();
            }
            else {
                // Any other id, such as a view the subclass wired to this listener without a
                // matching id getter, opens the error screen and is logged.
                nextScreen = getErrorScreenActivityClass();
                s_logger.error("Unexpected ViewId: " + viewId);
            }

            // The target starts without extras and this activity is not finished, so pressing back
            // returns to the settings menu.
            f_activity.startActivity(new Intent(f_activity, nextScreen));
        }
    }
}
