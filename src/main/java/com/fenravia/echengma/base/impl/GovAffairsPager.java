/*
 * Government-affairs tab pager. initData adds a centered red text label to the content frame
 * inherited from BasePager, sets the title and makes the menu button visible.
 */
package com.fenravia.echengma.base.impl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.fenravia.echengma.base.BasePager;

public class GovAffairsPager extends BasePager {
	
	public GovAffairsPager(Activity activity) {
		super(activity);
	}

	@Override
	public void initData() {
		System.out.println("政务初始化啦...");
		TextView view = new TextView(mActivity);
		view.setText("政务");
		view.setTextColor(Color.RED);
		view.setTextSize(22);
		view.setGravity(Gravity.CENTER);
		
		flContent.addView(view);
		//设置标题
		tvTitle.setText("人口管理");
		//显示菜单按钮
		btnMenu.setVisibility(View.VISIBLE);
	}
}
