/*
 * Receives the splash outcome; the failure path passes null.
 */
package com.renratro.android.common.task.splash;

public interface PostSplashCallback
{
    
    public void onResult( SplashResult splashResult );

}
