/*
 * Names the two sync modes: a full sync and a differential one.
 */
package com.renratro.android.contactsync;

public enum ContactSyncType
{
	Full,

	Differential
}
