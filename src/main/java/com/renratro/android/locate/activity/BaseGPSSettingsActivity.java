/*
 * Base screen for location backup settings, where subclasses supply the layout, widgets, choice
 * arrays and target classes through abstract methods. onCreate loads saved preferences into up to
 * three spinners and shows or hides the interval and battery views according to the enable spinner
 * and whether the features manager approves "recovery". onResume shows whether the chipset and
 * network location providers are on, linking disabled ones to the system location settings. An
 * approved save stores the choices, cancels or sets alarms and starts optional follow-up screens
 * and a service; every click ends in finish().
 */
package com.renratro.android.locate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.features.BaseFeaturesManager;
import com.renratro.android.locate.util.LocateAlarmUtil;
import com.renratro.android.widget.Toaster;

public abstract class BaseGPSSettingsActivity extends Activity implements View.OnClickListener {

    private static final long HOUR = 1000 * 60 * 60;
    private static final long MINUTE = 1000 * 60;

	/**
	 * The selected enable spinner item is compared with these strings, so its entries must match
	 * them exactly unless a subclass overrides getEnable or getDisable.
	 */
	private static String ENABLE = "Enable";
	private static String DISABLE = "Disable";

	public String getEnable() {
		return ENABLE;
	}
	
	public String getDisable() {
		return DISABLE;
	}
	
	protected AppPrefs mAppPref;
	/**
	 * Loaded from preferences in onCreate and used only to set the spinners' first selections.
	 */
	private int	__backupIntervalValue;
	private boolean __backupEnableValue;

	private int __batteryLevelValue;
	
	private Spinner __backupEnableSpinner;
	private Spinner __backupIntervalSpinner;
	private Spinner __batteryLevelSpinner;
	
	/**
	 * __batteryLevel is looked up only for a positive id and may stay null; the other two are used
	 * without null checks.
	 */
	private View __batteryLevel;
	private View __batteryLevelDescription;
	private View __interval;
	
	private Button __save;
	private Button __cancel;
	
	private ImageView imgLocChip;
	private ImageView imgLocNW;
	private TextView txtLocChipEnable;
	private TextView txtLocNWEnable;
	private TextView txtLocChipDisable;
	private TextView txtLocNWDisable;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Fetched once and captured by the enable listener below; onClick fetches it again.
        final BaseFeaturesManager fm = getFeaturesManager(getApplicationContext());
        
        // Android requires window features to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);

        // must be done before sub class uses it.
        setContentView(getLayout());
        
        // The subclass getters run after setContentView so they can look their views up in the
        // layout.
        __backupEnableSpinner = getBackupEnableSpinner();
        
        __backupIntervalSpinner = getBackupIntervalSpinner();
        
        __batteryLevelSpinner = getBatteryLevelSpinner();

        // An id of zero or less means the layout has no battery level view.
        if (getBatteryLevel() > 0) {
            __batteryLevel = findViewById(getBatteryLevel());
        }
        __batteryLevelDescription = findViewById(getBatteryLevelDescription());
        __interval = findViewById(getGpsInterval());
        
        __save = getSaveButton();
        
        __cancel = getCancelButton();

        mAppPref = new AppPrefs(this);
        
        // These may be null; onResume updates the provider views only when both image views are
        // present.
        imgLocChip = getLocChipsetImageView();
    	imgLocNW = getLocNWImageView();
    	txtLocChipEnable = getLocChipsetTextViewEnable();
    	txtLocNWEnable = getLocNWTextViewEnable();
    	txtLocChipDisable = getLocChipsetTextViewDisable();
    	txtLocNWDisable = getLocNWTextViewDisable();
        
		__backupEnableValue = mAppPref.getLocationEnable();
		__backupIntervalValue = mAppPref.getGPSBackupTime();
		__batteryLevelValue = mAppPref.getGPSBatteryLevel();
        
		if (__batteryLevelSpinner != null) {
			// An unmatched saved value falls back to position 0; e.g. a saved 45 with choices {15,
			// 30, 60} selects 15.
			__batteryLevelSpinner.setSelection(searchForIndex(__batteryLevelValue, getBatteryLevelChoices()));
		}
		
