/*
 * Robolectric tests of the app's start screen, run without a backend server. One test checks that
 * MainActivity opens on 首页 and that each bottom tab puts its page into the frame. It also checks
 * that returning to 我的 leaves a single MeDetailPager receiver. The other checks that, with no
 * account, the 我的 list offers 登录/注册 and a tap on it starts LoginRegisterActivity.
 */
package com.fenravia.echengma;

import static com.fenravia.echengma.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenravia.echengma.base.impl.SmartServicePager;
import com.fenravia.echengma.base.impl.me.LoginRegisterActivity;
import com.fenravia.echengma.base.impl.me.MeDetailPager;
import com.fenravia.echengma.fragment.ContentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The start: MainActivity opens on 首页 and its bottom tabs switch the pages. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs whatever setup posted to the main looper, so the default tab and first page are in
		// place.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private View shown(MainActivity activity) {
		// ContentFragment.showPager keeps just one child in the frame: the shown page.
		return ((ViewGroup) activity.findViewById(R.id.fl_pager)).getChildAt(0);
	}

	@Test
	public void opensOnHomeAndTabsSwitchPages() {
		MainActivity activity = start();
		ContentFragment content = activity.getContentFragment();
		assertEquals(R.id.rb_home, content.rgGroup.getCheckedRadioButtonId());
		assertSame(content.mPagers.get(0).mRootView, shown(activity));
		assertEquals("SD", content.mPagers.get(0).tvTitle.getText().toString());

		content.rgGroup.check(R.id.rb_smart);
		assertSame(content.mPagers.get(1).mRootView, shown(activity));
		// Set once the order page is built on first showing the tab.
		assertNotNull(((SmartServicePager) content.mPagers.get(1)).mOrderPager.mViewPager);

		content.rgGroup.check(R.id.rb_gov);
		assertSame(content.mPagers.get(2).mRootView, shown(activity));
		assertEquals("人口管理", content.mPagers.get(2).tvTitle.getText().toString());

		content.rgGroup.check(R.id.rb_me);
		assertSame(content.mPagers.get(3).mRootView, shown(activity));
		// Leaving 我的 and choosing it again reruns MePager's initData, which would expose a second
		// registration.
		content.rgGroup.check(R.id.rb_home);
		content.rgGroup.check(R.id.rb_me);
		// Exactly one receiver for MeDetailPager.ACTION_NAME after re-entry.
		assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(MeDetailPager.ACTION_NAME)).size());
	}

	@Test
	public void meListWithoutLoginOpensLoginRegister() {
		MainActivity activity = start();
		activity.getContentFragment().rgGroup.check(R.id.rb_me);
		ListView lvList = (ListView) shown(activity).findViewById(R.id.lv_list);
		// Signed out, row 1 of the 我的 list reads 登录/注册.
		assertEquals("登录/注册", text(row(lvList, 1), R.id.tv_title_me));

		tap(lvList, 1);
		// Without an account, tapping that row starts the login and register screen.
		assertEquals(LoginRegisterActivity.class.getName(), started(activity).getComponent().getClassName());
	}
}
