/*
 * Admin screen for card orders with three tabs; the pager order must match the titles returned,
 * and only the all-orders page loads when the screen opens.
 */
package com.fenravia.echengma.base.impl.card.admin;

import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.base.BaseTabActivity;

import java.util.ArrayList;

/**
 * 网卡订单管理: tabs 全部订单, 退款订单 and 统计.
 */
public class CardOrderAdminActivity extends BaseTabActivity {

	@Override
	protected String[] initPagers(ArrayList<BaseNormalPager> pagers) {
		tvTitle.setText("网卡订单管理");
		pagers.add(new CardOrderAllPager(this));
		pagers.add(new CardOrderRefundPager(this));
		pagers.add(new CardOrderCalculatePager(this));
		return new String[] { "全部订单", "退款订单", "统计" };
	}
}
