package com.fenravia.echengma.base.impl.me;

import static com.fenravia.echengma.AccountSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.utils.User2Utils;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.Server;
import cn.jpush.android.api.JPushInterface;

/** LoginRegisterActivity against the backend replacement: register, log in, reset, and the refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LoginRegisterActivityTest {
	private Server server;
	private LoginRegisterActivity login;

	@Before
	public void setUp() throws Exception {
		User2Utils.user = null;
		JPushInterface.alias = null;
		JPushInterface.tags = null;
		server = Backend.start();
		login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private void type(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	private void click(int id) {
		login.findViewById(id).performClick();
	}

	/** Clicks and waits for the toast this gives (the server's refusals come back as toasts). */
	private String toastAfter(int id) throws Exception {
		ShadowToast.reset();
		click(id);
		Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registerWithTheTextedCodeLogsTheNewUserIn() throws Exception {
		click(R.id.btn_login_or_register);
		type(R.id.et_register_telphone, "13900000000");
		assertTrue(toastAfter(R.id.btn_register_verifyVode).startsWith("验证码已发送"));
		assertFalse(login.findViewById(R.id.btn_register_verifyVode).isEnabled());
		type(R.id.et_register_verifyCode, server.lastVerifyCode("13900000000"));
		type(R.id.et_register_password, "abcdef");
		type(R.id.et_register_password_repeat, "abcdef");
		click(R.id.btn_login_register);
		Backend.waitFor(login::isFinishing);

		assertEquals("abcdef", server.store().user("13900000000").getPassword());
		assertEquals("normalUser", User2Utils.account(login).getPrivilege());
		assertEquals("abcdef", User2Utils.account(login).getPassword());
	}

	@Test
	public void loginFromMeShowsTheAccountAndSetsPushAliasAndTags() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getContentFragment().rgGroup.check(R.id.rb_me);
		ListView me = (ListView) main.findViewById(R.id.lv_list);
		me.performItemClick(me.getChildAt(1), 1, 1);
		Intent next = shadowOf(main).getNextStartedActivity();
		login = Robolectric.buildActivity(LoginRegisterActivity.class, next).setup().get();
		type(R.id.et_login_telphone, "13800000003");
		type(R.id.et_login_password, "123456");
		click(R.id.btn_login_register);
		Backend.waitFor(login::isFinishing);

		Backend.waitFor(() -> texts(me, R.id.tv_title_me).get(0).equals("账号:13800000003"));
		Backend.waitFor(() -> "13800000003".equals(JPushInterface.alias));
		assertEquals(new HashSet<String>(Arrays.asList("isPostmanAdmin")), JPushInterface.tags);
	}

	@Test
	public void resetPasswordWithTheTextedCodeReplacesTheOldOne() throws Exception {
		click(R.id.btn_forget_password);
		type(R.id.et_reset_password_telphone, "13800000001");
		assertTrue(toastAfter(R.id.btn_reset_password_verifyVode).startsWith("验证码已发送"));
		type(R.id.et_reset_password_verifyCode, server.lastVerifyCode("13800000001"));
		type(R.id.et_reset_password_password, "newpass1");
		type(R.id.et_reset_password_password_repeat, "newpass1");
		click(R.id.btn_login_register);
		Backend.waitFor(login::isFinishing);
		assertEquals("newpass1", User2Utils.account(login).getPassword());

		login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		type(R.id.et_login_telphone, "13800000001");
		type(R.id.et_login_password, "123456");
		assertEquals("手机号或密码错误", toastAfter(R.id.btn_login_register));
		type(R.id.et_login_password, "newpass1");
		click(R.id.btn_login_register);
		Backend.waitFor(login::isFinishing);
	}

	@Test
	public void refusalsOfTheScreenAndOfTheServer() throws Exception {
		// Login form: phone of 11 digits, password of 6 or more.
		type(R.id.et_login_telphone, "1380000");
		type(R.id.et_login_password, "123456");
		assertEquals("手机号不支持", toastAfter(R.id.btn_login_register));
		type(R.id.et_login_telphone, "13800000001");
		type(R.id.et_login_password, "12345");
		assertEquals("密码长度需6位以上", toastAfter(R.id.btn_login_register));

		// Register form: the code's phone, a code of 4, the same password twice, then the server's word.
		click(R.id.btn_login_or_register);
		type(R.id.et_register_telphone, "139");
		assertEquals("手机号不支持", toastAfter(R.id.btn_register_verifyVode));
		type(R.id.et_register_telphone, "13800000001");
		assertEquals("该手机号已注册", toastAfter(R.id.btn_register_verifyVode));
		assertTrue(login.findViewById(R.id.btn_register_verifyVode).isEnabled());
		type(R.id.et_register_telphone, "13900000001");
		type(R.id.et_register_verifyCode, "123");
		assertEquals("验证码长度错误!", toastAfter(R.id.btn_login_register));
		type(R.id.et_register_verifyCode, "1234");
		type(R.id.et_register_password, "abcdef");
		type(R.id.et_register_password_repeat, "abcdeg");
		assertEquals("两次密码不一致!", toastAfter(R.id.btn_login_register));
		type(R.id.et_register_password_repeat, "abcdef");
		assertEquals("验证码错误", toastAfter(R.id.btn_login_register));
		assertNull(server.store().user("13900000001"));

		// Reset form: only a known phone gets a code.
		click(R.id.btn_forget_password);
		type(R.id.et_reset_password_telphone, "13900000001");
		assertEquals("该手机号尚未注册", toastAfter(R.id.btn_reset_password_verifyVode));
		assertFalse(login.isFinishing());
		assertNull(User2Utils.account(login));
	}
}
