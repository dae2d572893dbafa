package backend;

import static com.fenravia.echengma.global.GlobalConstants.*;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.fenravia.echengma.domain.CalculateBean;
import com.fenravia.echengma.domain.Comment;
import com.fenravia.echengma.domain.Meal;
import com.fenravia.echengma.domain.MealCategory;
import com.fenravia.echengma.domain.Order;
import com.fenravia.echengma.domain.Seller;
import com.fenravia.echengma.domain.StateAndStep;
import com.fenravia.echengma.domain.User2;

/**
 * The server's actions on meals, meal orders and their comments: one public method per NAME.action.
 * Orders move through their states (GlobalConstants.order*) by the static steps below, which tests may also call
 * (under synchronized (store)) to stand in for what no action does here, such as Alipay's payment notice.
 * Lists are paged by {@link Common#PAGE}; figures count the paid orders of a calendar month of their order time.
 */
public class OrderActions {
	final Store store;

	OrderActions(Store store) {
		this.store = store;
	}

	// ---------------------------------------------------------------- steps of an order

	/** A step that stops the order; its label is the reason. */
	static void stop(Order order, int step, String reason) {
		Common.stop(order.getStateAndStep(), step, reason, reason);
	}

	/**
	 * A new unpaid order of the buyer at step 1 (订单已提交): one line per meal (a copy with its count), the name
	 * made of the lines, the seller's image, the total rounded to cents.
	 */
	public static Order place(Store store, User2 buyer, String tempAddress, String remark, List<Meal> meals,
			List<Integer> counts) {
		Order order = new Order();
		order.setId(store.newId());
		Seller seller = meals.get(0).getSeller();
		order.setSeller(seller);
		order.setHeaderImage(seller.getHeaderImage());
		order.setBuyer(buyer);
		order.setTempAddress(tempAddress);
		order.setRemark(remark);
		order.setTime(Common.now());
		String name = "";
		double total = 0;
		for (int i = 0; i < meals.size(); i++) {
			Meal meal = meals.get(i);
			Meal line = new Meal();
			line.setId(meal.getId());
			line.setName(meal.getName());
			line.setMoney(meal.getMoney());
			line.setHeaderImage(meal.getHeaderImage());
			line.setInstruction(meal.getInstruction());
			line.setCount(counts.get(i));
			order.getMeals().add(line);
			name += (i == 0 ? "" : " ") + meal.getName() + "×" + counts.get(i);
			total += meal.getMoney() * counts.get(i);
		}
		order.setName(name);
		order.setTotalMoney(Math.round(total * 100) / 100.0);
		StateAndStep s = Common.submitted();
		s.setId(order.getId());
		s.setOrder(order);
		order.setStateAndStep(s);
		store.orders.add(order);
		return order;
	}

	/** What Alipay's payment notice would do (no action of the app pays): paid, pay time, payer account. */
	public static void pay(Order order, String buyerEmail) {
		order.setPaid(true);
		order.setPayTime(Common.now());
		order.setBuyer_email(buyerEmail);
	}

	/** A postman takes a paid, waiting order (step 2). */
	public static void accept(Order order, User2 postman) {
		order.setPostMan(postman);
		Common.step(order.getStateAndStep(), orderChecked, "已接单");
	}

	/** A postman turns a paid, waiting order down (stopped at 6; the refusal counts for that postman). */
	public static void refuse(Order order, User2 postman) {
		order.setPostMan(postman);
		stop(order, orderRefuse, "拒绝接单");
	}

	/** The buyer cancels before a postman took it: 0 when unpaid, 7 when paid (to refund). */
	public static void cancel(Order order) {
		if (order.getPaid()) {
			stop(order, orderCancel, "用户取消订单(已付款)");
		} else {
			stop(order, orderCancelNoPay, "用户取消订单(未付款)");
		}
	}

	/** Delivered and done (4 then 9, complete); a problem order that is delivered after all is no longer stopped. */
	public static void success(Order order) {
		Common.step(order.getStateAndStep(), orderSuccessed, "配送成功");
		Common.step(order.getStateAndStep(), orderComplete, "已完成");
		order.getStateAndStep().setComplete(true);
		order.getStateAndStep().setStop(false);
		order.getStateAndStep().setReasonOfStop(null);
	}

	// ---------------------------------------------------------------- look-ups

	/** The meal of any seller's menu by its id, or null. */
	public static Meal meal(Store store, long id) {
		for (List<MealCategory> categories : store.menus.values()) {
			for (MealCategory category : categories) {
				for (Meal meal : category.getMeals()) {
					if (meal.getId() == id) {
						return meal;
					}
				}
			}
		}
		return null;
	}

