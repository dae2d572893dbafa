/*
 * Card purchase screen; the order of the pagers sets both the tab order and which page loads when
 * the screen opens.
 */
package com.fenravia.echengma.base.impl.card;

import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.base.BaseTabActivity;

import java.util.ArrayList;

/**
 * 购买网卡: tabs 网卡 (CardListPager, which drives btnBuyCard) and 评价 (CardOrderCommentListPager).
 */
public class CardDetailActivity extends BaseTabActivity {

	@Override
	protected String[] initPagers(ArrayList<BaseNormalPager> pagers) {
		tvTitle.setText("购买网卡");
		// Page 0 is loaded at once by BaseTabActivity; the comment list loads only when its tab is
		// first selected.
		pagers.add(new CardListPager(this));
		pagers.add(new CardOrderCommentListPager(this));
		return new String[] { "网卡", "评价" };
	}
}
