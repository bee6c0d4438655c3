/*
 * Outcomes of a successful splash; failure is signalled by null instead.
 */
package com.renratro.android.common.task.splash;

public enum SplashResult
{
    NEW_USER,
    
    RETURN_USER,
    
    LOGGED_IN

}
