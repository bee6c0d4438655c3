/*
 * Shows a splash layout, then runs a one-time background setup task before handing off to
 * whichever activity getStartupClass picks. The first global layout pass starts InitialSetupTask
 * and shows a horizontal progress dialog, which the task feeds through publishProgress. On first
 * launch the task reads an XML properties resource, stores device, account, sync and security
 * settings in AppPrefs and, unless the config marks a stub application, runs a property exchange;
 * later launches only wait. The phone number the task looks up is kept in mPhoneNumber, which
 * getStartupClass compares with the saved one to choose between the return activity and a full
 * reset. The task outlives configuration changes through the retained non-configuration instance.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.renratro.android.ama.exception.PropertyExchangeException;
import com.renratro.android.ama.service.ConfigurationModule;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.base.BaseResourceBundle;
import com.renratro.android.base.ProgressUpdater;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.common.handlers.SubTaskProgressUpdater;
import com.renratro.android.enums.AutoSyncDayOfMonth;
import com.renratro.android.enums.AutoSyncDayOfWeek;
import com.renratro.android.enums.AutoSyncFrequency;
import com.renratro.android.enums.AutoSyncTimeOfDay;
import com.renratro.android.exception.AirplaneModeException;
import com.renratro.android.exception.ConfigurationException;
import com.renratro.android.exception.NoDataNetworkException;
import com.renratro.android.interfaces.NotificationInterface;
import com.renratro.android.thread.UncaughtExceptionHandler;
import com.renratro.android.util.Md5Util;
import com.renratro.android.util.NetworkUtil;
import com.renratro.android.widget.Toaster;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.Random;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
  * This Activity is the main screen of application. This screen contains just the logo.
  * This also handles setup for the first time on this device.
  * It makes a network call for application and network configuration.
  *
  */
public abstract class BaseMainActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener, NotificationInterface
{
  /**
   * Milliseconds the background task sleeps after its work so the splash stays visible; 2000 adds
   * two seconds to every launch, first or not.
   */
  private static final int SPLASH_TIME = 2000;
  
  /**
   * Shared id for showDialog, onCreateDialog and dismissDialog; all three must use the same value
   * for the progress dialog to be found and dismissed.
   */
  private static final int DIALOG_PROGRESS = 1000;
  
  /**
   * Assigned in loadView only after the logger repository has a client id, so it is null for
   * anything that logs before loadView runs.
   */
  private static Logger s_logger;

  /**
   * Written by the setup task on its background thread and read later by getStartupClass from
   * onPostExecute; it may hold the saved number when the device lookup gave null or blank.
   */
  private String mPhoneNumber;
  
  /**
   * Created in onCreateDialog; the task reaches it through mActivity both to push progress and to
   * dismiss it.
   */
  private Dialog mProgressDialog = null;

  /**
   * Null until the first layout pass unless a previous instance handed its task over; a non-null
   * value stops onGlobalLayout from starting a second task.
   */
  private InitialSetupTask mSetupTask;
  
  protected AppPrefs mAppPrefs;
  
  private View mRootView;
  
  /** @returns true to do Alarm setting **/
  protected boolean applicationSupportsAlarms()
  {
    return true;
  }

  /**
   * @return true to reset EVERY time the Phone Numbers do no match.  If set to false, will only reset once the phone-number has been re-entered
   */
  protected boolean resetApplicationOnPhoneNumberChange()
  {
    return true;
  }
 
  /**
   * @return true to do Property exchange every app launch
   */
  public boolean doPropertyExchangeOnEveryLaunch()
  {
    return false;
  }
  
  /** @returns the Phone Number for this device **/
  public String lookupPhoneNumber()
  {
    // Called from the setup task's doInBackground, so overrides run off the main thread.
    return AppState.lookupPhoneNumber(this.getApplicationContext());
  }

  /** {@inheritDoc} **/
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Set up splash screen
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The layout named here must contain the view id from getRootViewId, since loadView looks that
    // view up right after.
    setContentView(getSplashId());

    mAppPrefs = new AppPrefs(this.getApplicationContext());
    
