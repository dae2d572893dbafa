package backend;

import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import com.fenravia.echengma.domain.CalculateBean;
import com.fenravia.echengma.domain.Comment;
import com.fenravia.echengma.domain.StateAndStep;
import com.fenravia.echengma.domain.User2;

/**
 * What the backend replacement's actions on meal orders, parcel requests and card orders share: time stamps, steps on
 * StateAndStep, owner-or-role checks, look-up by id, paging, comments and month figures. What a part does
 * its own way (which steps, what counts where, its replies' keys) stays in its class.
 */
class Common {
	/** Rows per page of every paged list. */
	static final int PAGE = 10;

	/** "yyyy-MM-dd HH:mm:ss" of now, as domain times are stored. */
	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// ---------------------------------------------------------------- steps

	/** A new state at step 1 (订单已提交). */
	static StateAndStep submitted() {
		StateAndStep state = new StateAndStep();
		state.setSteps("");
		step(state, 1, "订单已提交");
		return state;
	}

	/** Moves to the step and appends "#code/label@" to the history. */
	static void step(StateAndStep state, int code, String label) {
		state.setStepNow(code);
		state.setSteps(state.getSteps() + "#" + code + "/" + label + "@");
	}

	/** A step that stops the order with its reason; reasonOfStopStep is the step it was at. */
	static void stop(StateAndStep state, int code, String label, String reason) {
		state.setReasonOfStopStep(state.getStepNow());
		step(state, code, label);
		state.setStop(true);
		state.setReasonOfStop(reason);
	}

	/** Whether the history holds that step. */
	static boolean reached(StateAndStep state, int code) {
		return state.getSteps().contains("#" + code + "/");
	}

	// ---------------------------------------------------------------- who

	static boolean same(User2 a, User2 b) {
		return a != null && b != null && a.getId().equals(b.getId());
	}

	/** The privilege is held (admin holds all). */
	static boolean holds(User2 user, String privilege) {
		return user.getPrivilege().contains(privilege) || user.getPrivilege().contains(User2.user2PrivilegeAdmin);
	}

	/** HTTP 403 unless the user is that owner or holds one of the privileges. */
	static void ownerOr(User2 user, User2 owner, String... privileges) {
		if (same(owner, user)) {
			return;
		}
		for (String privilege : privileges) {
			if (holds(user, privilege)) {
				return;
			}
		}
		throw new Server.Halt(403, "forbidden");
	}

	/** The row with that id; 404 when there is none. */
	static <T> T byId(List<T> rows, ToLongFunction<T> id, long wanted) {
		for (T row : rows) {
			if (id.applyAsLong(row) == wanted) {
				return row;
			}
		}
		throw new Server.Halt(404, "notFound");
	}

	// ---------------------------------------------------------------- paging

	/** The lastId cursor: null when absent, 404 when not a number. */
	static Long lastId(Call c) {
		return c.p("lastId") == null ? null : c.id("lastId");
	}

	/** Sorted by id, newest first (or oldest first), the rows after the lastId cursor (null: from the start), one page. */
	static <T> List<T> page(List<T> rows, ToLongFunction<T> id, Long lastId, boolean oldestFirst) {
		List<T> sorted = new ArrayList<T>(rows);
		Comparator<T> byId = Comparator.comparingLong(id);
		sorted.sort(oldestFirst ? byId : byId.reversed());
		List<T> page = new ArrayList<T>();
		for (T row : sorted) {
			long rowId = id.applyAsLong(row);
			boolean after = lastId == null || (oldestFirst ? rowId > lastId : rowId < lastId);
			if (after && page.size() < PAGE) {
				page.add(row);
			}
		}
		return page;
	}

	/** Page pageNum (1-based) of the rows; empty before the first page and past the last. */
	static <T> List<T> slice(List<T> rows, long pageNum) {
		List<T> page = new ArrayList<T>();
		for (long i = (pageNum - 1) * PAGE; i >= 0 && i < rows.size() && page.size() < PAGE; i++) {
			page.add(rows.get((int) i));
		}
		return page;
	}

	// ---------------------------------------------------------------- comments

	/**
	 * comment_add on the user's own order (its state): "commented" once it reached step code, "notComplete",
	 * blankMsg without a text (content null or empty); else the comment is kept under key, the order reaches
	 * step code (评论成功), "ok".
	 */
	static Map<String, Object> comment(Store store, String key, User2 user, StateAndStep state, int code, String content,
			String blankMsg) {
		if (reached(state, code)) {
			return Actions.reply("msg", "commented");
		}
		if (!state.getComplete()) {
			return Actions.reply("msg", "notComplete");
		}
		if (content == null || content.length() == 0) {
			return Actions.reply("msg", blankMsg);
		}
		Comment comment = new Comment();
		comment.setId(store.newId());
		comment.setContent(content);
		comment.setTime(now());
		comment.setTelphone(user.getTelphone());
		store.comments.computeIfAbsent(key, k -> new ArrayList<Comment>()).add(comment);
		step(state, code, "评论成功");
		return Actions.reply("msg", "ok");
	}

	/** The comments kept under key, newest (last added) first. */
	static List<Comment> comments(Store store, String key) {
		List<Comment> all = new ArrayList<Comment>(store.comments.getOrDefault(key, new ArrayList<Comment>()));
		Collections.reverse(all);
		return all;
	}

	// ---------------------------------------------------------------- figures

	/** The calendar month apart months before this one. */
	static YearMonth month(long apart) {
		return YearMonth.now().minusMonths(apart);
	}

	/** Like 2016年02月. */
	static String monthName(YearMonth month) {
		return String.format("%d年%02d月", month.getYear(), month.getMonthValue());
	}

	/** A figures line; cancel counts the open ones (shown as 尚未完成). */
	static CalculateBean figures(String name, int total, double fee, int success, int problem, int refuse, int open) {
		CalculateBean bean = new CalculateBean();
		bean.setName(name);
		bean.setTotalAmount(total);
		bean.setTotalFee(fee);
		bean.setSuccess(success);
		bean.setProblem(problem);
		bean.setRefuse(refuse);
		bean.setCancel(open);
		return bean;
	}
}
