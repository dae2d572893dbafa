package com.fenravia.echengma.base.impl.card;

import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.me.LoginRegisterActivity;
import com.fenravia.echengma.domain.Card;
import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.Server;

/** The card tests' helpers: sign in, place a card order, pay it, and read or use a list screen. */
class Cards {

	/** Logs in through LoginRegisterActivity (seed password). */
	static void signIn(String telphone) throws Exception {
		User2Utils.user = null;
		LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_telphone)).setText(telphone);
		((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
		login.findViewById(R.id.btn_login_register).performClick();
		Backend.waitFor(() -> login.isFinishing());
	}

	/** Orders one card of the type through CardOrderComfirmActivity; returns the order handed to PayActivity. */
	static CardOrder order(long typeId) throws Exception {
		Card card = new Card();
		card.setId(typeId);
		card.setMoney(0.0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardOrderComfirmActivity.class).putExtra("card", card);
		CardOrderComfirmActivity confirm = Robolectric.buildActivity(CardOrderComfirmActivity.class, intent).setup().get();
		confirm.findViewById(R.id.btn_cardOrderComfirm_post).performClick();
		Backend.waitFor(() -> confirm.isFinishing());
		return (CardOrder) shadowOf(confirm).getNextStartedActivity().getSerializableExtra("cardOrder");
	}

	/** What the Alipay notify would do: the stored order is paid. */
	static void pay(Server server, long id) {
		synchronized (server.store()) {
			for (CardOrder order : server.store().cardOrders) {
				if (order.getId() == id) {
					order.setPaid(true);
					order.setPayTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					order.setBuyer_email("buyer@example.com");
				}
			}
		}
	}

	/** The pull-to-refresh list under root whose adapter belongs to the pager class. */
	static PullToRefreshListView list(View root, Class<?> pager) {
		if (root instanceof PullToRefreshListView) {
			Object adapter = ((HeaderViewListAdapter) ((PullToRefreshListView) root).getAdapter()).getWrappedAdapter();
			return adapter.getClass().getEnclosingClass() == pager ? (PullToRefreshListView) root : null;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				PullToRefreshListView found = list(((ViewGroup) root).getChildAt(i), pager);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static int count(PullToRefreshListView lv) {
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Row i as the list's adapter draws it. */
	static View row(PullToRefreshListView lv, int i) {
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	static void click(PullToRefreshListView lv, int i) {
		lv.performItemClick(row(lv, i), i + lv.getHeaderViewsCount(), i);
	}

	static String text(View view, int id) {
		TextView tv = (TextView) view.findViewById(id);
		return tv == null ? null : tv.getText().toString();
	}

	/** Scrolls to the end, as a user does to load the next page. */
	static void loadMore(PullToRefreshListView lv) {
		lv.setSelection(lv.getCount() - 1);
		ShadowLooper.idleMainLooper();
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Taps tab i of a tabbed screen's strip. */
	static void tab(View root, int i) {
		((ViewGroup) root.findViewById(R.id.sv_tab)).getChildAt(i).performClick();
	}
}
