/*
 * Builds the three order-list pagers and a TabPagerHelper over them in the constructor, but loads
 * no data until initData shows page 0. The helper's root view and ViewPager are exposed so the
 * host can add and control them.
 */
package com.fenravia.echengma.base.impl.orderPager;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.base.TabPagerHelper;
import com.fenravia.echengma.base.impl.SmartServicePager;
import com.fenravia.echengma.base.impl.card.CardOrderListPager;

import java.util.ArrayList;

/**
 * Content of the order-center tab: tabs 快递 (page 0), 外卖 and 网卡 over the user's order lists.
 */
public class MainOrderPager {
	public Activity mActivity;
	public SmartServicePager mSmartServicePager;
	public View mRootView;
	public ViewPager mViewPager;
	private TabPagerHelper mTabPager;

	public MainOrderPager(Activity activity, SmartServicePager smartServicePager) {
		mActivity = activity;
		mSmartServicePager = smartServicePager;
		ArrayList<BaseNormalPager> pagers = new ArrayList<BaseNormalPager>();
		pagers.add(new ExpressOrderListPager(activity));
		pagers.add(new OrderListPager(activity));
		pagers.add(new CardOrderListPager(activity));
		// Titles follow the order of the list above, so index 0 is the parcel list, 1 the food
		// list and 2 the card list.
		mTabPager = new TabPagerHelper(activity, pagers, "快递", "外卖", "网卡");
		mRootView = mTabPager.mRootView;
		mViewPager = mTabPager.mViewPager;
	}

	/** 显示第0页并加载它, 其他页在第一次选中时加载 */
	public void initData() {
		// Calling this again does not reload page 0, because TabPagerHelper loads each page only
		// once.
		mTabPager.showPage(0);
	}
}
