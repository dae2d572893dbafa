/*
 * Covers LoginRegisterActivity's three forms (login, register and password reset), the checks the
 * screen makes itself, and the refusals the server sends back. openLogin clears the static JPush
 * alias and tags and builds a fresh activity before each test. toastAfter clears earlier toasts,
 * clicks, and waits for the next toast; both kinds of refusal are read that way. Verification
 * codes are read back through server.lastVerifyCode, so register and reset run end to end.
 */
package com.fenravia.echengma.base.impl.me;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.utils.User2Utils;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

/** LoginRegisterActivity against the backend replacement: register, log in, reset, and the refusals. */
@Config(qualifiers = "h1200dp")
public class LoginRegisterActivityTest extends Backend {
	private LoginRegisterActivity login;

	@Before
	public void openLogin() throws Exception {
		// These are static fields, so they outlive a test. They are cleared before each test so
		// the alias and tag checks see only that test's login.
		JPushInterface.alias = null;
		JPushInterface.tags = null;
		login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
	}

	private void type(int id, String text) {
		type(login, id, text);
	}

	private void click(int id) {
		login.findViewById(id).performClick();
	}

	/** Clicks and waits for the toast this gives (the server's refusals come back as toasts). */
	private String toastAfter(int id) throws Exception {
		// Without the reset, a toast left from an earlier step would end the wait at once and
		// return stale text.
		ShadowToast.reset();
		click(id);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registerWithTheTextedCodeLogsTheNewUserIn() throws Exception {
		click(R.id.btn_login_or_register);
		type(R.id.et_register_telphone, "13900000000");
		assertTrue(toastAfter(R.id.btn_register_verifyVode).startsWith("验证码已发送"));
		// The code button stays disabled after a successful send. The failing-request test checks
		// that it is enabled again when the request fails.
		assertFalse(login.findViewById(R.id.btn_register_verifyVode).isEnabled());
		type(R.id.et_register_verifyCode, server.lastVerifyCode("13900000000"));
		type(R.id.et_register_password, "abcdef");
		type(R.id.et_register_password_repeat, "abcdef");
		click(R.id.btn_login_register);
		waitFor(login::isFinishing);

		assertEquals("abcdef", server.store().user("13900000000").getPassword());
		// lastQuery holds only the URL query of the last request, so the register call put only
		// the code in the URL and sent the rest in the body.
		assertTrue(server.store().lastQuery.matches("verifyCode=\\d+")); // the phone and password went in the body
		assertEquals("normalUser", User2Utils.account(login).getPrivilege());
		assertEquals("abcdef", User2Utils.account(login).getPassword());
	}

	@Test
	public void loginFromMeShowsTheAccountAndSetsPushAliasAndTags() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getContentFragment().rgGroup.check(R.id.rb_me);
		ListView me = (ListView) main.findViewById(R.id.lv_list);
		// With no one signed in, row 1 of the Me list opens the login screen.
		tap(me, 1);
		login = next(main, LoginRegisterActivity.class);
		type(R.id.et_login_telphone, "13800000003");
		type(R.id.et_login_password, "123456");
		click(R.id.btn_login_register);
		waitFor(login::isFinishing);

		waitFor(() -> texts(me, R.id.tv_title_me).get(0).equals("账号:13800000003"));
		waitFor(() -> "13800000003".equals(JPushInterface.alias));
		// This account's tags are exactly the single postman-admin tag; the alias is its phone.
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
		waitFor(login::isFinishing);
		// The account saved on the device already carries the new password after the reset.
		assertEquals("newpass1", User2Utils.account(login).getPassword());

		// A fresh activity checks the server side of the reset: the old password is refused with
		// the server's message and the new one logs in.
		login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		type(R.id.et_login_telphone, "13800000001");
		type(R.id.et_login_password, "123456");
		assertEquals("手机号或密码错误", toastAfter(R.id.btn_login_register));
		type(R.id.et_login_password, "newpass1");
		click(R.id.btn_login_register);
		waitFor(login::isFinishing);
	}

