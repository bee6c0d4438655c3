package com.renratro.android.app.state;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Device state that needs Android 2.2 (SDK 8) classes. Kept apart from AppState so that older
 * devices never load DevicePolicyManager; callers check the SDK version first.
 */
public class AppStateAndroid22 {

	/**
	 * @return true if the given device admin receiver is active and the device's current lock
	 *         password meets the password policy
	 */
	public static boolean isNativePasswordEnabled(Context context, Class<?> deviceAdminReceiver) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// isActivePasswordSufficient throws SecurityException unless the admin is active.
		return dpm.isAdminActive(new ComponentName(context, deviceAdminReceiver))
				&& dpm.isActivePasswordSufficient();
	}
}
