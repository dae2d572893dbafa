/*
 * Hosts the main screen's four tab pages in one frame and swaps them as the bottom RadioGroup
 * changes. onCreateView only finds the views, and onActivityCreated builds the pagers and wires
 * the group. The default check of the home button then runs the listener, so the first page shown
 * goes through the same showPager path as a tap. mPagers and rgGroup are public so outside code
 * can drive tabs by calling check.
 */
package com.fenravia.echengma.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.BasePager;
import com.fenravia.echengma.base.impl.GovAffairsPager;
import com.fenravia.echengma.base.impl.HomePager;
import com.fenravia.echengma.base.impl.MePager;
import com.fenravia.echengma.base.impl.SmartServicePager;

import java.util.ArrayList;

/**
 * Main screen content: the bottom tab bar (首页, 订单, 政务, 我的) and a frame showing the chosen
 * tab page. Choosing a tab shows that page and calls its initData each time.
 */
public class ContentFragment extends Fragment {
	public RadioGroup rgGroup;
	private FrameLayout flPager;
	/**
	 * 0 HomePager, 1 SmartServicePager, 2 GovAffairsPager, 3 MePager.
	 */
	public ArrayList<BasePager> mPagers;

	/**
	 * Only inflates and looks up views; the pagers are built once the activity exists, in
	 * onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_content, container, false);
		rgGroup = (RadioGroup) view.findViewById(R.id.rg_group);
		flPager = (FrameLayout) view.findViewById(R.id.fl_pager);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}

	private void initData() {
		// The add order must match the indexes in the switch below; a reorder here shows the wrong
		// page for a button.
		mPagers = new ArrayList<BasePager>();
		mPagers.add(new HomePager(getActivity()));
		mPagers.add(new SmartServicePager(getActivity()));
		mPagers.add(new GovAffairsPager(getActivity()));
		mPagers.add(new MePager(getActivity()));

		// Set before the default check below so that check reaches showPager and the home page is
		// shown at start.
		rgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_home:
					showPager(0);
					break;
				case R.id.rb_smart:
					showPager(1);
					break;
				case R.id.rb_gov:
					showPager(2);
					break;
				case R.id.rb_me:
					showPager(3);
					break;
				}
			}
		});
		//默认选中首页
		rgGroup.check(R.id.rb_home);
	}

	/**
	 * Frame child 0 is always the shown page, because every switch clears the frame first; the
	 * guard below depends on this.
	 */
	private void showPager(int position) {
		BasePager pager = mPagers.get(position);
		// RadioGroup.check() reports a change more than once (also for the old tab): only a new tab counts.
		if (flPager.getChildAt(0) == pager.mRootView) {
			return;
		}
		// Leaving the home tab ends the first entry: the home tip dialog is not shown again.
		if (position != 0) {
			((MainActivity) getActivity()).isFirstTimeIn = false;
		}
		flPager.removeAllViews();
		flPager.addView(pager.mRootView);
		// Runs on every real switch, so returning to a tab reloads its data, e.g. home then 订单
		// again runs the orders page's initData a second time.
		pager.initData();
	}
}
