package backend;

import static com.fenravia.echengma.global.GlobalConstants.*;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.fenravia.echengma.domain.CalculateBean;
import com.fenravia.echengma.domain.Comment;
import com.fenravia.echengma.domain.Express;
import com.fenravia.echengma.domain.StateAndStep;
import com.fenravia.echengma.domain.User2;

/**
 * The server's actions on parcel pickup requests and their comments: one public method per NAME.action.
 * Roles: the owner (session user) for his own requests; expressman (expressCourier) for the new-request pool, his accepted
 * requests and his figures; expressman admin (expressManager) for all requests, stopped ones and all figures; admin for all.
 * States (StateAndStep.stepNow, steps "#code/label@"): 1 submitted → 2 accepted → 4 delivered + 9 finished (complete) → 5 commented;
 * 1 → 0 cancelled by the owner; 1 → 6 refused (stopped); 2 → 8 problem (stopped) → 9 finished (complete, still stopped).
 */
public class ExpressActions {
	static final String HEADER = "http://www.server.example/SD/img/express.png";
	final Store store;

	ExpressActions(Store store) {
		this.store = store;
	}

	// ---------------------------------------------------------------- helpers

	/** A new request of this buyer, submitted now (state 1), stored. */
	public static Express add(Store store, User2 buyer, String content, String tempAddress, String remark) {
		Express express = new Express();
		express.setId(store.newId());
		express.setBuyer(buyer);
		express.setContent(content);
		express.setTempAddress(tempAddress);
		express.setRemark(remark == null ? "" : remark);
		express.setHeader(HEADER);
		express.setPaid(false);
		express.setPostTime(Common.now());
		StateAndStep state = Common.submitted();
		state.setExpress(express);
		express.setStateAndStep(state);
		store.expresses.add(express);
		return express;
	}

	static boolean reached(Express express, int code) {
		return Common.reached(express.getStateAndStep(), code);
	}

	/** The request named by the parameter, or 404. */
	Express express(Call c, String param) {
		return Common.byId(store.expresses, Express::getId, c.id(param));
	}

	/** Newest first; after lastId when given; one page; with the count of all rows. */
	static Map<String, Object> page(String key, List<Express> rows, Call c) {
		return Actions.reply("msg", "ok", key, Common.page(rows, Express::getId, Common.lastId(c), false),
				"totalCount", rows.size());
	}

	/** Figures of these requests: all, finished, problem, refused, still open. Parcel pickup is free. */
	static CalculateBean figures(String name, List<Express> rows) {
		int success = 0, problem = 0, refuse = 0, open = 0;
		for (Express express : rows) {
			boolean stop = express.getStateAndStep().getStop();
			if (reached(express, expressRefuse)) {
				refuse++;
			} else if (reached(express, expressProblem)) {
				problem++;
			} else if (reached(express, expressComplete)) {
				success++;
			} else if (!stop && !reached(express, expressCancelNoPay)) {
				open++;
			}
		}
		return Common.figures(name, rows.size(), 0.0, success, problem, refuse, open);
	}

	/** Requests posted in that month, of that expressman (null: all). */
	List<Express> ofMonth(YearMonth month, User2 expressman) {
		List<Express> rows = new ArrayList<Express>();
		for (Express express : store.expresses) {
			if (express.getOriginalPostTime().startsWith(month.toString())
					&& (expressman == null || Common.same(express.getExpressman(), expressman))) {
				rows.add(express);
			}
		}
		return rows;
	}

	// ---------------------------------------------------------------- the owner

	/** Needs a session; the switch closed → "closed"; else a new request → "ok". */
	public Object express_add(Call c) {
		User2 user = c.user();
		if (!"1".equals(store.expressOn)) {
			return Actions.reply("msg", "closed");
		}
		String content = c.p("content");
		if (content == null || content.length() == 0 || content.length() > 100) {
			return Actions.reply("msg", "badContent");
		}
		add(store, user, content, c.p("tempAddress"), c.p("remark"));
		return Actions.reply("msg", "ok");
	}

	/** The session user's requests, lastId paging. */
	public Object express_list(Call c) {
		User2 user = c.user();
		List<Express> rows = new ArrayList<Express>();
		for (Express express : store.expresses) {
			if (Common.same(express.getBuyer(), user)) {
				rows.add(express);
			}
		}
		return page("list", rows, c);
	}

