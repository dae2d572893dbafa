/*
 * Tests user 1's food orders under the orders tab against the test server. It covers the paged
 * list, the detail screen with its state header and meal lines, cancelling before and after a
 * postman accepts, a single comment on a completed order, and paying. Orders are set up in the
 * store through OrderFlow.order and OrderActions. myOrders() logs in, opens the list and keeps the
 * MainActivity in main, which show() then uses to catch the detail screen a tap starts, so show()
 * must follow myOrders(). Paying depends on the PayTask test flag, which is reset after every
 * test.
 */
package com.fenravia.echengma.base.impl.orderPager;

import static com.fenravia.echengma.base.impl.order.OrderFlow.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.fenravia.echengma.Backend;
import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.alipay.PayActivity;
import com.fenravia.echengma.base.impl.order.OrderCommentActivity;
import com.fenravia.echengma.base.impl.me.AddressAdminActivity;
import com.fenravia.echengma.base.impl.order.OrderShowActivity;
import com.fenravia.echengma.base.impl.order.UselessOrderComfirmActivity;
import com.fenravia.echengma.domain.Order;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.view.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.OrderActions;

/** The 订单 tab's food order page (my orders), the order detail with cancel and comment, and paying. */
public class OrderListTest extends Backend {
	private MainActivity main;

	@After
	public void unpay() {
		// Without this reset, a test that paid would leave the following tests paying
		// successfully.
		PayTask.setPaidForTest(false);
	}

	/** Logged in as user 1: 订单 tab, 外卖 page, its first rows loaded. */
	private PullToRefreshListView myOrders() throws Exception {
		login("13800000001");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView lvList = orders(main, 1);
		waitFor(() -> rows(lvList) > 0);
		return lvList;
	}

	/** Row i of my orders opened in OrderShowActivity, loaded. */
	private OrderShowActivity show(PullToRefreshListView myOrders, int i) throws Exception {
		tap(myOrders, i);
		OrderShowActivity show = next(main, OrderShowActivity.class);
		ListView lines = (ListView) show.findViewById(R.id.lv_list_base_with_refresh);
		waitFor(() -> rows(lines) > 0);
		return show;
	}

	private static View header(OrderShowActivity show) {
		ListView lines = (ListView) show.findViewById(R.id.lv_list_base_with_refresh);
		// getView at the last header position (header count - 1) draws the header holding the
		// order's state and address, fresh, with no view to reuse.
		return lines.getAdapter().getView(lines.getHeaderViewsCount() - 1, null, lines);
	}

	@Test
	public void myOrdersAreListedNewestFirstWithLoadMore() throws Exception {
		// User 1 ends up with 12 orders: 10 unpaid, one paid order of meal 103 and one unpaid
		// order of meal 201 ×2. The other user's order is left out, so the list stops at 12.
		for (int i = 0; i < 10; i++) {
			order(server, "13800000001", 101, 1, false);
		}
		order(server, "13800000009", 101, 1, false);
		order(server, "13800000001", 103, 1, true);
		order(server, "13800000001", 201, 2, false);
		PullToRefreshListView lvList = myOrders();
		assertEquals(10, rows(lvList));
		// Newest first: row 0 is the unpaid two-meal order, so it offers pay, while row 1 is the
		// paid order and hides pay.
		View newest = row(lvList, 0);
		assertEquals("兰州拉面", text(newest, R.id.tv_header_name));
		assertEquals("牛肉拉面×2", text(newest, R.id.tv_order_info));
		assertEquals("￥24.0", text(newest, R.id.tv_order_total_cost));
		assertEquals(View.VISIBLE, newest.findViewById(R.id.btn_pay).getVisibility());
		assertEquals(View.GONE, row(lvList, 1).findViewById(R.id.btn_pay).getVisibility());

		// Load-more brings the last 2 of the 12, and the next one finds nothing.
		loadMore(lvList);
		waitFor(() -> rows(lvList) == 12);
		loadMore(lvList);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRowOpensTheOrderWithItsStateLinesTotalAndAddress() throws Exception {
		// Two of meal 101, at 15.0 each, make the 30.0 total.
		order(server, "13800000001", 101, 2, true);
		OrderShowActivity show = show(myOrders(), 0);
		View header = header(show);
		assertEquals("订单已提交，等待处理...", text(header, R.id.tv_order_state));
		assertEquals("李四  13800000001  12-305", text(header, R.id.tv_order_address));
		ListView lines = (ListView) show.findViewById(R.id.lv_list_base_with_refresh);
		// The lines list has one row per meal plus a closing total row, so 2 rows for this
		// single-meal order.
		assertEquals(2, rows(lines));
		assertEquals("黄焖鸡米饭", text(row(lines, 0), R.id.tv_order_name));
		assertEquals("2", text(row(lines, 0), R.id.tv_order_amount));
		assertEquals("30.00", text(row(lines, 0), R.id.tv_order_cost));
		assertEquals("总金额: ￥30.0", text(row(lines, 1), R.id.tv_order_name));
		assertEquals(View.VISIBLE, show.findViewById(R.id.btn_order_cancel).getVisibility());
		pullSignedOut(show);
	}

	@Test
	public void cancelWorksBeforeAPostmanAcceptsAndIsRefusedAfter() throws Exception {
		Order unpaid = order(server, "13800000001", 101, 1, false);
		Order paid = order(server, "13800000001", 102, 1, true);
		PullToRefreshListView myOrders = myOrders();
		// Rows run newest first, so row 1 is the older unpaid order and row 0 the paid one.
		OrderShowActivity first = show(myOrders, 1);
		first.findViewById(R.id.btn_order_cancel).performClick();
		confirmDialog();
		waitFor(first::isFinishing);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());

		OrderShowActivity second = show(myOrders, 0);
		synchronized (server.store()) {
			assertEquals(Integer.valueOf(GlobalConstants.orderCancelNoPay), unpaid.getStateAndStep().getStepNow());
			assertEquals("用户取消订单(未付款)", unpaid.getStateAndStep().getReasonOfStop());
			// A postman accepts the paid order while its detail screen is open, so the cancel
			// below reaches a server that refuses it.
			OrderActions.accept(paid, server.store().user("13800000002"));
		}
		second.findViewById(R.id.btn_order_cancel).performClick();
		confirmDialog();
		waitFor(() -> "已接单,取消失败,请联系送订单同学".equals(ShadowToast.getTextOfLatestToast()));
		// The refused cancel hides the cancel button and leaves the order running.
		assertEquals(View.GONE, second.findViewById(R.id.btn_order_cancel).getVisibility());
		assertFalse(paid.getStateAndStep().getStop());
	}

