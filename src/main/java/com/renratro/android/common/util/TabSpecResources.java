package com.renratro.android.common.util;

import android.content.Intent;

/**
 * Helper class that will store all the resources necessary to build a TabSpec.
 *
 */
public class TabSpecResources {
	/**
	 * Plain holder with public fields and no validation or defaults.
	 */
	public int mTabTitle;
	public int mTabIcon;
	public Intent mTabIntent;
	public int mTabLayout;
}
