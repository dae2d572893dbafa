/*
 * Gives the card tests two steps: order runs a real confirm screen against the server and returns
 * the order it passes on, and pay marks stored orders paid directly in the server's store under
 * the store's lock.
 */
package com.fenravia.echengma.base.impl.card;

import static com.fenravia.echengma.Backend.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Intent;

import com.fenravia.echengma.R;
import com.fenravia.echengma.domain.Card;
import com.fenravia.echengma.domain.CardOrder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Server;

/** The card tests' own steps: place a card order, and pay it. */
class Cards {

	/** Orders one card of the type through CardOrderComfirmActivity; returns the order handed to PayActivity. */
	static CardOrder order(long typeId) throws Exception {
		// Only the type id is set for the post, and money is zero; the lists still show the type's
		// price for these orders.
		Card card = new Card();
		card.setId(typeId);
		card.setMoney(0.0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardOrderComfirmActivity.class).putExtra("card", card);
		CardOrderComfirmActivity confirm = Robolectric.buildActivity(CardOrderComfirmActivity.class, intent).setup().get();
		confirm.findViewById(R.id.btn_cardOrderComfirm_post).performClick();
		// Once the confirm screen finishes, the intent it started carries the new order as a
		// serializable extra.
		waitFor(confirm::isFinishing);
		return (CardOrder) started(confirm).getSerializableExtra("cardOrder");
	}

	/** What the Alipay notify would do: the stored order is paid. */
	static void pay(Server server, long id) {
		// The lock keeps this update from interleaving with other code that takes the same store
		// lock.
		synchronized (server.store()) {
			for (CardOrder order : server.store().cardOrders) {
				// Every stored order with this id is set paid, with the current time and a payer
				// email; an unknown id changes nothing.
				if (order.getId() == id) {
					order.setPaid(true);
					order.setPayTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					order.setBuyer_email("buyer@example.com");
				}
			}
		}
	}
}
