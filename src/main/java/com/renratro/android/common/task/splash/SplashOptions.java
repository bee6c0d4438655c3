/*
 * Two resource IDs: the configuration properties to load and the string naming the app flow to
 * download.
 */
package com.renratro.android.common.task.splash;

public class SplashOptions
{
    private final int configurationID;
    private final int appFlowID;
    
    public SplashOptions( int configurationID, int appFlowID )
    {
        this.configurationID = configurationID;
        this.appFlowID = appFlowID;
    }
    
    public int getConfigurationID()
    {
        return configurationID;
    }
    
    public int getAppFlowID()
    {
        return appFlowID;
    }

}
