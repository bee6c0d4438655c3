/*
 * Binds the shared boot lock receiver to this app's LockService, its only override.
 */
package com.renratro.android.mobilerecovery.receiver;

import com.renratro.android.lock.receiver.BaseBootLockReceiver;
import com.renratro.android.mobilerecovery.service.LockService;

public class BootLockReceiver extends BaseBootLockReceiver
{
	@Override
	protected Class<?> getLockService()
	{
		return LockService.class;
	}

}
