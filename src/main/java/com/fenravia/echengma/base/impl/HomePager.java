/*
 * Home tab pager. initData builds a HomeDetailPager, swaps its root view into the inherited
 * content frame and then runs that pager's own initData. It also sets the title, shows btnMain,
 * which opens AboutUsActivity, and hides the menu button.
 */
package com.fenravia.echengma.base.impl;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fenravia.echengma.base.BasePager;
import com.fenravia.echengma.base.impl.home.HomeDetailPager;
import com.fenravia.echengma.base.impl.me.AboutUsActivity;
import com.fenravia.echengma.view.SegmentView;

public class HomePager extends BasePager {
	private SegmentView mSegmentView;
	
	public HomePager(Activity activity) {
		super(activity);
	}

	@Override
	public void initData() {
		System.out.println("首页初始化啦...");
		HomeDetailPager mHomeDetailPager = new HomeDetailPager(mActivity);
		View view = mHomeDetailPager.mRootView;
		// Clearing flContent first means a repeated initData call replaces the home content
		// instead of stacking it.
		flContent.removeAllViews();
		flContent.addView(view);
		mHomeDetailPager.initData();
		
		//设置标题
		tvTitle.setText("SD");
		//显示主按钮,点击进入关于我们
		btnMain.setVisibility(View.VISIBLE);
		// The click starts AboutUsActivity through mActivity, the activity that hosts this pager.
		btnMain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,AboutUsActivity.class);
				mActivity.startActivity(intent);
			}
		});
		btnMenu.setVisibility(View.GONE);
	}
	
	
}
