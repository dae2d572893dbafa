package com.fenravia.echengma.base.impl.card;

import static com.fenravia.echengma.base.impl.card.Cards.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.SmartServicePager;
import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.fragment.ContentFragment;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Server;

/** 订单 tab, 网卡 page: my card orders, one order's state and card, cancel and comment. */
@RunWith(RobolectricTestRunner.class)
public class CardOrderShowActivityTest {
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

	private CardOrderShowActivity show(CardOrder order, String state) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardOrderShowActivity.class)
				.putExtra("cardOrderId", "" + order.getId()).putExtra("hideBottom", false);
		CardOrderShowActivity show = Robolectric.buildActivity(CardOrderShowActivity.class, intent).setup().get();
		Backend.waitFor(() -> state.equals(text(show.getWindow().getDecorView(), R.id.tv_card_order_state)));
		return show;
	}

	private CardOrderCommentActivity comment(CardOrder order, String content) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardOrderCommentActivity.class).putExtra("cardOrder", order);
		CardOrderCommentActivity activity = Robolectric.buildActivity(CardOrderCommentActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.et_card_order_comment)).setText(content);
		activity.findViewById(R.id.btn_card_order_comment_send).performClick();
		return activity;
	}

	@Test
	public void myCardOrdersShowTheCardOncePaidAndTakeAComment() throws Exception {
		signIn("13800000001");
		order(402);
		CardOrder paid = order(401);
		pay(server, paid.getId());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ContentFragment content = main.getContentFragment();
		content.rgGroup.check(R.id.rb_smart);
		View orderTab = ((SmartServicePager) content.mPagers.get(1)).mOrderPager.mRootView;
		tab(orderTab, 2);
		PullToRefreshListView lv = list(orderTab, CardOrderListPager.class);
		Backend.waitFor(() -> count(lv) == 2);
		assertEquals("校园网卡 30元/月", text(row(lv, 0), R.id.tv_card_order_info));
		assertEquals("￥30.00", text(row(lv, 0), R.id.tv_order_total_money));
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.btn_pay).getVisibility());
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.btn_pay).getVisibility());

		click(lv, 0);
		CardOrderShowActivity show = Robolectric.buildActivity(CardOrderShowActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		Backend.waitFor(() -> "配送成功".equals(text(show.getWindow().getDecorView(), R.id.tv_card_order_state)));
		View screen = show.getWindow().getDecorView();
		assertEquals("账号: A30000001", text(screen, R.id.tv_card_order_account));
		assertEquals("密码: 300001", text(screen, R.id.tv_card_order_password));
		assertEquals("李四  13800000001  12-305", text(screen, R.id.tv_card_order_address));
		assertEquals("服务电话:10010  13800000006", text(screen, R.id.tv_card_order_servicePhone));
		assertEquals(View.GONE, show.findViewById(R.id.btn_card_order_cancel).getVisibility());

		show.findViewById(R.id.btn_card_order_comment).performClick();
		Intent next = shadowOf(show).getNextStartedActivity();
		CardOrderCommentActivity comment = Robolectric.buildActivity(CardOrderCommentActivity.class, next).setup().get();
		((EditText) comment.findViewById(R.id.et_card_order_comment)).setText("很快,好用");
		comment.findViewById(R.id.btn_card_order_comment_send).performClick();
		Backend.waitFor(() -> comment.isFinishing());
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals("很快,好用", server.store().comments.get("cardOrder").get(0).getContent());

		CardOrderShowActivity again = show(paid, "评论成功");
		assertEquals(View.GONE, again.findViewById(R.id.btn_card_order_comment).getVisibility());
	}

	@Test
	public void anUnpaidOrderCancelsAndOnePaidMeanwhileDoesNot() throws Exception {
		signIn("13800000001");
		CardOrderShowActivity show = show(order(401), "订单已提交，等待处理...");
		assertEquals("账号:", text(show.getWindow().getDecorView(), R.id.tv_card_order_account));
		show.findViewById(R.id.btn_card_order_comment).performClick();
		assertEquals("订单尚未完成,尚不能评论", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, show.findViewById(R.id.btn_card_order_cancel).getVisibility());
		show.findViewById(R.id.btn_card_order_cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		Backend.waitFor(() -> show.isFinishing());
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertEquals("#1/订单已提交@#0/用户取消订单(未付款)@", server.store().cardOrders.get(0).getStateAndStep().getSteps());

		CardOrder order = order(401);
		CardOrderShowActivity late = show(order, "订单已提交，等待处理...");
		pay(server, order.getId());
		late.findViewById(R.id.btn_card_order_cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		Backend.waitFor(() -> late.findViewById(R.id.btn_card_order_cancel).getVisibility() == View.GONE);
		assertEquals("已接单,取消失败,请联系送网卡订单同学", ShadowToast.getTextOfLatestToast());
		assertEquals(2, (int) server.store().cardOrders.get(1).getStateAndStep().getStepNow());
	}

	@Test
	public void onlyTheBuyerSeesAndCommentsOnceOnADeliveredOrder() throws Exception {
		signIn("13800000001");
		CardOrder order = order(401);
		CardOrder unpaid = order(401);
		pay(server, order.getId());
		signIn("13800000009");
		show(order, "配送成功");

		signIn("13800000002");
		CardOrderCommentActivity other = comment(order, "差评");
		Backend.waitFor(() -> "Forbidden".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(other.isFinishing());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardOrderShowActivity.class).putExtra("cardOrderId", "" + order.getId());
		ShadowToast.reset();
		CardOrderShowActivity show = Robolectric.buildActivity(CardOrderShowActivity.class, intent).setup().get();
		Backend.waitFor(() -> "Forbidden".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(show.findViewById(R.id.tv_card_order_state));

		signIn("13800000001");
		CardOrderCommentActivity early = comment(unpaid, "好");
		Backend.waitFor(() -> early.isFinishing());
		CardOrderCommentActivity first = comment(order, "好用");
		Backend.waitFor(() -> first.isFinishing());
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		CardOrderCommentActivity again = comment(order, "再评");
		Backend.waitFor(() -> again.isFinishing());
		assertEquals("你已经评论过！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.store().comments.get("cardOrder").size());
	}
}
