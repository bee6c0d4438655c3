/*
 * Builds the process-wide services when the application starts: it loads the logging
 * configuration, fills one JabberServiceDao from stored preferences, and registers that dao plus
 * account, configuration and acknowledgement modules in ApplicationManager. The same dao instance
 * is shared by all three modules. It is refreshed in place whenever one of a fixed set of
 * preference keys changes, and its locale is updated on configuration changes. Both refresh paths
 * look the dao up in ApplicationManager, so they depend on onCreate having registered it first.
 */
package com.renratro.android.common.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.renratro.android.ama.service.AccountModule;
import com.renratro.android.ama.service.ConfigurationModule;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.base.AckModule;
import com.renratro.android.base.BaseResourceBundle;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.dao.JabberServiceDao;

import java.io.IOException;
import java.io.InputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;
import net.sf.microlog.core.PropertyConfigurator;
import net.sf.microproperties.Properties;

/**
 * Base application class. This class is setup before any activities.
 *
 */
public abstract class BaseApplication extends Application  implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Kept as a field so the same instance that registered the change listener is used to
     * unregister it and to re-read values on each change.
     */
    private AppPrefs mAppPrefs;
    private final Logger logger = LoggerFactory.getLogger(BaseApplication.class);

    @Override
	public void onCreate()
	{

		super.onCreate();

		this.mAppPrefs = new AppPrefs(this);
		this.mAppPrefs.registerOnSharedPreferenceChangeListener(this);

		// The logger is configured before the dao setup, whose version lookup may log a warning.
		initializeLogger();

		// initialize the JabberService
		JabberServiceDao serviceDao = new JabberServiceDao();

		// The dao is fully populated before any module receives it, because every module below is
		// constructed with this same instance.
		setupJabberServiceDao( serviceDao, this.mAppPrefs );

		// put the jabber service dao into the application pool
        ApplicationManager.getInstance().initializeModule(JabberServiceDao.class, serviceDao);

        // initialize the account module
        AccountModule accountModule = new AccountModule(serviceDao, getSyncResourceBundle());
        ApplicationManager.getInstance().initializeModule(AccountModule.class, accountModule);

        ConfigurationModule configModule = new ConfigurationModule(serviceDao, getSyncResourceBundle());
        ApplicationManager.getInstance().initializeModule(ConfigurationModule.class, configModule);

        AckModule ackModule = new AckModule(serviceDao, getSyncResourceBundle());
        ApplicationManager.getInstance().initializeModule(AckModule.class, ackModule);
    }

    private void setupJabberServiceDao( JabberServiceDao serviceDao, AppPrefs prefs ) {

        // Used as the version when the package lookup fails, so the dao never receives a missing
        // version.
        String version = "unknown";
        try
        {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            logger.warn ("App Version not found." ,e);
        }

        serviceDao.setAccountIdentifier(prefs.getAccountIdentifier());
        serviceDao.setAppVersion(version);
        serviceDao.setDeviceIdentifier(prefs.getDeviceIdentifier());

        //server params
        serviceDao.setEndpointIdentifier(prefs.getEndpointIdentifier());
        serviceDao.setPassword(prefs.getPassword());
        serviceDao.setPersistentServerUrl(prefs.getPersistentUrl());
        serviceDao.setPhoneNumber(prefs.getPhoneNumber());
        serviceDao.setServerUrl(prefs.getServerUrl());
        serviceDao.setEmail(prefs.getEmail());
        serviceDao.setLocale(getResources().getConfiguration().locale);
        serviceDao.setSessionId(prefs.getSessionId());
        serviceDao.setC2DMHandshakeToken(prefs.getC2DMHandshakeToken());

        // A stored value of -1 or lower skips the call. On a refresh, the feature set earlier is
        // then left unchanged rather than cleared.
        int spf = prefs.getFeatures();
        if (spf > -1)
        {
            serviceDao.setSpecialApplicationFeature(String.valueOf(spf));
        }
    }

    private void initializeLogger() {
        // The raw resource named by getLogConfigFileId is parsed completely before the stream is
        // closed. A close failure is only logged, and configuration continues.
        Properties props = new Properties();
        InputStream in = getResources().openRawResource(getLogConfigFileId());
        props.load(in);
        try {
            in.close();
        } catch (IOException e) {
            logger.warn("Log config not closed.", e);
        }

        PropertyConfigurator pc = new PropertyConfigurator();
        pc.configure( props, this);
    }

    @Override
    public void onTerminate()
    {
        // Pref changes reach the dao for the whole life of the process.
        this.mAppPrefs.unregisterOnSharedPreferenceChangeListener(this);

        super.onTerminate();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Changes to any key not listed in shouldUpdateJabberServiceDaoForKey are ignored. For a
        // listed key, every dao field is re-copied from preferences, not just the one that
        // changed.
        if ( shouldUpdateJabberServiceDaoForKey(key) ) {
            JabberServiceDao serviceDao = ApplicationManager.getInstance().retrieveModule(JabberServiceDao.class);

            this.setupJabberServiceDao ( serviceDao, this.mAppPrefs );
        }
    }

    private boolean shouldUpdateJabberServiceDaoForKey(String key) {
        // The comparison is exact and case-sensitive, so only these nine key strings trigger a
        // refresh.
        return key.equals("password") ||
                key.equals("server_url") ||
                key.equals("persistent_server_url") ||
                key.equals("account_identifier") ||
                key.equals("endpoint_identifier") ||
                key.equals("device_identifier") ||
                key.equals("phonenumber") ||
                key.equals("email") ||
                key.equals("security_sessionid");
    }

    /* (non-Javadoc)
    * @see android.content.ComponentCallbacks#onConfigurationChanged(android.content.res.Configuration)
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
       super.onConfigurationChanged(newConfig);

       // pass the possibly changed locale on to the service dao
       JabberServiceDao serviceDao = ApplicationManager.getInstance().retrieveModule(JabberServiceDao.class);

       // Only the locale is pushed here. The full setup is not rerun, so the other dao fields keep
       // their current values.
       serviceDao.updateLocale(newConfig.locale);
   }

   /**
    * The resource id of the raw logging properties file read by initializeLogger.
    */
   protected abstract int getLogConfigFileId();
   /**
    * Called once per module in onCreate, and the result is passed to each module's constructor.
    */
   public abstract BaseResourceBundle getSyncResourceBundle();
}
