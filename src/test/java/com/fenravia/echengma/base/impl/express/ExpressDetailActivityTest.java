/*
 * Tests the express request page, its confirm screens and its comments page against the backend
 * store. A request goes from ExpressDetailActivity's text box to ExpressComfirmActivity, which
 * posts it and switches the main screen to its order tab. The store's expressOn flag closes the
 * service. One test stops and restarts the server to show the page recovers, and comments are
 * stored under the express kind and paged ten at a time.
 */
package com.fenravia.echengma.base.impl.express;

import static com.fenravia.echengma.base.impl.express.ExpressSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.SmartServicePager;
import com.fenravia.echengma.base.impl.order.UselessOrderComfirmActivity;
import com.fenravia.echengma.domain.Comment;
import com.fenravia.echengma.domain.Express;
import com.fenravia.echengma.fragment.ContentFragment;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** 快递代取: the request page, the confirm screens and the comments page. */
public class ExpressDetailActivityTest extends Backend {

	/**
	 * Types into the request box and presses send; the result is either a toast or a started
	 * confirm screen.
	 */
	private void send(ExpressDetailActivity activity, String text) {
		type(activity, R.id.et_addExpress_info, text);
		activity.findViewById(R.id.btn_express_sendInfo).performClick();
	}

	@Test
	public void requestPageRefusesClosedServiceEmptyAndLongText() throws Exception {
		// The service is closed before the page loads, so the page shows a notice dialog when it
		// opens.
		server.store().expressOn = "0";
		login("13800000001");
		ExpressDetailActivity activity = Robolectric.buildActivity(ExpressDetailActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The checks run in order: empty text is refused first, then anything over 100 characters,
		// and only valid text reaches the closed-service check.
		send(activity, "");
		assertEquals("快递信息不能为空", ShadowToast.getTextOfLatestToast());
		// 101 copies of one character, one over the limit.
		send(activity, new String(new char[101]).replace('\0', '件'));
		assertEquals("快递信息不能超过100字数", ShadowToast.getTextOfLatestToast());
		send(activity, "中通快递 取件码5-2-1034");
		assertEquals("快递功能不在营业状态,请稍后重试", ShadowToast.getTextOfLatestToast());
		assertNull(started(activity));
	}

	@Test
	public void confirmPostsAndTheOrderTabListsTheRequest() throws Exception {
		login("13800000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ExpressDetailActivity detail = Robolectric.buildActivity(ExpressDetailActivity.class).setup().get();
		// Exactly 100 characters, which passes the length check.
		String content = new String(new char[100]).replace('\0', '件');
		waitFor(Backend::settled); // the page learns the service is open once express_state answers
		send(detail, content);
		ExpressComfirmActivity confirm = next(detail, ExpressComfirmActivity.class);
		assertEquals(content, confirm.getIntent().getStringExtra("expressContent"));
		assertEquals(content, text(confirm, R.id.et_express_content_info));
		// The confirm screen fills in the recipient from the logged-in account's address.
		assertEquals("收件人:李四  13800000001  12-305  >", text(confirm, R.id.btn_express_address_text));
		type(confirm, R.id.ed_express_remark, "下午送");
		confirm.findViewById(R.id.btn_expressComfirm_post).performClick();
		waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));

		Express express = server.store().expresses.get(0);
		assertEquals("下午送", express.getRemark());
		assertEquals("李四  13800000001  12-305", express.getTempAddress());
		// Posting closes both the confirm and request screens, and the main screen switches to the
		// smart tab with its order pager on item 0, the express list.
		assertTrue(confirm.isFinishing() && detail.isFinishing());
		ContentFragment contentFragment = main.getContentFragment();
		assertEquals(R.id.rb_smart, contentFragment.rgGroup.getCheckedRadioButtonId());
		assertEquals(0, ((SmartServicePager) contentFragment.mPagers.get(1)).mOrderPager.mViewPager.getCurrentItem());
		PullToRefreshListView lv = orders(main, 0);
		waitFor(() -> rows(lv) == 1);
		// The list shortens the content to its first 10 characters followed by ....
		assertEquals(content.substring(0, 10) + "...", text(row(lv, 0), R.id.tv_express_info));
	}

