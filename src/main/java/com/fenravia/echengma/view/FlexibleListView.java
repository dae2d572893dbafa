/*
 * ListView that lays out every row at once instead of filling only the visible height. That lets
 * it sit inside a ScrollView or another list.
 */
package com.fenravia.echengma.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures to the full height of all its rows, so it can sit inside another
 * scrolling view.
 */
public class FlexibleListView extends ListView {

	public FlexibleListView(Context context) {
		super(context);
	}

	public FlexibleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlexibleListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A MeasureSpec keeps its mode in the top two bits, so the size is shifted right by two to
		// fit the remaining bits; AT_MOST with that size makes ListView sum the heights of all
		// rows.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
