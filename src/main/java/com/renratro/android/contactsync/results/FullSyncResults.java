/*
 * Collects the contact and group versions recorded during a full sync; each count is just the size
 * of its list, so adding the same version twice counts it twice.
 */
package com.renratro.android.contactsync.results;

import com.renratro.android.contactsync.model.GroupVersion;
import com.renratro.android.contactsync.model.RawContactVersion;

import java.util.ArrayList;
import java.util.List;

public class FullSyncResults extends ContactSyncResults {
	public List<RawContactVersion> rawContactVersionList = new ArrayList<RawContactVersion>();
	public List<GroupVersion> groupVersionList = new ArrayList<GroupVersion>();
	
	public void addRawContactVersion(RawContactVersion rawContactVersion) {
		rawContactVersionList.add(rawContactVersion);
	}
	
	public void addGroupVersion(GroupVersion groupVersion) {
		groupVersionList.add(groupVersion);
	}
	
	public int getNumberOfContactsSynced() {
		return rawContactVersionList.size();
	}
	
	public int getNumberOfGroupsSynced() {
		return groupVersionList.size();
	}
}
