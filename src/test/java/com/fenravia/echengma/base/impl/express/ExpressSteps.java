/*
 * Helpers for the express tests that act on the in-process server. request and postedHoursAgo
 * change its store directly while holding the store's lock. call and accepted go over real HTTP,
 * so the server's own action code runs. call logs in first when a phone is given, keeps the
 * session cookie and sends it with the action, and open aims every URL at the loopback port with
 * no proxy. accepted chains the two paths: a request put straight into the store, then an accept
 * call made as the expressman.
 */
package com.fenravia.echengma.base.impl.express;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravia.echengma.R;
import com.fenravia.echengma.domain.Express;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import backend.ExpressActions;
import backend.Server;

/** The express tests' own steps: requests made and handled on the server. */
public class ExpressSteps {

	/** A request of that user, as express_add makes it. */
	public static Express request(Server server, String telphone, String content) {
		// Holding the store's monitor keeps the add from interleaving with other code that locks
		// the same store object.
		synchronized (server.store()) {
			return ExpressActions.add(server.store(), server.store().user(telphone), content, "李四  13800000001  12-305", "");
		}
	}

	/** The request's post time set to that many hours ago. */
	public static void postedHoursAgo(Server server, Express express, int hours) {
		synchronized (server.store()) {
			// The time is stored as text in this pattern. A value of 3 gives a post time three
			// hours before the call, to the second.
			express.setPostTime(LocalDateTime.now().minusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		}
	}

	/** The time colour of data row i, drawn into the recycled row view old (null: a new row). */
	public static int timeColour(ListView lv, int i, View old) {
		// Adding the header count turns data index i into an adapter position. Passing old lets
		// the adapter redraw a row view already used for another index, which shows whether a
		// colour set for that row is carried over.
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount() + i, old, lv);
		return ((TextView) row.findViewById(R.id.tv_time_order)).getCurrentTextColor();
	}

	/** A request of that user, accepted by that expressman through the server. */
	public static Express accepted(Server server, String telphone, String expressman, String content) throws Exception {
		Express express = request(server, telphone, content);
		call(server, expressman, "express_acceptExpress", "id", "" + express.getId());
		return express;
	}

	/** One action as this user (null: no session), straight over HTTP: "STATUS BODY". Parameters as name, value pairs. */
	public static String call(Server server, String telphone, String action, String... params) throws Exception {
		String cookie = null;
		if (telphone != null) {
			// Every user logs in with the same fixed password, so the phone alone selects the
			// session.
			HttpURLConnection login = open(server, "user2_login.action?telphone=" + telphone + "&password=123456", null);
			// The login body is read to the end so the exchange completes before the header is
			// read. split keeps only the part before the first ';', the name=value pair, and drops
			// the cookie attributes. If no Set-Cookie header comes back, this line throws
			// NullPointerException.
			login.getInputStream().readAllBytes();
			cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		}
		StringBuilder query = new StringBuilder();
		// params are read two at a time as name, value. The first pair opens with '?' and later
		// ones with '&'. Only values are URL-encoded, and an odd count throws at params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = open(server, action + ".action" + query, cookie);
		int status = connection.getResponseCode();
		// For a status of 400 or above, getInputStream throws, so the error stream is read
		// instead. A refusal then comes back as its status plus body rather than as an exception.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static HttpURLConnection open(Server server, String path, String cookie) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.getPort() + "/SD/" + path);
		// NO_PROXY keeps any system proxy setting from routing these loopback calls away from the
		// test server.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		return connection;
	}
}