		// Assumes position 0 is the Enable entry and position 1 the Disable entry.
		__backupEnableSpinner.setSelection(__backupEnableValue ? 0 : 1);
		// The extra views are shown only when Enable is selected and "recovery" is approved;
		// otherwise they are set INVISIBLE, which keeps their space, and updateUI gets false.
		__backupEnableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
    
					String backupEnableSelection = (String) __backupEnableSpinner.getSelectedItem();
					
					if (getEnable().equals(backupEnableSelection) && fm.actionApprovedForSubLevel("recovery")) {
				        __interval.setVisibility(View.VISIBLE);
				        if (__batteryLevel != null) {
				        	__batteryLevel.setVisibility(View.VISIBLE);
				        }
				        __batteryLevelDescription.setVisibility(View.VISIBLE);
				        updateUI(true);
					} else {
				    	__interval.setVisibility(View.INVISIBLE);
				        if (__batteryLevel != null) {
				        	__batteryLevel.setVisibility(View.INVISIBLE);
				        }
				        __batteryLevelDescription.setVisibility(View.INVISIBLE);
				        updateUI(false);
					}
	    			
            }

			@Override
            public void onNothingSelected(AdapterView<?> parent) {
	    		
            }
		});
		
		// Without approval the spinner cannot be changed, and onClick also skips saving.
		if (!fm.actionApprovedForSubLevel("recovery")) {
			__backupEnableSpinner.setClickable(false);
		}
		
		// Uses the same fallback to position 0 as the battery spinner.
		__backupIntervalSpinner.setSelection(searchForIndex(__backupIntervalValue, getBackupIntervalChoices()));
		
		__save.setOnClickListener(this);
		__cancel.setOnClickListener(this);

	    }

	    @Override
	    public void onResume() {
	    	
	    	super.onResume();
	    	
	    	if(imgLocChip != null && imgLocNW != null) {
		    	// Both icons are reset to white before the current provider state picks the real
		    	// icon.
		    	imgLocChip.setImageResource(android.R.color.white);
		    	imgLocNW.setImageResource(android.R.color.white);
		    	boolean isGpsChipOn = AppState.gpsChipProviderEnabled(getApplicationContext());
				boolean isGpsNetworkOn = AppState.gpsNetworkProviderEnabled(getApplicationContext());
		    		if(!isGpsChipOn) {
		    			imgLocChip.setImageResource(getLocDisableIcon());
		    			txtLocChipEnable.setVisibility(View.GONE);
		    			txtLocChipDisable.setVisibility(View.VISIBLE);
		    			// A disabled provider's text opens the system location settings; when the
		    			// provider is on, that text view is GONE.
		    			txtLocChipDisable.setOnClickListener(launchAndroidGPSSettings);
		    		} else {
		    			imgLocChip.setImageResource(getLocEnableIcon());
		    			txtLocChipEnable.setVisibility(View.VISIBLE);
		    			txtLocChipDisable.setVisibility(View.GONE);
		    		}
		    		
		    		if(!isGpsNetworkOn) {
		    			imgLocNW.setImageResource(getLocDisableIcon());
		    			txtLocNWEnable.setVisibility(View.GONE);
		    			txtLocNWDisable.setVisibility(View.VISIBLE);
		    			txtLocNWDisable.setOnClickListener(launchAndroidGPSSettings);
		    		} else {
		    			imgLocNW.setImageResource(getLocEnableIcon());
		    			txtLocNWEnable.setVisibility(View.VISIBLE);
		    			txtLocNWDisable.setVisibility(View.GONE);
		    		}
		    	}
	    }

	/**
	 * Hook for subclasses, called with whether the settings are shown as enabled; the default does
	 * nothing.
	 */
	protected void updateUI(boolean enabled) {
    }

	private View.OnClickListener launchAndroidGPSSettings = new View.OnClickListener() {
	    	@Override
		    public void onClick(View view) {
		    	Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    	startActivity(i); 
		    }
    };
    

    /**
     * Handle button clicks
     */
    @Override
    public void onClick(View v) {
        // Save and cancel both land here; only an approved save writes anything, and every path
        // ends in finish().
        int id = v.getId();
        BaseFeaturesManager fm = getFeaturesManager(getApplicationContext());
        if (fm.actionApprovedForSubLevel("recovery") && id == __save.getId()) {
           String backupEnableSelection = (String) __backupEnableSpinner.getSelectedItem();
           
           // Choosing Disable cancels the sync alarm and clears the enable flag without storing
           // interval or battery values.
           if (getDisable().equals(backupEnableSelection)) {
               LocateAlarmUtil.cancelLocationSyncAlarm(this, getAlarmReceiverClass());
               
               mAppPref.setLocationEnable(false); 
           } else {
               mAppPref.setLocationEnable(true); 
               
               // The stored interval is the choices entry at the spinner's position, so the array
               // order must match the spinner entries.
               mAppPref.setGPSUserBackupTime(getBackupIntervalChoices()[__backupIntervalSpinner.getSelectedItemPosition()]);
               
               if (__batteryLevelSpinner != null) {
                   mAppPref.setGPSUserBatteryLevel(getBatteryLevelChoices()[__batteryLevelSpinner.getSelectedItemPosition()]);
               }
               
               // The get alarm uses the interval just saved; the sync alarm uses the default sync
               // time preference.
               LocateAlarmUtil.setLocationGetAlarm(this, mAppPref.getGPSUserBackupTime(), getAlarmReceiverClass());
               LocateAlarmUtil.setLocationSyncAlarm(this, mAppPref.getGPSDefaultSyncTime(), getAlarmReceiverClass());
           }
           
           if (getGPSSettingsSavedClass() != null) {
                Intent intent = new Intent(this, getGPSSettingsSavedClass());
                startActivity(intent);
           }
           
           if (getPropertyExchangeSyncService() != null) {
                final Intent propExchangeSync = new Intent(getApplicationContext(), getPropertyExchangeSyncService());
                // A partial wake lock is acquired under this tag before the service is started.
                AppState.acquireLock(getApplicationContext(), "com.renratro.android.wakelock.property.exchange.service", PowerManager.PARTIAL_WAKE_LOCK);
                startService(propExchangeSync);
           }
           
           if (getSettingsSavedString() != null) {
                Toaster.showToast(getApplicationContext(), getSettingsSavedString());
           }
        }
        
        // Closes the screen after cancel, after save and when saving is not approved.
        finish();

    }

    //returns the index of val in choices, or 0 if it is not there
    protected int searchForIndex(int val, int[] choices)
    {
    	// With duplicate values the first position wins; an empty array also yields 0.
    	for (int i = 0; i < choices.length; i++)
    	{
    		if (val == choices[i])
    		{
    			return i;
    		}
    	}
    	return 0;
    }
    
    //All the children must define these methods.
    protected abstract BaseFeaturesManager getFeaturesManager(Context applicationContext);
    protected abstract int getLayout();

	protected abstract Button getSaveButton();
	
	protected abstract Button getCancelButton();

	protected abstract Class<?> getAlarmReceiverClass();
	
	protected abstract Spinner getBackupEnableSpinner();

	protected abstract String[] getBackupEnableChoices();

	protected abstract Spinner getBackupIntervalSpinner();

	protected abstract int[] getBackupIntervalChoices();

	/**
	 * May return null, which skips battery handling in both onCreate and save.
	 */
	protected abstract Spinner getBatteryLevelSpinner();

	protected abstract int[] getBatteryLevelChoices();

	/**
	 * Returns a view id; zero or less means there is no battery level view.
	 */
	protected abstract int getBatteryLevel();

	protected abstract int getBatteryLevelDescription();

	protected abstract int getGpsInterval();

	/**
	 * This and the next two may return null to skip the follow-up screen, the service or the
	 * toast.
	 */
	protected abstract Class<?> getGPSSettingsSavedClass();
    
	protected abstract Class<?> getPropertyExchangeSyncService();

	protected abstract String getSettingsSavedString();

	protected abstract int getLocEnableIcon();

	protected abstract int getLocDisableIcon();
	
	protected abstract ImageView getLocChipsetImageView();
	protected abstract ImageView getLocNWImageView();
	
	protected abstract TextView getLocChipsetTextViewEnable();
	protected abstract TextView getLocNWTextViewEnable();
	
	protected abstract TextView getLocChipsetTextViewDisable();
	protected abstract TextView getLocNWTextViewDisable();
}
