package backend;

/**
 * The server's actions on meals, meal orders and their comments (shared/contract/orders.md): one public method per NAME.action.
 */
public class OrderActions {
	final Store store;

	OrderActions(Store store) {
		this.store = store;
	}

	/** comment_add: about a meal order, a parcel request or a card order, by which id is sent. */
	public Object comment_add(Call c) {
		if (c.p("express.id") != null) {
			return new ExpressActions(store).comment(c);
		}
		if (c.p("cardOrder.id") != null) {
			return new CardActions(store).comment(c);
		}
		throw new Server.Halt(404, "notFound");
	}
}