	/** The owner, an expressman, an expressman admin or admin. */
	public Object express_show(Call c) {
		User2 user = c.user();
		Express express = express(c, "id");
		Common.ownerOr(user, express.getBuyer(), User2.user2PrivilegeExpressman, User2.user2PrivilegeExpressmanAdmin);
		return Actions.reply("msg", "ok", "express", express);
	}

	/** Owner only: submitted (or already cancelled) → "1"; accepted or later → "2". */
	public Object express_cancelExpress(Call c) {
		User2 user = c.user();
		Express express = express(c, "id");
		Common.ownerOr(user, express.getBuyer());
		int stepNow = express.getStateAndStep().getStepNow();
		if (stepNow == expressCancelNoPay || stepNow == expressCancel) {
			return Actions.reply("msg", "1");
		}
		if (stepNow != expressSubmit) {
			return Actions.reply("msg", "2");
		}
		Common.step(express.getStateAndStep(), expressCancelNoPay, "用户取消订单(未付款)");
		return Actions.reply("msg", "1");
	}

	/** comment_add with express.id (called by OrderActions.comment_add): the owner, once, after it is complete. */
	Object comment(Call c) {
		User2 user = c.user();
		Express express = express(c, "express.id");
		Common.ownerOr(user, express.getBuyer());
		return Common.comment(store, "express", user, express.getStateAndStep(), expressCommented, c.p("content"), "empty");
	}

	/** Anyone: all express comments, newest first, pageNum paging (1-based). */
	public Object comment_expressList(Call c) {
		List<Comment> all = new ArrayList<Comment>(store.comments.getOrDefault("express", new ArrayList<Comment>()));
		all.sort(Comparator.comparing(Comment::getId).reversed());
		long pageNum = c.p("pageNum") == null ? 1 : c.id("pageNum");
		return Actions.reply("msg", "ok", "list", Common.slice(all, pageNum), "totalCount", all.size());
	}

	// ---------------------------------------------------------------- expressman

	/** The pool of submitted requests nobody has taken, lastId paging. */
	public Object express_submitList(Call c) {
		c.role(User2.user2PrivilegeExpressman);
		List<Express> rows = new ArrayList<Express>();
		for (Express express : store.expresses) {
			if (express.getStateAndStep().getStepNow() == expressSubmit && !express.getStateAndStep().getStop()) {
				rows.add(express);
			}
		}
		return page("submitList", rows, c);
	}

	/**
	 * Cancelled → "2"; submitted → taken by the session expressman (2) or refused by him (6, stopped); taken
	 * meanwhile → only the id (row goes).
	 */
	private Object decide(Call c, boolean accept) {
		User2 user = c.role(User2.user2PrivilegeExpressman);
		Express express = express(c, "id");
		StateAndStep state = express.getStateAndStep();
		if (state.getStepNow() == expressCancelNoPay || state.getStepNow() == expressCancel) {
			return Actions.reply("msg", "2");
		}
		if (state.getStepNow() != expressSubmit || state.getStop()) {
			return Actions.reply("msg", "taken", "expressId", express.getId());
		}
		express.setExpressman(user);
		if (accept) {
			Common.step(state, expressChecked, "已接单");
		} else {
			Common.stop(state, expressRefuse, "拒绝接单", "快递同学拒绝接单");
		}
		return Actions.reply("msg", "ok", "expressId", express.getId());
	}

	public Object express_acceptExpress(Call c) {
		return decide(c, true);
	}

	public Object express_refuseExpress(Call c) {
		return decide(c, false);
	}

	/**
	 * The session expressman's accepted requests (refused ones left out): unfinished first, then finished, each newest
	 * first; by pageNum, answering the page to ask for next; {"msg":"done"} past the end. The other cursors are echoed.
	 */
	public Object express_successOrCompleteList(Call c) {
		User2 user = c.role(User2.user2PrivilegeExpressman);
		List<Express> rows = new ArrayList<Express>();
		for (Express express : store.expresses) {
			if (Common.same(express.getExpressman(), user) && !reached(express, expressRefuse)) {
				rows.add(express);
			}
		}
		rows.sort(Comparator.comparing((Express e) -> reached(e, expressComplete)).thenComparing(Express::getId, Comparator.reverseOrder()));
		long pageNum = c.p("pageNum") == null ? 1 : c.id("pageNum");
		List<Express> page = Common.slice(rows, Math.max(pageNum, 1));
		if (page.isEmpty()) {
			return Actions.reply("msg", "done");
		}
		return Actions.reply("msg", "ok", "list", page, "pageNum", pageNum + 1,
				"apartToday", c.p("apartToday") == null ? 0 : c.id("apartToday"),
				"checkHasData", Math.max(pageNum, 1) * Common.PAGE < rows.size() ? "1" : "0", "lastCheckedId", 0,
				"lastNotCheckedId", 0, "totalCount", rows.size());
	}

