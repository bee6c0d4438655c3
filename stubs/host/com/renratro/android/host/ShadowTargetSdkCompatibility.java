/*
 * Part of the host stand-in: makes Robolectric treat an app that targets SDK 19 as a device does,
 * which calls no preference listener on clear().
 */
package com.renratro.android.host;

import android.compat.Compatibility;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

/** As on a device: SharedPreferences.clear() calls listeners with a null key only for apps targeting R (30) or above. */
@Implements(value = Compatibility.class, isInAndroidSdk = false, minSdk = 30)
public class ShadowTargetSdkCompatibility extends ShadowCompatibility
{
    private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId)
    {
        if (changeId == CALLBACK_ON_CLEAR_CHANGE)
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 30;
        return ShadowCompatibility.isChangeEnabled(changeId);
    }
}
