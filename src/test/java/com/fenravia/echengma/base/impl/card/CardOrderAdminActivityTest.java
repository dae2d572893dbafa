/*
 * Tests the card order admin screen, whose three pages are all orders, refunds and month figures.
 * Orders are placed and paid as a buyer through Cards; the tests then log in as the card admin and
 * read the pages, and another staff account is shown to be refused. The last tests cover loading
 * more figures after a failed first load, signing out, and the red or grey colour of an order time
 * when a list row is reused.
 */
package com.fenravia.echengma.base.impl.card;

import static com.fenravia.echengma.base.impl.card.Cards.*;
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.Date;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.card.admin.CardOrderAdminActivity;
import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** 网卡订单管理: all card orders, the refund list and the month figures, for card admins only. */
public class CardOrderAdminActivityTest extends Backend {

	/**
	 * Builds the label for the month that lies `apart` months before now: the year, the two-digit
	 * month and the 年/月 characters. With apart 1 in January it gives December of the previous
	 * year, because YearMonth carries the year.
	 */
	private static String month(int apart) {
		YearMonth month = YearMonth.now().minusMonths(apart);
		return String.format("%d年%02d月", month.getYear(), month.getMonthValue());
	}

	@Test
	public void cardAdminSeesAllOrdersTheRefundsAndTheMonthFigures() throws Exception {
		login("13800000001");
		// Two orders of one type and one of another; both of the first type are paid, and because
		// that type has one card, the second paid order becomes a refund while the first is
		// delivered.
		CardOrder delivered = order(402);
		CardOrder refund = order(402);
		CardOrder unpaid = order(401);
		pay(server, delivered.getId());
		pay(server, refund.getId());
		login("13800000006");
		CardOrderAdminActivity admin = Robolectric.buildActivity(CardOrderAdminActivity.class).setup().get();
		// Rows are newest first, so row 0 is the unpaid order, row 1 the refund and row 2 the
		// delivered order.
		PullToRefreshListView all = page(admin, 0);
		waitFor(() -> rows(all) == 3);
		assertEquals(unpaid.getId() + "  ￥30.00", text(row(all, 0), R.id.tv_order_total_money));
		assertEquals("已售空,稍后退款", text(row(all, 1), R.id.tv_card_order_errorInfo));
		assertEquals("buyer@example.com", text(row(all, 1), R.id.tv_client_pay_account));
		assertEquals("", text(row(all, 2), R.id.tv_client_pay_account));
		// The admin sees the delivered order's card account but not the bottom bar of actions.
		tap(all, 2);
		CardOrderShowActivity show = next(admin, CardOrderShowActivity.class);
		waitFor(() -> "配送成功".equals(text(show, R.id.tv_card_order_state)));
		assertEquals("账号: A50000001", text(show, R.id.tv_card_order_account));
		assertEquals(View.GONE, show.findViewById(R.id.rl_card_order_bottom).getVisibility());

		PullToRefreshListView refunds = page(admin, 1);
		waitFor(() -> rows(refunds) == 1);
		assertEquals(refund.getId() + "  ￥50.00", text(row(refunds, 0), R.id.tv_order_total_money));

		// The current month counts all three orders, but only the delivered order's 50 goes into
		// the money total, with one order each finished, in error and unfinished.
		PullToRefreshListView figures = page(admin, 2);
		waitFor(() -> rows(figures) == 1);
		View now = row(figures, 0);
		assertEquals(month(0), text(now, R.id.tv_card_order_calculate_name));
		assertEquals("总单数:3", text(now, R.id.tv_card_order_calculate_totalAmount));
		assertEquals("总金额:50.0", text(now, R.id.tv_card_order_calculate_totalMoney));
		assertEquals("顺利完成:1", text(now, R.id.tv_card_order_calculate_success));
		assertEquals("异常订单:1", text(now, R.id.tv_card_order_calculate_question));
		assertEquals("尚未完成:1", text(now, R.id.tv_card_order_calculate_notFinish));
		// Loading more appends the previous month, which has no orders here.
		loadMore(figures);
		waitFor(() -> rows(figures) == 2);
		assertEquals(month(1), text(row(figures, 1), R.id.tv_card_order_calculate_name));
		assertEquals("总单数:0", text(row(figures, 1), R.id.tv_card_order_calculate_totalAmount));
	}

