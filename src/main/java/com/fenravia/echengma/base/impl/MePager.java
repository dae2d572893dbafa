/*
 * Me tab page: every time the tab is selected, it rebuilds the content frame around a single
 * cached MeDetailPager and reloads that pager's data.
 */
package com.fenravia.echengma.base.impl;

import android.app.Activity;
import android.view.View;

import com.fenravia.echengma.base.BasePager;
import com.fenravia.echengma.base.impl.me.MeDetailPager;

/**
 * Me tab. It fills the shared frame with a MeDetailPager, titled 我的.
 */
public class MePager extends BasePager {
	private MeDetailPager mMeDetailPager;// 只建一次,每次选中本页时重新initData

	public MePager(Activity activity) {
		super(activity);
	}

	@Override
	public void initData() {
		System.out.println("我的初始化啦...");
		if (mMeDetailPager == null) mMeDetailPager = new MeDetailPager(mActivity);
		// Removing the views first detaches the cached root view, so adding it again on the next
		// selection does not fail on an existing parent.
		flContent.removeAllViews();
		flContent.addView(mMeDetailPager.mRootView);
		mMeDetailPager.initData();

		//设置标题
		tvTitle.setText("我的");
		//隐藏菜单按钮
		btnMenu.setVisibility(View.GONE);
	}
}
