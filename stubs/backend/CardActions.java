package backend;

import static com.fenravia.echengma.global.GlobalConstants.*;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import com.fenravia.echengma.domain.CalculateBean;
import com.fenravia.echengma.domain.Card;
import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.domain.Comment;
import com.fenravia.echengma.domain.StateAndStep;
import com.fenravia.echengma.domain.User2;

/**
 * The server's actions on network cards, card orders and their comments: one public method per NAME.action.
 *
 * A card order starts at 1 (submitted, unpaid). Payment happens outside the app (Alipay notify): it sets
 * paid, payTime and buyer_email on the stored order. Every action first settles such paid orders, oldest
 * first: the order takes an unsold card of its type (2 配送成功, complete) or, when none is left, stops as a
 * problem order to refund (4 问题订单). Cancel (0) only while unpaid; a comment (3) only once complete.
 */
public class CardActions {
	final Store store;

	CardActions(Store store) {
		this.store = store;
	}

	/** A card type is sold out (state 1) when none of its single cards is unsold. */
	static Card unsold(Card type) {
		Card found = null;
		for (Card card : type.getChildren()) {
			if (Card.NOTSALED.equals(card.getState()) && (found == null || card.getId() < found.getId())) {
				found = card;
			}
		}
		type.setState(found == null ? Card.SALED : Card.NOTSALED);
		return found;
	}

	/** Delivers the paid, still submitted orders, or stops them for a refund when their type is sold out. */
	void settle() {
		for (CardOrder order : store.cardOrders) {
			StateAndStep state = order.getStateAndStep();
			if (!order.getPaid() || state.getStepNow() != cardOrderSubmit || state.getStop()) {
				continue;
			}
			Card card = unsold(store.cardTypes.get(order.getId()));
			if (card == null) {
				state.setStop(true);
				state.setReasonOfStopStep(cardOrderProblem);
				state.setReasonOfStop("已售空,稍后退款");
				Common.step(state, cardOrderProblem, "问题订单");
			} else {
				card.setState(Card.SALED);
				card.setCardOrder(order);
				order.setCard(card);
				state.setComplete(true);
				Common.step(state, cardOrderSuccessed, "配送成功");
				unsold(store.cardTypes.get(order.getId()));
			}
		}
	}

	CardOrder order(Call c, String name) {
		return Common.byId(store.cardOrders, CardOrder::getId, c.id(name));
	}

	/** Newest first; lastId → the rows below it; one page with the count of all. */
	static Object page(Call c, List<CardOrder> rows) {
		return Actions.reply("list", Common.page(rows, CardOrder::getId, Common.lastId(c), false), "totalCount", rows.size());
	}

	// ---------------------------------------------------------------- card_*

	/** Anyone: the card types (no single cards), each marked sold out when none is left. */
	public Object card_list(Call c) {
		settle();
		for (Card type : store.cards) {
			unsold(type);
		}
		return Actions.reply("list", store.cards, "totalCount", store.cards.size());
	}

	// ---------------------------------------------------------------- cardOrder_*

	/** One card of the type cardParentId, unpaid; "noMoreCard" when the type has none left. */
	public Object cardOrder_add(Call c) {
		User2 user = c.user();
		settle();
		long typeId = c.id("cardParentId");
		Card type = null;
		for (Card t : store.cards) {
			if (t.getId() == typeId) {
				type = t;
			}
		}
		if (type == null) {
			throw new Server.Halt(404, "notFound");
		}
		if (unsold(type) == null) {
			return Actions.reply("msg", "noMoreCard");
		}
		CardOrder order = new CardOrder();
		order.setId(store.newId());
		order.setName(type.getName());
		order.setHeaderImage(type.getHeaderImage());
		order.setTotalMoney(type.getMoney());
		order.setTime(Common.now());
		order.setTempAddress(user.getTempAddress());
		for (User2 staff : store.users) {
			if (order.getContactPhone() == null && staff.getPrivilege().contains(User2.user2PrivilegeCardOrderAdmin)) {
				order.setContactPhone(staff.getTelphone());
			}
		}
		User2 buyer = new User2();
		buyer.setId(user.getId());
		buyer.setTelphone(user.getTelphone());
		order.setBuyer(buyer);
		StateAndStep state = Common.submitted();
		state.setCardOrder(order);
		order.setStateAndStep(state);
		store.cardOrders.add(order);
		store.cardTypes.put(order.getId(), type);
		return Actions.reply("msg", "ok", "cardOrder", order);
	}

