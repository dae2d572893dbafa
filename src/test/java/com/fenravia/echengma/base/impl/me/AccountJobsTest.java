package com.fenravia.echengma.base.impl.me;

import static com.fenravia.echengma.AccountSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.card.admin.CardOrderAdminActivity;
import com.fenravia.echengma.base.impl.express.admin.ExpressAdminActivity;
import com.fenravia.echengma.base.impl.express.expressman.ExpressmanActivity;
import com.fenravia.echengma.base.impl.order.admin.OrderAdminActivity;
import com.fenravia.echengma.base.impl.order.postman.PostmanActivity;
import com.fenravia.echengma.base.impl.seller.OrderComfirmActivity;
import com.fenravia.echengma.utils.CacheUtils;
import com.fenravia.echengma.utils.PrefUtils;
import com.fenravia.echengma.utils.User2Utils;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Server;
import cn.jpush.android.api.JPushInterface;

/** The account jobs of the Me tab against the backend replacement: session, address, logout, staff. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AccountJobsTest {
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

	private ListView meTab(MainActivity main) throws Exception {
		main.getContentFragment().rgGroup.check(R.id.rb_me);
		ListView me = (ListView) main.findViewById(R.id.lv_list);
		Backend.waitFor(() -> me.getChildCount() > 0);
		return me;
	}

	private AddressAdminActivity fill(AddressAdminActivity address, String name, String telphone, String building, String room) {
		((EditText) address.findViewById(R.id.et_address_name)).setText(name);
		((EditText) address.findViewById(R.id.et_address_telphone)).setText(telphone);
		((EditText) address.findViewById(R.id.et_address_building)).setText(building);
		((EditText) address.findViewById(R.id.et_address_room)).setText(room);
		address.findViewById(R.id.btn_expressCheck_post).performClick();
		return address;
	}

	@Test
	public void addressIsSavedAfterTheChecksAndTheOpenConfirmScreenShowsIt() throws Exception {
		AddressAdminActivity address = Robolectric.buildActivity(AddressAdminActivity.class).setup().get();
		fill(address, "张三", "13800000002", "05", "201");
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		logIn("13800000002");
		OrderComfirmActivity confirm = Robolectric.buildActivity(OrderComfirmActivity.class).setup().get();
		TextView btnAddress = (TextView) confirm.findViewById(R.id.btn_order_address_text);
		assertEquals("点击此处添加地址  >", btnAddress.getText().toString());
		btnAddress.performClick();
		Intent next = shadowOf(confirm).getNextStartedActivity();
		address = Robolectric.buildActivity(AddressAdminActivity.class, next).setup().get();
		assertEquals("13800000002", ((EditText) address.findViewById(R.id.et_address_telphone)).getText().toString());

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
		Backend.waitFor(address::isFinishing);
		assertEquals("地址更新成功", ShadowToast.getTextOfLatestToast());
		assertEquals("张三  13800000002  05-201", server.store().user("13800000002").getTempAddress());
		assertEquals("收件人:张三  13800000002  05-201  >", btnAddress.getText().toString());

		address = Robolectric.buildActivity(AddressAdminActivity.class).setup().get();
		assertEquals("05", ((EditText) address.findViewById(R.id.et_address_building)).getText().toString());
		assertEquals("201", ((EditText) address.findViewById(R.id.et_address_room)).getText().toString());
	}

	@Test
	public void aLostSessionLogsInAgainWithTheStoredAccountAndRepeatsTheCall() throws Exception {
		logIn("13800000001");
		String oldSession = CacheUtils.getJSESSIONID(RuntimeEnvironment.getApplication());
		int port = server.getPort();
		server.stop();
		server = Server.start(port);

		AddressAdminActivity address = Robolectric.buildActivity(AddressAdminActivity.class).setup().get();
		fill(address, "李四", "13800000001", "12", "306");
		Backend.waitFor(address::isFinishing);
		assertEquals("李四  13800000001  12-306", server.store().user("13800000001").getTempAddress());
		assertNotEquals(oldSession, CacheUtils.getJSESSIONID(address));
	}

	@Test
	public void logoutFromMeClearsTheAccount() throws Exception {
		logIn("13800000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView me = meTab(main);
		assertEquals("账号:13800000001", texts(me, R.id.tv_title_me).get(0));
		assertFalse(texts(me, R.id.tv_title_me).contains("后台管理"));

		me.performItemClick(me.getChildAt(4), 4, 4);
		Backend.waitFor(() -> "注销成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("登录/注册", texts(me, R.id.tv_title_me).get(0));
		assertNull(User2Utils.account(main));
		assertNull(PrefUtils.getString(main, "telphone", null));
		assertEquals("", JPushInterface.alias);
		assertTrue(JPushInterface.tags.isEmpty());
	}

	@Test
	public void staffSeeBackOfficeAndItOpensTheFiveStaffScreens() throws Exception {
		logIn("13800000009");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView me = meTab(main);
		assertEquals("后台管理", texts(me, R.id.tv_title_me).get(5));
		me.performItemClick(me.getChildAt(7), 7, 7);
		Intent next = shadowOf(main).getNextStartedActivity();
		AdminOrderActivity admin = Robolectric.buildActivity(AdminOrderActivity.class, next).setup().get();
		ListView rows = (ListView) admin.findViewById(R.id.lv_list_admin);
		Class<?>[] screens = { PostmanActivity.class, OrderAdminActivity.class, ExpressmanActivity.class,
				ExpressAdminActivity.class, CardOrderAdminActivity.class };
		for (int i = 1; i <= 5; i++) {
			rows.performItemClick(rows.getChildAt(i), i, i);
			next = shadowOf(admin).getNextStartedActivity();
			assertEquals(screens[i - 1].getName(), next.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i - 1], next).setup().get();
			Thread.sleep(300); // the lists' first replies (maybe refusals) arrive without a crash
			ShadowLooper.idleMainLooper();
			assertFalse(screen.isFinishing());
		}
	}
}
