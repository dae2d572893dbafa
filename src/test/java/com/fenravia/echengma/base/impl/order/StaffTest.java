/*
 * Exercises the staff screens against the test server. These are the postman's three pages (new
 * paid orders, orders the postman has taken, monthly statistics) and the order admin's three pages
 * (all orders, stopped orders, statistics). Orders are set up directly in the server's store
 * through OrderFlow.order and OrderActions, always while holding the store's lock. The screens are
 * then opened logged in as user 2 (the postman) or user 3 (the admin). The helpers taken and
 * paidAgo build orders in a given state, and postmanPage logs in before it builds the screen,
 * because a screen reads the login at setup.
 */
package com.fenravia.echengma.base.impl.order;

import static com.fenravia.echengma.base.impl.order.OrderFlow.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.order.admin.OrderAdminActivity;
import com.fenravia.echengma.base.impl.order.postman.PostmanActivity;
import com.fenravia.echengma.domain.Order;
import com.fenravia.echengma.domain.User2;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.OrderActions;

/** The postman's screen (new orders, my orders, statistics) and the order admin's screen. */
public class StaffTest extends Backend {
	private User2 postman;

	@Before
	public void findPostman() {
		// The postman is the store's user 2; taken() and the refuse step below hand orders to this
		// same object.
		postman = server.store().user("13800000002");
	}

	/** A paid order of user 1 that the postman has taken. */
	private Order taken(long mealId) {
		Order order = order(server, "13800000001", mealId, 1, true);
		// Accepting changes the order the server also reads, so it runs under the same lock that
		// order() uses.
		synchronized (server.store()) {
			OrderActions.accept(order, postman);
		}
		return order;
	}

	/** Page i of the postman's screen, logged in as the postman, its first rows loaded. */
	private PullToRefreshListView postmanPage(int i) throws Exception {
		login("13800000002");
		PostmanActivity activity = Robolectric.buildActivity(PostmanActivity.class).setup().get();
		// page(activity, i) picks the i-th pager page; the tests use 0 for new orders, 1 for my
		// orders and 2 for statistics.
		PullToRefreshListView lvList = page(activity, i);
		waitFor(() -> rows(lvList) > 0);
		return lvList;
	}