	/** The order by the id in that parameter; 404 when there is none. */
	private Order order(Call c, String param) {
		return Common.byId(store.orders, Order::getId, c.id(param));
	}

	/** Newest first (or oldest first), rows after the lastId cursor (digits only), one page. */
	private static Map<String, Object> listReply(String key, List<Order> all, Call c, boolean oldestFirst) {
		String lastId = c.p("lastId");
		if (lastId != null && !lastId.matches("\\d+")) {
			throw new Server.Halt(404, "notFound");
		}
		List<Order> page = Common.page(all, Order::getId, lastId == null ? null : Long.parseLong(lastId), oldestFirst);
		return Actions.reply(key, page, "totalCount", all.size());
	}

	// ---------------------------------------------------------------- menu

	/** The seller's categories in menu order (without their meals). */
	public Object mealCategory_list(Call c) {
		List<MealCategory> categories = store.menus.get(c.id("seller.id"));
		if (categories == null) {
			throw new Server.Halt(404, "notFound");
		}
		return Actions.reply("list", categories);
	}

	/** The meals of a category that are on sale (State 1). */
	public Object meal_list(Call c) {
		long id = c.id("mealCategory.id");
		for (List<MealCategory> categories : store.menus.values()) {
			for (MealCategory category : categories) {
				if (category.getId() == id) {
					List<Meal> list = new ArrayList<Meal>();
					for (Meal meal : category.getMeals()) {
						if (meal.getState() == 1) {
							list.add(meal);
						}
					}
					return Actions.reply("list", list);
				}
			}
		}
		throw new Server.Halt(404, "notFound");
	}

	public Object meal_show(Call c) {
		Meal meal = meal(store, c.id("id"));
		if (meal == null) {
			throw new Server.Halt(404, "notFound");
		}
		return Actions.reply("msg", "ok", "meal", meal);
	}

	// ---------------------------------------------------------------- the buyer

	/**
	 * mealIds/counts as comma lists of one seller's meals on sale: "ok" with the new order, "closed" when the
	 * seller rests, "mealError" for a bad list, "noAddress" without an address.
	 */
	public Object order_add(Call c) {
		User2 user = c.user();
		String[] ids = c.p("mealIds") == null ? new String[0] : c.p("mealIds").split(",");
		String[] counts = c.p("counts") == null ? new String[0] : c.p("counts").split(",");
		if (ids.length == 0 || ids.length != counts.length) {
			return Actions.reply("msg", "mealError");
		}
		List<Meal> meals = new ArrayList<Meal>();
		List<Integer> amounts = new ArrayList<Integer>();
		for (int i = 0; i < ids.length; i++) {
			Meal meal = ids[i].matches("\\d+") ? meal(store, Long.parseLong(ids[i])) : null;
			if (meal == null || meal.getState() != 1 || !counts[i].matches("[1-9]\\d{0,2}")
					|| !meals.isEmpty() && meal.getSeller() != meals.get(0).getSeller()) {
				return Actions.reply("msg", "mealError");
			}
			meals.add(meal);
			amounts.add(Integer.parseInt(counts[i]));
		}
		if (meals.get(0).getSeller().getState() != sellerStateOpen) {
			return Actions.reply("msg", "closed");
		}
		String tempAddress = c.p("tempAddress");
		if (tempAddress == null || tempAddress.trim().isEmpty()) {
			return Actions.reply("msg", "noAddress");
		}
		Order order = place(store, user, tempAddress, c.p("remark") == null ? "" : c.p("remark"), meals, amounts);
		return Actions.reply("msg", "ok", "order", order);
	}

	/** The session user's orders, newest first; lastId pages on. */
	public Object order_list(Call c) {
		User2 user = c.user();
		List<Order> mine = new ArrayList<Order>();
		for (Order order : store.orders) {
			if (Common.same(order.getBuyer(), user)) {
				mine.add(order);
			}
		}
		return listReply("list", mine, c, false);
	}

	/** One order with its lines: for its buyer, postmen and postman admins. */
	public Object order_show(Call c) {
		User2 user = c.user();
		Order order = order(c, "id");
		Common.ownerOr(user, order.getBuyer(), User2.user2PrivilegePost, User2.user2PrivilegePostAdmin);
		return Actions.reply("msg", "ok", "order", order);
	}

	/** "1": cancelled (0 unpaid, 7 paid: to refund); "2": a postman has it already; "stopped": ended before. */
	public Object order_cancelOrder(Call c) {
		User2 user = c.user();
		Order order = order(c, "id");
		Common.ownerOr(user, order.getBuyer());
		if (order.getStateAndStep().getStop()) {
			return Actions.reply("msg", "stopped");
		}
		if (order.getStateAndStep().getStepNow() >= orderChecked) {
			return Actions.reply("msg", "2");
		}
		cancel(order);
		return Actions.reply("msg", "1");
	}

