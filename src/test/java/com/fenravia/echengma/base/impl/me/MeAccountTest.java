/*
 * Covers the Me tab's account handling with the test server: saving an address, logging in again
 * after a lost session, logging out, and the staff back office. meTab selects the tab and waits
 * for its rows; fill types the four address fields and presses post. Several tests stop or restart
 * the server or break the cached session to check that the app recovers, keeps its lists
 * consistent or ends a refresh. login and settled come from Backend and set up the session and
 * pending work before each step.
 */
package com.fenravia.echengma.base.impl.me;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.card.admin.CardOrderAdminActivity;
import com.fenravia.echengma.base.impl.express.admin.ExpressAdminActivity;
import com.fenravia.echengma.base.impl.express.expressman.ExpressmanActivity;
import com.fenravia.echengma.base.impl.order.OrderFlow;
import com.fenravia.echengma.base.impl.order.admin.OrderAdminActivity;
import com.fenravia.echengma.base.impl.order.postman.PostmanActivity;
import com.fenravia.echengma.base.impl.seller.OrderComfirmActivity;
import com.fenravia.echengma.utils.CacheUtils;
import com.fenravia.echengma.utils.PrefUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.Server;
import cn.jpush.android.api.JPushInterface;

/** The Me tab's account against the backend replacement: session, address, logout, staff. */
@Config(qualifiers = "h1200dp")
public class MeAccountTest extends Backend {

	/**
	 * The tab's list is built only after the radio choice, so the wait makes sure rows exist
	 * before a tap or text read.
	 */
	private ListView meTab(MainActivity main) throws Exception {
		main.getContentFragment().rgGroup.check(R.id.rb_me);
		ListView me = (ListView) main.findViewById(R.id.lv_list);
		waitFor(() -> me.getChildCount() > 0);
		return me;
	}

	/**
	 * Each press runs the checks in order and shows one toast, so callers read the latest toast
	 * after each fill.
	 */
	private void fill(AddressAdminActivity address, String name, String telphone, String building, String room) {
		type(address, R.id.et_address_name, name);
		type(address, R.id.et_address_telphone, telphone);
		type(address, R.id.et_address_building, building);
		type(address, R.id.et_address_room, room);
		address.findViewById(R.id.btn_expressCheck_post).performClick();
	}

	@Test
	public void addressIsSavedAfterTheChecksAndTheOpenConfirmScreenShowsIt() throws Exception {
		AddressAdminActivity address = Robolectric.buildActivity(AddressAdminActivity.class).setup().get();
		fill(address, "张三", "13800000002", "05", "201");
		// With no one logged in, the form refuses before any field check reaches the server.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		login("13800000002");
		OrderComfirmActivity confirm = Robolectric.buildActivity(OrderComfirmActivity.class).setup().get();
		TextView btnAddress = (TextView) confirm.findViewById(R.id.btn_order_address_text);
		// The confirm screen shows an add-address prompt while the user has none. After saving,
		// the same TextView shows the new address, so the result reaches a screen that is already
		// open.
		assertEquals("点击此处添加地址  >", btnAddress.getText().toString());
		btnAddress.performClick();
		address = next(confirm, AddressAdminActivity.class);
		assertEquals("13800000002", text(address, R.id.et_address_telphone));

		// The checks run in this order: empty name, a name longer than four characters, a phone
		// that is not 11 digits, a building that is not 2 digits, and a room that is not 3 digits.
		// None reaches the server, so the stored address stays empty.
		fill(address, "", "13800000002", "05", "201");
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		fill(address, "欧阳小明明", "13800000002", "05", "201");
		assertEquals("姓名长度不能超过4位", ShadowToast.getTextOfLatestToast());
		fill(address, "张三", "1380000000a", "05", "201");
		assertEquals("请输入11纯数字手机号", ShadowToast.getTextOfLatestToast());
		fill(address, "张三", "13800000002", "5", "201");
		assertEquals("请输入2位纯数字楼号", ShadowToast.getTextOfLatestToast());
		fill(address, "张三", "13800000002", "05", "20");
		assertEquals("请输入3位纯数字房间号", ShadowToast.getTextOfLatestToast());
		assertEquals("", server.store().user("13800000002").getTempAddress());

		fill(address, "张三", "13800000002", "05", "201");
		waitFor(address::isFinishing);
		assertEquals("地址更新成功", ShadowToast.getTextOfLatestToast());
		// The stored form is name, phone, then building-room, joined by two spaces.
		assertEquals("张三  13800000002  05-201", server.store().user("13800000002").getTempAddress());
		assertEquals("收件人:张三  13800000002  05-201  >", btnAddress.getText().toString());

		// A new address screen fills building and room from the saved address.
		address = Robolectric.buildActivity(AddressAdminActivity.class).setup().get();
		assertEquals("05", text(address, R.id.et_address_building));
		assertEquals("201", text(address, R.id.et_address_room));
	}

