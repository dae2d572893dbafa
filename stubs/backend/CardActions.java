package backend;

/**
 * The server's actions on network cards, card orders and their comments (shared/contract/express_cards.md): one public method per NAME.action.
 */
public class CardActions {
	final Store store;

	CardActions(Store store) {
		this.store = store;
	}

	/** comment_add with cardOrder.id (called by OrderActions.comment_add). */
	Object comment(Call c) {
		throw new Server.Halt(404, "notFound");
	}
}
