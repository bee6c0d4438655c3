/*
 * Holds which features were requested (as a long) and whether insurance was requested in static
 * fields shared by every instance in the process; the fields are protected so subclasses can set
 * them, and the static getters read them.
 */
package com.renratro.android.common.activity;

public abstract class BaseSetupUpsaleActivity extends BaseClientFlowActivity {
    protected static long mFeaturesRequested = 0;
    protected static boolean mInsuranceRequested = false;

    public static long getFeaturesRequested() {
        return mFeaturesRequested;
    }

    public static boolean getInsuranceRequested() {
        return mInsuranceRequested;
    }
}
