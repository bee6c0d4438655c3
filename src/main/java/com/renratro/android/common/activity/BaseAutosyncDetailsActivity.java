/*
 * Provides an abstract settings screen where the user picks how often automatic sync runs and,
 * depending on that frequency, a day of the week, a day of the month and a time of day. Subclasses
 * supply the layout, widgets, strings and the mappings between spinner positions and frequencies,
 * while this class does the shared work. onCreate loads saved preferences into the spinners and
 * wires the listeners, and changing the frequency shows or hides the detail controls. onClick on
 * the save button writes the chosen values to AppPrefs, rearms the alarm, optionally starts a sync
 * service under a wake lock, and closes the screen.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.enums.AutoSyncDayOfMonth;
import com.renratro.android.enums.AutoSyncDayOfWeek;
import com.renratro.android.enums.AutoSyncFrequency;
import com.renratro.android.enums.AutoSyncTimeOfDay;
import com.renratro.android.widget.Toaster;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseAutosyncDetailsActivity extends Activity implements View.OnClickListener
{
    private static final Logger      s_logger = LoggerFactory.getLogger( BaseAutosyncDetailsActivity.class );
    /**
     * Created in onCreate and reused by onClick, so saving relies on onCreate having run first.
     */
    protected AppPrefs               mAppPrefs;

    /**
     * Cached from the subclass getter in onCreate; it must be non-null because it is dereferenced
     * without a check both there and when saving.
     */
    private Spinner                  f_autoSyncFrequencySpinner;
    /**
     * The day-of-week, day-of-month and time spinners may be null when a layout omits them;
     * onCreate and the visibility listener skip null ones, but the save helpers for a frequency
     * need that frequency's spinners present.
     */
    private Spinner                  f_autoSyncDayOfWeekSpinner;
    private Spinner                  f_autoSyncDayOfMonthSpinner;
    private Spinner                  f_autoSyncTimeOfDaySpinner;

    protected abstract int getLayout();

    protected abstract Spinner getAutoSyncFrequencySpinner();

    protected abstract Spinner getAutoSyncDayOfWeekSpinner();

    protected abstract Spinner getAutoSyncDayOfMonthSpinner();

    protected abstract Spinner getAutoSyncTimeOfDaySpinner();

    /**
     * Should agree with getFrequencyBySpinnerIndex, since a saved frequency is shown through one
     * mapping and read back through the other; a mismatch would save a different frequency than
     * the one loaded.
     */
    protected abstract int getSpinnerIndexByFrequency( AutoSyncFrequency frequency );

    protected abstract Button getAutoSyncSaveButton();

    protected abstract Button getAutoSyncCancelButton();

    /**
     * Returning null suppresses the confirmation toast after saving.
     */
    protected abstract String getSettingsSavedString();

    protected abstract Class<?> getAlarmReceiverClass();

    protected abstract void setBackupAlarm();

    /**
     * Returning null skips starting the sync service and acquiring the wake lock on save.
     */
    protected abstract Class<?> getPropertyExchangeSyncService();

    /**
     * Used both when the selection changes and when saving, so each position the spinner can
     * report must map to one of the five handled frequencies.
     */
    protected abstract AutoSyncFrequency getFrequencyBySpinnerIndex( int position );

    /**
     * These label getters are called on every frequency change rather than cached, and each may
     * return null to mean the layout has no such label.
     */
    protected abstract TextView getDayOfWeekTextView();

    protected abstract TextView getTimeOfDayTextView();

    protected abstract TextView getDayOfMonthTextView();

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Requesting a window feature has to happen before setContentView, which is why this
        // precedes the layout call.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );

        this.setContentView( getLayout() );

        // All four saved values are read up front so each spinner can be positioned before any
        // listener is attached.
        this.mAppPrefs = new AppPrefs( this );
        AutoSyncFrequency autoSyncFrequency = mAppPrefs.getAutosyncFrequency();
        AutoSyncDayOfMonth autoSyncDayOfMonth = mAppPrefs.getAutosyncDayOfMonth();
        AutoSyncDayOfWeek autoSyncDayOfWeek = mAppPrefs.getAutosyncDayOfWeek();
        AutoSyncTimeOfDay autoSyncTimeOfDay = mAppPrefs.getAutosyncTimeOfDay();

        f_autoSyncFrequencySpinner = getAutoSyncFrequencySpinner();
        f_autoSyncDayOfWeekSpinner = getAutoSyncDayOfWeekSpinner();
        f_autoSyncDayOfMonthSpinner = getAutoSyncDayOfMonthSpinner();
        f_autoSyncTimeOfDaySpinner = getAutoSyncTimeOfDaySpinner();

        Button autoSyncSaveButton = getAutoSyncSaveButton();
        Button autoSyncCancelButton = getAutoSyncCancelButton();

        // initialize spinner selections based on saved values
        f_autoSyncFrequencySpinner.setSelection( getSpinnerIndexByFrequency( autoSyncFrequency ) );

        if ( f_autoSyncDayOfWeekSpinner != null )
        {
            // The enum's spinnerIndex gives the position directly, so the saved value only
            // round-trips if the spinner's entries are ordered the same way as those indexes.
            f_autoSyncDayOfWeekSpinner.setSelection( autoSyncDayOfWeek.spinnerIndex );
        }

        if ( f_autoSyncDayOfMonthSpinner != null )
        {
            f_autoSyncDayOfMonthSpinner.setSelection( autoSyncDayOfMonth.spinnerIndex );
        }

        if ( f_autoSyncTimeOfDaySpinner != null )
        {
            f_autoSyncTimeOfDaySpinner.setSelection( autoSyncTimeOfDay.spinnerIndex );
        }

        // button handlers
        autoSyncSaveButton.setOnClickListener( this );

        // Cancel is optional and simply closes the screen without writing any preferences.
        if ( autoSyncCancelButton != null )
        {
            autoSyncCancelButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    finish();
                }
            } );
        }

        // spinner item selected event (makes specific spinners visible/non-visible based on user frequency selection)

        f_autoSyncFrequencySpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
            {
                TextView dayOfWeekTextView = getDayOfWeekTextView();
                TextView dayOfMonthTextView = getDayOfMonthTextView();
                TextView timeOfDayTextView = getTimeOfDayTextView();

                AutoSyncFrequency autoSyncFrequency = getFrequencyBySpinnerIndex( position );

                // Each case sets all six controls explicitly, so switching between any two
                // frequencies leaves no stale control showing.
                switch ( autoSyncFrequency )
                {
                // NEVER hides every detail control since no schedule is needed.
                case NEVER:
                    if ( f_autoSyncDayOfWeekSpinner != null )
                    {
                        f_autoSyncDayOfWeekSpinner.setVisibility( View.GONE );
                    }
                    if ( dayOfWeekTextView != null )
                    {
                        dayOfWeekTextView.setVisibility( View.GONE );
                    }

                    if ( f_autoSyncDayOfMonthSpinner != null )
                    {
                        f_autoSyncDayOfMonthSpinner.setVisibility( View.GONE );
                    }
                    if ( dayOfMonthTextView != null )
                    {
                        dayOfMonthTextView.setVisibility( View.GONE );
                    }

                    if ( f_autoSyncTimeOfDaySpinner != null )
                    {
                        f_autoSyncTimeOfDaySpinner.setVisibility( View.GONE );
                    }
                    if ( timeOfDayTextView != null )
                    {
                        timeOfDayTextView.setVisibility( View.GONE );
                    }
                    break;
                // DAILY needs only the time of day.
                case DAILY:
                    if ( f_autoSyncDayOfWeekSpinner != null )
                    {
                        f_autoSyncDayOfWeekSpinner.setVisibility( View.GONE );
                    }

                    if ( dayOfWeekTextView != null )
                    {
                        dayOfWeekTextView.setVisibility( View.GONE );
                    }

                    if ( f_autoSyncDayOfMonthSpinner != null )
                    {
                        f_autoSyncDayOfMonthSpinner.setVisibility( View.GONE );
                    }

                    if ( dayOfMonthTextView != null )
                    {
                        dayOfMonthTextView.setVisibility( View.GONE );
                    }

                    if ( f_autoSyncTimeOfDaySpinner != null )
                    {
                        f_autoSyncTimeOfDaySpinner.setVisibility( View.VISIBLE );
                    }

                    if ( timeOfDayTextView != null )
                    {
                        timeOfDayTextView.setVisibility( View.VISIBLE );
                    }

                    break;
                // WEEKLY and FORTNIGHTLY share the same layout: a day of the week plus a time.
                case WEEKLY:
                    if ( f_autoSyncDayOfWeekSpinner != null )
                    {
                        f_autoSyncDayOfWeekSpinner.setVisibility( View.VISIBLE );
                    }

                    if ( dayOfWeekTextView != null )
                    {
                        dayOfWeekTextView.setVisibility( View.VISIBLE );
                    }

                    if ( f_autoSyncDayOfMonthSpinner != null )
                    {
                        f_autoSyncDayOfMonthSpinner.setVisibility( View.GONE );
                    }

                    if ( dayOfMonthTextView != null )
                    {
                        dayOfMonthTextView.setVisibility( View.GONE );
                    }

                    if ( f_autoSyncTimeOfDaySpinner != null )
                    {
                        f_autoSyncTimeOfDaySpinner.setVisibility( View.VISIBLE );
                    }

                    if ( timeOfDayTextView != null )
                    {
                        timeOfDayTextView.setVisibility( View.VISIBLE );
                    }

                    break;
                case FORTNIGHTLY:
                    if ( f_autoSyncDayOfWeekSpinner != null )
                    {
                        f_autoSyncDayOfWeekSpinner.setVisibility( View.VISIBLE );
                    }
                    if ( dayOfWeekTextView != null )
                    {
                        dayOfWeekTextView.setVisibility( View.VISIBLE );
                    }

                    if ( f_autoSyncDayOfMonthSpinner != null )
                    {
                        f_autoSyncDayOfMonthSpinner.setVisibility( View.GONE );
                    }
                    if ( dayOfMonthTextView != null )
                    {
                        dayOfMonthTextView.setVisibility( View.GONE );
                    }

                    if ( f_autoSyncTimeOfDaySpinner != null )
                    {
                        f_autoSyncTimeOfDaySpinner.setVisibility( View.VISIBLE );
                    }
                    if ( timeOfDayTextView != null )
                    {
                        timeOfDayTextView.setVisibility( View.VISIBLE );
                    }

                    break;
                // MONTHLY swaps the day-of-week control for the day-of-month one and keeps the
                // time.
                case MONTHLY:
                    if ( f_autoSyncDayOfWeekSpinner != null )
                    {
                        f_autoSyncDayOfWeekSpinner.setVisibility( View.GONE );
                    }
                    if ( dayOfWeekTextView != null )
                    {
                        dayOfWeekTextView.setVisibility( View.GONE );
                    }

                    if ( f_autoSyncDayOfMonthSpinner != null )
                    {
                        f_autoSyncDayOfMonthSpinner.setVisibility( View.VISIBLE );
                    }

                    if ( dayOfMonthTextView != null )
                    {
                        dayOfMonthTextView.setVisibility( View.VISIBLE );
                    }

                    if ( f_autoSyncTimeOfDaySpinner != null )
                    {
                        f_autoSyncTimeOfDaySpinner.setVisibility( View.VISIBLE );
                    }

                    if ( timeOfDayTextView != null )
                    {
                        timeOfDayTextView.setVisibility( View.VISIBLE );
                    }

                    break;
                // Reached only if the mapping yields an enum constant outside the five handled
                // above.
                default:
                    throw new RuntimeException( "Invalid position: " + position );
                }
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent )
            {
            }
        } );
    }

    @Override
    public void onClick( View view )
    {
        s_logger.info( "Saving auto-sync settings" );
        // Removes a stored app state entry before the new settings are written.
        mAppPrefs.removeAppState( 16 );

        // The frequency is read from the spinner at click time, not from whatever the selection
        // listener last saw, and is stored before the per-frequency details.
        AutoSyncFrequency autoSyncFreq = getFrequencyBySpinnerIndex( f_autoSyncFrequencySpinner.getSelectedItemPosition() );
        mAppPrefs.setAutosyncFrequency( autoSyncFreq );

        switch ( autoSyncFreq )
        {
        case DAILY:
            s_logger.info( "Saving daily sync" );
            saveDailySync( mAppPrefs );

            break;
        case FORTNIGHTLY:
            s_logger.info( "Saving fortnightly sync" );
            saveFortnightlySync( mAppPrefs );

            break;
        case MONTHLY:
            s_logger.info( "Saving Monthly sync" );
            saveMonthlySync( mAppPrefs );

            break;
        // For NEVER only the frequency is written, so any previously saved day and time values
        // stay in preferences unchanged.
        case NEVER:
            s_logger.info( "Auto sync disabled" );
            break;
        case WEEKLY:
            s_logger.info( "Saving weekly sync" );
            saveWeeklySync( mAppPrefs );

            break;
        default:
            break;
        }

        // The subclass string is fetched twice, once to test for null and once to show it, so the
        // getter should return the same value each time.
        if ( getSettingsSavedString() != null )
        {
        	Toaster.showToast(  getApplicationContext(), getSettingsSavedString() );
        }

        // The alarm is rearmed after the preferences are written so the subclass can schedule from
        // the freshly saved values.
        setBackupAlarm();

        if ( getPropertyExchangeSyncService() != null )
        {
            // Start the property exchange sync service while holding a wake lock.
            Intent propExchangeSync = new Intent( getApplicationContext(), getPropertyExchangeSyncService() );
            // The lock is acquired just before startService so the device stays awake until the
            // service starts; it is not released anywhere in this class.
            AppState.acquireLock( getApplicationContext(), "com.renratro.android.wakelock.property.exchange.service", 1 );

            this.startService( propExchangeSync );
        }

        // Finishing unconditionally closes the screen after every save, whatever the frequency.
        finish();
    }

    /**
     * Writes the day of the month and the time of day; needs both spinners to be present.
     */
    protected void saveMonthlySync( AppPrefs appPrefs )
    {
        // Spinner positions are zero-based but the day lookup takes a calendar day, hence the plus
        // one: position 0 gives day 1 and position 14 gives day 15.
        AutoSyncDayOfMonth autoSyncDayOfMonth = AutoSyncDayOfMonth.getByNumericalDayOfMonth( f_autoSyncDayOfMonthSpinner.getSelectedItemPosition() + 1 );  
        appPrefs.setAutosyncDayOfMonth( autoSyncDayOfMonth );

        AutoSyncTimeOfDay autoSyncTimeOfDay = AutoSyncTimeOfDay.getBySpinnerIndex( f_autoSyncTimeOfDaySpinner.getSelectedItemPosition() );
        appPrefs.setAutosyncTimeOfDay( autoSyncTimeOfDay );
    }

    /**
     * Writes the weekday and time by spinner index; needs both the day-of-week and time spinners.
     */
    protected void saveWeeklySync( AppPrefs appPrefs )
    {
        AutoSyncDayOfWeek autoSyncDayOfWeek = AutoSyncDayOfWeek.getBySpinnerIndex( f_autoSyncDayOfWeekSpinner.getSelectedItemPosition() );
        appPrefs.setAutosyncDayOfWeek( autoSyncDayOfWeek );

        AutoSyncTimeOfDay autoSyncTimeOfDay = AutoSyncTimeOfDay.getBySpinnerIndex( f_autoSyncTimeOfDaySpinner.getSelectedItemPosition() );
        appPrefs.setAutosyncTimeOfDay( autoSyncTimeOfDay );
    }

    /**
     * Writes the same two values as the weekly case, so only the stored frequency distinguishes a
     * fortnightly schedule from a weekly one.
     */
    protected void saveFortnightlySync( AppPrefs appPrefs )
    {
        AutoSyncDayOfWeek autoSyncDayOfWeek = AutoSyncDayOfWeek.getBySpinnerIndex( f_autoSyncDayOfWeekSpinner.getSelectedItemPosition() );
        appPrefs.setAutosyncDayOfWeek( autoSyncDayOfWeek );

        AutoSyncTimeOfDay autoSyncTimeOfDay = AutoSyncTimeOfDay.getBySpinnerIndex( f_autoSyncTimeOfDaySpinner.getSelectedItemPosition() );
        appPrefs.setAutosyncTimeOfDay( autoSyncTimeOfDay );
    }

    /**
     * Writes only the time of day, leaving any stored weekday or day of month as it was.
     */
    protected void saveDailySync( AppPrefs appPrefs )
    {
        AutoSyncTimeOfDay autoSyncTimeOfDay = AutoSyncTimeOfDay.getBySpinnerIndex( f_autoSyncTimeOfDaySpinner.getSelectedItemPosition() );
        appPrefs.setAutosyncTimeOfDay( autoSyncTimeOfDay );
    }
}