	/** The session user's card orders. */
	public Object cardOrder_list(Call c) {
		User2 user = c.user();
		settle();
		List<CardOrder> mine = new ArrayList<CardOrder>();
		for (CardOrder order : store.cardOrders) {
			if (Common.same(order.getBuyer(), user)) {
				mine.add(order);
			}
		}
		return page(c, mine);
	}

	/** The buyer or a card admin. */
	public Object cardOrder_show(Call c) {
		User2 user = c.user();
		settle();
		CardOrder order = order(c, "id");
		Common.ownerOr(user, order.getBuyer(), User2.user2PrivilegeCardOrderAdmin);
		return Actions.reply("cardOrder", order);
	}

	/** The buyer: "1" cancelled while unpaid, "2" once paid. */
	public Object cardOrder_cancelCardOrder(Call c) {
		User2 user = c.user();
		settle();
		CardOrder order = order(c, "id");
		Common.ownerOr(user, order.getBuyer());
		if (order.getPaid()) {
			return Actions.reply("msg", "2");
		}
		if (order.getStateAndStep().getStepNow() != cardOrderCancelNoPay) {
			Common.step(order.getStateAndStep(), cardOrderCancelNoPay, "用户取消订单(未付款)");
		}
		return Actions.reply("msg", "1");
	}

	/** Card admin: every card order. */
	public Object cardOrder_allCardOrders(Call c) {
		c.role(User2.user2PrivilegeCardOrderAdmin);
		settle();
		return page(c, new ArrayList<CardOrder>(store.cardOrders));
	}

	/** Card admin: the stopped orders, paid for a card that was gone: money to return to buyer_email. */
	public Object cardOrder_refundCardOrders(Call c) {
		c.role(User2.user2PrivilegeCardOrderAdmin);
		settle();
		List<CardOrder> stopped = new ArrayList<CardOrder>();
		for (CardOrder order : store.cardOrders) {
			if (order.getStateAndStep().getStop()) {
				stopped.add(order);
			}
		}
		return page(c, stopped);
	}

	/** Card admin: this month's figures. */
	public Object cardOrder_calculateAllCardOrders(Call c) {
		c.role(User2.user2PrivilegeCardOrderAdmin);
		settle();
		List<CalculateBean> list = new ArrayList<CalculateBean>();
		list.add(figures(0));
		return Actions.reply("list", list);
	}

	/** Card admin: the figures of the month apart months back. */
	public Object cardOrder_lastMonthCalculateAllCardOrders(Call c) {
		c.role(User2.user2PrivilegeCardOrderAdmin);
		settle();
		return Actions.reply("lastMonth", figures((int) c.id("apart")));
	}

	/**
	 * The orders placed in one month: all of them, the money of the delivered ones, delivered (success),
	 * stopped for a refund (problem), and the rest, unpaid or cancelled (cancel, shown as 尚未完成).
	 */
	CalculateBean figures(int apart) {
		YearMonth month = Common.month(apart);
		int total = 0, success = 0, problem = 0;
		double fee = 0;
		for (CardOrder order : store.cardOrders) {
			if (!order.getOriginalTime().startsWith(month.toString())) {
				continue;
			}
			total++;
			if (order.getStateAndStep().getStop()) {
				problem++;
			} else if (order.getStateAndStep().getComplete()) {
				success++;
				fee += order.getTotalMoney();
			}
		}
		return Common.figures(Common.monthName(month), total, fee, success, problem, 0, total - success - problem);
	}

	// ---------------------------------------------------------------- comment_*

	/** Anyone: the card-order comments, newest first, pageNum 1-based. */
	public Object comment_cardOrderList(Call c) {
		List<Comment> all = Common.comments(store, "cardOrder");
		int pageNum = c.p("pageNum") == null ? 1 : (int) c.id("pageNum");
		return Actions.reply("list", Common.slice(all, Math.max(pageNum, 1)), "totalCount", all.size());
	}

	/** comment_add with cardOrder.id (called by OrderActions.comment_add): the buyer, once, on a complete order. */
	Object comment(Call c) {
		User2 user = c.user();
		settle();
		CardOrder order = order(c, "cardOrder.id");
		Common.ownerOr(user, order.getBuyer());
		return Common.comment(store, "cardOrder", user, order.getStateAndStep(), cardOrderCommented, c.p("content"), "noContent");
	}
}
