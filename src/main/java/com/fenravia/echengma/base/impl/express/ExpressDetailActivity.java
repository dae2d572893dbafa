/*
 * Parcel-pickup screen with a request page and a comment list. It registers itself when its pages
 * are built and removes its entry on destroy, so the registry does not keep a destroyed instance
 * under its key.
 */
package com.fenravia.echengma.base.impl.express;

import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.base.BaseTabActivity;
import com.fenravia.echengma.utils.ActivityTaskManager;

import java.util.ArrayList;

/**
 * 快递代取: tabs 代取快递 (ExpressAddPager) and 评价 (ExpressCommentListPager).
 * Registered in ActivityTaskManager as "ExpressDetailActivity" while it lives, so a successful
 * post (ExpressComfirmActivity closes all registered screens) returns to the main screen.
 */
public class ExpressDetailActivity extends BaseTabActivity {

	@Override
	protected String[] initPagers(ArrayList<BaseNormalPager> pagers) {
		// This runs inside initPagers, which BaseTabActivity calls from initView, so the screen is
		// registered before any page exists.
		ActivityTaskManager.getInstance().putActivity("ExpressDetailActivity", this);
		tvTitle.setText("快递代取");
		pagers.add(new ExpressAddPager(this));
		pagers.add(new ExpressCommentListPager(this));
		return new String[] { "代取快递", "评价" };
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The identity check leaves the entry alone when a newer instance has already taken over
		// the same key.
		if (ActivityTaskManager.getInstance().getActivity("ExpressDetailActivity") == this) {
			ActivityTaskManager.getInstance().removeActivityWithFinish("ExpressDetailActivity");
		}
	}
}
