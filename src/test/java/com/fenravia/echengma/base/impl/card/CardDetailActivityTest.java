/*
 * Tests the card purchase screen against the store kept by the Backend base class. Its first page
 * lists three card types, and a sold-out type's name carries a 暂时缺货 suffix. Tapping a row shows or
 * hides the buy button, and buying goes through CardOrderComfirmActivity to PayActivity, each
 * screen reached with next. The store is then read directly to check the saved order. The second
 * page lists comments of the cardOrder kind, newest first, ten at a time.
 */
package com.fenravia.echengma.base.impl.card;

import static com.fenravia.echengma.base.impl.card.Cards.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.view.View;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.R;
import com.fenravia.echengma.alipay.PayActivity;
import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.domain.Comment;
import com.fenravia.echengma.view.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** 购买网卡: the card types, buying one up to PayActivity, sold-out types, and the 评价 page. */
public class CardDetailActivityTest extends Backend {

	/**
	 * Opens page 0 and waits until all three types are listed, so every test starts from a full
	 * list.
	 */
	private PullToRefreshListView cards(CardDetailActivity activity) throws Exception {
		PullToRefreshListView lv = page(activity, 0);
		waitFor(() -> rows(lv) == 3);
		return lv;
	}

	@Test
	public void buyingACardOpensPayWithTheNewCardOrder() throws Exception {
		login("13800000001");
		CardDetailActivity activity = Robolectric.buildActivity(CardDetailActivity.class).setup().get();
		PullToRefreshListView lv = cards(activity);
		assertEquals("校园网卡 30元/月", text(row(lv, 0), R.id.tv_name_card));
		assertEquals("30.00", text(row(lv, 0), R.id.tv_card_cost));
		// Row 2 is out of stock from the start, so its name ends with two spaces and the 暂时缺货
		// suffix.
		assertEquals("校园网卡 10元/周  暂时缺货", text(row(lv, 2), R.id.tv_name_card));

		tap(lv, 0);
		assertEquals(View.VISIBLE, activity.btnBuyCard.getVisibility());
		// Tapping a sold-out row shows a toast and hides the buy button again, even though tapping
		// row 0 had just shown it.
		tap(lv, 2);
		assertEquals("该类型暂时缺货", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.btnBuyCard.getVisibility());

		// Row 0 is selected again so the buy button is visible before it is clicked.
		tap(lv, 0);
		activity.btnBuyCard.performClick();
		CardOrderComfirmActivity confirm = next(activity, CardOrderComfirmActivity.class);
		confirm.findViewById(R.id.btn_cardOrderComfirm_post).performClick();
		// Once the confirm screen finishes, the order post has answered, and only then does the
		// screen start PayActivity.
		waitFor(confirm::isFinishing);

		PayActivity pay = next(confirm, PayActivity.class);
		assertEquals("校园网卡 30元/月", text(pay, R.id.tv_pay_name));
		assertEquals("合计: ¥30.00", text(pay, R.id.tv_pay_total));
		// The order passed to PayActivity must be the one the store saved: same id, the logged-in
		// buyer, only the submitted step, and unpaid.
		CardOrder order = (CardOrder) pay.getIntent().getSerializableExtra("cardOrder");
		CardOrder stored = server.store().cardOrders.get(0);
		assertEquals(stored.getId(), order.getId());
		assertEquals("13800000001", stored.getBuyer().getTelphone());
		assertEquals("#1/订单已提交@", stored.getStateAndStep().getSteps());
		assertFalse(stored.getPaid());
	}

	@Test
	public void aTypeSellsOutWithItsLastPaidCard() throws Exception {
		login("13800000001");
		CardDetailActivity activity = Robolectric.buildActivity(CardDetailActivity.class).setup().get();
		PullToRefreshListView lv = cards(activity);
		assertEquals("校园网卡 50元/月", text(row(lv, 1), R.id.tv_name_card));
		tap(lv, 1);
		activity.btnBuyCard.performClick();
		// The buy click started the confirm screen, and its intent is kept so that screen can be
		// built later, after another purchase has happened.
		Intent next = started(activity);

		// Another order takes and pays for the type's only card meanwhile.
		pay(server, order(402).getId());
		// Posting now finds the type sold out: the toast says so, nothing is started, and the
		// store keeps only the other order.
		CardOrderComfirmActivity confirm = Robolectric.buildActivity(CardOrderComfirmActivity.class, next).setup().get();
		confirm.findViewById(R.id.btn_cardOrderComfirm_post).performClick();
		waitFor(() -> "同学你手慢了,已售空,稍后退款".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(started(confirm));
		assertEquals(1, server.store().cardOrders.size());

		// A newly built list shows the sold-out suffix on the type whose only card was paid.
		activity = Robolectric.buildActivity(CardDetailActivity.class).setup().get();
		assertEquals("校园网卡 50元/月  暂时缺货", text(row(cards(activity), 1), R.id.tv_name_card));
	}

	@Test
	public void theCommentsPageListsCardOrderCommentsNewestFirstTenAPage() throws Exception {
		// The store is filled under its own lock, the same lock Cards.pay takes, so no code that
		// also takes this lock sees the lists half-built.
		synchronized (server.store()) {
			List<Comment> comments = new ArrayList<Comment>();
			// Twelve comments with seconds 11 to 22, so 好用12 is the newest and two pages are
			// needed.
			for (int i = 1; i <= 12; i++) {
				Comment comment = new Comment();
				comment.setContent("好用" + i);
				comment.setTime("2024-05-01 10:00:" + (10 + i));
				comment.setTelphone("13800000001");
				comments.add(comment);
			}
			server.store().comments.put("cardOrder", comments);
			// One express comment is stored as well; the page still ends at twelve rows, not
			// thirteen, which shows it reads only the cardOrder kind.
			server.store().comments.put("express", new ArrayList<Comment>(comments.subList(0, 1)));
		}
		CardDetailActivity activity = Robolectric.buildActivity(CardDetailActivity.class).setup().get();
		PullToRefreshListView lv = page(activity, 1);
		waitFor(() -> rows(lv) == 10);
		View first = row(lv, 0);
		assertEquals("好用12", text(first, R.id.tv_express_comment_content));
		// The phone number is masked to its first two and last four digits with *** between them.
		assertEquals("13***0001", text(first, R.id.tv_express_comment_telphone));
		assertEquals("2024-05-01 10:00:22", text(first, R.id.tv_express_comment_time));

		// The second page adds the last two comments, ending with the oldest.
		loadMore(lv);
		waitFor(() -> rows(lv) == 12);
		assertEquals("好用1", text(row(lv, 11), R.id.tv_express_comment_content));
	}
}
