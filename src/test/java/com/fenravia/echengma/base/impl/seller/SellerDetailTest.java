/*
 * Robolectric tests of the seller screen against the test server. The category list switches the
 * meal list, and a meal with an instruction opens it as a web page. The comments page loads ten
 * rows, then more on demand. Store changes are made under its lock before the screen opens, so the
 * first load already sees them.
 */
package com.fenravia.echengma.base.impl.seller;

import static com.fenravia.echengma.base.impl.order.OrderFlow.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.campus.official.WebViewActivity;
import com.fenravia.echengma.domain.Comment;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The seller screen: its menu (categories and meals) and its 评价 page. */
public class SellerDetailTest extends Backend {

	@Test
	public void menuShowsCategoriesAndMealsAndSwitchesCategory() throws Exception {
		SellerDetailActivity activity = openSeller(0);
		assertEquals("黄焖鸡米饭", activity.seller.getName());
		ListView categories = (ListView) activity.findViewById(R.id.lv_list_category);
		ListView meals = (ListView) activity.findViewById(R.id.lv_list_meal);
		waitFor(() -> rows(meals) > 0);
		assertEquals(2, categories.getAdapter().getCount());
		assertEquals("招牌", text(row(categories, 0), R.id.tv_menu));
		assertEquals("黄焖排骨饭", text(row(meals, 1), R.id.tv_name_meal));
		assertEquals("18.00元", text(row(meals, 1), R.id.tv_meal_cost));

		tap(categories, 1);
		// The second tap comes before the first tap's meals arrive; the late reply must not
		// replace category 0's meals, as row 1 still shows 黄焖排骨饭 once all requests settled.
		tap(categories, 0); // before category 1's meals arrive
		waitFor(Backend::settled);
		assertEquals("黄焖排骨饭", text(row(meals, 1), R.id.tv_name_meal));
		// Checked without waiting, so category 1's meals must already be at hand from the first
		// tap's load.
		tap(categories, 1);
		// 酸梅汤 is not on sale
		assertEquals(1, rows(meals));
		assertEquals("可乐", text(row(meals, 0), R.id.tv_name_meal));
	}

	@Test
	public void onlyAMealWithAnInstructionOpensItsPage() throws Exception {
		synchronized (server.store()) {
			// Only the second meal gets an instruction, a URL; the first keeps none.
			server.store().menus.get(1L).get(0).getMeals().get(1).setInstruction("http://www.server.example/SD/meal102.html");
		}
		SellerDetailActivity activity = openSeller(0);
		ListView meals = (ListView) activity.findViewById(R.id.lv_list_meal);
		waitFor(() -> rows(meals) > 0);
		// Tapping a meal without an instruction starts no screen.
		tap(meals, 0);
		assertNull(started(activity));
		tap(meals, 1);
		WebViewActivity page = next(activity, WebViewActivity.class);
		// The instruction is passed on unchanged as the url extra.
		assertEquals("http://www.server.example/SD/meal102.html", page.getIntent().getStringExtra("url"));
	}

	@Test
	public void commentsPageListsTheSellersCommentsWithLoadMore() throws Exception {
		synchronized (server.store()) {
			List<Comment> comments = new ArrayList<Comment>();
			// Twelve comments, the last added numbered 第12条, so two more than one page of ten.
			for (int i = 1; i <= 12; i++) {
				Comment comment = new Comment();
				comment.setContent("第" + i + "条");
				comment.setTelphone("1380000000" + (i % 10));
				comment.setTime("2016-03-01 12:00:" + (10 + i));
				comments.add(comment);
			}
			// Comments of the seller stored under 1, the one openSeller(0) opens.
			server.store().comments.put("seller:1", comments);
		}
		SellerDetailActivity activity = openSeller(0);
		PullToRefreshListView lvList = page(activity, 1);
		waitFor(() -> rows(lvList) > 0);
		assertEquals(10, rows(lvList));
		assertEquals("第12条", text(row(lvList, 0), R.id.tv_express_comment_content));
		// 12 % 10 = 2 gives 13800000002, shown with all but the first two and last four digits
		// masked.
		assertEquals("13***0002", text(row(lvList, 0), R.id.tv_express_comment_telphone));
		// The time stamp ends in 10 + 12 = 22 seconds and is shown unchanged.
		assertEquals("2016-03-01 12:00:22", text(row(lvList, 0), R.id.tv_express_comment_time));

		// The next page holds the two remaining comments, the oldest last.
		loadMore(lvList);
		waitFor(() -> rows(lvList) == 12);
		assertEquals("第1条", text(row(lvList, 11), R.id.tv_express_comment_content));
		loadMore(lvList);
		// With all 12 loaded, another load more only toasts that there is no more data.
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentsPageWhoseFirstLoadFailedLoadsNoMore() throws Exception {
		SellerDetailActivity activity = openSeller(0);
		waitFor(Backend::settled);
		// Stopping the server after the menu loaded makes the comments page's first request fail.
		server.stop();
		PullToRefreshListView lvList = page(activity, 1);
		waitFor(Backend::settled);
		// After a failed first load, load more only toasts that there is no more data.
		loadMore(lvList);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
	}
}
