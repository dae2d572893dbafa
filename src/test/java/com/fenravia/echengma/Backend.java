/*
 * Abstract JUnit base that runs on Robolectric and gives each subclass test a freshly seeded
 * Server behind the JVM HTTP proxy. It also supplies static helpers that act as a user: logging
 * in, typing, tapping rows and tabs, dragging lists, loading more and reading views and dialogs.
 * Requests run on background threads and answer on the main looper, so helpers follow an action
 * with waitFor, which idles the main looper until a condition holds. Several scenario helpers stop
 * and restart the server, replacing the server field and re-pointing the proxy.
 */
package com.fenravia.echengma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravia.echengma.base.BaseTabActivity;
import com.fenravia.echengma.base.impl.SmartServicePager;
import com.fenravia.echengma.base.impl.card.CardOrderListPager;
import com.fenravia.echengma.base.impl.me.LoginRegisterActivity;
import com.fenravia.echengma.base.impl.orderPager.ExpressOrderListPager;
import com.fenravia.echengma.base.impl.orderPager.OrderListPager;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Server;
import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Base of the tests against the backend replacement, and the steps a user takes in them. Each test of a
 * subclass gets a fresh seeded server (field server) and no cached account. StartApp uses start and waitFor.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Backend {
	/**
	 * Replaced whenever a helper restarts the server; stopServer stops whichever one is current.
	 */
	protected Server server;

	@Before
	public final void startServer() throws Exception {
		// The app keeps its account in a static field that outlives a single test in the same JVM,
		// so it is cleared before each one.
		User2Utils.user = null;
		server = start();
	}

	@After
	public final void stopServer() throws Exception {
		server.stop();
	}

	/** A seeded server on a free port, with the JVM proxy pointed at it so the app's URLs reach it unchanged. */
	public static Server start() throws Exception {
		// Port 0 lets the server pick a free port; getPort then reports the real one used in the
		// proxy setting.
		Server server = Server.start(0);
		// Set again on every start, so after a restart requests reach the new port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** Runs the main looper until the condition holds: the replies arrive there. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten-second deadline; the condition is checked first, so one already true returns without
		// idling.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep gives background request threads time to run; idling the main looper then
			// delivers their replies.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** No request of the app is in flight (HttpUtils sends each on a thread "HttpUtils METHOD") and every reply is handled. */
	public static boolean settled() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("HttpUtils ")) {
				return false;
			}
		}
		// No request thread left is not enough on its own: its reply may still be queued on the
		// main looper.
		return shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Logs in through LoginRegisterActivity (seed password) and waits till it closes. */
	public static void login(String telphone) throws Exception {
		// setup runs create, start and resume, so the screen is ready for input.
		LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		type(login, R.id.et_login_telphone, telphone);
		type(login, R.id.et_login_password, "123456");
		login.findViewById(R.id.btn_login_register).performClick();
		// The login screen finishing marks a completed login.
		waitFor(login::isFinishing);
		User2Utils.user = null; // the app keeps the account it read last; the login only wrote the prefs
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The text of the view with this id under view, null while there is none. */
	public static String text(View view, int id) {
		TextView tv = (TextView) view.findViewById(id);
		// Null when no view with that id exists under view.
		return tv == null ? null : tv.getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The list's data rows (without header and footer rows); 0 while it has no adapter yet. */
	public static int rows(ListView lv) {
		// With headers the adapter is a HeaderViewListAdapter whose count includes them, e.g. one
		// header, one footer and 5 rows give a count of 7, so this returns 5.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Data row i as the list's adapter draws it. */
	public static View row(ListView lv, int i) {
		// Offset past the headers; i = -1 reaches the last header and i = rows(lv) the first
		// footer.
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	/** Taps data row i. */
	public static void tap(ListView lv, int i) {
		int position = lv.getHeaderViewsCount() + i;
		// Goes through performItemClick, so the list's item click listener sees the same position
		// and id as a real tap.
		lv.performItemClick(row(lv, i), position, lv.getItemIdAtPosition(position));
	}

	/** Scrolls to the end, as a user does to load the next page (every row laid out, on screen or not). */
	public static void loadMore(PullToRefreshListView lv) {
		// A 100000px tall layout places every row, so getLastVisiblePosition reaches the footer
		// index and the idle scroll state below fires onLoadMore.
		lv.setSelection(lv.getCount() - 1);
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 100000);
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A finger drag from y0 to y1 (in steps), then release. */
	public static void drag(View view, float y0, float y1) {
		// All events share down time t; the moves follow 10ms apart and the up at 200ms.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y0, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten even steps, e.g. from 100 to 700 the moves land at 160, 220, up to 700.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, y1, 0));
	}

	/** Pulls the list down far enough and lets go: it refreshes. */
	public static void pullToRefresh(PullToRefreshListView lv) {
		// A 600px drag: the header padding is 600 minus its height, positive for any header
		// shorter than that, so the release starts a refresh.
		drag(lv, 100, 700);
	}

	/** An order's screen, signed out meanwhile: a pull says so and ends. */
	public static void pullSignedOut(Activity show) {
		User2Utils.account(show);
		User2Utils.deleteAccount(show);
		PullToRefreshListView lv = (PullToRefreshListView) show.findViewById(R.id.lv_list_base_with_refresh);
		pullToRefresh(lv);
		// The toast ending in 尚未登录 shows the pull ran without an account.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("尚未登录"));
		// The header title back at 下拉刷新 shows onRefreshComplete ran, so the pull did not stay
		// open.
		assertEquals("下拉刷新", text(lv, R.id.tv_header_title));
	}

	/** Taps tab i of the tab strip under root. */
	public static void tab(View root, int i) {
		((ViewGroup) root.findViewById(R.id.sv_tab)).getChildAt(i).performClick();
	}

	/** Tab i of a tabbed screen, tapped: its page's list. */
	public static PullToRefreshListView page(BaseTabActivity activity, int i) {
		tab(activity.mTabPager.mRootView, i);
		// The list is read from page i's root after the tap.
		return (PullToRefreshListView) activity.mPagers.get(i).mRootView.findViewById(R.id.lv_list_base_with_refresh);
	}

	/** The screen's statistics page (tab 2): its first load fails (server down), then a load-more adds a month. */
	protected PullToRefreshListView figuresLoadMoreAfterAFailedLoad(BaseTabActivity screen) throws Exception {
		// Lets requests from opening the screen finish first, so only the statistics page's own
		// first load meets the stopped server.
		waitFor(Backend::settled);
		server.stop();
		PullToRefreshListView figures = page(screen, 2);
		waitFor(Backend::settled);
		// A new seeded server on a new port; the proxy follows it, so the load-more below
		// succeeds.
		server = start();
		loadMore(figures);
		waitFor(() -> rows(figures) == 1);
		return figures;
	}

	/** Signed out, each pull and load-more on the statistics page ends (one 尚未登录 each); signed in, a load-more adds the first month. */
	public static void figuresSignedOutThenLoadMore(BaseTabActivity screen, String telphone) throws Exception {
		PullToRefreshListView lv = page(screen, 2);
		// Counted from here, so toasts from earlier steps do not matter.
		int toasts = ShadowToast.shownToastCount();
		pullToRefresh(lv);
		pullToRefresh(lv);
		loadMore(lv);
		loadMore(lv);
		// Four toasts need the second pull and second load-more to run at all; a refresh left open
		// would ignore the drag, and a load-more left open would block the next one.
		assertEquals(toasts + 4, ShadowToast.shownToastCount()); // no pull is left open
		login(telphone);
		loadMore(lv);
		waitFor(() -> rows(lv) == 1);
	}

	/** The main screen's 订单 tab, page i (0 快递, 1 外卖, 2 网卡) tapped: its list. */
	public static PullToRefreshListView orders(MainActivity main, int i) {
		// Checking rb_smart runs ContentFragment.showPager, which shows page 1 and runs its
		// initData.
		main.getContentFragment().rgGroup.check(R.id.rb_smart);
		View root = ((SmartServicePager) main.getContentFragment().mPagers.get(1)).mOrderPager.mRootView;
		tab(root, i);
		// The class array maps i to the pager class whose adapter feeds the list; listOf finds
		// that list under the tab's root.
		return listOf(root, new Class<?>[] { ExpressOrderListPager.class, OrderListPager.class, CardOrderListPager.class }[i]);
	}

	/** Order-tab page i with n rows: taps on the pull header and the footer open nothing, and after 首页 and 订单 are chosen again one receiver of that action is left. */
	public static void edgeTapsAndOneReceiver(MainActivity main, int i, int n, String action) {
		PullToRefreshListView lv = orders(main, i);
		// Row -1 is the pull header and row n the load-more footer, since the page holds n rows.
		tap(lv, -1);
		tap(lv, n);
		assertNull(started(main));
		// Leaving for 首页 and coming back reruns the page's initData; one matching receiver means
		// that rerun does not register another.
		main.getContentFragment().rgGroup.check(R.id.rb_home);
		orders(main, i);
		assertEquals(1, shadowOf(main.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.intentFilter.hasAction(action)).count());
	}

	/** The list under root whose rows come from the pager's adapter. */
	private static PullToRefreshListView listOf(View root, Class<?> pager) {
		// Matches a list whose wrapped adapter is an inner class of the given pager; the search is
		// depth first and returns the first match.
		if (root instanceof PullToRefreshListView && ((ListView) root).getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) ((ListView) root).getAdapter()).getWrappedAdapter().getClass().getEnclosingClass() == pager) {
			return (PullToRefreshListView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			PullToRefreshListView found = listOf(((ViewGroup) root).getChildAt(i), pager);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** What the activity started last (null: nothing). */
	public static Intent started(Activity activity) {
		// getNextStartedActivity also takes the intent off Robolectric's queue, so a second call
		// sees the one after it, or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The screen the activity started last, checked to be of that type, built and shown. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = started(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Built with the started intent, so its extras reach the new screen.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Every shown view with this id under root, in screen order. */
	public static List<View> all(View root, int id) {
		List<View> out = new ArrayList<View>();
		// The root itself counts when it matches; the order is a depth-first walk of the tree.
		if (root.getId() == id && root.isShown()) {
			out.add(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			out.addAll(all(((ViewGroup) root).getChildAt(i), id));
		}
		return out;
	}

	/** The texts of the shown views with this id under root. */
	public static List<String> texts(View root, int id) {
		List<String> out = new ArrayList<String>();
		for (View view : all(root, id)) {
			out.add(((TextView) view).getText().toString());
		}
		return out;
	}

	/** The shown SweetAlert dialogs as "title|content". */
	public static List<String> dialogTexts() {
		List<String> out = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// getShownDialogs also keeps dialogs since dismissed, so only those still showing are
			// listed.
			if (dialog instanceof SweetAlertDialog && dialog.isShowing()) {
				out.add(((SweetAlertDialog) dialog).getTitleText() + "|" + ((SweetAlertDialog) dialog).getContentText());
			}
		}
		return out;
	}

	/** Confirms the dialog shown last (SweetAlert's 确定). */
	public static void confirmDialog() {
		// Takes the latest dialog whether or not it is still showing.
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
	}
}
