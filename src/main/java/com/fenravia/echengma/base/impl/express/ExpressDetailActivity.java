package com.fenravia.echengma.base.impl.express;

import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.base.BaseTabActivity;

import java.util.ArrayList;

/**
 * 快递代取: tabs 代取快递 (ExpressAddPager) and 评价 (ExpressCommentListPager).
 */
public class ExpressDetailActivity extends BaseTabActivity {

	@Override
	protected String[] initPagers(ArrayList<BaseNormalPager> pagers) {
		tvTitle.setText("快递代取");
		pagers.add(new ExpressAddPager(this));
		pagers.add(new ExpressCommentListPager(this));
		return new String[] { "代取快递", "评价" };
	}
}
