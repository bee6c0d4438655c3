/*
 * Builds a hidden diagnostics screen from views and ids supplied by a subclass. onCreate wires one
 * shared SecretOnClickListener to the buttons, and when the layout has a GPS settings group it
 * loads GPS backoff values and the server URL from AppPrefs into spinners; Save later reads the
 * spinner positions back and writes them to AppPrefs. Reset and contact deletion first pass
 * through a Yes/No dialog, then reset app state or start the wipe service and close the screen.
 * Optional text views show the battery level, package version code and subscription level.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.util.LoggerUtil;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseSecretMenuActivity extends Activity implements AdapterView.OnItemSelectedListener
{
    private static final Logger s_logger = LoggerFactory.getLogger(BaseSecretMenuActivity.class);

    /**
     * Labels for the environment spinner; position i maps to getEnvironmentUrl()[i], so both
     * arrays need the same order and length.
     */
    private static final String[] ENV = { "DEV", "QA", "PROD" };

    private Spinner mMaxBackoffSpinner;
    private Spinner mIncrementalSpinner;
    private Spinner mAlgSpinner;
    private Spinner mBackoffSpinner;

    private Spinner mEnvironmentSpinner;

    /**
     * Parallel to the max-backoff and incremental spinners: a spinner position indexes the
     * matching array both on load and on Save.
     */
    private int[] mMaxBackoffValues;
    private int[] mIncrementalValues;

    /**
     * Set only when the GPS settings layout exists; the Save handler and the environment listener
     * read it.
     */
    private AppPrefs mPref;

    protected abstract int getResetButtonId();

    protected abstract int getDeleteContactsButtonId();

    protected abstract int getSendLogsButtonId();

    protected abstract int getSaveButtonId();

    protected abstract int getCancelButtonId();

    protected abstract int getDisplayPropertiesButtonId();

    protected abstract Button getResetButton();

    protected abstract Button getDeleteContactsButton();

    protected abstract Button getSendLogsButton();

    protected abstract Button getSaveButton();

    protected abstract Button getCancelButton();

    protected abstract TextView getCurrentBatteryLevelTextView();

    protected abstract Spinner getMaxBackoffSpinner();

    protected abstract int[] getMaxBackOffValues();

    protected abstract Spinner getIncrementalSpinner();

    protected abstract int[] getIncrementalValues();

    protected abstract Spinner getAlgSpinner();

    protected abstract Spinner getBackoffSpinner();

    protected abstract ViewGroup getGpsSettingsLayout();

    protected abstract Class<?> getWipeService();

    protected abstract TextView getSourceVersionTextView();

    protected abstract TextView getSubscriptionLevelTextView();

    protected abstract Button getDisplayPropertiesButton();

    protected abstract Class<?> getPropertiesDisplayActivityClass();

    protected abstract int getLayout();

    protected abstract Button getSecurityTesterButton();

    protected abstract Class<?> getSecurityTesterActivity();

    protected abstract Spinner getEnvironmentSpinner();

    protected abstract String[] getEnvironmentUrl();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        SecretOnClickListener onClickListener = new SecretOnClickListener();
        // These four buttons are required in the layout, unlike the security tester button and the
        // GPS, battery, version and subscription views, which are checked for null.
        getResetButton().setOnClickListener(onClickListener);
        getDeleteContactsButton().setOnClickListener(onClickListener);
        getSendLogsButton().setOnClickListener(onClickListener);
        getDisplayPropertiesButton().setOnClickListener(onClickListener);

        if (getSecurityTesterButton() != null)
        {
            getSecurityTesterButton().setOnClickListener(onClickListener);
        }

        // the layout does not necessarily include the gps settings
        if (getGpsSettingsLayout() != null)
        {
            mPref = new AppPrefs(this);
            mMaxBackoffSpinner = getMaxBackoffSpinner();
            mIncrementalSpinner = getIncrementalSpinner();
            mAlgSpinner = getAlgSpinner();
            mBackoffSpinner = getBackoffSpinner();
            mEnvironmentSpinner = getEnvironmentSpinner();

            if (mEnvironmentSpinner != null)
            {
                ArrayAdapter<String> environmentAdapter = new ArrayAdapter<String>(getApplicationContext(),
                        android.R.layout.simple_spinner_item, ENV);
                mEnvironmentSpinner.setAdapter(environmentAdapter);
                // The stored URL is preselected, so the spinner's first selection writes it back
                // unchanged (a URL not in the list selects nothing).
                mEnvironmentSpinner.setSelection(Arrays.asList(getEnvironmentUrl()).indexOf(mPref.getServerUrl()));
                mEnvironmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {

                    }

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Writes the URL whose index matches the chosen label in ENV.
                        mPref.setServerUrl(getEnvironmentUrl()[position]);
                    }
                });
            }

            mMaxBackoffValues = getMaxBackOffValues();
            mIncrementalValues = getIncrementalValues();
            // Save and Cancel get listeners only inside this branch, so a layout without GPS
            // settings leaves them unwired.
            getSaveButton().setOnClickListener(onClickListener);
            getCancelButton().setOnClickListener(onClickListener);

            // The activity's own onItemSelected does nothing, so changing these spinners stores
            // nothing until Save is pressed.
            mMaxBackoffSpinner.setOnItemSelectedListener(this);
            mIncrementalSpinner.setOnItemSelectedListener(this);
            mAlgSpinner.setOnItemSelectedListener(this);
            mBackoffSpinner.setOnItemSelectedListener(this);

            int maxBackoff = mPref.getGPSMaxBackoffTime();
            int incrementalValue = mPref.getGPSBackoffIncrement();
            int alg = mPref.getGPSBackoffAlg();
            int backoff = mPref.getGpsBackOff();

            // A stored value missing from the array falls back to position 0 through
            // searchForIndex; for example, stored 45 with values {30, 60, 120} selects 30.
            mMaxBackoffSpinner.setSelection(searchForIndex(maxBackoff, mMaxBackoffValues));
            mIncrementalSpinner.setSelection(searchForIndex(incrementalValue, mIncrementalValues));
            // Algorithm and backoff are stored as the spinner positions themselves, unlike the two
            // value arrays.
            mAlgSpinner.setSelection(alg);
            mBackoffSpinner.setSelection(backoff);
        }

        if (getCurrentBatteryLevelTextView() != null)
        {
            BroadcastReceiver batteryReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
                    // latest battery state right away; -1 marks a missing level extra.
                    int level = intent.getIntExtra("level", -1);
                    s_logger.debug("Current battery level: " + level);
                    getCurrentBatteryLevelTextView().setText(level + "");
                    // Unregistering after the first reading makes the label a one-time snapshot
                    // rather than a live value.
                    unregisterReceiver(this);
                }
            };

            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryReceiver, batteryFilter);
        }

        if (getSourceVersionTextView() != null)
        {
            PackageInfo pInfo = null;

            // Stays empty if the package lookup fails, leaving the label with only its prefix.
            String versionNo = "";
            try
            {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
            if (pInfo != null)
            {
                // String concatenation turns the integer version code into text.
                versionNo += pInfo.versionCode;
            }

            getSourceVersionTextView().setTextSize(16);
            getSourceVersionTextView().setText("Source Version: " + versionNo);
        }

        if (getSubscriptionLevelTextView() != null)
        {
            AppPrefs appPrefs = new AppPrefs(getApplicationContext());

            getSubscriptionLevelTextView().setTextSize(16);
            getSubscriptionLevelTextView().setText(String.valueOf(appPrefs.getSubLevel()));
        }
    }

    /**
     * Only reset and delete-contacts reach this dialog; Yes runs the action matching the clicked
     * view id, No just cancels.
     */
    private void confirm(final int viewId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to do that?").setCancelable(true).setPositiveButton("Yes",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (viewId == getResetButtonId())
                        {
                            resetData();
                        }
                        else if (viewId == getDeleteContactsButtonId())
                        {
                            deleteContacts(getApplicationContext());
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void resetData()
    {
        // Hands the reset to AppState, then closes this screen; subclasses may override to add
        // steps.
        AppState.resetEverything(getApplicationContext());
        finish();
    }

    /**
     * Starts the wipe service, if there is one, and closes this screen.
     */
    private void deleteContacts(Context context)
    {
        if (getWipeService() != null)
        {
            // The lock is acquired before startService, so it is already held when the wipe
            // service is launched.
            AppState.acquireLock(context, "com.renratro.android.wakelock.wipe.service", 1);
            Intent deleteIntent = new Intent(context, getWipeService());
            context.startService(deleteIntent);
        }
        // The screen closes even when no wipe service is supplied.
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * Linear scan for the first position holding search; returns 0 both for a match at index 0 and
     * for no match, so an unknown stored value selects the first entry.
     */
    private int searchForIndex(int search, int[] values)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (search == values[i])
            {
                return i;
            }
        }
        return 0;
    }

    protected Uri getDeleteContactsUri()
    {
        Uri uri = null;
        // Up to SDK version 5 the older Contacts.People URI is returned; above that,
        // RawContacts.CONTENT_URI is fetched by reflection instead of a direct reference.
        if (AppState.getSDKVersion() <= 5)
        {
            uri = Contacts.People.CONTENT_URI;
        }
        else
        {
            try
            {
                // ContactsContract.RawContacts.CONTENT_URI, looked up by reflection
                Class<?> clazz = Class.forName("android.provider.ContactsContract$RawContacts");
                Field f = clazz.getField("CONTENT_URI");
                uri = (Uri)f.get(null);
                // The caller_is_syncadapter parameter makes the contacts provider treat the
                // request as a sync adapter's, so deletes remove rows outright instead of only
                // marking them deleted.
                uri = uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            }
            catch (Exception e)
            {
                // On any lookup failure the error is logged and null is returned.
                s_logger.error("Failed to get delete contacts uri", e);
            }
        }
        return uri;
    }

    private class SecretOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            // Destructive actions go through confirm instead of running at once.
            if (id == getResetButtonId() || id == getDeleteContactsButtonId())
            {
                confirm(id);
            }
            else if (id == getSendLogsButtonId())
            {
                LoggerUtil.sendLogsToServer();
            }
            else if (id == getSaveButtonId())
            {
                // The spinner position indexes the value array, so each spinner has to list
                // exactly as many entries as its array.
                int maxBackoff = mMaxBackoffValues[mMaxBackoffSpinner.getSelectedItemPosition()];
                int incrementalValue = mIncrementalValues[mIncrementalSpinner.getSelectedItemPosition()];
                int alg = mAlgSpinner.getSelectedItemPosition();
                int backoff = mBackoffSpinner.getSelectedItemPosition();

                mPref.setGPSMaxBackoffTime(maxBackoff);
                mPref.setGPSBackoffIncrement(incrementalValue);
                mPref.setGPSBackoffAlg(alg);
                mPref.setGpsBackOff(backoff);
            }
            else if (id == getCancelButtonId())
            {
                // Closes the screen; spinner changes made since the last Save are not written.
                finish();
            }
            else if (id == getDisplayPropertiesButtonId())
            {
                Intent startPropIntent = new Intent(getApplicationContext(), getPropertiesDisplayActivityClass());
                startActivity(startPropIntent);
            }
            else if (getSecurityTesterButton() != null && id == getSecurityTesterButton().getId())
            {
                // Checked last and only when the optional security tester button exists; its id is
                // read from the view itself rather than from an id getter.
                Intent startSecTestIntent = new Intent(getApplicationContext(), getSecurityTesterActivity());
                startActivity(startSecTestIntent);
            }
        }
    }
}
