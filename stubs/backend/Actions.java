package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.fenravia.echengma.domain.Other;
import com.fenravia.echengma.domain.Seller;
import com.fenravia.echengma.domain.User2;

/**
 * The server's actions on users, sellers, the express switch and banners: one public method per NAME.action,
 * taking the {@link Call} and returning the reply object (written as JSON).
 */
public class Actions {
	final Store store;
	private final Random random = new Random();

	Actions(Store store) {
		this.store = store;
	}

	/** A reply object from key, value pairs. */
	static Map<String, Object> reply(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** What login, register and reset answer on success: the user and a new session. */
	private Map<String, Object> loggedIn(Call c, User2 user) {
		c.login(user);
		return reply("msg", "ok", "newSessionOK", "newSessionOK", "user2", user);
	}

	// ---------------------------------------------------------------- user2_*

	public Object user2_login(Call c) {
		User2 user = store.user(c.p("telphone"));
		if (user == null || !user.getPassword().equals(c.p("password"))) {
			return reply("msg", "手机号或密码错误");
		}
		return loggedIn(c, user);
	}

	/** Texts (here: prints) a 4-digit code; resetPassword=1 wants a known phone, else a new one. */
	public Object user2_sendVerifyCode(Call c) {
		String telphone = c.p("telphone");
		boolean known = store.user(telphone) != null;
		if ("1".equals(c.p("resetPassword")) && !known) {
			return reply("msg", "该手机号尚未注册");
		}
		if (!"1".equals(c.p("resetPassword")) && known) {
			return reply("msg", "该手机号已注册");
		}
		String code = String.format("%04d", random.nextInt(10000));
		store.verifyCodes.put(telphone, code);
		System.out.println("[SMS to " + telphone + "] 验证码: " + code);
		return reply("msg", "ok");
	}

	public Object user2_add(Call c) {
		String telphone = c.p("telphone");
		if (c.p("verifyCode") == null || !c.p("verifyCode").equals(store.verifyCodes.get(telphone))) {
			return reply("msg", "验证码错误");
		}
		if (store.user(telphone) != null) {
			return reply("msg", "该手机号已注册");
		}
		store.verifyCodes.remove(telphone);
		User2 user = new User2();
		user.setId(store.newId());
		user.setTelphone(telphone);
		user.setPassword(c.p("password"));
		user.setPrivilege(User2.user2PrivilegeNormal);
		user.setTempAddress("");
		store.users.add(user);
		return loggedIn(c, user);
	}

	public Object user2_resetPassword(Call c) {
		String telphone = c.p("telphone");
		if (c.p("verifyCode") == null || !c.p("verifyCode").equals(store.verifyCodes.get(telphone))) {
			return reply("msg", "验证码错误");
		}
		User2 user = store.user(telphone);
		if (user == null) {
			return reply("msg", "该手机号尚未注册");
		}
		store.verifyCodes.remove(telphone);
		user.setPassword(c.p("password"));
		return loggedIn(c, user);
	}

	/** Answers ok with or without a session: the app has already forgotten the account. */
	public Object user2_logout(Call c) {
		c.logout();
		return reply("msg", "ok");
	}

	public Object user2_editTempAddress(Call c) {
		c.user().setTempAddress(c.p("tempAddress"));
		return reply("msg", "ok");
	}

	// ---------------------------------------------------------------- seller_*

	/** All sellers by myOrderBy (no paging), with the release check and the tip/stop notices. */
	public Object seller_list(Call c) {
		List<Seller> list = new ArrayList<Seller>(store.sellers);
		list.sort(Comparator.comparing(Seller::getMyOrderBy));
		Map<String, Object> reply = reply("list", list);
		String code = c.p("appVersionCode");
		if (code != null && code.matches("\\d+") && Integer.parseInt(code) < store.androidVersionCode) {
			reply.put("androidNeedUpdate", "1");
		}
		if (store.tbStop != null && store.tbStop.length() > 0) {
			reply.put("msg", "tbStop");
			reply.put("tbStop", store.tbStop);
		} else if (store.tbTip != null && store.tbTip.length() > 0) {
			reply.put("msg", "tbTip");
			reply.put("tbTip", store.tbTip);
		} else {
			reply.put("msg", "ok");
		}
		return reply;
	}

	/** Admin: a seller opens (state 1) or rests (state 2). */
	public Object seller_state(Call c) {
		c.role(User2.user2PrivilegeAdmin);
		Seller seller = store.seller(c.id("id"));
		if (seller == null) {
			throw new Server.Halt(404, "notFound");
		}
		seller.setState((int) c.id("state"));
		return reply("msg", "ok");
	}

	// ---------------------------------------------------------------- express_*

	public Object express_state(Call c) {
		return reply("isOnString", store.expressOn);
	}

	/** Admin: isOnString "1" opens the express service, "0" closes it. */
	public Object express_changeState(Call c) {
		c.role(User2.user2PrivilegeAdmin);
		store.expressOn = "1".equals(c.p("isOnString")) ? "1" : "0";
		return reply("msg", "ok");
	}

	// ---------------------------------------------------------------- other_*

	/** Settings rows of the given type (3 = home banners), answered as "banners". */
	public Object other_bannerList(Call c) {
		List<Other> banners = new ArrayList<Other>();
		for (Other other : store.others) {
			if (String.valueOf(other.getType()).equals(c.p("type"))) {
				banners.add(other);
			}
		}
		return reply("banners", banners);
	}
}
