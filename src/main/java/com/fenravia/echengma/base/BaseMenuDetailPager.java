/*
 * Adds no members; it gives detail pages their own type while keeping BaseNormalPager's split
 * between building the view in the constructor and loading data in initData.
 */
package com.fenravia.echengma.base;

import android.app.Activity;

/**
 * Base of the detail pages a tab page puts into its content frame (home, me): built like
 * BaseNormalPager (mRootView from the subclass's initView; the tab page calls initData afterwards).
 */
public abstract class BaseMenuDetailPager extends BaseNormalPager {

	public BaseMenuDetailPager(Activity activity) {
		super(activity);
	}
}
