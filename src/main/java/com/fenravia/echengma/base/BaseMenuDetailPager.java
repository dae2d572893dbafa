package com.fenravia.echengma.base;

import android.app.Activity;
import android.view.View;

/**
 * Base of the detail pages a tab page puts into its content frame (home, me). The constructor
 * builds mRootView through the subclass's initView; the tab page calls initData afterwards.
 */
public abstract class BaseMenuDetailPager {
	public Activity mActivity;
	public View mRootView;

	public BaseMenuDetailPager(Activity activity) {
		mActivity = activity;
		mRootView = initView();
	}

	//子类实现,返回界面的view
	public abstract View initView();

	//子类复写,初始化数据
	public void initData() {
	}
}
