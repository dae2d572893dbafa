/*
 * ViewPager for a banner inside a scrolling parent that settles touch ownership by drag direction.
 * On down it stops the parent from intercepting. On each move it lets the parent intercept again
 * only when the vertical distance from the start is at least the horizontal one.
 */
package com.fenravia.echengma.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Banner ViewPager inside a list header: horizontal drags stay with the pager, vertical drags
 * go back to the list.
 */
public class TopNewsViewPager extends ViewPager {
	private int startX;
	private int startY;

	public TopNewsViewPager(Context context) {
		super(context);
	}

	public TopNewsViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 先请求父控件不要拦截,以便判断方向
			getParent().requestDisallowInterceptTouchEvent(true);
			startX = (int) ev.getRawX();
			startY = (int) ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// From the down point: dx 30 and dy 10 keep the pager in control, while dx 5 and dy 20
			// let the parent take over; once the parent intercepts, the pager receives a cancel.
			int dx = Math.abs((int) ev.getRawX() - startX);
			int dy = Math.abs((int) ev.getRawY() - startY);
			// 左右滑动自己处理,上下滑动交给父控件
			getParent().requestDisallowInterceptTouchEvent(dx > dy);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
