/*
 * Robolectric tests that drive a seller screen against the test server. Meals are added through
 * the add buttons of the meal list, and the cart list opened from the cart button changes the
 * counts. After each step the total text is read back. The meal detail screen and the order
 * confirmation screen are started from that seller screen's data. Their effect shows up in the
 * same seller screen's total or in the server's store. Tests edit the store only under its lock,
 * and placing an order needs login() to run before the confirm button is clicked.
 */
package com.fenravia.echengma.base.impl.seller;

import static com.fenravia.echengma.base.impl.order.OrderFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.R;
import com.fenravia.echengma.alipay.PayActivity;
import com.fenravia.echengma.base.impl.me.AddressAdminActivity;
import com.fenravia.echengma.domain.Meal;
import com.fenravia.echengma.domain.Order;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.view.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The cart of a seller screen, the meal detail that adds to it, and the order confirmation that places the order. */
public class CartTest extends Backend {

	/** The seller's screen with its first category's meals shown. */
	private SellerDetailActivity seller(int i) throws Exception {
		// Meals arrive from the server after the screen opens, so the wait keeps add() from
		// clicking a row that is not there yet.
		SellerDetailActivity activity = openSeller(i);
		ListView meals = (ListView) activity.findViewById(R.id.lv_list_meal);
		waitFor(() -> rows(meals) > 0);
		return activity;
	}

	/**
	 * meal is the row index in the meal list of the category now shown; each click puts one more
	 * of that meal in the cart.
	 */
	private static void add(SellerDetailActivity activity, int meal) {
		row((ListView) activity.findViewById(R.id.lv_list_meal), meal).findViewById(R.id.btn_meal_add).performClick();
	}

	/**
	 * The cart total as shown, with the ￥ sign and two decimals, e.g. ￥48.00.
	 */
	private static String total(SellerDetailActivity activity) {
		return text(activity, R.id.tv_order_total_money);
	}

	@Test
	public void cartAddsAndRemovesMealsAndKeepsTheTotal() throws Exception {
		SellerDetailActivity activity = seller(0);
		add(activity, 0);
		add(activity, 0);
		add(activity, 1);
		// Two 黄焖鸡米饭 at 15 and one 黄焖排骨饭 at 18, the prices the other tests show: 2 × 15 + 18 = 48.
		assertEquals("￥48.00", total(activity));

		// The cart button shows the cart list with one row per distinct meal, so three adds of two
		// meals give two rows.
		activity.findViewById(R.id.shopping_cart).performClick();
		ListView cart = (ListView) activity.findViewById(R.id.lv_list_cart);
		assertEquals(View.VISIBLE, cart.getVisibility());
		assertEquals(2, rows(cart));
		assertEquals("黄焖鸡米饭", text(row(cart, 0), R.id.tv_name));
		assertEquals("2", text(row(cart, 0), R.id.tv_count));
		// One 黄焖鸡米饭 less gives 15 + 18 = 33.
		row(cart, 0).findViewById(R.id.btn_sub_meal).performClick();
		assertEquals("1", text(row(cart, 0), R.id.tv_count));
		assertEquals("￥33.00", total(activity));
		// At count 1 a further subtract drops the row itself, and 黄焖排骨饭 moves up to row 0.
		row(cart, 0).findViewById(R.id.btn_sub_meal).performClick();
		assertEquals(1, rows(cart));
		assertEquals("黄焖排骨饭", text(row(cart, 0), R.id.tv_name));
		// The cart row's add button counts up like the meal list's: 2 × 18 = 36.
		row(cart, 0).findViewById(R.id.btn_add_meal).performClick();
		assertEquals("2", text(row(cart, 0), R.id.tv_count));
		assertEquals("￥36.00", total(activity));
	}

