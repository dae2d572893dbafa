/*
 * Holds the activity and root view that every list page shares, and separates building a page from
 * loading its data so hosts can build pages early and load them lazily.
 */
package com.fenravia.echengma.base;

import android.app.Activity;
import android.view.View;

/**
 * Base of the list pages shown inside the tabbed detail screens. The constructor builds
 * mRootView through the subclass's initView; the host calls initData afterwards.
 */
public abstract class BaseNormalPager {
	public Activity mActivity;
	public View mRootView;

	public BaseNormalPager(Activity activity) {
		mActivity = activity;
		// initView runs from the superclass constructor, before the subclass's own field
		// initializers and constructor body, so it must not depend on fields the subclass sets
		// there.
		mRootView = initView();
	}

	//子类实现,返回界面的view
	public abstract View initView();

	//子类复写,初始化数据
	public void initData() {
	}
}
