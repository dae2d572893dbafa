package backend;

import com.fenravia.echengma.domain.User2;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * One request as an action of the backend replacement sees it: its parameters, from the query or a form body (UTF-8), and the user
 * bound to its session.
 */
public class Call {
	private final HttpServletRequest req;
	private final Store store;

	Call(HttpServletRequest req, Store store) {
		this.req = req;
		this.store = store;
	}

	/** Parameter by its literal name ("seller.id" included), or null. */
	public String p(String name) {
		return req.getParameter(name);
	}

	/** Numeric parameter; absent or not a number → 404. */
	public long id(String name) {
		try {
			return Long.parseLong(p(name));
		} catch (NumberFormatException e) {
			throw new Server.Halt(404, "notFound");
		}
	}

	/** The session's user; without one the app is told {"msg":"noSession"} and logs in again. */
	public User2 user() {
		HttpSession session = req.getSession(false);
		User2 user = session == null ? null : store.user((Long) session.getAttribute("user2Id"));
		if (user == null) {
			throw new Server.Halt(200, "noSession");
		}
		return user;
	}

	/** The session's user if it holds this privilege (admin holds all), else HTTP 403. */
	public User2 role(String privilege) {
		User2 user = user();
		if (!Common.holds(user, privilege)) {
			throw new Server.Halt(403, "forbidden");
		}
		return user;
	}

	/** Binds the user to a new session: the reply carries a fresh Set-Cookie. */
	public void login(User2 user) {
		logout();
		req.getSession(true).setAttribute("user2Id", user.getId());
	}

	public void logout() {
		HttpSession session = req.getSession(false);
		if (session != null) {
			session.invalidate();
		}
	}
}