	@Test
	public void aLostSessionLogsInAgainWithTheStoredAccountAndRepeatsTheCall() throws Exception {
		login("13800000001");
		String oldSession = CacheUtils.getJSESSIONID(RuntimeEnvironment.getApplication());
		int port = server.getPort();
		server.stop();
		// A new server on the same port replaces the old one, so the cached session is lost. The
		// address call must trigger a login with the stored account and be repeated; the saved
		// address and a changed session id show both steps happened.
		server = Server.start(port);

		AddressAdminActivity address = Robolectric.buildActivity(AddressAdminActivity.class).setup().get();
		fill(address, "李四", "13800000001", "12", "306");
		waitFor(address::isFinishing);
		assertEquals("李四  13800000001  12-306", server.store().user("13800000001").getTempAddress());
		assertNotEquals(oldSession, CacheUtils.getJSESSIONID(address));
	}

	@Test
	public void logoutFromMeClearsTheAccount() throws Exception {
		login("13800000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView me = meTab(main);
		assertEquals("账号:13800000001", texts(me, R.id.tv_title_me).get(0));
		assertFalse(texts(me, R.id.tv_title_me).contains("后台管理"));

		// Row 4 is logout. Success clears the saved account, the stored phone, the push alias and
		// the tags.
		tap(me, 4);
		waitFor(() -> "注销成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("登录/注册", texts(me, R.id.tv_title_me).get(0));
		assertNull(User2Utils.account(main));
		assertNull(PrefUtils.getString(main, "telphone", null));
		assertEquals("", JPushInterface.alias);
		assertTrue(JPushInterface.tags.isEmpty());
	}

	@Test
	public void aLogoutThatFailsStillEmptiesTheOrderList() throws Exception {
		// The user has one order on the order list. With the server stopped the logout fails, yet
		// the list must still empty.
		OrderFlow.order(server, "13800000001", 101, 1, false);
		login("13800000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView myOrders = orders(main, 1);
		waitFor(() -> rows(myOrders) == 1);
		ListView me = meTab(main);
		server.stop();
		tap(me, 4);
		waitFor(() -> rows(myOrders) == 0);
	}

	@Test
	public void aReLoginThatFailsEndsTheListsRefresh() throws Exception {
		login("13800000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView myOrders = orders(main, 1);
		// Pending work is let finish so the first list load is done before the session is broken.
		waitFor(Backend::settled);
		// The password was reset elsewhere and the session ended: the re-login is refused.
		server.store().user("13800000001").setPassword("654321");
		CacheUtils.setJSESSIONID("gone", main);
		pullToRefresh(myOrders);
		assertEquals("正在刷新...", text(myOrders, R.id.tv_header_title));
		waitFor(() -> "下拉刷新".equals(text(myOrders, R.id.tv_header_title)));
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());

		// The network goes while the noSession reply waits: the re-login fails.
		pullToRefresh(myOrders);
		// Polling until no thread named with the HttpUtils prefix is alive means the list call has
		// returned. Stopping the server then makes the re-login fail on the network, and the
		// header must still return to its pull state.
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("HttpUtils "))) {
			Thread.sleep(10);
		}
		server.stop();
		waitFor(() -> "下拉刷新".equals(text(myOrders, R.id.tv_header_title)));
	}

	@Test
	public void staffSeeBackOfficeAndItOpensTheFiveStaffScreens() throws Exception {
		login("13800000009");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView me = meTab(main);
		assertEquals("后台管理", texts(me, R.id.tv_title_me).get(5));
		// Position 7 of the Me list opens the back office, AdminOrderActivity.
		tap(me, 7);
		AdminOrderActivity admin = next(main, AdminOrderActivity.class);
		ListView rows = (ListView) admin.findViewById(R.id.lv_list_admin);
		List<Class<? extends Activity>> screens = Arrays.asList(PostmanActivity.class, OrderAdminActivity.class,
				ExpressmanActivity.class, ExpressAdminActivity.class, CardOrderAdminActivity.class);
		// Rows 1 to 5 of the admin list open the five screens in the order of screens. Each must
		// stay open once its first replies, possibly refusals, have arrived.
		for (int i = 1; i <= 5; i++) {
			tap(rows, i);
			Activity screen = next(admin, screens.get(i - 1));
			waitFor(Backend::settled); // the lists' first replies (maybe refusals) arrive without a crash
			assertFalse(screen.isFinishing());
		}
	}
}
