/*
 * Keeps the segment strip and the ViewPager in step in both directions: tapping a segment moves
 * the pager, and every page change, whether by swipe or tap, goes through pageShown. pageShown
 * highlights the matching segment and loads the page the first time it appears. mLoaded is sized
 * from the pager list at construction, so the list must be complete before the helper is made. The
 * adapter never creates views; it hands out each pager's prebuilt root view.
 */
package com.fenravia.echengma.base;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.fenravia.echengma.R;
import com.fenravia.echengma.view.SegmentView;

import java.util.ArrayList;

/**
 * Tab strip (SegmentView) over a ViewPager of BaseNormalPager pages, shared by BaseTabActivity
 * and MainOrderPager. A page's initData runs once, the first time the page is shown.
 */
public class TabPagerHelper {
	public View mRootView;
	public SegmentView mSegmentView;
	public ViewPager mViewPager;
	public ArrayList<BaseNormalPager> mPagers;
	/**
	 * One flag per page index; a flag is set to true and never cleared, so this helper calls each
	 * page's initData at most once.
	 */
	private boolean[] mLoaded;

	public TabPagerHelper(Activity activity, ArrayList<BaseNormalPager> pagers, String... titles) {
		mPagers = pagers;
		mLoaded = new boolean[pagers.size()];
		mRootView = View.inflate(activity, R.layout.pager_tab, null);
		mSegmentView = (SegmentView) mRootView.findViewById(R.id.sv_tab);
		mViewPager = (ViewPager) mRootView.findViewById(R.id.vp_tab);

		mSegmentView.setTitles(titles);
		mViewPager.setAdapter(new TabAdapter());
		// 点击标签切换页面, 页面切换(滑动或点击)后在onPageSelected里加载
		mSegmentView.setOnSegmentSelectedListener(new SegmentView.OnSegmentSelectedListener() {

			@Override
			public void onSegmentSelected(int position) {
				// setCurrentItem fires onPageSelected only when the position changes, and that
				// listener then calls pageShown.
				mViewPager.setCurrentItem(position);
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				pageShown(position);
			}
		});
	}

	/** 显示第position页, 第一次显示时调用它的initData */
	public void showPage(int position) {
		// When the position differs from the current one, pageShown can run twice, once from the
		// listener and once below; the mLoaded check keeps initData to a single call.
		mViewPager.setCurrentItem(position);
		// setCurrentItem does not report the page that is already current, so it is handled here.
		pageShown(position);
	}

	private void pageShown(int position) {
		mSegmentView.setCurrentTab(position);
		// Example: showing page 1, then page 0, then page 1 again calls page 1's initData only the
		// first time.
		if (!mLoaded[position]) {
			mLoaded[position] = true;
			mPagers.get(position).initData();
		}
	}

	class TabAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPagers.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same view object comes back every time the page is instantiated; destroyItem
			// must take it out of the container first, or addView would fail because the view
			// still has a parent.
			View view = mPagers.get(position).mRootView;
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