	@Test
	public void newPaidOrdersAreAcceptedOrRefusedAfterConfirmation() throws Exception {
		Order first = order(server, "13800000001", 101, 1, true);
		Order second = order(server, "13800000001", 102, 1, true);
		// This unpaid order must never appear: the new-order page shows only the two paid ones.
		order(server, "13800000001", 103, 1, false);
		synchronized (server.store()) {
			// Backdating the second order's pay time by ten hours makes it late, and it lists as
			// row 1, after the order paid just now.
			second.setPayTime(LocalDateTime.now().minusHours(10).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		}
		PullToRefreshListView lvList = postmanPage(0);
		assertEquals(2, rows(lvList));
		assertEquals("李四  13800000001  12-305", text(row(lvList, 0), R.id.tv_order_address_ar));
		assertEquals(first.getId() + " ￥15.0", text(row(lvList, 0), R.id.tv_order_total_cost));
		// Paid 10 hours ago and not finished: late, so its time is red.
		assertEquals("10小时前", text(row(lvList, 1), R.id.tv_time_order));
		assertEquals(Color.RED, ((TextView) row(lvList, 1).findViewById(R.id.tv_time_order)).getCurrentTextColor());
		assertNotEquals(Color.RED, ((TextView) row(lvList, 0).findViewById(R.id.tv_time_order)).getCurrentTextColor());

		// Accepting drops the row with no dialog, while refusing below needs confirmDialog before
		// the row goes.
		row(lvList, 0).findViewById(R.id.btn_order_accept).performClick();
		waitFor(() -> rows(lvList) == 1);
		row(lvList, 0).findViewById(R.id.btn_order_refuse).performClick();
		confirmDialog();
		waitFor(() -> rows(lvList) == 0);
		synchronized (server.store()) {
			// Accepting leaves the order at the checked step with the postman attached; refusing
			// both sets the refuse step and stops the order.
			assertEquals(Integer.valueOf(GlobalConstants.orderChecked), first.getStateAndStep().getStepNow());
			assertEquals("13800000002", first.getPostMan().getTelphone());
			assertEquals(Integer.valueOf(GlobalConstants.orderRefuse), second.getStateAndStep().getStepNow());
			assertTrue(second.getStateAndStep().getStop());
		}
	}

	@Test
	public void acceptingAnOrderTheBuyerCancelledMeanwhileSaysSo() throws Exception {
		Order order = order(server, "13800000001", 101, 1, true);
		PullToRefreshListView lvList = postmanPage(0);
		// The buyer cancels after the page has loaded, so the row is still shown and the server
		// must report the cancellation when the accept reaches it.
		synchronized (server.store()) {
			OrderActions.cancel(order);
		}
		row(lvList, 0).findViewById(R.id.btn_order_accept).performClick();
		waitFor(() -> rows(lvList) == 0);
		assertTrue(ShadowToast.showedToast("用户已经取消该订单"));
		// The failed accept leaves the order at the cancel step.
		assertEquals(Integer.valueOf(GlobalConstants.orderCancel), order.getStateAndStep().getStepNow());
	}

	@Test
	public void myOrdersSucceedOrGetAProblemAndLoadMoreUntilDone() throws Exception {
		// Twelve taken orders, more than the first load's 10 rows.
		Order[] orders = new Order[12];
		for (int i = 0; i < orders.length; i++) {
			orders[i] = taken(101);
		}
		PullToRefreshListView lvList = postmanPage(1);
		assertEquals(10, rows(lvList));
		assertEquals(View.VISIBLE, row(lvList, 0).findViewById(R.id.btn_order_problem).getVisibility());
		// Success and problem each drop the acted-on row at once, 10 to 9 and then 9 to 8; the
		// problem row goes only after confirmDialog.
		row(lvList, 0).findViewById(R.id.btn_order_success).performClick();
		waitFor(() -> rows(lvList) == 9);
		row(lvList, 0).findViewById(R.id.btn_order_problem).performClick();
		confirmDialog();
		waitFor(() -> rows(lvList) == 8);
		synchronized (server.store()) {
			assertTrue(orders[0].getStateAndStep().getComplete());
			assertEquals(Integer.valueOf(GlobalConstants.orderProblem), orders[1].getStateAndStep().getStepNow());
		}

		// after a change load-more starts again from the top: the problem order now offers success only
		loadMore(lvList);
		waitFor(() -> rows(lvList) == 10);
		assertEquals("问题订单", text(row(lvList, 0), R.id.tv_order_errorInfo));
		assertEquals("buyer@example.com", text(row(lvList, 0), R.id.tv_client_pay_account));
		assertEquals(View.GONE, row(lvList, 0).findViewById(R.id.btn_order_problem).getVisibility());
		// The second load-more brings the list to 12 rows; the third finds nothing and shows the
		// done toast instead of adding rows.
		loadMore(lvList);
		waitFor(() -> rows(lvList) == 12);
		loadMore(lvList);
		waitFor(() -> "数据加载完毕".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, rows(lvList));
	}

	@Test
	public void statisticsCountThisMonthAndEarlierMonthsOnLoadMore() throws Exception {
		// Three taken orders: one completed this month, one still open, and one completed and then
		// moved to the 15th of last month.
		Order done = taken(101);
		taken(102);
		Order earlier = taken(103);
		synchronized (server.store()) {
			OrderActions.success(done);
			OrderActions.success(earlier);
			earlier.setTime(YearMonth.now().minusMonths(1) + "-15 12:00:00");
			// An order taken by user 9 must not count in this postman's figures.
			OrderActions.accept(order(server, "13800000001", 101, 1, true), server.store().user("13800000009"));
		}
		PullToRefreshListView lvList = postmanPage(2);
		// Row 0 is the current month: 2 orders (the completed one and the open one), 1 succeeded
		// and 1 not finished, with the last-month order left out.
		View month = row(lvList, 0);
		YearMonth now = YearMonth.now();
		assertEquals(now.getYear() + "年" + String.format("%02d", now.getMonthValue()) + "月",
				text(month, R.id.tv_express_calculate_name));
		assertEquals("总单数:2", text(month, R.id.tv_express_calculate_totalAmount));
		assertEquals("总金额:33.0", text(month, R.id.tv_express_calculate_totalMoney));
		assertEquals("顺利完成:1", text(month, R.id.tv_express_calculate_success));
		assertEquals("尚未完成:1", text(month, R.id.tv_express_calculate_notFinish));

		// Each load-more appends one earlier month: first last month with its one completed order,
		// then the month before with 0 orders.
		loadMore(lvList);
		waitFor(() -> rows(lvList) == 2);
		YearMonth last = now.minusMonths(1);
		assertEquals(last.getYear() + "年" + String.format("%02d", last.getMonthValue()) + "月",
				text(row(lvList, 1), R.id.tv_express_calculate_name));
		assertEquals("总单数:1", text(row(lvList, 1), R.id.tv_express_calculate_totalAmount));
		assertEquals("顺利完成:1", text(row(lvList, 1), R.id.tv_express_calculate_success));
		loadMore(lvList);
		waitFor(() -> rows(lvList) == 3);
		assertEquals("总单数:0", text(row(lvList, 2), R.id.tv_express_calculate_totalAmount));
	}

	@Test
	public void orderAdminSeesAllOrdersStoppedOrdersAndStatistics() throws Exception {
		// Five orders: refused, cancelled after payment, unpaid, paid and waiting, and taken and
		// then completed.
		Order refused = order(server, "13800000001", 101, 1, true);
		Order cancelled = order(server, "13800000001", 102, 1, true);
		order(server, "13800000001", 103, 2, false);
		order(server, "13800000001", 201, 1, true);
		Order done = taken(202);
		synchronized (server.store()) {
			OrderActions.refuse(refused, postman);
			OrderActions.cancel(cancelled);
			OrderActions.success(done);
		}
		login("13800000003");
		OrderAdminActivity activity = Robolectric.buildActivity(OrderAdminActivity.class).setup().get();
		PullToRefreshListView all = page(activity, 0);
		waitFor(() -> rows(all) > 0);
		// The admin's all-orders page lists all five orders, the unpaid one included, and its
		// first row offers no success button.
		assertEquals(5, rows(all));
		assertEquals("刀削面×1", text(row(all, 0), R.id.tv_order_info));
		assertEquals(View.GONE, row(all, 0).findViewById(R.id.btn_order_success).getVisibility());

		// Only the refused order and the cancelled one are stopped; the cancelled row shows the
		// buyer's pay account because that order was paid.
		PullToRefreshListView stopped = page(activity, 1);
		waitFor(() -> rows(stopped) > 0);
		assertEquals(2, rows(stopped));
		assertEquals("用户取消订单(已付款)", text(row(stopped, 0), R.id.tv_order_errorInfo));
		assertEquals("buyer@example.com", text(row(stopped, 0), R.id.tv_client_pay_account));
		assertEquals("拒绝接单", text(row(stopped, 1), R.id.tv_order_errorInfo));

		PullToRefreshListView figures = page(activity, 2);
		waitFor(() -> rows(figures) > 0);
		View month = row(figures, 0);
		// The admin's month counts 4 of the five listed orders, with 1 succeeded, 1 refused and 1
		// not finished.
		assertEquals("总单数:4", text(month, R.id.tv_express_calculate_totalAmount));
		assertEquals("总金额:56.5", text(month, R.id.tv_express_calculate_totalMoney));
		assertEquals("顺利完成:1", text(month, R.id.tv_express_calculate_success));
		assertEquals("拒绝接单:1", text(month, R.id.tv_express_calculate_refuse));
		assertEquals("尚未完成:1", text(month, R.id.tv_express_calculate_notFinish));
	}

	/** A paid order of user 1, paid that many minutes ago. */
	private Order paidAgo(long mealId, int minutes) {
		Order order = order(server, "13800000001", mealId, 1, true);
		synchronized (server.store()) {
			order.setPayTime(LocalDateTime.now().minusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		}
		return order;
	}

	/** Of two rows, the late one's view (red time) drawn again for the one paid an hour ago: not red. */
	private static void lateRowReusedForAnHourOldOrder(PullToRefreshListView lv) {
		// Which row is late depends on the page's ordering, so it is found by its time text; late
		// is 0 or 1.
		int late = "10小时前".equals(text(row(lv, 0), R.id.tv_time_order)) ? 0 : 1;
		View view = row(lv, late);
		TextView time = (TextView) view.findViewById(R.id.tv_time_order);
		assertEquals(Color.RED, time.getCurrentTextColor());
		// The position header count + 1 - late is the other row (late 1 gives header count + 0,
		// which is row 0). It is drawn into the late row's view as convertView, so the adapter
		// must clear the red left there.
		lv.getAdapter().getView(lv.getHeaderViewsCount() + 1 - late, view, lv);
		assertEquals("1小时前", time.getText().toString());
		assertNotEquals(Color.RED, time.getCurrentTextColor());
	}

	@Test
	public void aRecycledLateRowIsNotRedForAnOrderPaidAnHourAgo() throws Exception {
		// Paid 70 minutes ago, which shows as one hour, and 600 minutes ago, which is ten hours
		// and therefore late.
		Order hour = paidAgo(101, 70);
		Order late = paidAgo(102, 600);
		lateRowReusedForAnHourOldOrder(postmanPage(0));
		// Cancelling both moves them off the postman's page and onto the admin's all-orders and
		// stopped-orders pages, where the same reuse check runs.
		synchronized (server.store()) {
			OrderActions.cancel(hour);
			OrderActions.cancel(late);
		}
		login("13800000003");
		OrderAdminActivity activity = Robolectric.buildActivity(OrderAdminActivity.class).setup().get();
		for (int i = 0; i < 2; i++) { // all orders, stopped orders
			PullToRefreshListView lvList = page(activity, i);
			// Exactly the two cancelled orders appear on each of the two pages.
			waitFor(() -> rows(lvList) == 2);
			lateRowReusedForAnHourOldOrder(lvList);
		}
	}

	@Test
	public void statisticsLoadMoreWorksAfterTheFirstLoadFailed() throws Exception {
		login("13800000002");
		// The failed-first-load scenario runs for both statistics screens, each after logging in
		// as that screen's user.
		figuresLoadMoreAfterAFailedLoad(Robolectric.buildActivity(PostmanActivity.class).setup().get());
		login("13800000003");
		figuresLoadMoreAfterAFailedLoad(Robolectric.buildActivity(OrderAdminActivity.class).setup().get());
	}

	@Test
	public void statisticsSignedOutEndEachPullThenLoadMoreAppends() throws Exception {
		PostmanActivity postman = Robolectric.buildActivity(PostmanActivity.class).setup().get();
		figuresSignedOutThenLoadMore(postman, "13800000002");
		User2Utils.account(postman);
		User2Utils.deleteAccount(postman);
		figuresSignedOutThenLoadMore(Robolectric.buildActivity(OrderAdminActivity.class).setup().get(), "13800000003");
	}

	@Test
	public void staffScreensAreRefusedWithoutTheirRole() throws Exception {
		// A paid order exists, so an empty page comes from the role check and not from missing
		// data.
		order(server, "13800000001", 101, 1, true);
		login("13800000001");
		PostmanActivity postmanScreen = Robolectric.buildActivity(PostmanActivity.class).setup().get();
		waitFor(() -> "Forbidden".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(page(postmanScreen, 0)));

		login("13800000002");
		// Clearing the toasts keeps the wait below from matching the Forbidden toast the postman
		// screen already showed.
		ShadowToast.reset();
		OrderAdminActivity adminScreen = Robolectric.buildActivity(OrderAdminActivity.class).setup().get();
		waitFor(() -> "Forbidden".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(page(adminScreen, 0)));
	}
}