	// ---------------------------------------------------------------- the postman

	private static boolean waiting(Order order) {
		return order.getPaid() && order.getStateAndStep().getStepNow() == orderSubmit
				&& !order.getStateAndStep().getStop();
	}

	/** Paid orders that wait for a postman, oldest first (answered as "submitList"). */
	public Object order_submitList(Call c) {
		c.role(User2.user2PrivilegePost);
		List<Order> waiting = new ArrayList<Order>();
		for (Order order : store.orders) {
			if (waiting(order)) {
				waiting.add(order);
			}
		}
		return listReply("submitList", waiting, c, true);
	}

	/**
	 * Accept or refuse a waiting order: "1" with orderId; "2" when it was cancelled (or refused) meanwhile;
	 * "taken" with orderId when another postman has it; "notPaid" for an unpaid one.
	 */
	private Object decide(Call c, boolean accept) {
		User2 postman = c.role(User2.user2PrivilegePost);
		Order order = order(c, "id");
		if (order.getStateAndStep().getStop()) {
			return Actions.reply("msg", "2");
		}
		if (!order.getPaid()) {
			return Actions.reply("msg", "notPaid");
		}
		if (!waiting(order)) {
			return Actions.reply("msg", "taken", "orderId", order.getId());
		}
		if (accept) {
			accept(order, postman);
		} else {
			refuse(order, postman);
		}
		return Actions.reply("msg", "1", "orderId", order.getId());
	}

	public Object order_acceptOrder(Call c) {
		return decide(c, true);
	}

	public Object order_refuseOrder(Call c) {
		return decide(c, false);
	}

	/**
	 * The postman's accepted orders: those not complete first (oldest first), then the completed ones (newest
	 * first), paged by pageNum (1-based, the reply names the next); "done" when a page is empty.
	 */
	public Object order_successOrCompleteList(Call c) {
		User2 postman = c.role(User2.user2PrivilegePost);
		List<Order> open = new ArrayList<Order>();
		List<Order> complete = new ArrayList<Order>();
		for (Order order : store.orders) {
			if (Common.same(order.getPostMan(), postman) && order.getStateAndStep().getStepNow() != orderRefuse) {
				(order.getStateAndStep().getComplete() ? complete : open).add(order);
			}
		}
		Collections.reverse(complete);
		open.addAll(complete);
		String p = c.p("pageNum");
		int pageNum = p != null && p.matches("[1-9]\\d{0,5}") ? Integer.parseInt(p) : 1;
		List<Order> page = Common.slice(open, pageNum);
		if (page.isEmpty()) {
			return Actions.reply("msg", "done");
		}
		String apart = c.p("apartToday");
		return Actions.reply("msg", "ok", "list", page, "pageNum", pageNum + 1,
				"apartToday", apart != null && apart.matches("\\d{1,5}") ? Integer.parseInt(apart) : 0,
				"checkHasData", pageNum * Common.PAGE < open.size() ? "1" : "0", "lastNotCheckedId", 0, "lastCheckedId", 0,
				"totalCount", open.size());
	}

	/** The order's own postman (or an admin) on an accepted order that is not complete. */
	private Order mineToFinish(Call c) {
		User2 postman = c.role(User2.user2PrivilegePost);
		Order order = order(c, "id");
		Common.ownerOr(postman, order.getPostMan(), User2.user2PrivilegeAdmin);
		return order;
	}

	/** Delivered: from accepted (2-4) or a problem (8). */
	public Object order_successOrder(Call c) {
		Order order = mineToFinish(c);
		int now = order.getStateAndStep().getStepNow();
		if (order.getStateAndStep().getComplete()
				|| !(now == orderChecked || now == orderDeliverying || now == orderSuccessed || now == orderProblem)) {
			return Actions.reply("msg", "wrongState");
		}
		success(order);
		return Actions.reply("msg", "ok", "orderId", order.getId());
	}

	/** Something went wrong on the way (from 2-4): stopped as 问题订单 (no reason is sent). */
	public Object order_problemOrder(Call c) {
		Order order = mineToFinish(c);
		int now = order.getStateAndStep().getStepNow();
		if (order.getStateAndStep().getStop() || order.getStateAndStep().getComplete()
				|| !(now == orderChecked || now == orderDeliverying || now == orderSuccessed)) {
			return Actions.reply("msg", "wrongState");
		}
		stop(order, orderProblem, "问题订单");
		return Actions.reply("msg", "ok", "orderId", order.getId());
	}

