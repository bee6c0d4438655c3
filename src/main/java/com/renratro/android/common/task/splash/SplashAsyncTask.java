/*
 * Prepares the app at start-up off the UI thread and decides which user path to take. While setup
 * is not complete, it reads configuration properties and falls back to device lookups for a
 * missing endpoint or phone number. It also derives a handshake token, picks random auto-sync
 * slots where none are configured, and writes all of it to AppPrefs. Every run then tags the
 * logger with the stored endpoint identifier and performs a property exchange. If login is already
 * complete it yields LOGGED_IN; otherwise it downloads the application flow, registers it with
 * ApplicationManager and returns NEW_USER or RETURN_USER, with null marking any failure.
 */
package com.renratro.android.common.task.splash;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.renratro.android.ama.domain.ApplicationFlow;
import com.renratro.android.ama.exception.AppFlowDownloadException;
import com.renratro.android.ama.exception.PropertyExchangeException;
import com.renratro.android.ama.service.ConfigurationModule;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.properties.PropertiesHelper;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.enums.AutoSyncDayOfMonth;
import com.renratro.android.enums.AutoSyncDayOfWeek;
import com.renratro.android.enums.AutoSyncFrequency;
import com.renratro.android.enums.AutoSyncTimeOfDay;
import com.renratro.android.exception.ConfigurationException;
import com.renratro.android.util.Md5Util;

