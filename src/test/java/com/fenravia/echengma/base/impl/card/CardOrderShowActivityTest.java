/*
 * Tests a buyer's card orders: the list on the main screen's order tab, one order's detail screen,
 * cancelling and commenting. Orders come from Cards.order, and Cards.pay marks them paid in the
 * store. Screens are built from intents carrying either the order id as a string or the whole
 * order. Access rules are checked by switching the login between accounts, and results are read
 * from toasts and from the server store.
 */
package com.fenravia.echengma.base.impl.card;

import static com.fenravia.echengma.base.impl.card.Cards.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.view.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 订单 tab, 网卡 page: my card orders, one order's state and card, cancel and comment. */
public class CardOrderShowActivityTest extends Backend {

	/**
	 * Opens the detail screen for the order id, passed as a string, with the bottom bar allowed,
	 * and waits until the state text equals the expected one, so callers get a loaded screen.
	 */
	private CardOrderShowActivity show(CardOrder order, String state) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardOrderShowActivity.class)
				.putExtra("cardOrderId", "" + order.getId()).putExtra("hideBottom", false);
		CardOrderShowActivity show = Robolectric.buildActivity(CardOrderShowActivity.class, intent).setup().get();
		waitFor(() -> state.equals(text(show, R.id.tv_card_order_state)));
		return show;
	}

	/**
	 * Builds the comment screen from the whole order and sends the text; the post may still be
	 * running, so callers wait on the result.
	 */
	private CardOrderCommentActivity comment(CardOrder order, String content) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardOrderCommentActivity.class).putExtra("cardOrder", order);
		return send(Robolectric.buildActivity(CardOrderCommentActivity.class, intent).setup().get(), content);
	}

	private static CardOrderCommentActivity send(CardOrderCommentActivity comment, String content) {
		type(comment, R.id.et_card_order_comment, content);
		comment.findViewById(R.id.btn_card_order_comment_send).performClick();
		return comment;
	}

	@Test
	public void myCardOrdersShowTheCardOncePaidAndTakeAComment() throws Exception {
		login("13800000001");
		// One unpaid order and one paid order; the list is newest first, so the paid order is row
		// 0 with no pay button and the unpaid order keeps its button.
		order(402);
		CardOrder paid = order(401);
		pay(server, paid.getId());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView lv = orders(main, 2);
		waitFor(() -> rows(lv) == 2);
		assertEquals("校园网卡 30元/月", text(row(lv, 0), R.id.tv_card_order_info));
		assertEquals("￥30.00", text(row(lv, 0), R.id.tv_order_total_money));
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.btn_pay).getVisibility());
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.btn_pay).getVisibility());

		// Paid means delivered here, so the detail shows the card's account and password and no
		// cancel button.
		tap(lv, 0);
		CardOrderShowActivity show = next(main, CardOrderShowActivity.class);
		waitFor(() -> "配送成功".equals(text(show, R.id.tv_card_order_state)));
		assertEquals("账号: A30000001", text(show, R.id.tv_card_order_account));
		assertEquals("密码: 300001", text(show, R.id.tv_card_order_password));
		assertEquals("李四  13800000001  12-305", text(show, R.id.tv_card_order_address));
		assertEquals("服务电话:10010  13800000006", text(show, R.id.tv_card_order_servicePhone));
		assertEquals(View.GONE, show.findViewById(R.id.btn_card_order_cancel).getVisibility());

		// The comment is sent from the detail screen; success closes the comment screen and stores
		// the text under the cardOrder kind.
		show.findViewById(R.id.btn_card_order_comment).performClick();
		CardOrderCommentActivity comment = send(next(show, CardOrderCommentActivity.class), "很快,好用");
		waitFor(comment::isFinishing);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals("很快,好用", server.store().comments.get("cardOrder").get(0).getContent());

		// When reopened, the state reads 评论成功 and the comment button is hidden, so a second
		// comment cannot start from here.
		CardOrderShowActivity again = show(paid, "评论成功");
		assertEquals(View.GONE, again.findViewById(R.id.btn_card_order_comment).getVisibility());
	}

	@Test
	public void anUnpaidOrderCancelsAndOnePaidMeanwhileDoesNot() throws Exception {
		login("13800000001");
		// Unpaid, the account line has no value, commenting is refused with a toast, and cancel is
		// offered.
		CardOrderShowActivity show = show(order(401), "订单已提交，等待处理...");
		assertEquals("账号:", text(show, R.id.tv_card_order_account));
		show.findViewById(R.id.btn_card_order_comment).performClick();
		assertEquals("订单尚未完成,尚不能评论", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, show.findViewById(R.id.btn_card_order_cancel).getVisibility());
		// Cancelling asks for confirmation first; afterwards the screen closes and the stored
		// steps gain a cancelled-while-unpaid step after the submitted one.
		show.findViewById(R.id.btn_card_order_cancel).performClick();
		confirmDialog();
		waitFor(show::isFinishing);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertEquals("#1/订单已提交@#0/用户取消订单(未付款)@", server.store().cardOrders.get(0).getStateAndStep().getSteps());

		// The screen is opened while the order is unpaid, then the order is paid behind it; the
		// cancel is refused, the button hides and the stored state stays succeeded.
		CardOrder order = order(401);
		CardOrderShowActivity late = show(order, "订单已提交，等待处理...");
		pay(server, order.getId());
		late.findViewById(R.id.btn_card_order_cancel).performClick();
		confirmDialog();
		waitFor(() -> late.findViewById(R.id.btn_card_order_cancel).getVisibility() == View.GONE);
		assertEquals("已接单,取消失败,请联系送网卡订单同学", ShadowToast.getTextOfLatestToast());
		assertEquals(GlobalConstants.cardOrderSuccessed, (int) server.store().cardOrders.get(1).getStateAndStep().getStepNow());
	}

	@Test
	public void onlyTheBuyerSeesAndCommentsOnceOnADeliveredOrder() throws Exception {
		login("13800000001");
		CardOrder order = order(401);
		CardOrder unpaid = order(401);
		pay(server, order.getId());
		// A second account, not the buyer, can still open the delivered order.
		login("13800000009");
		show(order, "配送成功");

		// A third account is forbidden to comment, so the comment screen stays open, and forbidden
		// to view; the toast is reset in between so the second Forbidden is a new one, and no
		// state view exists.
		login("13800000002");
		CardOrderCommentActivity other = comment(order, "差评");
		waitFor(() -> "Forbidden".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(other.isFinishing());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardOrderShowActivity.class).putExtra("cardOrderId", "" + order.getId());
		ShadowToast.reset();
		CardOrderShowActivity show = Robolectric.buildActivity(CardOrderShowActivity.class, intent).setup().get();
		waitFor(() -> "Forbidden".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(show.findViewById(R.id.tv_card_order_state));

		login("13800000001");
		// Back as the buyer, a comment on the unpaid order still closes its screen, but the store
		// ends with only one comment, so that comment was not saved.
		CardOrderCommentActivity early = comment(unpaid, "好");
		waitFor(early::isFinishing);
		CardOrderCommentActivity first = comment(order, "好用");
		waitFor(first::isFinishing);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// A second comment on the same order is refused with a toast, and the store still holds
		// one.
		CardOrderCommentActivity again = comment(order, "再评");
		waitFor(again::isFinishing);
		assertEquals("你已经评论过！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.store().comments.get("cardOrder").size());
	}

	@Test
	public void aPullAfterSigningOutEndsTheRefresh() throws Exception {
		login("13800000001");
		// The detail screen is fully loaded before the shared sign-out pull check runs on it.
		pullSignedOut(show(order(401), "订单已提交，等待处理..."));
	}
}
