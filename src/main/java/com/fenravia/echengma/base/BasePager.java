/*
 * Inflates base_pager once for each tab page and exposes its title, two buttons and content frame
 * as public fields, which subclasses and the tab bar change directly.
 */
package com.fenravia.echengma.base;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenravia.echengma.R;

/**
 * Base of the four main tab pages: the shared base_pager frame (title bar and content frame).
 * Subclasses fill flContent in initData, which the tab bar calls each time the tab is chosen.
 */
public abstract class BasePager {
	public Activity mActivity;
	public View mRootView;
	public TextView tvTitle;
	public ImageButton btnMenu;
	public ImageButton btnMain;
	public FrameLayout flContent;

	public BasePager(Activity activity) {
		mActivity = activity;
		// Inflated without a parent, so whoever hosts the page must add mRootView to its own
		// container.
		mRootView = View.inflate(mActivity, R.layout.base_pager, null);
		tvTitle = (TextView) mRootView.findViewById(R.id.tv_title);
		btnMenu = (ImageButton) mRootView.findViewById(R.id.btn_menu);
		btnMain = (ImageButton) mRootView.findViewById(R.id.btn_main);
		flContent = (FrameLayout) mRootView.findViewById(R.id.fl_content);
	}

	//子类复写,初始化数据
	public void initData() {
	}
}
