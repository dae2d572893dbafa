/*
 * Admin screen for parcels with three tabs; the pager order must match the titles returned, and
 * only the all-parcels page loads when the screen opens.
 */
package com.fenravia.echengma.base.impl.express.admin;

import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.base.BaseTabActivity;

import java.util.ArrayList;

/**
 * 快递管理: tabs 全部快递, 终止快递 and 统计.
 */
public class ExpressAdminActivity extends BaseTabActivity {

	@Override
	protected String[] initPagers(ArrayList<BaseNormalPager> pagers) {
		tvTitle.setText("快递管理");
		pagers.add(new ExpressAllPager(this));
		pagers.add(new ExpressStopPager(this));
		pagers.add(new ExpressCalculatePager(this));
		return new String[] { "全部快递", "终止快递", "统计" };
	}
}
