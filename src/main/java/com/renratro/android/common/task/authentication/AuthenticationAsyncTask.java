/*
 * Runs the account login off the UI thread and reports the outcome through one of two callbacks.
 * doInBackground reads the create-account flag and extra headers from the first
 * AuthenticationOptions, calls the AccountModule, and packs either its LoginResults or the
 * LoginException message into a LoginResultsWrapper. onPostExecute then runs on the UI thread. It
 * writes the session ID, subscription level, restore instruction and login-complete flag to
 * AppPrefs, then calls the success callback; every other outcome goes to the failure callback.
 */
package com.renratro.android.common.task.authentication;

import android.content.Context;
import android.os.AsyncTask;

import com.renratro.android.ama.domain.LoginResults;
import com.renratro.android.ama.exception.LoginException;
import com.renratro.android.ama.service.AccountModule;
import com.renratro.android.ama.service.authentication.AuthenticationOptions;
import com.renratro.android.ama.service.authentication.LoginResultsWrapper;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.common.ApplicationManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class AuthenticationAsyncTask extends AsyncTask<AuthenticationOptions, Void, LoginResultsWrapper>
{
    private final Logger logger;
    
    /**
     * Held weakly so a pending task does not keep the context alive; onPostExecute treats a
     * collected context as a failure.
     */
    private final WeakReference<Context> contextReference;
    
    /**
     * Success is called with a null message; failure gets the LoginException message, or null when
     * login returned without authenticating.
     */
    private final PostAuthenticationCallback postAuthenticationSuccessfulCallback;
    private final PostAuthenticationCallback postAuthenticationFailureCallback;
    
    public AuthenticationAsyncTask( Context context, PostAuthenticationCallback postAuthenticationSuccessfulCallback, PostAuthenticationCallback postAuthenticationFailureCallback )
    {
        this.logger = LoggerFactory.getLogger( AuthenticationAsyncTask.class );
        
        this.contextReference = new WeakReference<Context>( context );
        
        this.postAuthenticationSuccessfulCallback = postAuthenticationSuccessfulCallback;
        this.postAuthenticationFailureCallback = postAuthenticationFailureCallback;
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected LoginResultsWrapper doInBackground( AuthenticationOptions... arguments )
    {
        // Defaults apply when no options or a null first option is passed: no account creation and
        // no extra headers. Only the first argument is read.
        boolean shouldCreateAccount = false;
        HashMap<String, String> additionalHeaders = null;
        
        if( arguments.length > 0 )
        {
            AuthenticationOptions authenticationOptions = arguments[0];
            if( authenticationOptions != null )
            {
                shouldCreateAccount = authenticationOptions.shouldCreateAccount();
                
                additionalHeaders = authenticationOptions.getAdditionalHeaders();
            }
        }
        
        logger.info( "Starting authentication." );
        
        LoginResultsWrapper loginResultsWrapper = new LoginResultsWrapper();
        
        AccountModule accountModule = ApplicationManager.getInstance().retrieveModule( AccountModule.class );
        // The LoginException is caught so a wrapper is always returned; errorMessage is set only
        // on this path, and loginResults then stays null.
        try
        {
            loginResultsWrapper.loginResults = accountModule.performLogin( shouldCreateAccount, additionalHeaders );
        }
        catch( LoginException loginException )
        {
            logger.error( "Unable to login.", loginException );
            
            loginResultsWrapper.errorMessage = loginException.getMessage();
        }
        
        return loginResultsWrapper;
    }

    @Override
    protected void onPostExecute( LoginResultsWrapper loginResultsWrapper )
    {
        LoginResults loginResults = loginResultsWrapper.loginResults;
        // Null results count as not authenticated, so a failed login falls through to the failure
        // callback below.
        boolean isAuthenticated = ( loginResults != null && loginResults.authenticated );
        
        if( isAuthenticated )
        {
            logger.info( "User has been successfully logged in; Set Session ID and Subscription Level." );
            
            Context context = contextReference.get();
            if( context != null )
            {
                AppPrefs appPrefs = new AppPrefs( context );
                
                String sessionId = loginResults.securitySessionId;
                // A null value leaves the stored session ID or subscription level unchanged rather
                // than clearing it.
                if( sessionId != null )
                {
                    appPrefs.setSessionId( sessionId );
                }
                
                Long subscriptionLevel = loginResults.subscriptionLevel;
                if( subscriptionLevel != null )
                {
                    appPrefs.setSubLevel( subscriptionLevel );
                }
                
                // If either the account or the endpoint already existed, the restore instruction
                // flag is set; it is never cleared here.
                boolean alreadyExists = ( loginResults.accountAlreadyExists || loginResults.endpointAlreadyExists );
                if( alreadyExists )
                {
                    appPrefs.setCloudContactsRestoreInstruction( true );
                }
                
                // Set only after the other prefs are written; SplashAsyncTask reads this flag to
                // return LOGGED_IN.
                appPrefs.setLoginComplete( true );
                
                postAuthenticationSuccessfulCallback.onResult( null );
                
                return;
            }
        }
        
        // Reached when not authenticated or when the context is gone; in the latter case
        // errorMessage is null because no exception was thrown.
        postAuthenticationFailureCallback.onResult( loginResultsWrapper.errorMessage );
    }

}
