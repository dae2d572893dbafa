/*
 * Delivery-staff screen for food orders with three tabs; the pager order must match the titles
 * returned, and the waiting-to-accept list loads first.
 */
package com.fenravia.echengma.base.impl.order.postman;

import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.base.BaseTabActivity;

import java.util.ArrayList;

/**
 * 配送员: tabs 待接单, 待完成 and 结算 for food orders.
 */
public class PostmanActivity extends BaseTabActivity {

	@Override
	protected String[] initPagers(ArrayList<BaseNormalPager> pagers) {
		tvTitle.setText("配送员");
		pagers.add(new OrderSubmitPager(this));
		pagers.add(new OrderCompletePager(this));
		pagers.add(new PostmanCalculatePager(this));
		return new String[] { "待接单", "待完成", "结算" };
	}
}