    // Non-null only when the previous instance returned its task from
    // onRetainNonConfigurationInstance, for example after a rotation.
    mSetupTask = (InitialSetupTask) this.getLastNonConfigurationInstance();
    // A task kept across a configuration change reports to this activity from now on.
    if (mSetupTask != null)
      mSetupTask.mActivity = this;
    loadView();
  }
  
  /**
   * loadView: sets up logging and waits for the root view to be laid out
   */
  public void loadView()
  {
    Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
    
    // Null until initial setup stores an endpoint identifier, so the first launch logs under the
    // placeholder id until doInitialSetup replaces it.
    String clientId = mAppPrefs.getEndpointIdentifier();
    if (clientId == null)
      clientId = "Not Set Yet";
    
    // The client id is set before the logger is fetched on the next line so that logger carries
    // it.
    LoggerFactory.getLoggerRepository().setDefaultClientId(clientId);
    s_logger = LoggerFactory.getLogger(BaseMainActivity.class);
    
    mRootView = findViewById(getRootViewId());
    
    // onCreate doesn't guarantee the views are all initialized.
    ViewTreeObserver vto = mRootView.getViewTreeObserver();
    // The callback lands in onGlobalLayout, which unregisters itself before doing anything else.
    vto.addOnGlobalLayoutListener(this);
  }
  
  /** {@inheritDoc} **/
  @Override
  public void onResume()
  {
    super.onResume();
  }
   
  /** {@inheritDoc} **/
  @Override
  public void onGlobalLayout()
  {
    // Removing the listener first makes the body run once per activity instance even though layout
    // passes repeat.
    mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    
    // A retained task is still running, so only an instance with no task starts one; an AsyncTask
    // can be executed only once.
    if (mSetupTask == null)
    {
      mSetupTask = new InitialSetupTask();
      mSetupTask.execute();
    }
    
    // Shown even for a retained task; onCreateDialog then copies that task's last progress and
    // message into the new dialog.
    showDialog(DIALOG_PROGRESS);
  }

  /** {@inheritDoc} **/
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Hands the running task to the next instance, which picks it up in onCreate and repoints its
    // mActivity.
    return mSetupTask;
  }

  /** @return identifier to append to the Phone-Number **/
  protected String appendExtraIdentifier()
  {
    return "";
  }
  
  /** @return Generic Identifier string for this device **/
  protected String genericIdentifier()
  {
      return "";
  }
  
  /** {@inheritDoc} **/
  @Override
  public Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id)
    {
      case DIALOG_PROGRESS:
        // Built anew each time the dialog is created; if an override returns something other than
        // a ProgressDialog, progress restoring here and updates in onProgressUpdate are both
        // skipped.
        mProgressDialog = getProgressDialog();

        // For a retained task, restores its last recorded progress (0 to 100) and message so the
        // recreated dialog does not restart at zero.
        if (mSetupTask != null && mProgressDialog instanceof ProgressDialog)
        {
          ((ProgressDialog) mProgressDialog).setProgress(mSetupTask.getProgress());
          
          if (mSetupTask.getMessage() != null)
            ((ProgressDialog) mProgressDialog).setMessage(mSetupTask.getMessage());

          customizeProgressDialog((ProgressDialog) mProgressDialog);
        }

        dialog = mProgressDialog;
        break;
        
      default:
        break;
    }

    // Null for any id other than DIALOG_PROGRESS.
    return dialog;
  }

  /**
   * Hook called only when a task exists and the dialog is a ProgressDialog, after progress and
   * message have been restored.
   */
  protected void customizeProgressDialog(ProgressDialog pd)
  {
  }
  
  /**
   * Not cancelable, so Back cannot dismiss it while the task runs; the max of 100 matches the
   * fractions the task publishes, so 0.3f shows as 30.
   */
  protected Dialog getProgressDialog()
  {
    ProgressDialog pd = new ProgressDialog(this);
    pd.setIndeterminate(false);
    pd.setCancelable(false);
    pd.setTitle(getProgressTitle());
    pd.setMessage(getProgressMessage());
    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    pd.setProgress(0);
    pd.setMax(100);
    return pd;
  }

  /*
   * Pick a startup class to launch
   */
  public Class<?> getStartupClass()
  {
    // Called from onPostExecute after a successful setup; precedence is a stub app's pending
    // notification, then setup and login state, then a backup-complete override, with the
    // notification handed to AppState as a side effect at the end.
    Class<?> retVal = null;

    boolean isSetupComplete = mAppPrefs.getSetupComplete();
    boolean isLoginComplete = mAppPrefs.getLoginComplete();
    boolean isStubApplication = mAppPrefs.isStubApplication();
    boolean isBackupComplete = mAppPrefs.getBackupComplete();
    
    // For a stub application with pending notification data, the notification's launch class is
    // chosen; the backup check further down can still replace it.
    if (isStubApplication && getNotificationData(getApplicationContext()) != null)
    {
      // Re-deliver intent upon application startup (at next launch)
      retVal = getNotificationData(this.getApplicationContext()).mNotificationLaunchClass;
    }
    else if (!isSetupComplete)
    {
      s_logger.info("Doing First-Time setup.");

      // First login only
      if (isLoginComplete)
      {
        // User is Logged in but setup is still incomplete should show the last screen
        s_logger.info("User is Logged in but setup is still incomplete should show the last screen");
        // Login finished without setup leads back into the flow at the login-completed activity,
        // not the initial one.
        retVal = getLoginCompletedActivity();
      }
      else
      {
        retVal = getInitialActivity();
        
        // store the item we're using so we don't attempt to reset on the next pass
        String currVersion = AppState.getApplicationVersion(this.getApplicationContext());
        // Recording the version here keeps the version-change check on the next launch from firing
        // until the app is actually upgraded.
        mAppPrefs.setLastSavedVersion(currVersion);
      }
    }
    else
    {
      s_logger.info("Setup already done");

      // not first login
      String lastVersion = mAppPrefs.getLastSavedVersion();
      String currVersion = AppState.getApplicationVersion(this.getApplicationContext());


      // Login only after setup is complete
      // If the phone number matches, just return to the main-screen for this OOB application
      // otherwise, fall through to the re-enter area--only reset once the re-enter has taken place.
      if (mAppPrefs.getPhoneNumber() != null && mAppPrefs.getPhoneNumber().equals(mPhoneNumber))
      {
        retVal = getReturnActivity();
      }
      else if (resetApplicationOnPhoneNumberChange() == false && mAppPrefs.getPhoneNumber() != null //saved phone number is not null
           && ( mPhoneNumber == null  // active phone number is null
           || mPhoneNumber.trim().equals("") )) // or active phone number is blank
      {
          // ONLY adjust in the case that it is INVALID -- different sims will still reset
          mPhoneNumber = mAppPrefs.getPhoneNumber();
          retVal = getReturnActivity();
      }
      else
      {
        // Reset everything and return to the initial activity
        AppState.resetEverything(this.getApplicationContext());
        retVal = getInitialActivity();
      }
      
      
      // Runs once per upgrade: alarms are set again and the saved version is updated so the next
      // launch sees no change.
      if (!lastVersion.equals(currVersion))
      {
        s_logger.info("Application version has changed from[" + lastVersion + "] to[" + currVersion
            + "]. Resetting alarm.");

        // The backup alarm is set again only if a next sync time was stored and the subclass
        // supports alarms.
        if (mAppPrefs.getNextSyncTime() != null && applicationSupportsAlarms())
        {
          setMissedBackupAlarm();
        }

        if (mAppPrefs.getLocationEnable() && applicationSupportsAlarms())
        {
          setMissedLocationAlarm();
        }
        mAppPrefs.setLastSavedVersion(currVersion);
      }
    }

    // A completed backup overrides every choice above when the subclass supplies an activity; a
    // null from getBackupCompletedActivity keeps the earlier pick.
    if (isBackupComplete)
    {
      Class<?> backupCompletedActivity = getBackupCompletedActivity();
      if (backupCompletedActivity != null)
      {
        return backupCompletedActivity;
      }
    }

    if (getNotificationData(this.getApplicationContext()) != null)
    {
      // The pending notification goes to AppState only when an upgrade is flagged for the current
      // version; the returned class is not affected.
      if(mAppPrefs.isApplicationUpgradeAvailable(AppState.getApplicationVersion(getApplicationContext())))
      {
        AppState.setNotification(getNotificationData(this.getApplicationContext()));
      }
      
    }
    return retVal;
  }

  /**
   * 
   * Method that is called during app start up to any application specific work
   */
  protected void doApplicationStartupWork()
  {
    s_logger.debug("Doing application startup work");
  }
  
  /**
   * Allows for app specific preferences that might vary from the defaults
   * @param appPrefs
   */
  protected void setAppSpecificPrefs(AppPrefs appPrefs)
  {
    
  }
  
  /**
   * @param anonymous
   * @param progressUpdater
   * @throws PropertyExchangeException 
   */
  public void doPropertyExchange(boolean anonymous, ProgressUpdater progressUpdater) throws PropertyExchangeException
  {
    // Stays null when no updater is given, as in the every-launch exchange, so the module gets no
    // progress callback.
    SubTaskProgressUpdater updater = null;
    if (progressUpdater != null)
    {
      // Wraps the caller's updater with the arguments 60f and 0.3f before handing it to the
      // configuration module.
      updater = new SubTaskProgressUpdater(progressUpdater, 60f, 0.3f);
    }
    
    ConfigurationModule configurationModule = ApplicationManager.getInstance().retrieveModule(ConfigurationModule.class);
    // Runs on the setup task's background thread; a PropertyExchangeException propagates to
    // doInBackground, which turns it into the task's result.
    configurationModule.performPropertyExchange(anonymous, false, mAppPrefs, updater, false, null);
  }
  
  private Properties loadConfigProperties() throws ConfigurationException
  {
    // Every load failure (bad XML, missing resource, I/O error) is rethrown as
    // ConfigurationException, so the task reports it as a generic authentication failure.
    Properties configProperties = new Properties();
    try
    {
      configProperties.loadFromXML(getConfigResource());
    }
    catch (InvalidPropertiesFormatException e)
    {
      throw new ConfigurationException("Failed to load config file", e);
    }
    catch (Resources.NotFoundException e)
    {
      throw new ConfigurationException("Failed to load config file", e);
    }
    catch (IOException e)
    {
      throw new ConfigurationException("Failed to load config file", e);
    }
    return configProperties;
  }

  // optional method need not be always implemented options below
  protected Class<?> getErrorScreenActivityClass()
  {
    // Returning null makes setup errors appear as a toast rather than an error screen.
    return null;
  }
  
  protected Class<?> getReEnterPhoneNumberActivityClass()
  {
    // Returning null turns off the re-enter prompt, so setup goes ahead even with no phone number.
    return null;
  }
  
  protected void startReEnterPhoneNumberIntent()
  {
    Class<?> nextActivityClass = getReEnterPhoneNumberActivityClass();
    // Only reached after doInBackground found getReEnterPhoneNumberActivityClass non-null.
    startActivity(new Intent(this.getApplicationContext(), nextActivityClass));
  }
  
  //must implemented abstract methods below
  protected abstract Class<?> getAlarmReceiver();
  protected abstract int getSplashId();
  protected abstract int getRootViewId();
  /**
   * The stream must be in the Java XML properties format that loadFromXML reads; doInitialSetup
   * reads keys such as features, serverUrl, phonenumber and the autosync settings from it.
   */
  protected abstract InputStream getConfigResource();
  protected abstract Class<?> getInitialActivity();
  protected abstract Class<?> getReturnActivity();
  protected abstract Class<?> getLoginCompletedActivity();
  protected abstract Class<?> getBackupCompletedActivity();
  /**
   * Returning true lets first-time setup run without the connectivity and airplane-mode checks.
   */
  protected abstract boolean getThroughSetupWithoutNetwork();
  protected abstract void setMissedBackupAlarm();
  protected abstract void setMissedLocationAlarm();
  protected abstract String getProgressMessage();
  protected abstract String getProgressTitle();
  protected abstract String getAirplaneModeErrorText();
  protected abstract String getNoDataNetworkMessage();
  protected abstract String getProgressInitialSetupStartText();
  protected abstract String getProgressConnectingText();
  protected abstract String getProgressDoneText();
  protected abstract String getAuthenticationFailedText();
  protected abstract BaseResourceBundle getSyncResourceBundle();

  /**
   * The result is the caught checked exception, or null for success; progress values are (Float
   * fraction, String message) pairs.
   */
  private class InitialSetupTask extends AsyncTask<Void, Object, Exception>
  {
    private String mMessage;
    /**
     * Starts as the creating activity; onCreate repoints it after a configuration change so dialog
     * updates and navigation reach the live instance.
     */
    private BaseMainActivity mActivity = BaseMainActivity.this;
    
    /**
     * Last progress in dialog units, 0 to 100, kept so a recreated dialog can resume from it.
     */
    private int mProgress = 0;
    
    @Override
    protected void onPreExecute()
    {
    }
    
    @Override
    protected void onProgressUpdate(Object... values)
    {
      // When the dialog does not exist yet or is not a ProgressDialog, the update is dropped and
      // mProgress and mMessage stay unchanged.
      if (mActivity.mProgressDialog instanceof ProgressDialog)
      {
        Float percentComplete = (Float) values[0];
        String progressMessage = (String) values[1];

        // Fraction times max, truncated: 0.3f with max 100 gives 30 and secondary 15; 0.333f gives
        // 33 and 16.
        int progress = (int) (((ProgressDialog) mActivity.mProgressDialog).getMax() * percentComplete);
        ((ProgressDialog) mActivity.mProgressDialog).setProgress(progress);
        ((ProgressDialog) mActivity.mProgressDialog).setSecondaryProgress(progress / 2);

        // A null message keeps the dialog's previous text, though null is still stored in
        // mMessage.
        if (progressMessage != null)
          ((ProgressDialog) mActivity.mProgressDialog).setMessage(progressMessage);

        mProgress = progress;
        mMessage = progressMessage;
      }
    }
    
    @Override
    protected void onPostExecute(Exception exception)
    {
      // The dialog goes away before either navigation path.
      dismissProgressDialog();

      // When the re-enter-phone-number path already called finish() in doInBackground, the
      // activity is finishing and no further navigation happens despite a null result.
      if (!mActivity.isFinishing())
      {
        if (exception == null)
        {
          // getStartupClass reads the mPhoneNumber set in the background and may reset app state
          // or write prefs before the intent starts.
          Intent start = new Intent(getApplicationContext(), getStartupClass());
          mActivity.startActivity(start);
          mActivity.finish();
        }
        else
        {
          // Move on to something else
          Class<?> nextActivityClass = null;
          Bundle bundle = new Bundle();

          // Network failures pass their own display text and set data_settings; every other
          // failure shows getAuthenticationFailedText.
          if (exception instanceof AirplaneModeException)
          {
            bundle.putString("ErrorMessage", ((AirplaneModeException) exception).getDisplayMessage());
            bundle.putBoolean("data_settings", true);
            s_logger.info("Failed to authenticate, no data connectivity", exception);
          }
          else if (exception instanceof NoDataNetworkException)
          {
            bundle.putString("ErrorMessage", ((NoDataNetworkException) exception).getDisplayMessage());
            bundle.putBoolean("data_settings", true);
            s_logger.info("Failed to authenticate, no data connectivity", exception);
          }
          else
          {
            bundle.putString("ErrorMessage", getAuthenticationFailedText());
            s_logger.error("Failed to authenticate", exception);
          }
          nextActivityClass = getErrorScreenActivityClass();
          if (nextActivityClass != null)
            mActivity.startActivity(new Intent(getApplicationContext(), nextActivityClass).putExtras(bundle));
          else
            Toaster.showToast(getApplicationContext(), bundle.getString("ErrorMessage"));
          // The activity finishes in every error case, so the splash is never returned to.
          mActivity.finish();
        }
      }
    }
    
    @Override
    protected Exception doInBackground(Void... arg0)
    {
      Exception retVal;
      try
      {
        retVal = null;

        
        // Runs off the main thread; the result feeds both the checks below and getStartupClass
        // later.
        mPhoneNumber = lookupPhoneNumber();
        
        
        // catch the case where the phone number can not be found
        if (mAppPrefs.getPhoneNumber() != null && ((mPhoneNumber == null)||(mPhoneNumber.trim().equals(""))))
        {
          // A saved number stands in when the device gives none.
          mPhoneNumber = mAppPrefs.getPhoneNumber();
        }
        
        // still no phone number: ask the user to re-enter it
        if (getReEnterPhoneNumberActivityClass() != null
            && (mPhoneNumber == null || mPhoneNumber.trim().equalsIgnoreCase("")))
        {
          // Finishing here leaves retVal null, so onPostExecute takes the success branch but its
          // isFinishing check blocks the startup navigation.
          startReEnterPhoneNumberIntent();
          finish();
        }
        else
          _doInBackground(arg0);
      }

      catch (PropertyExchangeException e)
      {
        // Only these four checked exceptions become the result; runtime exceptions, such as one
        // from parsing a non-numeric features value, are not caught here.
        retVal = e;
      }
      catch (ConfigurationException e)
      {
        retVal = e;
      }
      catch (AirplaneModeException e)
      {
        retVal = e;
      }
      catch (NoDataNetworkException e)
      {
        retVal = e;
      }

      return retVal;
    }
    
    private void _doInBackground(Void... arg0) throws PropertyExchangeException, ConfigurationException, AirplaneModeException, NoDataNetworkException
    {
      // The blank-number substitution is repeated; a saved number that differs from a non-blank
      // live number counts as a SIM change and clears app state before setupComplete is read
      // below.
      if (mAppPrefs.getPhoneNumber() != null && ( mPhoneNumber == null ||  mPhoneNumber.trim().equals("") )) {
          // ONLY adjust in the case that it is INVALID -- different sims will still reset
          mPhoneNumber = mAppPrefs.getPhoneNumber();
      }
      else if (mAppPrefs.getPhoneNumber() != null
               && !mAppPrefs.getPhoneNumber().equals(mPhoneNumber))
      {
        s_logger.info("SIM CHANGED");
        // Reset everything
        AppState.resetEverything(getApplicationContext());
      }

      boolean isSetupComplete = mAppPrefs.getSetupComplete();

      if (!isSetupComplete)
      {
        // Connectivity is checked only for first-time setup, and airplane mode is told apart so
        // the user gets a specific message.
        if (!getThroughSetupWithoutNetwork()
            && !NetworkUtil.isNetworkAvailable(getApplicationContext()))
        {
          // Check the airplaneMode
          if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1)
          {
            s_logger.debug("in doInBackground initialSetup, about to throw Airplane Mode Exception");
            throw new AirplaneModeException("Airplane Mode is On", getAirplaneModeErrorText());
          }
          throw new NoDataNetworkException("No Data Connectivity", getNoDataNetworkMessage());
        }
        
        s_logger.info("Doing First-Time setup.");
        
        doInitialSetup();

        // Dismissed once setup finishes; onPostExecute dismisses again, and the isShowing check
        // makes that second call do nothing.
        dismissProgressDialog();
        
        s_logger.info("Setup already done");
        
        try
        {
          // Both branches sleep after their work, so the splash lasts the setup time plus
          // SPLASH_TIME.
          Thread.sleep(SPLASH_TIME);
        }
        catch (InterruptedException e)
        {
          s_logger.info("Interrupted while sleeping", e);
        }
      }
      else
      {
        // The every-launch exchange is non-anonymous and reports no progress.
        if (doPropertyExchangeOnEveryLaunch())
          doPropertyExchange(false, null);
        
        dismissProgressDialog();
        
        s_logger.info("Setup already done");
        
        try
        {
          Thread.sleep(SPLASH_TIME);
        }
        catch (InterruptedException e)
        {
          s_logger.info("Interrupted while sleeping", e);
        }
      }
    }
    
    private void doInitialSetup() throws ConfigurationException, PropertyExchangeException
    {
      // Published fractions run 0.1, 0.2, 0.3, then whatever the exchange reports, then 1.0.
      publishProgress(0.1f, getProgressInitialSetupStartText());
      Properties configProperties = loadConfigProperties();

      String featuresString = configProperties.getProperty("features");
      int features;
      
      // A missing features key is stored as -1; a non-numeric value makes parseInt throw
      // NumberFormatException.
      if (featuresString != null)
        features = Integer.parseInt(featuresString);
      else
        features = -1;

      String securityUrl = configProperties.getProperty("securityServerUrl");
      s_logger.debug("Found Security URL: " + securityUrl);

      String endpointIdentifier = configProperties.getProperty("endpoint-identifier");
      s_logger.debug("Found Config EndpointIdentifier: " + endpointIdentifier);
      // The configured value wins; the device is queried only when the key is absent.
      if (endpointIdentifier == null)
      {
        endpointIdentifier = AppState.lookupEndpointIdentifier(getApplicationContext());
        s_logger.debug("Found Actual EndpointIdentifier: " + endpointIdentifier);
      }

      String deviceIdentifier = AppState.getDeviceIdentifier(appendExtraIdentifier(), genericIdentifier());
      s_logger.debug("Found DeviceIdentifier: " + deviceIdentifier);

      String phoneNumber = configProperties.getProperty("phonenumber");
      s_logger.debug("Found Config PhoneNumber: " + phoneNumber);
      if (phoneNumber == null)
      {
        // No configured number falls back to the one found in doInBackground.
        phoneNumber = mPhoneNumber;
        s_logger.debug("Found Actual PhoneNumber: " + phoneNumber);
      }

      // The account identifier is always the phone number and is null when neither config nor
      // device supplies one.
      String accountIdentifier = phoneNumber;
      s_logger.debug("Found AccountIdentifier: " + accountIdentifier);
      
      String serverUrl = configProperties.getProperty("serverUrl");
      s_logger.debug("Found ServerUrl: " + serverUrl);

      String autoSyncInterval = configProperties.getProperty("autosync-interval");
      s_logger.debug("Found AutoSyncInterval: " + autoSyncInterval);

      String autoSyncDayOfMonthStr = configProperties.getProperty("autosync-dayofmonth");
      s_logger.debug("Found AutoSyncDayOfMonth: " + autoSyncDayOfMonthStr);

      String autoSyncDayOfWeekStr = configProperties.getProperty("autosync-dayofweek");
      s_logger.debug("Found AutoSyncDayOfWeek: " + autoSyncDayOfWeekStr);

      String autoSyncTimeOfDayStr = configProperties.getProperty("autosync-timeofday");
      s_logger.debug("Found AutoSyncTimeOfDay: " + autoSyncTimeOfDayStr);

      String appAssistServerQueryTimeInterval = configProperties.getProperty("app-assist-server-requery-time-interval");
      s_logger.debug("Found appAssistServerQueryTimeInterval: " + appAssistServerQueryTimeInterval);

      String smsSender = configProperties.getProperty("sms-sender");
      s_logger.debug("Found SmsSender: " + smsSender);

      String locationEnabled = configProperties.getProperty("location_enable");
      s_logger.debug("Found LocationEnable: " + locationEnabled);
            
      boolean stubApplication;
      String strStubApplication = configProperties.getProperty("stub_application");
      if (strStubApplication == null)
      {
        stubApplication = false;
      }
      else
      {
        stubApplication = Boolean.valueOf(strStubApplication);
      }
      s_logger.debug("Found StubApplication: " + strStubApplication);
      
      String safebrowserUrl = configProperties.getProperty("safeBrowserServerUrl");
      s_logger.debug("Found ServerUrl: " + safebrowserUrl);
      
      // The token is the MD5 of a fixed prefix plus the account identifier, using the platform
      // default charset; a null identifier is concatenated as the text "null".
      String plainHandshakeToken = "HANDSHAKE_SALT_PLACEHOLDER" + accountIdentifier;
      String handshakeToken = Md5Util.generateMd5HashString(plainHandshakeToken.getBytes());

      s_logger.debug("Generated HandshakeToken");
      // Set the handshake token
      mAppPrefs.setHandshakeToken(handshakeToken);

      String deviceIMEI = AppState.getDeviceIMEI(BaseMainActivity.this.getApplicationContext());
      // Set the device IMEI
      mAppPrefs.setDeviceIMEI(deviceIMEI);

      publishProgress(0.2f, getProgressInitialSetupStartText());

      // Seeded with the current time, so devices set up at different moments usually get different
      // random sync slots.
      Random random = new Random(System.currentTimeMillis());

      AutoSyncDayOfMonth autoSyncDayOfMonth = AutoSyncDayOfMonth.getAutoSyncDayOfMonth(autoSyncDayOfMonthStr);
      // A configured day is kept; only a NONE result falls back to a random pick, and the same
      // holds for day of week and time of day below.
      if (autoSyncDayOfMonth == AutoSyncDayOfMonth.NONE)
      {
        autoSyncDayOfMonth = getRandomDayOfMonth(random);
      }

      AutoSyncDayOfWeek autoSyncDayOfWeek = AutoSyncDayOfWeek.getAutoSyncDayOfWeek(autoSyncDayOfWeekStr);
      if (autoSyncDayOfWeek == AutoSyncDayOfWeek.NONE)
      {
        autoSyncDayOfWeek = getRandomDayOfWeek(random);
      }

      AutoSyncTimeOfDay autoSyncTimeOfDay = AutoSyncTimeOfDay.getAutoSyncTimeOfDay(autoSyncTimeOfDayStr);
      if (autoSyncTimeOfDay == AutoSyncTimeOfDay.NONE)
      {
        autoSyncTimeOfDay = getRandomTimeOfDay(random);
      }

      mAppPrefs.setFeatures(features);
      mAppPrefs.setAccountIdentifier(accountIdentifier);
      mAppPrefs.setEndpointIdentifier(endpointIdentifier);
      mAppPrefs.setDeviceIdentifier(deviceIdentifier);
      mAppPrefs.setPhoneNumber(phoneNumber);
      mAppPrefs.setServerUrl(serverUrl);
      mAppPrefs.setSmsSender(smsSender);
      mAppPrefs.setAutosyncFrequency(AutoSyncFrequency.getAutoSyncFrequency(autoSyncInterval));
      mAppPrefs.setAutosyncDayOfMonth(autoSyncDayOfMonth);
      mAppPrefs.setAutosyncDayOfWeek(autoSyncDayOfWeek);
      mAppPrefs.setAutosyncTimeOfDay(autoSyncTimeOfDay);
      // Boolean.valueOf yields false for null or any text other than "true", ignoring case.
      mAppPrefs.setLocationEnable(Boolean.valueOf(locationEnabled));
      mAppPrefs.setStubApplication(stubApplication);
      
      mAppPrefs.setSecurityServerUrl(securityUrl);
      mAppPrefs.setSafeBrowserUrl(safebrowserUrl);

      mAppPrefs.setAppAssistServerRequeryTimeInterval(appAssistServerQueryTimeInterval);

      // Security and browser defaults are fixed for every app here; setAppSpecificPrefs runs after
      // them and can override any of them.
      mAppPrefs.setSecurityScanFrequency(AutoSyncFrequency.NEVER);
      mAppPrefs.setSecurityScanTimeOfDay(AutoSyncTimeOfDay.AM3to4);

      mAppPrefs.setSecurityPushFrequency(AutoSyncFrequency.CONTINUOUS);
      mAppPrefs.setSecurityImmediateEventList("appInstalled, appRemoved, threatDetected, remediationPerformed, cpuSnapshot, memorySnapshot, scanStarted, scanFinished, updateTrust, fileUpdated, resourceUsageSnapshot, fileScanSnapshot, appStopped, appFailedToStop, appFailedToUninstall");
      mAppPrefs.setSecurityScheduledEventList("");

      mAppPrefs.setSecurityAutoUpdate(true);
      mAppPrefs.setSecurityScanIfMediaChanged(true);
      mAppPrefs.setSecurityCloudAV(true);
      mAppPrefs.setSecurityTrayIcon(true);
      mAppPrefs.setSecurityNotifyDelete(true);
      mAppPrefs.setSecurityNotifyDownload(true);
      mAppPrefs.setSecurityScanRealtime(true);

      mAppPrefs.setSafeBrowserSetting(true);

      mAppPrefs.setAirplaneLock(false);
      
      setAppSpecificPrefs(mAppPrefs);
      
      // Replaces the "Not Set Yet" client id with the endpoint identifier just stored.
      LoggerFactory.getLoggerRepository().setDefaultClientId(endpointIdentifier);
      
      publishProgress(0.3f, getProgressConnectingText());

      // Bridges the exchange's progress callbacks into publishProgress, so they reach the dialog
      // on the main thread.
      ProgressUpdater progressUpdater = new ProgressUpdater()
      {
        public void updateProgress(float percentComplete, String progressMessage)
        {
          InitialSetupTask.this.publishProgress(percentComplete, progressMessage);
        }
      };
    
      // No property exchange for a stub application
      if (!stubApplication)
        doPropertyExchange(true, progressUpdater);

      // The dialog is filled to its max value of 100 whether or not an exchange ran.
      publishProgress(1.0f, getProgressDoneText());
    }
    
    private void dismissProgressDialog()
    {
      // The isShowing check makes repeated calls do nothing once the dialog is gone.
      if (mActivity.mProgressDialog != null && mActivity.mProgressDialog.isShowing())
        mActivity.dismissDialog(DIALOG_PROGRESS);
    }
    
    private int getProgress()
    {
      return mProgress;
    }

    private String getMessage()
    {
      return mMessage;
    }
    
    private AutoSyncDayOfMonth getRandomDayOfMonth(Random random)
    {
      // nextInt(28) returns 0 to 27 inclusive, passed unchanged to getByNumericalDayOfMonth.
      int randomVal = random.nextInt(28);
      return AutoSyncDayOfMonth.getByNumericalDayOfMonth(randomVal);
    }

    private AutoSyncDayOfWeek getRandomDayOfWeek(Random random)
    {
      AutoSyncDayOfWeek retVal;

      // Five cases, 0 to 4, so only Sunday through Thursday can be picked; the default branch is
      // unreachable.
      int randomVal = random.nextInt(5);
      switch (randomVal)
      {
        case 0:
          retVal = AutoSyncDayOfWeek.SUNDAY;
          break;
        case 1:
          retVal = AutoSyncDayOfWeek.MONDAY;
          break;
        case 2:
          retVal = AutoSyncDayOfWeek.TUESDAY;
          break;
        case 3:
          retVal = AutoSyncDayOfWeek.WEDNESDAY;
          break;
        case 4:
          retVal = AutoSyncDayOfWeek.THURSDAY;
          break;
        default:
          throw new RuntimeException("Unexpected random value: " + randomVal);
      }

      return retVal;
    }

    private AutoSyncTimeOfDay getRandomTimeOfDay(Random random)
    {
      AutoSyncTimeOfDay retVal;

      // Six one-hour slots from 11 PM to 5 AM; the default branch is unreachable.
      int randomVal = random.nextInt(6);
      switch (randomVal)
      {
        case 0:
          retVal = AutoSyncTimeOfDay.PM11to12;
          break;
        case 1:
          retVal = AutoSyncTimeOfDay.AM12to1;
          break;
        case 2:
          retVal = AutoSyncTimeOfDay.AM1to2;
          break;
        case 3:
          retVal = AutoSyncTimeOfDay.AM2to3;
          break;
        case 4:
          retVal = AutoSyncTimeOfDay.AM3to4;
          break;
        case 5:
          retVal = AutoSyncTimeOfDay.AM4to5;
          break;
        default:
          throw new RuntimeException("Unexpected random value: " + randomVal);
      }

      return retVal;
    }
  }
}
