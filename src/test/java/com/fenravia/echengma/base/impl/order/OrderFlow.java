/*
 * Shared steps for the order tests. order() creates an order straight in the server's store, and
 * openSeller() drives the home screen to a seller's detail screen. Both lean on the Backend
 * helpers for waiting, tapping and catching the activity a tap starts.
 */
package com.fenravia.echengma.base.impl.order;

import static com.fenravia.echengma.Backend.*;

import android.widget.ListView;

import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.seller.SellerDetailActivity;
import com.fenravia.echengma.domain.Order;

import java.util.Arrays;
import java.util.Collections;

import org.robolectric.Robolectric;

import backend.OrderActions;
import backend.Server;
import backend.Store;

/** The food-order tests' own steps: place orders on the server, open a seller from the home list. */
public class OrderFlow {

	/** A new order of the buyer on the server (count of one meal); paid when asked, as Alipay's notice would. */
	public static Order order(Server server, String buyer, long mealId, int count, boolean paid) {
		Store store = server.store();
		// Placing and paying happen under the store's lock, so code that locks the same store
		// never sees the order placed but not yet paid.
		synchronized (store) {
			Order order = OrderActions.place(store, store.user(buyer), store.user(buyer).getTempAddress(), "",
					Collections.singletonList(OrderActions.meal(store, mealId)), Arrays.asList(count));
			if (paid) {
				OrderActions.pay(order, "buyer@example.com");
			}
			return order;
		}
	}

	/** From the home screen's seller list (seller i as listed) into its SellerDetailActivity. */
	public static SellerDetailActivity openSeller(int i) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lvList = (ListView) main.findViewById(R.id.lv_list);
		// The rows arrive from the server asynchronously, and tapping before they exist would
		// reach no seller.
		waitFor(() -> rows(lvList) > 0);
		tap(lvList, i);
		return next(main, SellerDetailActivity.class);
	}
}
