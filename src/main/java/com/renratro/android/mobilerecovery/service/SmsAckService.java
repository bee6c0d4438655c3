/*
 * Ties the shared SMS acknowledgement service to AlarmReceiver, returned as its alarm receiver. It
 * adds no other behaviour beyond a logger field.
 */
package com.renratro.android.mobilerecovery.service;

import com.renratro.android.common.service.BaseSmsAckService;
import com.renratro.android.mobilerecovery.receiver.AlarmReceiver;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SmsAckService extends BaseSmsAckService 
{
	private static final Logger s_logger = LoggerFactory.getLogger(SmsAckService.class);

	@Override
	protected Class<?> getAlarmReceiver()
	{
		return AlarmReceiver.class;
	}

}
