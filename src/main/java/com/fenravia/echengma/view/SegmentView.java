/*
 * Horizontal strip of equally wide text tabs built from a list of titles. setTitles rebuilds the
 * tabs and selects the first. A tap both restyles the tabs through setCurrentTab and reports the
 * position to the listener. setCurrentTab alone restyles without notifying, so code can move the
 * selection without triggering a callback.
 */
package com.fenravia.echengma.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip of the tabbed screens: a row of text tabs of equal width, one of them selected.
 * Tapping a tab selects it and tells the listener its position.
 */
public class SegmentView extends LinearLayout {
	/**
	 * Background of the selected tab and text color of the others.
	 */
	private static final int COLOR_MAIN = 0xFF1E88E5;

	public interface OnSegmentSelectedListener {
		void onSegmentSelected(int position);
	}

	private OnSegmentSelectedListener mListener;

	public SegmentView(Context context) {
		this(context, null);
	}

	public SegmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/** 设置各个标签的文字, 第0个为选中 */
	public void setTitles(String... titles) {
		// Repeat calls replace the old tabs rather than add to them.
		removeAllViews();
		for (int i = 0; i < titles.length; i++) {
			// Final copy so each click listener keeps its own index rather than the loop variable.
			final int position = i;
			TextView tvTab = new TextView(getContext());
			tvTab.setText(titles[i]);
			tvTab.setTextSize(16);
			tvTab.setGravity(Gravity.CENTER);
			tvTab.setPadding(0, 20, 0, 20);
			tvTab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setCurrentTab(position);
					if (mListener != null) {
						mListener.onSegmentSelected(position);
					}
				}
			});
			// Width 0 with weight 1 splits the row evenly, e.g. three titles each get a third.
			addView(tvTab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Selects tab 0 without notifying the listener.
		setCurrentTab(0);
	}

	/** 只改变选中的样式, 不通知监听 */
	public void setCurrentTab(int position) {
		// A position outside the tab range leaves every tab unselected. The cast holds because
		// setTitles adds only TextViews.
		for (int i = 0; i < getChildCount(); i++) {
			TextView tvTab = (TextView) getChildAt(i);
			tvTab.setSelected(i == position);
			tvTab.setTextColor(i == position ? Color.WHITE : COLOR_MAIN);
			tvTab.setBackgroundColor(i == position ? COLOR_MAIN : Color.WHITE);
		}
	}

	public void setOnSegmentSelectedListener(OnSegmentSelectedListener listener) {
		mListener = listener;
	}
}
