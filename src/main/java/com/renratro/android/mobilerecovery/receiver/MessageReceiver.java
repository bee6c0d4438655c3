/*
 * Points the shared message receiver at SmsProcessorService as the service that processes incoming
 * SMS messages. That is the only behaviour this class adds.
 */
package com.renratro.android.mobilerecovery.receiver;

import com.renratro.android.common.receiver.BaseMessageReceiver;
import com.renratro.android.mobilerecovery.service.SmsProcessorService;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class MessageReceiver extends BaseMessageReceiver
{
	private static final Logger s_logger = LoggerFactory.getLogger(MessageReceiver.class);
	
	@Override
	protected Class<?> getSmsProcessorService()
	{
		return SmsProcessorService.class;
	}

	
}
