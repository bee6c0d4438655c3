/*
 * Holds six lists of ids for created, updated and deleted contacts and groups; the fields are
 * final, so the lists can be filled but never replaced.
 */
package com.renratro.android.contactsync.results;

import java.util.ArrayList;
import java.util.List;

public class DifferentialSyncResults extends ContactSyncResults {
	public final List<Long> createdContactList = new ArrayList<Long>();
    public final List<Long> updatedContactList = new ArrayList<Long>();
    public final List<Long> deletedContactList = new ArrayList<Long>();
    public final List<Long> createdGroupList = new ArrayList<Long>();
    public final List<Long> updatedGroupList = new ArrayList<Long>();
    public final List<Long> deletedGroupList = new ArrayList<Long>();
}
