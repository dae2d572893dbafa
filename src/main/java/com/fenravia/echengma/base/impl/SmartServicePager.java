/*
 * Order-center tab pager. initData hides the title and the menu button and builds a
 * MainOrderPager, passing it this pager as well as the activity. It puts that pager's root view
 * into the emptied content frame before loading its data.
 */
package com.fenravia.echengma.base.impl;

import android.app.Activity;
import android.view.View;

import com.fenravia.echengma.base.BasePager;
import com.fenravia.echengma.base.impl.orderPager.MainOrderPager;

public class SmartServicePager extends BasePager {
	public MainOrderPager mOrderPager;
	public SmartServicePager(Activity activity) {
		super(activity);
	}

	@Override
	public void initData() {
		System.out.println("订单中心初始化啦...");
		
		tvTitle.setVisibility(View.GONE);
		//隐藏菜单按钮
		btnMenu.setVisibility(View.GONE);
		mOrderPager = new MainOrderPager(mActivity,this);
		flContent.removeAllViews();
		flContent.addView(mOrderPager.mRootView);
		mOrderPager.initData();
		
	}
	
}
