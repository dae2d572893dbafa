package com.fenravia.echengma.base.impl.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.BaseTabActivity;
import com.fenravia.echengma.base.impl.me.LoginRegisterActivity;
import com.fenravia.echengma.base.impl.seller.SellerDetailActivity;
import com.fenravia.echengma.domain.Order;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.Arrays;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.OrderActions;
import backend.Server;
import backend.Store;

/** Shared steps of the food-order tests: log in through the app, place orders on the server, read and scroll lists. */
public class OrderFlow {

	/** Logs in through LoginRegisterActivity (the app keeps the account and the session). */
	public static void login(String telphone) throws Exception {
		final LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_telphone)).setText(telphone);
		((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
		login.findViewById(R.id.btn_login_register).performClick();
		Backend.waitFor(() -> login.isFinishing());
	}

	/** A new order of the buyer on the server (count of one meal); paid when asked, as Alipay's notice would. */
	public static Order order(Server server, String buyer, long mealId, int count, boolean paid) {
		Store store = server.store();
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
		final ListView lvList = (ListView) main.findViewById(R.id.lv_list);
		Backend.waitFor(() -> rows(lvList) > 0);
		tap(lvList, i);
		return next(main, SellerDetailActivity.class);
	}

	/** How many rows of data a list shows (without its header and footer rows). */
	public static int rows(ListView lv) {
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Row i of a list (after its header rows), drawn by the list's own adapter. */
	public static View row(ListView lv, int i) {
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps row i of a list. */
	public static void tap(ListView lv, int i) {
		int position = lv.getHeaderViewsCount() + i;
		lv.performItemClick(row(lv, i), position, position);
	}

	/** Scrolls to the end of a pull-to-refresh list and stops there: it asks for more. */
	public static void loadMore(PullToRefreshListView lv) {
		lv.setSelection(lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Pulls a pull-to-refresh list down far enough and lets go: it refreshes. */
	public static void pullToRefresh(PullToRefreshListView lv) {
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 1000, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 1000, 0));
	}

	/** Taps the tab at index i of a tabbed screen. */
	public static void tab(BaseTabActivity activity, int i) {
		activity.mTabPager.mSegmentView.getChildAt(i).performClick();
	}

	/** The pull-to-refresh list of page i of a tabbed screen. */
	public static PullToRefreshListView list(BaseTabActivity activity, int i) {
		return (PullToRefreshListView) activity.mPagers.get(i).mRootView.findViewById(R.id.lv_list_base_with_refresh);
	}

	/** Confirms the dialog shown last (SweetAlert's 确定). */
	public static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
	}

	/** The next screen the activity started, built and shown. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
