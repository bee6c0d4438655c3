/*
 * Gives the shared restore service PropertyExchangeSyncService as the exchange sync service to
 * use. The public no-argument constructor lets the Android system create the service.
 */
package com.renratro.android.mobilerecovery.service;

import com.renratro.android.wipe.service.BaseRestoreService;

public class RestoreService extends BaseRestoreService
{

	public RestoreService()
	{
	}

	/* (non-Javadoc)
	 * @see com.renratro.android.wipe.service.BaseRestoreService#getPropertyExchangeSyncService()
	 */
	@Override
	protected Class<?> getPropertyExchangeSyncService()
	{
		return PropertyExchangeSyncService.class;
	}

}