	@Test
	public void confirmSaysSoWhenTheServiceClosedMeanwhile() throws Exception {
		login("13800000001");
		// The service closes after login but before posting, so the post is refused, nothing is
		// stored and the screen stays open.
		server.store().expressOn = "0";
		Intent intent = new Intent().putExtra("expressContent", "圆通 取件码3-1-22");
		ActivityController<ExpressComfirmActivity> controller = Robolectric.buildActivity(ExpressComfirmActivity.class, intent).setup();
		ExpressComfirmActivity confirm = controller.get();
		confirm.findViewById(R.id.btn_expressComfirm_post).performClick();
		waitFor(() -> "订单爆满,无法再提交,请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.store().expresses.isEmpty());
		assertFalse(confirm.isFinishing());
		// Destroying the screen must unregister its address receiver; a leftover receiver would
		// still match the ACTION_NAME intent.
		controller.destroy(); // closed: its address receiver goes too
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ExpressComfirmActivity.ACTION_NAME)));
	}

	@Test
	public void afterFailedFirstLoadsCommentsLoadMoreEndsAndTheRequestPageWorksAgain() throws Exception {
		login("13800000001");
		// With the server down, the first loads fail; loading more on the comments page then only
		// shows the no-more-data toast.
		server.stop();
		ExpressDetailActivity activity = Robolectric.buildActivity(ExpressDetailActivity.class).setup().get();
		PullToRefreshListView lv = page(activity, 1);
		waitFor(Backend::settled);
		loadMore(lv);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());

		// The restarted server is put back in the field so the rest of the test uses the running
		// one.
		server = start();
		// The page still holds the failed state answer, so the first send is refused; once the
		// state is asked again, the same send opens the confirm screen.
		send(activity, "中通快递 取件码5-2-1034");
		assertEquals("快递功能不在营业状态,请稍后重试", ShadowToast.getTextOfLatestToast());
		waitFor(Backend::settled); // the state is asked again
		send(activity, "中通快递 取件码5-2-1034");
		next(activity, ExpressComfirmActivity.class);
	}

	@Test
	public void uselessConfirmPostsTheSameWay() throws Exception {
		login("13800000001");
		Intent intent = new Intent().putExtra("expressContent", "韵达 取件码7-7-07");
		// The other confirm screen posts the same content, and its toast asks for payment.
		UselessOrderComfirmActivity confirm = Robolectric.buildActivity(UselessOrderComfirmActivity.class, intent).setup().get();
		assertEquals("收件人:李四  13800000001  12-305  >", text(confirm, R.id.btn_express_address_text));
		confirm.findViewById(R.id.btn_expressComfirm_post).performClick();
		waitFor(() -> "提交成功,请尽快付款".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("韵达 取件码7-7-07", server.store().expresses.get(0).getContent());
	}

	@Test
	public void commentsPageListsExpressCommentsWithLoadMore() throws Exception {
		List<Comment> comments = new ArrayList<Comment>();
		// Twelve comments with seconds 11 to 22 and phone numbers ending 1001 to 1012.
		for (int i = 1; i <= 12; i++) {
			Comment comment = new Comment();
			comment.setId((long) i);
			comment.setContent("很快,谢谢" + i);
			comment.setTime("2026-05-01 10:00:" + (10 + i));
			comment.setTelphone("1380000" + (1000 + i));
			comments.add(comment);
		}
		server.store().comments.put("express", comments);
		ExpressDetailActivity activity = Robolectric.buildActivity(ExpressDetailActivity.class).setup().get();
		PullToRefreshListView lv = page(activity, 1);
		waitFor(() -> rows(lv) == 10);
		assertEquals("很快,谢谢12", text(row(lv, 0), R.id.tv_express_comment_content));
		// The newest comment's number is masked to its first two and last four digits.
		assertEquals("13***1012", text(row(lv, 0), R.id.tv_express_comment_telphone));
		assertEquals("2026-05-01 10:00:22", text(row(lv, 0), R.id.tv_express_comment_time));
		loadMore(lv);
		waitFor(() -> rows(lv) == 12);
		// A third load has nothing left.
		loadMore(lv);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
	}
}