	@Test
	public void mealDetailShowsTheMealRefreshesItAndAddsItToTheSellersCart() throws Exception {
		SellerDetailActivity activity = seller(0);
		ListView meals = (ListView) activity.findViewById(R.id.lv_list_meal);
		// With header views, ListView wraps its adapter so that positions count the headers; the
		// first meal is the item just after them.
		Meal meal = (Meal) meals.getAdapter().getItem(meals.getHeaderViewsCount());
		Intent intent = new Intent(activity, OrderItemDetailActivity.class).putExtra("meal", meal);
		OrderItemDetailActivity detail = Robolectric.buildActivity(OrderItemDetailActivity.class, intent).setup().get();
		PullToRefreshListView lvList = (PullToRefreshListView) detail.findViewById(R.id.lv_list_item_refresh);
		// The detail list has three rows: name, price and instruction, the last empty while the
		// meal has no instruction.
		assertEquals(3, rows(lvList));
		assertEquals("名称: 黄焖鸡米饭", text(row(lvList, 0), R.id.tv_order_name));
		assertEquals("价格: ￥15.0", text(row(lvList, 1), R.id.tv_order_name));
		assertEquals("", text(row(lvList, 2), R.id.tv_order_name));

		// The meal shown is the first meal of the first menu stored under 1, the seller that
		// seller(0) opens; its new price and instruction reach the screen only through the refresh
		// below.
		synchronized (server.store()) {
			Meal stored = server.store().menus.get(1L).get(0).getMeals().get(0);
			stored.setMoney(16.0);
			stored.setInstruction("微辣, 配米饭");
		}
		pullToRefresh(lvList);
		// The refreshed meal comes back asynchronously, so the test waits for the new price before
		// reading the instruction row.
		waitFor(() -> "价格: ￥16.0".equals(text(row(lvList, 1), R.id.tv_order_name)));
		assertEquals("说明: 微辣, 配米饭", text(row(lvList, 2), R.id.tv_order_name));
		// The detail screen adds to the cart of the seller screen already open, at the refreshed
		// price: ￥16.00 rather than ￥15.00, since that cart was still empty.
		detail.findViewById(R.id.btn_add_to_cart).performClick();
		assertEquals("￥16.00", total(activity));

		// Built without an intent, this screen has no meal: a pull to refresh only returns the
		// header to its idle label, and adding to the cart leaves the total at ￥16.00.
		OrderItemDetailActivity none = Robolectric.buildActivity(OrderItemDetailActivity.class).setup().get();
		PullToRefreshListView empty = (PullToRefreshListView) none.findViewById(R.id.lv_list_item_refresh);
		pullToRefresh(empty);
		assertEquals("下拉刷新", text(empty, R.id.tv_header_title));
		none.findViewById(R.id.btn_add_to_cart).performClick();
		assertEquals("￥16.00", total(activity));
	}

	/**
	 * The de-rDE qualifier runs the test in a locale whose decimal separator is a comma; the
	 * totals must still read with a point.
	 */
	@Test
	@Config(qualifiers = "de-rDE")
	public void aCommaLocaleKeepsTheTotal() throws Exception {
		SellerDetailActivity activity = seller(0);
		add(activity, 0);
		add(activity, 1);
		assertEquals("￥33.00", total(activity));
		activity.findViewById(R.id.shopping_cart).performClick();
		row((ListView) activity.findViewById(R.id.lv_list_cart), 0).findViewById(R.id.btn_sub_meal).performClick();
		// Subtracting the first cart row's 黄焖鸡米饭 leaves 33 − 15 = 18.
		assertEquals("￥18.00", total(activity));
	}

	@Test
	public void confirmIsRefusedWithoutLoginWithAnEmptyCartAndForARestingSeller() throws Exception {
		SellerDetailActivity activity = seller(0);
		add(activity, 0);
		// Without login the confirm button is refused with a toast even though the cart holds a
		// meal.
		activity.findViewById(R.id.btn_comfirm_order).performClick();
		assertEquals("你尚未登录", ShadowToast.getTextOfLatestToast());

		// Login is checked when the button is clicked, so logging in after the screen opened is
		// enough for the next click.
		login("13800000001");
		activity.findViewById(R.id.shopping_cart).performClick();
		// Subtracting the only meal empties the cart, which is then refused before any screen
		// starts.
		row((ListView) activity.findViewById(R.id.lv_list_cart), 0).findViewById(R.id.btn_sub_meal).performClick();
		activity.findViewById(R.id.btn_comfirm_order).performClick();
		assertEquals("购物车暂无商品", ShadowToast.getTextOfLatestToast());
		assertNull(started(activity));

		// seller(2) opens a seller not open for business; the click is refused for that alone,
		// with a meal in the cart and a logged-in user.
		SellerDetailActivity resting = seller(2);
		add(resting, 0);
		resting.findViewById(R.id.btn_comfirm_order).performClick();
		assertEquals("该店铺暂不在营业状态", ShadowToast.getTextOfLatestToast());
		assertNull(started(resting));
	}

