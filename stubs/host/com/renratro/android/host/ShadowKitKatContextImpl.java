/*
 * Part of the host stand-in: makes Robolectric treat an app that targets SDK 19 as a device does,
 * which accepts its implicit service intents.
 */
package com.renratro.android.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** As on a device: implicit service intents are refused only for apps targeting above KitKat. */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowKitKatContextImpl extends ShadowContextImpl
{
    @Implementation
    @Override
    protected void validateServiceIntent(Intent service)
    {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.KITKAT)
            super.validateServiceIntent(service);
    }
}
