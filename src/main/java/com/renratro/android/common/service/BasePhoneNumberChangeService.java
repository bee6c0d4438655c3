package com.renratro.android.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.app.state.AppState;
import com.renratro.android.util.NetworkUtil;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Waits up to two minutes for connectivity, then starts the subclass's property exchange service.
 * If the subclass returns no class, nothing is started.
 */
public abstract class BasePhoneNumberChangeService extends IntentService {
    private static final long NETWORK_CHECK_TIME = 120000; // retry for two minutes
    private static final String TAG = BasePhoneNumberChangeService.class.getSimpleName();
    private static final Logger s_logger = LoggerFactory.getLogger(BasePhoneNumberChangeService.class);

    public BasePhoneNumberChangeService() {
        super("PhoneNumberChangeService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            doWork(intent);
        } finally {
            // Released in finally so this wake lock is freed even when doWork throws.
            AppState.releaseLock("com.renratro.android.wakelock.phone.number.change.service");
        }
    }

    protected void doWork(Intent intent) {
        long startTime = System.currentTimeMillis();

        // Wait for the network to become available, loop and retry.
        while (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            // Polling every 10 s against a 120000 ms limit gives about 13 checks. The sync is
            // started even if the network never came up.
            if ((System.currentTimeMillis() - startTime) > NETWORK_CHECK_TIME) {
                break;
            }

            try {
                Thread.sleep(10000);
            } catch (Exception e) {
                // Do nothing.
            }
        }

        if (getPropertyExchangeSyncService() != null) {
            Intent propExchangeSync = new Intent(getApplicationContext(), getPropertyExchangeSyncService());
            // The property exchange service releases this same tag when its own work ends.
            AppState.acquireLock(getApplicationContext(), "com.renratro.android.wakelock.property.exchange.service",
                    PowerManager.PARTIAL_WAKE_LOCK);
            startService(propExchangeSync);
        }

    }

    protected abstract Class<?> getPropertyExchangeSyncService();

}