	@Test
	public void confirmShowsTheLinesAndPlacesTheOrderThenOpensPay() throws Exception {
		login("13800000001");
		SellerDetailActivity activity = seller(0);
		add(activity, 0);
		add(activity, 0);
		// Switching to the second category and waiting for its meals lets the cart hold meals of
		// two categories; that category's first meal is 可乐.
		tap((ListView) activity.findViewById(R.id.lv_list_category), 1);
		ListView meals = (ListView) activity.findViewById(R.id.lv_list_meal);
		waitFor(() -> rows(meals) > 0);
		add(activity, 0);
		activity.findViewById(R.id.btn_comfirm_order).performClick();
		OrderComfirmActivity confirm = next(activity, OrderComfirmActivity.class);

		ListView lines = (ListView) confirm.findViewById(R.id.lv_list_order_comfirm);
		assertEquals(2, rows(lines));
		assertEquals("黄焖鸡米饭", text(row(lines, 0), R.id.tv_order_name));
		// The total 33.00 is 2 × 15 for 黄焖鸡米饭 plus 3 for the one 可乐.
		assertEquals("单价：15.00", text(row(lines, 0), R.id.tv_order_cost));
		assertEquals("2份", text(row(lines, 0), R.id.tv_order_amount));
		assertEquals("可乐", text(row(lines, 1), R.id.tv_order_name));
		assertEquals("总金额:￥33.00", text(confirm, R.id.tv_order_comfirm_totalMoney));
		// The address line is filled from the logged-in user's stored address, with the name,
		// phone and address on one line.
		assertEquals("收件人:李四  13800000001  12-305  >", text(confirm, R.id.btn_order_address_text));

		type(confirm, R.id.ed_order_remark, "少辣");
		confirm.findViewById(R.id.btn_orderComfirm_post).performClick();
		// Posting is asynchronous; the confirm screen finishes once the server has taken the
		// order, and PayActivity is the next screen.
		waitFor(confirm::isFinishing);
		PayActivity pay = next(confirm, PayActivity.class);
		assertEquals("黄焖鸡米饭×2 可乐×1", text(pay, R.id.tv_pay_name));
		assertEquals("合计: ¥33.00", text(pay, R.id.tv_pay_total));
		synchronized (server.store()) {
			Order order = server.store().orders.get(0);
			assertEquals("13800000001", order.getBuyer().getTelphone());
			assertEquals("少辣", order.getRemark());
			assertEquals(Integer.valueOf(GlobalConstants.orderSubmit), order.getStateAndStep().getStepNow());
			assertFalse(order.getPaid());
		}
	}

	@Test
	public void confirmAsksForAnAddressWhenThereIsNone() throws Exception {
		login("13800000002");
		SellerDetailActivity activity = seller(0);
		add(activity, 0);
		activity.findViewById(R.id.btn_comfirm_order).performClick();
		// The confirm screen is built from the intent the seller screen started, and the
		// controller is kept so the screen can be destroyed at the end.
		ActivityController<OrderComfirmActivity> screen = Robolectric.buildActivity(OrderComfirmActivity.class, started(activity)).setup();
		OrderComfirmActivity confirm = screen.get();
		assertEquals("点击此处添加地址  >", text(confirm, R.id.btn_order_address_text));
		confirm.findViewById(R.id.btn_orderComfirm_post).performClick();
		// Without an address the post is refused with a toast, and tapping the address line opens
		// the address screen instead.
		assertEquals("请添加地址", ShadowToast.getTextOfLatestToast());
		confirm.findViewById(R.id.btn_order_address_text).performClick();
		assertEquals(AddressAdminActivity.class.getName(), started(confirm).getComponent().getClassName());
		// Destroying the screen must unregister its receiver for OrderComfirmActivity.ACTION_NAME;
		// a receiver left registered fails the check below.
		screen.destroy();
		assertFalse(shadowOf(confirm.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(r -> r.intentFilter.hasAction(OrderComfirmActivity.ACTION_NAME)));
	}

	@Test
	public void confirmSaysTheSellerRestsWhenItClosedMeanwhile() throws Exception {
		login("13800000001");
		SellerDetailActivity activity = seller(0);
		add(activity, 0);
		activity.findViewById(R.id.btn_comfirm_order).performClick();
		OrderComfirmActivity confirm = next(activity, OrderComfirmActivity.class);
		// The seller closes after the confirm screen opened, so only the server's answer to the
		// post can refuse the order.
		synchronized (server.store()) {
			server.store().seller(1).setState(GlobalConstants.sellerStateClose);
		}
		confirm.findViewById(R.id.btn_orderComfirm_post).performClick();
		waitFor(() -> "订单失败，商家休息中...".equals(ShadowToast.getTextOfLatestToast()));
		// A refused post leaves the confirm screen open and stores no order.
		assertFalse(confirm.isFinishing());
		synchronized (server.store()) {
			assertTrue(server.store().orders.isEmpty());
		}
	}
}
