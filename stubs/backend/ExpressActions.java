package backend;

/**
 * The server's actions on parcel pickup requests and their comments (shared/contract/express_cards.md): one public method per NAME.action.
 */
public class ExpressActions {
	final Store store;

	ExpressActions(Store store) {
		this.store = store;
	}

	/** comment_add with express.id (called by OrderActions.comment_add). */
	Object comment(Call c) {
		throw new Server.Halt(404, "notFound");
	}
}
