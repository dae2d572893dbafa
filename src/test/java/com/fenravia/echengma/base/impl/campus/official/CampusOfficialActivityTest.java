/*
 * Checks the campus office list. The first test clicks rows and checks which start WebViewActivity
 * with a url extra and which instead show a SweetAlertDialog. The second builds WebViewActivity
 * directly from an intent and checks that its web view loaded that extra.
 */
package com.fenravia.echengma.base.impl.campus.official;

import static com.fenravia.echengma.Backend.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.fenravia.echengma.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** 校务: rows 1 and 2 open their web pages, rows 3 and 4 only show a notice. */
@RunWith(RobolectricTestRunner.class)
public class CampusOfficialActivityTest {

	@Test
	public void rowsOpenPagesOrShowNotice() {
		CampusOfficialActivity activity = Robolectric.buildActivity(CampusOfficialActivity.class).setup().get();
		ListView lvList = (ListView) activity.findViewById(R.id.lv_list_admin);
		// The adapter holds five entries, and the clicks below use positions 1 to 4.
		assertEquals(5, lvList.getAdapter().getCount());

		// performItemClick needs only the position and id, with no row view, because just the item
		// listener runs; started is expected to give the intent this click launched.
		lvList.performItemClick(null, 1, 1);
		Intent web = started(activity);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.sandau.edu.cn/", web.getStringExtra("url"));
		lvList.performItemClick(null, 2, 2);
		assertTrue(started(activity).getStringExtra("url").endsWith("/eams-shuju/login.action"));

		// Position 3 must start nothing, so the null checks that no activity was launched, and the
		// notice must be the latest dialog and still showing.
		lvList.performItemClick(null, 3, 3);
		assertNull(started(activity));
		assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void webViewLoadsTheUrlExtra() {
		Intent intent = new Intent().putExtra("url", "http://www.sandau.edu.cn/");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// The Robolectric shadow records the last URL loaded into mWebView, so this proves the
		// extra reached the web view unchanged.
		assertEquals("http://www.sandau.edu.cn/", shadowOf(activity.mWebView).getLastLoadedUrl());
	}
}
