/*
 * Tests the express admin screen's three pages: all requests, stopped ones and statistics.
 * Requests are created and moved between states through ExpressSteps calls made as chosen
 * accounts, and their post times are pushed back in the store. page logs in as the express admin
 * and opens a new activity, kept in a field for next. Rows are checked for their text, the red
 * late colour, and that a reused row loses that colour.
 */
package com.fenravia.echengma.base.impl.express;

import static com.fenravia.echengma.base.impl.express.ExpressSteps.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.express.admin.ExpressAdminActivity;
import com.fenravia.echengma.domain.Express;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

/** 快递管理: all requests, stopped ones, statistics. */
public class ExpressAdminActivityTest extends Backend {
	/**
	 * Set by page and used afterwards to find the screen started from a row.
	 */
	private ExpressAdminActivity activity;

	/**
	 * Logs in as the express admin and builds a new activity on each call, so requests must
	 * already be stored.
	 */
	private PullToRefreshListView page(int i) throws Exception {
		login("13800000005");
		activity = Robolectric.buildActivity(ExpressAdminActivity.class).setup().get();
		return page(activity, i);
	}

	@Test
	public void allRequestsWithLoadMoreOpenTheirScreen() throws Exception {
		// Twelve requests from alternating accounts; stored index n holds 快递 followed by n+1, and
		// the list shows them newest first.
		for (int i = 1; i <= 12; i++) {
			request(server, i % 2 == 0 ? "13800000001" : "13800000009", "快递" + i);
		}
		// Index 10 is pushed back ten hours so it shows in row 1 as late, while index 9 is pushed
		// back only one hour and is not coloured.
		synchronized (server.store()) {
			server.store().expresses.get(10).setPostTime(LocalDateTime.now().minusHours(10)
					.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		}
		postedHoursAgo(server, server.store().expresses.get(9), 1);
		PullToRefreshListView lv = page(0);
		waitFor(() -> rows(lv) == 10);
		Express newest = server.store().expresses.get(11);
		// The row label for a free request is the id followed by 免费.
		assertEquals(newest.getId() + " 免费", text(row(lv, 0), R.id.tv_express_total_cost));
		// Posted 10 hours ago and not finished: late, so its time is red.
		assertEquals("10小时前", text(row(lv, 1), R.id.tv_time_order));
		assertEquals(Color.RED, ((TextView) row(lv, 1).findViewById(R.id.tv_time_order)).getCurrentTextColor());
		assertNotEquals(Color.RED, ((TextView) row(lv, 0).findViewById(R.id.tv_time_order)).getCurrentTextColor());
		// A recycled red row drawn for a request posted 1 hour ago is not red.
		assertNotEquals(Color.RED, timeColour(lv, 2, row(lv, 1)));
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.btn_express_success).getVisibility());
		loadMore(lv);
		waitFor(() -> rows(lv) == 12);
		assertEquals("快递1", text(row(lv, 11), R.id.tv_express_info));

		// Opening the newest request shows its content and no bottom action bar.
		tap(lv, 0);
		ExpressShowActivity show = next(activity, ExpressShowActivity.class);
		waitFor(() -> show.findViewById(R.id.tv_express_state) != null);
		assertEquals("快递12", text(show, R.id.tv_express_content));
		assertEquals(View.GONE, show.findViewById(R.id.rl_express_bottom).getVisibility());
	}

	@Test
	public void stoppedRequestsShowWhy() throws Exception {
		// Three requests: one refused, one accepted and then flagged as a problem, and one
		// accepted normally; only the first two appear on the stopped page.
		Express refused = request(server, "13800000001", "拒了");
		call(server, "13800000004", "express_refuseExpress", "id", "" + refused.getId());
		Express problem = accepted(server, "13800000001", "13800000004", "有问题");
		call(server, "13800000004", "express_problemExpress", "id", "" + problem.getId());
		accepted(server, "13800000001", "13800000004", "正常");
		// With post times three and one hour ago, the older refused request is row 1 and red,
		// while row 0 drawn into row 1's view is not red.
		postedHoursAgo(server, refused, 3);
		postedHoursAgo(server, problem, 1);
		PullToRefreshListView lv = page(1);
		waitFor(() -> rows(lv) == 2);
		assertEquals(Color.RED, timeColour(lv, 1, null));
		assertNotEquals(Color.RED, timeColour(lv, 0, row(lv, 1)));
		assertEquals("快递异常,请联系快递同学", text(row(lv, 0), R.id.tv_express_errorInfo));
		assertEquals("有问题", text(row(lv, 0), R.id.tv_express_info));
		assertEquals("快递同学拒绝接单", text(row(lv, 1), R.id.tv_express_errorInfo));
	}

	@Test
	public void statisticsLoggedOutEndEachPullThenLoadMoreAppends() throws Exception {
		figuresSignedOutThenLoadMore(Robolectric.buildActivity(ExpressAdminActivity.class).setup().get(), "13800000005");
	}

	@Test
	public void statisticsOfAllAndPerExpressman() throws Exception {
		// Four requests this month: one finished, one accepted by another account, one untaken and
		// one cancelled. The total counts all four, two are unfinished, and each accepting account
		// gets its own row after the overall one.
		Express done = accepted(server, "13800000001", "13800000004", "已送到");
		call(server, "13800000004", "express_successExpress", "id", "" + done.getId());
		accepted(server, "13800000001", "13800000009", "管理员接的");
		request(server, "13800000001", "没人接");
		Express cancelled = request(server, "13800000001", "取消了");
		call(server, "13800000001", "express_cancelExpress", "id", "" + cancelled.getId());
		PullToRefreshListView lv = page(2);
		waitFor(() -> rows(lv) == 3);
		View all = row(lv, 0);
		assertEquals(new SimpleDateFormat("yyyy年MM月").format(Calendar.getInstance().getTime()),
				text(all, R.id.tv_express_calculate_name));
		assertEquals("总单数:4", text(all, R.id.tv_express_calculate_totalAmount));
		assertEquals("顺利完成:1", text(all, R.id.tv_express_calculate_success));
		assertEquals("尚未完成:2", text(all, R.id.tv_express_calculate_notFinish));
		assertEquals("13800000004", text(row(lv, 1), R.id.tv_express_calculate_name));
		assertEquals("总单数:1", text(row(lv, 1), R.id.tv_express_calculate_totalAmount));
		assertEquals("13800000009", text(row(lv, 2), R.id.tv_express_calculate_name));

		// Loading more appends the previous month, which has no requests.
		loadMore(lv);
		waitFor(() -> rows(lv) == 4);
		assertEquals("总单数:0", text(row(lv, 3), R.id.tv_express_calculate_totalAmount));
	}
}
