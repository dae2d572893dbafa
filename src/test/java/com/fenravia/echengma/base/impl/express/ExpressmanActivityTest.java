/*
 * Drives ExpressmanActivity in Robolectric against the test server. Requests are set up through
 * ExpressSteps, then a button is pressed on screen, and both the list rows and the stored Express
 * objects are checked. page logs the expressman in before building the activity, so the first load
 * runs with that session, and its index picks the list: new requests, my requests, or statistics.
 * Replies arrive off the main thread, so each step waits on a row count or a toast before
 * asserting.
 */
package com.fenravia.echengma.base.impl.express;

import static com.fenravia.echengma.base.impl.express.ExpressSteps.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.View;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.express.expressman.ExpressmanActivity;
import com.fenravia.echengma.domain.Express;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** 快递员: new requests (accept, refuse), my requests (success, problem, paging), statistics. */
public class ExpressmanActivityTest extends Backend {
	private static final String EXPRESSMAN = "13800000004";

	/**
	 * The login comes before the activity is built so that the list's first load already carries
	 * the expressman's session.
	 */
	private PullToRefreshListView page(int i) throws Exception {
		login(EXPRESSMAN);
		return page(Robolectric.buildActivity(ExpressmanActivity.class).setup().get(), i);
	}

	@Test
	public void newRequestsAcceptRefuseAndCancelledMeanwhile() throws Exception {
		Express a = request(server, "13800000001", "中通 取件码1");
		Express b = request(server, "13800000001", "圆通 取件码2");
		Express c = request(server, "13800000009", "韵达 取件码3");
		// a is made three hours old and c one hour old, while b keeps the current time. The
		// assertions below place c at row 0 and a at row 2, and only a's time is drawn red.
		postedHoursAgo(server, a, 3);
		postedHoursAgo(server, c, 1);
		PullToRefreshListView lv = page(0);
		waitFor(() -> rows(lv) == 3);
		assertEquals(Color.RED, timeColour(lv, 2, null));
		// Row 0 is drawn into the view just used for red row 2. This checks that a reused row gets
		// its own colour rather than keeping red.
		assertNotEquals(Color.RED, timeColour(lv, 0, row(lv, 2)));
		assertEquals(c.getId() + " 免费", text(row(lv, 0), R.id.tv_express_total_cost));
		assertEquals("李四  13800000001  12-305", text(row(lv, 2), R.id.tv_express_address_ar));

		// Accepting a removes its row and stores the checked step and this expressman on a.
		row(lv, 2).findViewById(R.id.btn_express_accept).performClick();
		waitFor(() -> rows(lv) == 2);
		assertEquals(GlobalConstants.expressChecked, a.getStateAndStep().getStepNow().intValue());
		assertEquals(EXPRESSMAN, a.getExpressman().getTelphone());

		// Once a's row is gone, b sits at index 1. A refusal needs the dialog confirmed, and
		// afterwards b is stopped at the refuse step.
		row(lv, 1).findViewById(R.id.btn_express_refuse).performClick();
		confirmDialog();
		waitFor(() -> rows(lv) == 1);
		assertEquals(GlobalConstants.expressRefuse, b.getStateAndStep().getStepNow().intValue());
		assertTrue(b.getStateAndStep().getStop());

		// c's owner cancels it over HTTP while its row is still on screen. The accept tap that
		// follows therefore meets the server's cancelled message, the row still leaves the list,
		// and c gets no expressman.
		call(server, "13800000009", "express_cancelExpress", "id", "" + c.getId());
		row(lv, 0).findViewById(R.id.btn_express_accept).performClick();
		waitFor(() -> "用户已经取消该订单".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> rows(lv) == 0);
		assertNull(c.getExpressman());
	}

