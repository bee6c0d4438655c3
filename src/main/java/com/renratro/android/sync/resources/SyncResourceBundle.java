/*
 * Adds the contact sending, receiving and backup status texts to the base resource bundle.
 */
package com.renratro.android.sync.resources;

import com.renratro.android.base.BaseResourceBundle;

public interface SyncResourceBundle extends BaseResourceBundle
{
    String getSendingContactsText();
    String getReceivingContactsText();
    String getStartingBackupText();
    String getPerformingBackupText();
}
