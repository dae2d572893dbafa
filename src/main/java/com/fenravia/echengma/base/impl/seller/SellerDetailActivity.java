/*
 * Seller detail screen with a menu and a comment list for one seller taken from the intent. It
 * keeps that seller in a public field for its pages to read, and registers itself in
 * ActivityTaskManager when its pages are built.
 */
package com.fenravia.echengma.base.impl.seller;

import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.base.BaseTabActivity;
import com.fenravia.echengma.domain.Seller;
import com.fenravia.echengma.utils.ActivityTaskManager;

import java.util.ArrayList;

/**
 * 商家详情: tabs 菜单 (FoodMenuPager) and 评价 (OrderCommentListPager) for the "seller" extra.
 * Registered in ActivityTaskManager as "SellerDetailActivity" while it lives.
 */
public class SellerDetailActivity extends BaseTabActivity {
	/**
	 * Public so the pagers created in initPagers can read it through their activity.
	 */
	public Seller seller;

	@Override
	protected String[] initPagers(ArrayList<BaseNormalPager> pagers) {
		// Must be set before the pagers are made: FoodMenuPager reads it while it is constructed.
		seller = (Seller) getIntent().getSerializableExtra("seller");
		ActivityTaskManager.getInstance().putActivity("SellerDetailActivity", this);
		// The title comes from the seller, so the "seller" extra must be present when the screen
		// opens.
		tvTitle.setText(seller.getName());
		pagers.add(new FoodMenuPager(this));
		pagers.add(new OrderCommentListPager(this));
		return new String[] { "菜单", "评价" };
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only its own entry: a newer SellerDetailActivity may have replaced it. finish() on a
		// destroyed activity does nothing.
		if (ActivityTaskManager.getInstance().getActivity("SellerDetailActivity") == this) {
			ActivityTaskManager.getInstance().removeActivityWithFinish("SellerDetailActivity");
		}
	}
}
