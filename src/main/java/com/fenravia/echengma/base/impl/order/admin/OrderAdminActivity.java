/*
 * Admin screen for food orders with three tabs; the pager order must match the titles returned,
 * and only the all-orders page loads when the screen opens.
 */
package com.fenravia.echengma.base.impl.order.admin;

import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.base.BaseTabActivity;

import java.util.ArrayList;

/**
 * 订单管理: tabs 全部订单, 终止订单 and 统计 for food orders.
 */
public class OrderAdminActivity extends BaseTabActivity {

	@Override
	protected String[] initPagers(ArrayList<BaseNormalPager> pagers) {
		tvTitle.setText("订单管理");
		pagers.add(new OrderAllPager(this));
		pagers.add(new OrderStopPager(this));
		pagers.add(new OrderCalculatePager(this));
		return new String[] { "全部订单", "终止订单", "统计" };
	}
}