import java.lang.ref.WeakReference;
import java.util.Properties;
import java.util.Random;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public final class SplashAsyncTask extends AsyncTask<SplashOptions, Void, SplashResult>
{
    private final Logger logger;
    
    private final WeakReference<Context> contextReference;
    
    private final PostSplashCallback postSplashFailureCallback;
    private final PostSplashCallback postSplashSuccessfulCallback;
    
    /**
     * The failure callback comes before the success callback here, the reverse of the
     * AuthenticationAsyncTask constructor.
     */
    public SplashAsyncTask( Context context, PostSplashCallback postSplashFailureCallback, PostSplashCallback postSplashSuccessfulCallback )
    {
        this.logger = LoggerFactory.getLogger( SplashAsyncTask.class );
        
        this.contextReference = new WeakReference<Context>( context );
        
        this.postSplashFailureCallback = postSplashFailureCallback;
        this.postSplashSuccessfulCallback = postSplashSuccessfulCallback;
    }

    @Override
    protected SplashResult doInBackground( SplashOptions... params )
    {
        SplashResult splashResult = null;
        
        SplashOptions splashOptions = null;
        // Only the first option is used; none or null aborts with a null result, which
        // onPostExecute turns into the failure callback.
        if( params.length > 0 )
        {
            splashOptions = params[0];
        }
        
        if( splashOptions == null )
        {
            logger.error( "Splash Options not set; Exiting." );
            
            return null;
        }
        
        // The context may already be collected because it is held weakly; without it no prefs can
        // be read, so the task ends as a failure.
        Context context = contextReference.get();
        if( context == null )
        {
            logger.error( "Context reference is null; Exiting." );
            
            return null;
        }
        
        AppPrefs applicationPreferences = new AppPrefs( context );
        
        boolean setupComplete = applicationPreferences.getSetupComplete();
        // Everything in this block runs only while setup is not complete; on other runs the values
        // already in AppPrefs are used.
        if( !setupComplete )
        {
            Properties configurationProperties = null;
            try
            {
                configurationProperties = PropertiesHelper.loadConfigurationProperties( context, splashOptions.getConfigurationID() );
            }
            catch( ConfigurationException configurationException )
            {
                logger.warn( "Unable to load configuration properties.", configurationException );
                
                return null;
            }
            
            String featuresProperty = configurationProperties.getProperty( "features" );
            // A missing features property is stored as -1; a present one is parsed as a decimal
            // int, e.g. "12" gives 12.
            int features = ( featuresProperty != null ) ? Integer.parseInt( featuresProperty ) : -1;
            
            String endpointIdentifier = configurationProperties.getProperty( "endpoint-identifier" );
            if( logger.isDebugEnabled() )
            {
                logger.debug( "Found Configuration Endpoint Identifier: " + endpointIdentifier );
            }
            
            // A configured endpoint identifier wins; the device lookup is used only when the
            // property is absent.
            if( endpointIdentifier == null )
            {
                endpointIdentifier = AppState.lookupEndpointIdentifier( context );
                if( logger.isDebugEnabled() )
                {
                    logger.debug( "Found Device Endpoint Identifier: " + endpointIdentifier );
                }
            }
            
            String deviceIdentifier = AppState.getDeviceIdentifier( "", "/att_android_base2" );
            if( logger.isDebugEnabled() )
            {
                logger.debug( "Found Device Identifier: " + deviceIdentifier );
            }
            
            String phoneNumber = configurationProperties.getProperty( "phonenumber" );
            if( logger.isDebugEnabled() )
            {
                logger.debug( "Found Configuration Phone Number: " + phoneNumber );
            }
            
            // Same precedence as the endpoint: a configured phone number overrides the device
            // lookup.
            if( phoneNumber == null )
            {
                phoneNumber = AppState.lookupPhoneNumber( context );
                if( logger.isDebugEnabled() )
                {
                    logger.debug( "Found Device Phone Number: " + phoneNumber );
                }
            }
            
            // The account identifier is always the same value as the resolved phone number.
            String accountIdentifier = phoneNumber;
            if( logger.isDebugEnabled() )
            {
                logger.debug( "Found Account Identifier: " + accountIdentifier );
            }
            
            String serverUrl = configurationProperties.getProperty( "serverUrl" );
            if( logger.isDebugEnabled() )
            {
                logger.debug( "Found Server Url: " + serverUrl );
            }
            
            String autoSyncIntervalProperty = configurationProperties.getProperty( "autosync-interval" );
            if( logger.isDebugEnabled() )
            {
                logger.debug( "Found Auto Sync Interval: " + autoSyncIntervalProperty );
            }
            
            String autoSyncDayOfMonthProperty = configurationProperties.getProperty( "autosync-dayofmonth" );
            if( logger.isDebugEnabled() )
            {
                logger.debug( "Found Auto Sync Day Of Month: " + autoSyncDayOfMonthProperty );
            }
            
            String autoSyncDayOfWeekProperty = configurationProperties.getProperty( "autosync-dayofweek" );
            if( logger.isDebugEnabled() )
            {
                logger.debug( "Found Auto Sync Day Of Week: " + autoSyncDayOfWeekProperty );
            }
            
            String autoSyncTimeOfDayProperty = configurationProperties.getProperty( "autosync-timeofday" );
            if( logger.isDebugEnabled() )
            {
                logger.debug( "Found Auto Sync Time Of Day: " + autoSyncTimeOfDayProperty );
            }
            
            String smsSender = configurationProperties.getProperty( "sms-sender" );
            if( logger.isDebugEnabled() )
            {
                logger.debug( "Found SMS Sender: " + smsSender );
            }
            
            // The token is the MD5 of a fixed prefix followed by the resolved phone number, so it
            // changes whenever the phone number does.
            String handshakeTokenPlainText = ( "socks" + phoneNumber );
            String handshakeToken = Md5Util.generateMd5HashString( handshakeTokenPlainText.getBytes() );
            if( logger.isDebugEnabled() )
            {
                logger.debug( "Generated Handshake Token." );
            }
            applicationPreferences.setHandshakeToken( handshakeToken );
            
            // Seeded with the current time; one generator feeds all three fallbacks below, so the
            // picks differ between runs.
            Random random = new Random( System.currentTimeMillis() );
            
            AutoSyncDayOfMonth autoSyncDayOfMonth = AutoSyncDayOfMonth.getAutoSyncDayOfMonth( autoSyncDayOfMonthProperty );
            // NONE means the property did not map to a day, so a random day is chosen; the same
            // rule applies to day of week and time of day.
            if( autoSyncDayOfMonth == AutoSyncDayOfMonth.NONE )
            {
                autoSyncDayOfMonth = AppState.generateRandomDayOfMonth( random );
            }
            
            AutoSyncDayOfWeek autoSyncDayOfWeek = AutoSyncDayOfWeek.getAutoSyncDayOfWeek( autoSyncDayOfWeekProperty );
            if( autoSyncDayOfWeek == AutoSyncDayOfWeek.NONE )
            {
                autoSyncDayOfWeek = AppState.generateRandomDayOfWeek( random );
            }

            AutoSyncTimeOfDay autoSyncTimeOfDay = AutoSyncTimeOfDay.getAutoSyncTimeOfDay( autoSyncTimeOfDayProperty );
            if( autoSyncTimeOfDay == AutoSyncTimeOfDay.NONE )
            {
                autoSyncTimeOfDay = AppState.generateRandomTimeOfDay( random );
            }

            applicationPreferences.setAccountIdentifier( accountIdentifier );
            applicationPreferences.setEndpointIdentifier( endpointIdentifier );
            applicationPreferences.setDeviceIdentifier( deviceIdentifier );
            applicationPreferences.setPhoneNumber( phoneNumber );
            applicationPreferences.setServerUrl( serverUrl );
            applicationPreferences.setSmsSender( smsSender );
            
            // The interval is stored exactly as mapped, with no random fallback, unlike the three
            // values below.
            applicationPreferences.setAutosyncFrequency( AutoSyncFrequency.getAutoSyncFrequency( autoSyncIntervalProperty ) );
            applicationPreferences.setAutosyncDayOfMonth( autoSyncDayOfMonth );
            applicationPreferences.setAutosyncDayOfWeek( autoSyncDayOfWeek );
            applicationPreferences.setAutosyncTimeOfDay( autoSyncTimeOfDay );

            applicationPreferences.setFeatures( features );
        }
        
        // Runs on every start, so later log entries carry the endpoint identifier saved during
        // setup, including those from the property exchange.
        LoggerFactory.getLoggerRepository().setDefaultClientId( applicationPreferences.getEndpointIdentifier() );
        
        ConfigurationModule configurationModule = ApplicationManager.getInstance().retrieveModule( ConfigurationModule.class );
        try
        {
            // A failed exchange aborts the whole splash with a null result, even when login was
            // already complete.
            configurationModule.performPropertyExchange( true, false, applicationPreferences, null, false, null );
        }
        catch( PropertyExchangeException propertyExchangeException )
        {
            logger.warn( "Property exchange failed.", propertyExchangeException );
            
            return null;
        }
        
        // A login completed by AuthenticationAsyncTask skips the flow download entirely.
        boolean loginComplete = applicationPreferences.getLoginComplete();
        if( loginComplete )
        {
            splashResult = SplashResult.LOGGED_IN;
        }
        else
        {
            try
            {
                // The flow name argument is the string resource given by appFlowID; a missing
                // resource is caught below like a failed download.
                ApplicationFlow applicationFlow = configurationModule.performAppFlowDownload( null, context.getResources().getString( splashOptions.getAppFlowID() ) );
                
                ApplicationManager.getInstance().initializeModule( ApplicationFlow.class, applicationFlow );
                
                logger.debug( "Finished Application Flow download." + applicationFlow.toString() );
                
                String appFlowName = applicationFlow.getAppFlowName();
                // A flow whose name contains "Existing" is treated as a returning user and gives
                // RETURN_USER; any other name gives NEW_USER.
                boolean returnUser = appFlowName.contains( "Existing" );
                
                return ( returnUser ? SplashResult.RETURN_USER : SplashResult.NEW_USER );
            }
            catch( AppFlowDownloadException appFlowDownloadException )
            {
                logger.warn( "Unable to download Application Flow.", appFlowDownloadException );
            }
            catch( Resources.NotFoundException resourceNotFoundException )
            {
                logger.warn( "Unable to download Application Flow.", resourceNotFoundException );
            }
        }

        // Reached with LOGGED_IN, or with null when the flow download failed.
        return splashResult;
    }

    @Override
    protected void onPostExecute( SplashResult result )
    {
        // Runs on the UI thread; null from any early return selects the failure callback, which
        // always receives null.
        if( result != null )
        {
            postSplashSuccessfulCallback.onResult( result );
        }
        else
        {
            postSplashFailureCallback.onResult( null );
        }
    }
    
}
