/*
 * Empty base type that both full and differential result holders extend.
 */
package com.renratro.android.contactsync.results;

public class ContactSyncResults {
}