	@Test
	public void aCompletedOrderTakesOneComment() throws Exception {
		Order done = order(server, "13800000001", 101, 1, true);
		// The order is taken and completed directly in the store, so the detail screen opens at
		// the completed state.
		synchronized (server.store()) {
			OrderActions.accept(done, server.store().user("13800000002"));
			OrderActions.success(done);
		}
		OrderShowActivity show = show(myOrders(), 0);
		assertEquals("已完成", text(header(show), R.id.tv_order_state));
		show.findViewById(R.id.btn_order_comment).performClick();
		OrderCommentActivity comment = next(show, OrderCommentActivity.class);
		// An empty comment is rejected on the screen before anything is sent.
		comment.findViewById(R.id.btn_express_comment_send).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		type(comment, R.id.et_express_comment, "很好吃");
		comment.findViewById(R.id.btn_express_comment_send).performClick();
		waitFor(comment::isFinishing);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

		show.findViewById(R.id.btn_order_comment).performClick();
		OrderCommentActivity again = next(show, OrderCommentActivity.class);
		type(again, R.id.et_express_comment, "再来一次");
		again.findViewById(R.id.btn_express_comment_send).performClick();
		waitFor(again::isFinishing);
		assertEquals("你已经评论过！", ShadowToast.getTextOfLatestToast());
		synchronized (server.store()) {
			// Order comments are stored under the seller:1 key, and only the first of the two
			// sends was kept.
			assertEquals(1, server.store().comments.get("seller:1").size());
			assertEquals("很好吃", server.store().comments.get("seller:1").get(0).getContent());
			assertEquals(Integer.valueOf(GlobalConstants.orderCommented), done.getStateAndStep().getStepNow());
		}
	}

	@Test
	public void headerTapsOpenNothingAndOrdersChosenAgainKeepOneReceiver() throws Exception {
		order(server, "13800000001", 101, 1, false);
		myOrders();
		edgeTapsAndOneReceiver(main, 1, 1, OrderListPager.ACTION_NAME);
	}

	@Test
	public void payIsUnpaidUntilTheBillingSaysPaid() throws Exception {
		// Meal 101 ×2 gives the pay screen's total of 30.00.
		order(server, "13800000001", 101, 2, false);
		PullToRefreshListView myOrders = myOrders();
		row(myOrders, 0).findViewById(R.id.btn_pay).performClick();
		PayActivity pay = next(main, PayActivity.class);
		assertEquals("黄焖鸡米饭×2", text(pay, R.id.tv_pay_name));
		assertEquals("合计: ¥30.00", text(pay, R.id.tv_pay_total));
		// With the test flag false the billing reports the order unpaid, and the screen stays open
		// showing the failure text.
		pay.findViewById(R.id.btn_pay_submit).performClick();
		waitFor(() -> "支付失败，订单未支付".equals(text(pay, R.id.tv_pay_result)));

		PayTask.setPaidForTest(true);
		pay.findViewById(R.id.btn_pay_submit).performClick();
		waitFor(pay::isFinishing);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theOldConfirmScreenShowsTheAddressAddedFromIt() throws Exception {
		// User 2 has no address yet, so the button shows its add-address prompt.
		login("13800000002");
		ActivityController<UselessOrderComfirmActivity> confirm = Robolectric.buildActivity(UselessOrderComfirmActivity.class).setup();
		TextView btnAddress = (TextView) confirm.get().findViewById(R.id.btn_express_address_text);
		assertEquals("点击此处添加地址  >", btnAddress.getText().toString());
		btnAddress.performClick();
		// The confirm screen is paused while the address screen is in front and resumed after that
		// screen closes, as a real switch would do, and the new address is read only after the
		// resume.
		confirm.pause();
		AddressAdminActivity address = next(confirm.get(), AddressAdminActivity.class);
		type(address, R.id.et_address_name, "张三");
		type(address, R.id.et_address_building, "05");
		type(address, R.id.et_address_room, "201");
		address.findViewById(R.id.btn_expressCheck_post).performClick();
		waitFor(address::isFinishing);
		confirm.resume();
		assertEquals("收件人:张三  13800000002  05-201  >", btnAddress.getText().toString());
	}
}