	@Test
	public void otherStaffAreRefusedAndTheListPagesTenAtATime() throws Exception {
		// Twelve unpaid orders, so the all-orders page needs two loads of ten; the last one placed
		// is the newest and heads the list.
		login("13800000001");
		CardOrder last = null;
		for (int i = 0; i < 12; i++) {
			last = order(401);
		}
		login("13800000002");
		// Another staff account gets a Forbidden toast and an empty list.
		CardOrderAdminActivity refused = Robolectric.buildActivity(CardOrderAdminActivity.class).setup().get();
		waitFor(() -> "Forbidden".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(page(refused, 0)));

		login("13800000006");
		CardOrderAdminActivity admin = Robolectric.buildActivity(CardOrderAdminActivity.class).setup().get();
		PullToRefreshListView all = page(admin, 0);
		waitFor(() -> rows(all) == 10);
		assertEquals(last.getId() + "  ￥30.00", text(row(all, 0), R.id.tv_order_total_money));
		loadMore(all);
		waitFor(() -> rows(all) == 12);
		// A third load finds nothing left and says so with a toast.
		loadMore(all);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theFiguresLoadMoreAfterAFailedFirstLoadAndEndWhenSignedOut() throws Exception {
		login("13800000006");
		CardOrderAdminActivity admin = Robolectric.buildActivity(CardOrderAdminActivity.class).setup().get();
		// Row 0 is last month, which shows that the failed first load added no current-month row
		// and that loading more continued from the next month.
		PullToRefreshListView figures = figuresLoadMoreAfterAFailedLoad(admin);
		assertEquals(month(1), text(row(figures, 0), R.id.tv_card_order_calculate_name));

		// After signing out, each load-more only shows the 尚未登录 toast; the toast is reset before
		// each pass so the second pass proves a new toast.
		User2Utils.account(admin);
		User2Utils.deleteAccount(admin);
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			loadMore(figures);
			assertEquals("尚未登录", ShadowToast.getTextOfLatestToast());
		}
		// A pull while signed out must still end the refresh and put the header back to its idle
		// 下拉刷新 text.
		pullToRefresh(figures);
		assertEquals("下拉刷新", text(figures, R.id.tv_header_title));
	}

	@Test
	public void aRecycledLateRowIsGreyForARefundPaidUnderTwoHoursAgo() throws Exception {
		login("13800000001");
		// Three paid orders of the one-card type, so one is delivered and two are refunds; the
		// second and third stored orders then get pay times 190 and 70 minutes ago.
		long[] ids = { order(402).getId(), order(402).getId(), order(402).getId() };
		for (long id : ids) {
			pay(server, id);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		synchronized (server.store()) {
			server.store().cardOrders.get(1).setPayTime(format.format(new Date(System.currentTimeMillis() - 190 * 60000L)));
			server.store().cardOrders.get(2).setPayTime(format.format(new Date(System.currentTimeMillis() - 70 * 60000L)));
		}
		login("13800000006");
		CardOrderAdminActivity admin = Robolectric.buildActivity(CardOrderAdminActivity.class).setup().get();
		for (int tab = 0; tab < 2; tab++) {
			PullToRefreshListView lv = page(admin, tab);
			// On both tabs row 1 is the order paid 190 minutes ago, so its time is red.
			waitFor(() -> rows(lv) > 1);
			View late = row(lv, 1);
			TextView time = (TextView) late.findViewById(R.id.tv_time_order);
			assertEquals(Color.RED, time.getCurrentTextColor());
			// Row 0, paid 70 minutes ago, is drawn into row 1's view; the text becomes 1小时前 and
			// the colour must reset to half-transparent black instead of staying red.
			lv.getAdapter().getView(lv.getHeaderViewsCount(), late, lv);
			assertEquals("1小时前", time.getText().toString());
			assertEquals(Color.argb(127, 0, 0, 0), time.getCurrentTextColor());
		}
	}
}
