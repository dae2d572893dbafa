/*
 * Courier screen for parcels with three tabs; the pager order must match the titles returned, and
 * the waiting-to-accept list loads first.
 */
package com.fenravia.echengma.base.impl.express.expressman;

import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.base.BaseTabActivity;

import java.util.ArrayList;

/**
 * 快递员: tabs 待接单, 待完成 and 结算 for parcels.
 */
public class ExpressmanActivity extends BaseTabActivity {

	@Override
	protected String[] initPagers(ArrayList<BaseNormalPager> pagers) {
		tvTitle.setText("快递员");
		pagers.add(new ExpressSubmitPager(this));
		pagers.add(new ExpressCompletePager(this));
		pagers.add(new ExpressmanCalculatePager(this));
		return new String[] { "待接单", "待完成", "结算" };
	}
}
