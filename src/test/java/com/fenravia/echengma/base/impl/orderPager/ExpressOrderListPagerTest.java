/*
 * Tests the express-request page of the orders tab and the request detail screen against the test
 * server, logged in as user 1 before each test. Requests are created directly with request() from
 * ExpressSteps. The list page is reached through orders(main, 0), and show() opens the detail
 * screen by id and waits for it to load. The detail tests cancel a submitted request, are refused
 * a comment before completion, and comment a completed request exactly once.
 */
package com.fenravia.echengma.base.impl.orderPager;

import static com.fenravia.echengma.base.impl.express.ExpressSteps.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.express.ExpressCommentActivity;
import com.fenravia.echengma.base.impl.express.ExpressShowActivity;
import com.fenravia.echengma.domain.Express;
import com.fenravia.echengma.domain.StateAndStep;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.view.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** 订单 tab, 快递 page: my requests, and a request's screen with cancel and comment. */
public class ExpressOrderListPagerTest extends Backend {
	@Before
	public void loginAsUser1() throws Exception {
		login("13800000001");
	}

	private ExpressShowActivity show(Express express) throws Exception {
		// The id goes in as a string with hideBottom false, the same extras the list page is shown
		// to send.
		Intent intent = new Intent().putExtra("expressId", "" + express.getId()).putExtra("hideBottom", false);
		ExpressShowActivity show = Robolectric.buildActivity(ExpressShowActivity.class, intent).setup().get();
		// Waiting for the state view keeps the tests from reading the screen before the request is
		// shown.
		waitFor(() -> show.findViewById(R.id.tv_express_state) != null);
		return show;
	}

	@Test
	public void myRequestsWithLoadMore() throws Exception {
		for (int i = 1; i <= 12; i++) {
			request(server, "13800000001", "快递" + i);
		}
		// Another user's request must not appear; user 1's page ends with exactly 12 rows.
		request(server, "13800000009", "别人的快递");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView lv = orders(main, 0);
		// Newest first, 10 rows per load: the rows show requests 12 down to 3, and load-more adds
		// 2 and 1.
		waitFor(() -> rows(lv) == 10);
		assertEquals("快递12", text(row(lv, 0), R.id.tv_express_info));
		assertEquals("免费", text(row(lv, 0), R.id.tv_express_total_cost));
		loadMore(lv);
		waitFor(() -> rows(lv) == 12);
		assertEquals("快递1", text(row(lv, 11), R.id.tv_express_info));
		loadMore(lv);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());

		tap(lv, 0);
		Intent next = started(main);
		assertEquals(ExpressShowActivity.class.getName(), next.getComponent().getClassName());
		// Row 0 is the newest request, the twelfth created, at index 11 of the store's list; the
		// other user's request was created after it.
		assertEquals("" + server.store().expresses.get(11).getId(), next.getStringExtra("expressId"));
		assertFalse(next.getBooleanExtra("hideBottom", true));
		edgeTapsAndOneReceiver(main, 0, 12, ExpressOrderListPager.ACTION_NAME);
	}

	@Test
	public void loadMoreAfterAFailedFirstLoadSaysNoMore() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The server stops after the main screen is up but before the express page loads, so that
		// page's first load fails.
		server.stop();
		PullToRefreshListView lv = orders(main, 0);
		waitFor(Backend::settled);
		loadMore(lv);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showCancelsASubmittedRequest() throws Exception {
		Express express = request(server, "13800000001", "中通 取件码5-2-1034");
		ExpressShowActivity show = show(express);
		assertEquals("订单已提交，等待处理...", text(show, R.id.tv_express_state));
		assertEquals("中通 取件码5-2-1034", text(show, R.id.tv_express_content));
		assertEquals("李四  13800000001  12-305", text(show, R.id.tv_express_address));
		show.findViewById(R.id.btn_express_comment).performClick();
		assertEquals("订单尚未完成,尚不能评论", ShadowToast.getTextOfLatestToast());
		// A second copy of the screen takes the signed-out pull so that the first stays usable for
		// the cancel; logging in again afterwards restores user 1.
		ExpressShowActivity signedOut = show(express);
		pullSignedOut(signedOut);
		login("13800000001");

		assertEquals(View.VISIBLE, show.findViewById(R.id.btn_express_cancel).getVisibility());
		show.findViewById(R.id.btn_express_cancel).performClick();
		confirmDialog();
		waitFor(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(show.isFinishing());
		// A request cancelled before any payment ends at the expressCancelNoPay step.
		assertEquals(GlobalConstants.expressCancelNoPay, express.getStateAndStep().getStepNow().intValue());
	}

	@Test
	public void showCommentsAFinishedRequestOnce() throws Exception {
		Express express = request(server, "13800000001", "申通 取件码1-1-11");
		// The request is finished by hand: an expressman is set, the taken, delivered and
		// completed steps are appended in the store's #step/text@ form, and the completed flag is
		// set.
		express.setExpressman(server.store().user("13800000004"));
		StateAndStep state = express.getStateAndStep();
		state.setSteps(state.getSteps() + "#2/已接单@#4/配送成功@#9/已完成@");
		state.setStepNow(GlobalConstants.expressComplete);
		state.setComplete(true);
		ExpressShowActivity show = show(express);
		assertEquals("已完成", text(show, R.id.tv_express_state));
		assertEquals("快递同学电话:13800000004", text(show, R.id.tv_express_servicePhone));
		assertEquals(View.GONE, show.findViewById(R.id.btn_express_cancel).getVisibility());

		show.findViewById(R.id.btn_express_comment).performClick();
		Intent next = started(show);
		assertEquals(ExpressCommentActivity.class.getName(), next.getComponent().getClassName());
		// The same comment intent opens twice: the first send succeeds, the second is told the
		// request was already commented, and both screens close.
		for (String toast : new String[] { "评论成功", "你已经评论过！" }) {
			ExpressCommentActivity comment = Robolectric.buildActivity(ExpressCommentActivity.class, next).setup().get();
			type(comment, R.id.et_express_comment, "很快,谢谢");
			comment.findViewById(R.id.btn_express_comment_send).performClick();
			waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(comment.isFinishing());
		}
		// Only one comment is stored, and the request moves to the commented step, which a fresh
		// detail screen then shows with no comment button.
		assertEquals(1, server.store().comments.get("express").size());
		assertEquals("13800000001", server.store().comments.get("express").get(0).getTelphone());
		assertEquals(GlobalConstants.expressCommented, state.getStepNow().intValue());

		ExpressShowActivity again = show(express);
		assertEquals("评论成功", text(again, R.id.tv_express_state));
		assertEquals(View.GONE, again.findViewById(R.id.btn_express_comment).getVisibility());
	}
}
