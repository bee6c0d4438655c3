/*
 * Base screen that shows the outcome of a sync. onCreate reads a SyncResults parcel from the
 * launching intent. It gets the layout and views from the subclass and asks the subclass to turn
 * the parcel into count strings, which setText then puts into the views. nextSyncInfo shows the
 * next scheduled sync time from the preferences. The OK button picks the next screen, if any, and
 * always finishes this one.
 */
package com.renratro.android.backup.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.enums.AutoSyncFrequency;
import com.renratro.android.sync.SyncResults;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseSyncResultActivity extends Activity
{
	private static final String TAG = BaseSyncResultActivity.class.getSimpleName();
	private static final Logger s_logger = LoggerFactory.getLogger(BaseSyncResultActivity.class);
	
    /**
     * Extra key the caller must fill with a Parcelable SyncResults; onCreate reads it through
     * getExtras(), so an intent with no extras at all fails with a NullPointerException.
     */
    public static final String INTENT_EXTRA_SYNCRESULTS = "SYNCRESULTS";
    public static final String INTENT_EXTRA_CONTENTRESULTS = "CONTENTRESULTS";
    
    /**
     * Built in onCreate and read later by the OK button's click handler.
     */
    protected AppPrefs mAppPrefs;
    
    private Button mBackupCompletedButton;
    private TextView mServerAddedTextView;
    private TextView mServerUpdatedTextView;
    private TextView mServerDeletedTextView;
    private TextView mClientAddedTextView;
    private TextView mClientUpdatedTextView;
    private TextView mClientDeletedTextView;
    private TextView mTotalSentTextView;
    
    /**
     * Filled once in onCreate from the sync results and pushed to the views by setText.
     */
    private String mServerCreateCountStr;
    private String mServerUpdateCountStr;
    private String mServerDeleteCountStr;
    private String mClientCreateCountStr;
    private String mClientUpdateCountStr;
    private String mClientDeleteCountStr;
    private String mTotalSentCountStr;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this line
        // must stay above the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
           
        mAppPrefs = new AppPrefs(getApplicationContext());
        // The layout comes first so that the subclass's view getters below can look up views in
        // it.
        setContentView(getLayout());
        Intent intent = getIntent();
   
        // Get the objects
        SyncResults syncResults = (SyncResults)intent.getExtras().getParcelable(INTENT_EXTRA_SYNCRESULTS);

        //Get views. 
        mBackupCompletedButton = getOkButton();
       	// Any of these text views may be null, since setText skips null views, so a layout can
       	// leave out any count. The OK button fetched just above must not be null, because a
       	// listener is set on it below.
       	mServerAddedTextView = getServerAddedTextView();
       	mServerUpdatedTextView = getServerUpdatedTextView();
        mServerDeletedTextView = getServerDeletedTextView();
       	mClientAddedTextView = getClientAddedTextView();
        mClientUpdatedTextView = getClientUpdatedTextView();
        mClientDeletedTextView = getClientDeletedTextView();
        mTotalSentTextView = getTotalSentTextView();
        
        //Build the count texts from the sync results.
    	mServerCreateCountStr = getServerCreateCountText(syncResults); 
    	// Each formatter receives the SyncResults as its single vararg (args[0]) and decides which
    	// count to extract and how to word it.
    	mServerDeleteCountStr = getServerDeleteCountText(syncResults);
        mClientCreateCountStr = getClientCreateCountText(syncResults); 
        mClientDeleteCountStr = getClientDeleteCountText(syncResults);
        mServerUpdateCountStr = getServerUpdateCountText(syncResults);
        mClientUpdateCountStr = getClientUpdateCountText(syncResults);
        mTotalSentCountStr = getTotalSentCountText(syncResults);
    	
        // Runs after all count strings are built, so no view is given a null string from an
        // unfilled field.
        setText();
        nextSyncInfo();

        mBackupCompletedButton.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        Intent intent = null;
			// With no other match, intent stays null and the screen only closes. For example, with
			// the initial-setup flag off and the cloud instructions turned off, the user simply
			// returns to the previous screen.
			String excludeAccounts = mAppPrefs.getExcludeAccountType(); 
                        // After an initial setup sync, the main menu activity named by the
                        // subclass is the default next screen.
                        if (mAppPrefs.getInitialSetupSync()) {    
                            intent = new Intent(getApplicationContext(), getMainMenuActivityClass());
                        }
                        // The cloud contacts instructions replace the main menu only when all of
                        // these hold: API level is ECLAIR or later, the preference asks for the
                        // instructions, and at least one account type is excluded (neither null
                        // nor empty).
                        if ( AppState.getSDKVersion() >= Build.VERSION_CODES.ECLAIR &&
                        	 mAppPrefs.showCloudContactsRestoreInstruction() &&
							 excludeAccounts != null && !excludeAccounts.equals("")) {
                            Intent cloudContactInstructionIntent = new Intent("com.renratro.android.intent.cloud.contacts.instructions");
                            // resolveActivity returns null when no installed activity handles the
                            // action. In that case the earlier choice is kept, which avoids an
                            // ActivityNotFoundException from startActivity.
                            ComponentName cn = cloudContactInstructionIntent.resolveActivity(getPackageManager());
                            // the cloud contacts instructions screen takes precedence when it can be resolved
                            if (cn != null) {
                               intent = cloudContactInstructionIntent;
                            }
                        } 
                        
                        if (intent != null) {
                            startActivity(intent);
                        }
                        
                        // Finishing in every branch removes the result screen from the back stack,
                        // whether or not another screen was started.
                        finish();
                    }
        });
    }
    
	/**
	 * Each view is checked for null separately, so a subclass layout only needs the counts it
	 * shows.
	 */
	private void setText()
	{
		if(mTotalSentTextView != null)
			mTotalSentTextView.setText(mTotalSentCountStr);
		if(mClientAddedTextView != null)
			mClientAddedTextView.setText(mClientCreateCountStr);
		if(mClientUpdatedTextView != null)
			mClientUpdatedTextView.setText(mClientUpdateCountStr);
		if(mClientDeletedTextView != null)
			mClientDeletedTextView.setText(mClientDeleteCountStr);
		if(mServerAddedTextView != null)
			mServerAddedTextView.setText(mServerCreateCountStr);
		if(mServerUpdatedTextView != null)
			mServerUpdatedTextView.setText(mServerUpdateCountStr);
		if(mServerDeletedTextView != null)
			mServerDeletedTextView.setText(mServerDeleteCountStr);
	}
    
    /**
     * The text defaults to the never text. The formatted time is shown only when a next sync time
     * is stored and the frequency is not NEVER. For example, if a time is stored but the frequency
     * is NEVER, the never text is still shown. Unlike setText, the view here is used without a
     * null check, so the subclass must return a real view.
     */
    protected void nextSyncInfo()
    {
        TextView nextBackupTextView = getNextBackupTextView();

        AppPrefs appPreferences = new AppPrefs(this);
        Date nextSyncTime = appPreferences.getNextSyncTime();
        // FULL date style with SHORT time style in the device locale; the formatted string is
        // passed as the single argument to getNextSyncInfoText.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale.getDefault());

        String nextSyncText = getNextSyncInfoNeverText();

        if (nextSyncTime != null)
        {
            if (appPreferences.getAutosyncFrequency() != AutoSyncFrequency.NEVER)
            {
                nextSyncText = getNextSyncInfoText(dateFormat.format(nextSyncTime));
            }
        }

        nextBackupTextView.setText(nextSyncText);
    }
    
	//Abstract methods.
    protected abstract Class<?> getMainMenuActivityClass();
	
	/**
	 * This and the other count-text methods are each called exactly once, from onCreate, with the
	 * SyncResults object as their only argument.
	 */
	protected abstract String getServerCreateCountText(Object...args);

	protected abstract String getServerDeleteCountText(Object...args);
	
	protected abstract String getClientCreateCountText(Object...args);

	protected abstract String getClientDeleteCountText(Object...args);	
	
	protected abstract String getServerUpdateCountText(Object...args);
	
	protected abstract String getClientUpdateCountText(Object...args);
	
	protected abstract String getTotalSentCountText(Object...args);
    
    protected abstract String getNextSyncInfoNeverText();

    protected abstract String getNextSyncInfoText(Object... args);
    
    /**
     * Layout resource id given to setContentView before any view getter is called.
     */
    protected abstract int getLayout();
    
    /**
     * Must not return null; onCreate attaches the click listener to it without checking.
     */
    protected abstract Button getOkButton();
    
    protected abstract TextView getNextBackupTextView();
    
    protected abstract TextView getServerAddedTextView();
    
    protected abstract TextView getServerUpdatedTextView();
    
    protected abstract TextView getServerDeletedTextView();
    
    protected abstract TextView getClientAddedTextView();
    
    protected abstract TextView getClientUpdatedTextView();
    
    protected abstract TextView getClientDeletedTextView();
    
    protected abstract TextView getTotalSentTextView();
}