	// ---------------------------------------------------------------- figures

	/**
	 * The paid orders (of one postman, or all when postman is null) placed in the month: count, money, and by
	 * their state now: complete, problem, refused, and still open (shown as 尚未完成).
	 */
	private CalculateBean figures(YearMonth month, User2 postman) {
		String prefix = month.toString();
		int amount = 0, success = 0, problem = 0, refuse = 0, open = 0;
		double fee = 0;
		for (Order order : store.orders) {
			if (!order.getPaid() || !order.getOriginalTime().startsWith(prefix)
					|| postman != null && !Common.same(order.getPostMan(), postman)) {
				continue;
			}
			StateAndStep s = order.getStateAndStep();
			amount++;
			fee += order.getTotalMoney();
			if (s.getComplete()) {
				success++;
			} else if (s.getStepNow() == orderProblem) {
				problem++;
			} else if (s.getStepNow() == orderRefuse) {
				refuse++;
			} else if (!s.getStop()) {
				open++;
			}
		}
		return Common.figures(Common.monthName(month), amount, Math.round(fee * 100) / 100.0, success, problem, refuse, open);
	}

	/** apart=N: the month N months before this one. */
	private static YearMonth monthsAgo(Call c) {
		String apart = c.p("apart");
		return Common.month(apart != null && apart.matches("\\d{1,4}") ? Integer.parseInt(apart) : 1);
	}

	public Object order_calculateOrders(Call c) {
		User2 postman = c.role(User2.user2PrivilegePost);
		List<CalculateBean> list = new ArrayList<CalculateBean>();
		list.add(figures(Common.month(0), postman));
		return Actions.reply("list", list);
	}

	public Object order_lastMonthCalculateOrders(Call c) {
		User2 postman = c.role(User2.user2PrivilegePost);
		return Actions.reply("lastMonth", figures(monthsAgo(c), postman));
	}

	// ---------------------------------------------------------------- the postman admin

	/** Every order, newest first. */
	public Object order_allOrders(Call c) {
		c.role(User2.user2PrivilegePostAdmin);
		return listReply("list", store.orders, c, false);
	}

	/** Paid orders that were stopped (refused, cancelled after paying, problem): to refund by buyer_email. */
	public Object order_refundOrders(Call c) {
		c.role(User2.user2PrivilegePostAdmin);
		List<Order> stopped = new ArrayList<Order>();
		for (Order order : store.orders) {
			if (order.getPaid() && order.getStateAndStep().getStop()) {
				stopped.add(order);
			}
		}
		return listReply("list", stopped, c, false);
	}

	public Object order_calculateAllOrders(Call c) {
		c.role(User2.user2PrivilegePostAdmin);
		List<CalculateBean> list = new ArrayList<CalculateBean>();
		list.add(figures(Common.month(0), null));
		return Actions.reply("list", list);
	}

	public Object order_lastMonthCalculateAllOrders(Call c) {
		c.role(User2.user2PrivilegePostAdmin);
		return Actions.reply("lastMonth", figures(monthsAgo(c), null));
	}

	// ---------------------------------------------------------------- comments

	/** comment_add: about a meal order, a parcel request or a card order, by which id is sent. */
	public Object comment_add(Call c) {
		if (c.p("order.id") != null) {
			return orderComment(c);
		}
		if (c.p("express.id") != null) {
			return new ExpressActions(store).comment(c);
		}
		if (c.p("cardOrder.id") != null) {
			return new CardActions(store).comment(c);
		}
		throw new Server.Halt(404, "notFound");
	}

	/** The buyer on a complete order, once: "ok" (step 5), "commented", "notComplete", "empty" (blank text too). */
	private Object orderComment(Call c) {
		User2 user = c.user();
		Order order = order(c, "order.id");
		Common.ownerOr(user, order.getBuyer());
		String content = c.p("content");
		return Common.comment(store, "seller:" + order.getSeller().getId(), user, order.getStateAndStep(), orderCommented,
				content == null || content.trim().isEmpty() ? null : content, "empty");
	}

	/** A seller's comments, newest first, pageNum (1-based) pages on. */
	public Object comment_list(Call c) {
		long sellerId = c.id("seller.id");
		if (store.seller(sellerId) == null) {
			throw new Server.Halt(404, "notFound");
		}
		List<Comment> all = Common.comments(store, "seller:" + sellerId);
		String p = c.p("pageNum");
		int pageNum = p != null && p.matches("[1-9]\\d{0,5}") ? Integer.parseInt(p) : 1;
		return Actions.reply("list", Common.slice(all, pageNum), "totalCount", all.size());
	}
}
