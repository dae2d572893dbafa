package com.fenravia.echengma.base.impl.card;

import static com.fenravia.echengma.base.impl.card.Cards.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.YearMonth;

import android.view.View;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.card.admin.CardOrderAdminActivity;
import com.fenravia.echengma.base.impl.card.admin.CardOrderAllPager;
import com.fenravia.echengma.base.impl.card.admin.CardOrderCalculatePager;
import com.fenravia.echengma.base.impl.card.admin.CardOrderRefundPager;
import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Server;

/** 网卡订单管理: all card orders, the refund list and the month figures, for card admins only. */
@RunWith(RobolectricTestRunner.class)
public class CardOrderAdminActivityTest {
	private Server server;

	@Before
	public void setUp() throws Exception {
		User2Utils.user = null;
		server = Backend.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private static String month(int apart) {
		YearMonth month = YearMonth.now().minusMonths(apart);
		return String.format("%d年%02d月", month.getYear(), month.getMonthValue());
	}

	@Test
	public void cardAdminSeesAllOrdersTheRefundsAndTheMonthFigures() throws Exception {
		signIn("13800000001");
		CardOrder delivered = order(402);
		CardOrder refund = order(402);
		CardOrder unpaid = order(401);
		pay(server, delivered.getId());
		pay(server, refund.getId());
		signIn("13800000006");
		CardOrderAdminActivity admin = Robolectric.buildActivity(CardOrderAdminActivity.class).setup().get();
		PullToRefreshListView all = list(admin.mPagers.get(0).mRootView, CardOrderAllPager.class);
		Backend.waitFor(() -> count(all) == 3);
		assertEquals(unpaid.getId() + "  ￥30.00", text(row(all, 0), R.id.tv_order_total_money));
		assertEquals("已售空,稍后退款", text(row(all, 1), R.id.tv_card_order_errorInfo));
		assertEquals("buyer@example.com", text(row(all, 1), R.id.tv_client_pay_account));
		assertEquals("", text(row(all, 2), R.id.tv_client_pay_account));
		click(all, 2);
		CardOrderShowActivity show = Robolectric.buildActivity(CardOrderShowActivity.class,
				shadowOf(admin).getNextStartedActivity()).setup().get();
		Backend.waitFor(() -> "配送成功".equals(text(show.getWindow().getDecorView(), R.id.tv_card_order_state)));
		assertEquals("账号: A50000001", text(show.getWindow().getDecorView(), R.id.tv_card_order_account));
		assertEquals(View.GONE, show.findViewById(R.id.rl_card_order_bottom).getVisibility());

		tab(admin.mTabPager.mRootView, 1);
		PullToRefreshListView refunds = list(admin.mPagers.get(1).mRootView, CardOrderRefundPager.class);
		Backend.waitFor(() -> count(refunds) == 1);
		assertEquals(refund.getId() + "  ￥50.00", text(row(refunds, 0), R.id.tv_order_total_money));

		tab(admin.mTabPager.mRootView, 2);
		PullToRefreshListView figures = list(admin.mPagers.get(2).mRootView, CardOrderCalculatePager.class);
		Backend.waitFor(() -> count(figures) == 1);
		View now = row(figures, 0);
		assertEquals(month(0), text(now, R.id.tv_card_order_calculate_name));
		assertEquals("总单数:3", text(now, R.id.tv_card_order_calculate_totalAmount));
		assertEquals("总金额:50.0", text(now, R.id.tv_card_order_calculate_totalMoney));
		assertEquals("顺利完成:1", text(now, R.id.tv_card_order_calculate_success));
		assertEquals("异常订单:1", text(now, R.id.tv_card_order_calculate_question));
		assertEquals("尚未完成:1", text(now, R.id.tv_card_order_calculate_notFinish));
		loadMore(figures);
		Backend.waitFor(() -> count(figures) == 2);
		assertEquals(month(1), text(row(figures, 1), R.id.tv_card_order_calculate_name));
		assertEquals("总单数:0", text(row(figures, 1), R.id.tv_card_order_calculate_totalAmount));
	}

	@Test
	public void otherStaffAreRefusedAndTheListPagesTenAtATime() throws Exception {
		signIn("13800000001");
		CardOrder last = null;
		for (int i = 0; i < 12; i++) {
			last = order(401);
		}
		signIn("13800000002");
		CardOrderAdminActivity refused = Robolectric.buildActivity(CardOrderAdminActivity.class).setup().get();
		Backend.waitFor(() -> "Forbidden".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, count(list(refused.mPagers.get(0).mRootView, CardOrderAllPager.class)));

		signIn("13800000006");
		CardOrderAdminActivity admin = Robolectric.buildActivity(CardOrderAdminActivity.class).setup().get();
		PullToRefreshListView all = list(admin.mPagers.get(0).mRootView, CardOrderAllPager.class);
		Backend.waitFor(() -> count(all) == 10);
		assertEquals(last.getId() + "  ￥30.00", text(row(all, 0), R.id.tv_order_total_money));
		loadMore(all);
		Backend.waitFor(() -> count(all) == 12);
		loadMore(all);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
	}
}