	@Test
	public void myRequestsSuccessProblemAndPaging() throws Exception {
		// Twelve requests accepted by this expressman plus one taken by another. Paging gives 10
		// rows first, one load-more adds the last 2, and a second load-more only toasts that all
		// data is loaded. The other expressman's request never appears.
		for (int i = 1; i <= 12; i++) {
			accepted(server, "13800000001", EXPRESSMAN, "快递" + i);
		}
		accepted(server, "13800000001", "13800000009", "别人接的快递");
		PullToRefreshListView lv = page(1);
		waitFor(() -> rows(lv) == 10);
		assertEquals("快递12", text(row(lv, 0), R.id.tv_express_info));
		loadMore(lv);
		waitFor(() -> rows(lv) == 12);
		loadMore(lv);
		waitFor(() -> "数据加载完毕".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, rows(lv));

		// Store index 11 is the twelfth request, the one shown at the top as 快递12. Once it
		// succeeds and leaves, index 10 moves to row 0.
		Express first = server.store().expresses.get(11);
		View row = row(lv, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_express_problem).getVisibility());
		row.findViewById(R.id.btn_express_success).performClick();
		waitFor(() -> rows(lv) == 11);
		assertTrue(first.getStateAndStep().getComplete());
		assertEquals(GlobalConstants.expressComplete, first.getStateAndStep().getStepNow().intValue());

		Express second = server.store().expresses.get(10);
		row(lv, 0).findViewById(R.id.btn_express_problem).performClick();
		confirmDialog();
		waitFor(() -> rows(lv) == 10);
		assertTrue(second.getStateAndStep().getStop());
		assertEquals(GlobalConstants.expressProblem, second.getStateAndStep().getStepNow().intValue());
	}

	@Test
	public void statisticsLoggedOutEndEachPullThenLoadMoreAppends() throws Exception {
		figuresSignedOutThenLoadMore(Robolectric.buildActivity(ExpressmanActivity.class).setup().get(), EXPRESSMAN);
	}

	@Test
	public void statisticsOfThisMonthAndEarlierOnes() throws Exception {
		// Five requests feed the statistics: one still open, one succeeded, one marked problem,
		// one refused without being accepted, and one taken by someone else. This month's row
		// counts the four this expressman touched, one in each state, and leaves out the other's.
		accepted(server, "13800000001", EXPRESSMAN, "还在路上");
		Express done = accepted(server, "13800000001", EXPRESSMAN, "已送到");
		call(server, EXPRESSMAN, "express_successExpress", "id", "" + done.getId());
		Express problem = accepted(server, "13800000001", EXPRESSMAN, "有问题");
		call(server, EXPRESSMAN, "express_problemExpress", "id", "" + problem.getId());
		Express refused = request(server, "13800000001", "拒了");
		call(server, EXPRESSMAN, "express_refuseExpress", "id", "" + refused.getId());
		accepted(server, "13800000001", "13800000009", "别人接的");
		PullToRefreshListView lv = page(2);
		waitFor(() -> rows(lv) == 1);
		View row = row(lv, 0);
		assertEquals(new SimpleDateFormat("yyyy年MM月").format(Calendar.getInstance().getTime()),
				text(row, R.id.tv_express_calculate_name));
		assertEquals("总单数:4", text(row, R.id.tv_express_calculate_totalAmount));
		assertEquals("顺利完成:1", text(row, R.id.tv_express_calculate_success));
		assertEquals("异常订单:1", text(row, R.id.tv_express_calculate_question));
		assertEquals("拒绝接单:1", text(row, R.id.tv_express_calculate_refuse));
		assertEquals("尚未完成:1", text(row, R.id.tv_express_calculate_notFinish));

		// load-more appends the previous month's row. Every request here was posted this month, so
		// that row's total is 0.
		loadMore(lv);
		waitFor(() -> rows(lv) == 2);
		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		assertEquals(new SimpleDateFormat("yyyy年MM月").format(last.getTime()), text(row(lv, 1), R.id.tv_express_calculate_name));
		assertEquals("总单数:0", text(row(lv, 1), R.id.tv_express_calculate_totalAmount));
	}
}
