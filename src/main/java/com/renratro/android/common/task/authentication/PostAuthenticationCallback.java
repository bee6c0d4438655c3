/*
 * Receives the authentication outcome message, null on success.
 */
package com.renratro.android.common.task.authentication;

public interface PostAuthenticationCallback
{
    
    public void onResult( String message );
    
}