	/** The request's expressman: delivered and finished (4, 9; complete); a problem request only finished (9). */
	public Object express_successExpress(Call c) {
		User2 user = c.role(User2.user2PrivilegeExpressman);
		Express express = express(c, "id");
		Common.ownerOr(user, express.getExpressman(), User2.user2PrivilegeAdmin);
		if (express.getExpressman() == null || reached(express, expressRefuse) || reached(express, expressComplete)) {
			return Actions.reply("msg", "notAccepted", "expressId", 0);
		}
		if (!express.getStateAndStep().getStop()) {
			Common.step(express.getStateAndStep(), expressSucessed, "配送成功");
		}
		Common.step(express.getStateAndStep(), expressComplete, "已完成");
		express.getStateAndStep().setComplete(true);
		return Actions.reply("msg", "ok", "expressId", express.getId());
	}

	/** The request's expressman: an accepted, unfinished request becomes a problem (8, stopped). */
	public Object express_problemExpress(Call c) {
		User2 user = c.role(User2.user2PrivilegeExpressman);
		Express express = express(c, "id");
		Common.ownerOr(user, express.getExpressman(), User2.user2PrivilegeAdmin);
		StateAndStep state = express.getStateAndStep();
		if (express.getExpressman() == null || state.getStop() || reached(express, expressComplete)) {
			return Actions.reply("msg", "notAccepted", "expressId", 0);
		}
		Common.stop(state, expressProblem, "问题订单", "快递异常,请联系快递同学");
		return Actions.reply("msg", "ok", "expressId", express.getId());
	}

	/** The session expressman's figures of this month. */
	public Object express_calculateExpresss(Call c) {
		User2 user = c.role(User2.user2PrivilegeExpressman);
		List<CalculateBean> list = new ArrayList<CalculateBean>();
		list.add(figures(Common.monthName(Common.month(0)), ofMonth(Common.month(0), user)));
		return Actions.reply("msg", "ok", "list", list);
	}

	/** The session expressman's figures of the month apart months back. */
	public Object express_lastMonthCalculateBean(Call c) {
		User2 user = c.role(User2.user2PrivilegeExpressman);
		YearMonth month = Common.month(c.id("apart"));
		return Actions.reply("msg", "ok", "lastMonth", figures(Common.monthName(month), ofMonth(month, user)));
	}

	// ---------------------------------------------------------------- expressman admin

	public Object express_allExpresss(Call c) {
		c.role(User2.user2PrivilegeExpressmanAdmin);
		return page("list", new ArrayList<Express>(store.expresses), c);
	}

	/** Stopped requests (refused, problem). */
	public Object express_refundExpresss(Call c) {
		c.role(User2.user2PrivilegeExpressmanAdmin);
		List<Express> rows = new ArrayList<Express>();
		for (Express express : store.expresses) {
			if (express.getStateAndStep().getStop()) {
				rows.add(express);
			}
		}
		return page("list", rows, c);
	}

	/** This month: all requests, then one line per expressman (his phone). */
	public Object express_calculateAllExpresss(Call c) {
		c.role(User2.user2PrivilegeExpressmanAdmin);
		YearMonth month = Common.month(0);
		List<CalculateBean> list = new ArrayList<CalculateBean>();
		list.add(figures(Common.monthName(month), ofMonth(month, null)));
		for (User2 user : store.users) {
			List<Express> rows = ofMonth(month, user);
			if (user.getPrivilege().contains(User2.user2PrivilegeExpressman) || rows.size() > 0) {
				list.add(figures(user.getTelphone(), rows));
			}
		}
		return Actions.reply("msg", "ok", "list", list);
	}

	/** All requests of the month apart months back. */
	public Object express_lastMonthCalculateAllExpresss(Call c) {
		c.role(User2.user2PrivilegeExpressmanAdmin);
		YearMonth month = Common.month(c.id("apart"));
		return Actions.reply("msg", "ok", "lastMonth", figures(Common.monthName(month), ofMonth(month, null)));
	}
}
