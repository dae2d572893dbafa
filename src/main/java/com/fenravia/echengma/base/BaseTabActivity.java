/*
 * Builds the tab UI inside initView: the subclass adds its pagers and returns their titles,
 * TabPagerHelper wires the tabs to the pages, and showPage(0) loads the first page straight away.
 */
package com.fenravia.echengma.base;

import android.view.View;

import java.util.ArrayList;

/**
 * Base of the tabbed screens (seller, express, card, staff): puts a TabPagerHelper into flContent
 * and shows page 0. Subclasses make their pagers in initPagers.
 */
public abstract class BaseTabActivity extends BasePushActivity {
	public ArrayList<BaseNormalPager> mPagers;
	public TabPagerHelper mTabPager;

	@Override
	public View initView() {
		mPagers = new ArrayList<BaseNormalPager>();
		// Titles and pagers are matched by index, so initPagers must return exactly one title per
		// pager it added, in the same order.
		String[] titles = initPagers(mPagers);
		mTabPager = new TabPagerHelper(this, mPagers, titles);
		flContent.addView(mTabPager.mRootView);
		mTabPager.showPage(0);
		return mTabPager.mRootView;
	}

	/** 设置标题, 按顺序创建各页面放入pagers, 返回各标签的文字 */
	protected abstract String[] initPagers(ArrayList<BaseNormalPager> pagers);
}
