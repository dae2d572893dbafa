package com.fenravia.echengma.base.impl.express;

import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.me.LoginRegisterActivity;
import com.fenravia.echengma.domain.Express;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;

import backend.ExpressActions;
import backend.Server;

/** Shared steps of the express tests: login through the app's own screen, requests made on the server, list rows. */
public class ExpressSteps {

	/** Logs in with the seed password through LoginRegisterActivity. */
	public static void login(String telphone) throws Exception {
		LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_telphone)).setText(telphone);
		((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
		login.findViewById(R.id.btn_login_register).performClick();
		Backend.waitFor(() -> User2Utils.account(login) != null);
	}

	/** A request of that user, as express_add makes it. */
	public static Express request(Server server, String telphone, String content) {
		return ExpressActions.add(server.store(), server.store().user(telphone), content, "李四  13800000001  12-305", "");
	}

	/**
	 * One action as this user (null: no session), straight over HTTP: "STATUS BODY".
	 * Parameters as name, value pairs.
	 */
	public static String call(Server server, String telphone, String action, String... params) throws Exception {
		String cookie = null;
		if (telphone != null) {
			HttpURLConnection login = open(server, "user2_login.action?telphone=" + telphone + "&password=123456", null);
			login.getInputStream().readAllBytes();
			cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		}
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = open(server, action + ".action" + query, cookie);
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static HttpURLConnection open(Server server, String path, String cookie) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.getPort() + "/SD/" + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		return connection;
	}

	/** A request of that user, accepted by that expressman through the server. */
	public static Express accepted(Server server, String telphone, String expressman, String content) throws Exception {
		Express express = request(server, telphone, content);
		call(server, expressman, "express_acceptExpress", "id", "" + express.getId());
		return express;
	}

	/** The list's data rows (without the pull-to-refresh header and footer). */
	public static int rows(ListView lv) {
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Row i (0-based) drawn by the list's adapter. */
	public static android.view.View row(ListView lv, int i) {
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	public static String text(android.view.View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Scrolls to the end: the list asks for more. */
	public static void loadMore(PullToRefreshListView lv) {
		lv.setSelection(lv.getCount() - 1);
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 100000);
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The activity the given one started last. */
	public static android.content.Intent started(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