	@Test
	public void theTopButtonOffersTheFormNotShown() {
		// The top button names the form that is not on screen. From login it offers register; from
		// register it offers login. The forget button opens reset and, pressed again, returns to
		// login.
		assertEquals("注册账号", text(login, R.id.btn_login_or_register));
		click(R.id.btn_login_or_register);
		assertEquals("直接登录", text(login, R.id.btn_login_or_register));
		click(R.id.btn_login_or_register);
		assertEquals("注册账号", text(login, R.id.btn_login_or_register));
		click(R.id.btn_forget_password);
		assertEquals("直接登录", text(login, R.id.btn_login_or_register));
		click(R.id.btn_forget_password);
		assertEquals("注册账号", text(login, R.id.btn_login_or_register));
	}

	@Test
	public void aCodeRequestThatFailsFreesItsButton() throws Exception {
		// With the server stopped, every code request fails. Each code button must be enabled
		// again afterwards, or the user could never ask for a code again.
		server.stop();
		click(R.id.btn_login_or_register);
		type(R.id.et_register_telphone, "13900000000");
		toastAfter(R.id.btn_register_verifyVode);
		assertTrue(login.findViewById(R.id.btn_register_verifyVode).isEnabled());
		click(R.id.btn_forget_password);
		type(R.id.et_reset_password_telphone, "13800000001");
		toastAfter(R.id.btn_reset_password_verifyVode);
		assertTrue(login.findViewById(R.id.btn_reset_password_verifyVode).isEnabled());
	}

	@Test
	public void refusalsOfTheScreenAndOfTheServer() throws Exception {
		// Login form: phone of 11 digits, password of 6 or more.
		type(R.id.et_login_telphone, "1380000");
		type(R.id.et_login_password, "123456");
		assertEquals("手机号不支持", toastAfter(R.id.btn_login_register));
		// The phone is valid now, so only the short password is refused.
		type(R.id.et_login_telphone, "13800000001");
		type(R.id.et_login_password, "12345");
		assertEquals("密码长度需6位以上", toastAfter(R.id.btn_login_register));

		// Register form: the code's phone, a code of 4, the same password twice, then the server's word.
		click(R.id.btn_login_or_register);
		type(R.id.et_register_telphone, "139");
		assertEquals("手机号不支持", toastAfter(R.id.btn_register_verifyVode));
		type(R.id.et_register_telphone, "13800000001");
		assertEquals("该手机号已注册", toastAfter(R.id.btn_register_verifyVode));
		// A server refusal for an already registered phone also leaves the code button usable.
		assertTrue(login.findViewById(R.id.btn_register_verifyVode).isEnabled());
		type(R.id.et_register_telphone, "13900000001");
		type(R.id.et_register_verifyCode, "123");
		assertEquals("验证码长度错误!", toastAfter(R.id.btn_login_register));
		type(R.id.et_register_verifyCode, "1234");
		type(R.id.et_register_password, "abcdef");
		type(R.id.et_register_password_repeat, "abcdeg");
		assertEquals("两次密码不一致!", toastAfter(R.id.btn_login_register));
		type(R.id.et_register_password_repeat, "abcdef");
		// Every screen check passes, so the form reaches the server, which refuses the code. No
		// user is stored for the phone.
		assertEquals("验证码错误", toastAfter(R.id.btn_login_register));
		assertNull(server.store().user("13900000001"));

		// Reset form: only a known phone gets a code.
		click(R.id.btn_forget_password);
		type(R.id.et_reset_password_telphone, "13900000001");
		assertEquals("该手机号尚未注册", toastAfter(R.id.btn_reset_password_verifyVode));
		// The refusal keeps the screen open, and no account is saved on the device.
		assertFalse(login.isFinishing());
		assertNull(User2Utils.account(login));
	}
}
