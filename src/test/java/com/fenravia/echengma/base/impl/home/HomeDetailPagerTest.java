/*
 * Exercises the home tab of MainActivity against the test server: seller rows, the banner pager,
 * the notice dialogs, the admin switches and the three shortcut buttons. startHome builds the
 * activity, keeps the list view and waits until three seller rows are drawn; names reads the
 * seller names from that list. Tests change the shared store under its lock, then pull, tap or
 * switch tabs and wait for the screen to follow, because replies arrive on background threads.
 * After a tab switch the list field must be looked up again, since returning to home builds a new
 * list view.
 */
package com.fenravia.echengma.base.impl.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.fenravia.echengma.Backend;
import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.campus.official.CampusOfficialActivity;
import com.fenravia.echengma.base.impl.card.CardDetailActivity;
import com.fenravia.echengma.base.impl.express.ExpressDetailActivity;
import com.fenravia.echengma.base.impl.seller.SellerDetailActivity;
import com.fenravia.echengma.domain.Seller;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.version.AndroidUpdateActivity;
import com.fenravia.echengma.view.PullToRefreshListView;
import com.zcw.togglebutton.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The home tab against the backend replacement: sellers, banners, notices, admin switches, buttons. */
@Config(qualifiers = "h1200dp")
public class HomeDetailPagerTest extends Backend {
	private MainActivity activity;
	/**
	 * Reassigned after every return to the home tab, because the earlier view no longer belongs to
	 * the shown page.
	 */
	private PullToRefreshListView list;

	private void startHome() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (PullToRefreshListView) activity.findViewById(R.id.lv_list);
		// Three is the number of sellers the store holds at the start, as the first test's
		// assertions show. Waiting for it means the first reply is drawn before any check.
		waitFor(() -> names().size() == 3);
	}

	private List<String> names() {
		return texts(list, R.id.tv_name_seller);
	}

	@Test
	public void listShowsSellersPullReloadsAndLoadMoreHasNoMore() throws Exception {
		startHome();
		assertEquals(Arrays.asList("黄焖鸡米饭", "兰州拉面", "麻辣香锅"), names());
		assertEquals(Arrays.asList("营业中...", "营业中...", "休息中..."), texts(list, R.id.tv_state_seller));
		assertEquals(Arrays.asList("月销售:320", "月销售:180", "月销售:90"), texts(list, R.id.tv_monthly_sell));
		assertEquals(Arrays.asList("满20减3", "新店开业九折", "满30减5"), texts(list, R.id.tv_info_seller));
		// No one is logged in here, so no seller row carries an on/off switch.
		assertTrue(all(list, R.id.tb_seller_on_off).isEmpty());
		// Index 2 opens the third seller, whose id is 3. Index -1 is the button row above the data
		// and index 3 is the footer, and neither starts an activity.
		tap(list, 2);
		assertEquals(3L, (long) ((Seller) started(activity).getSerializableExtra("seller")).getId());
		tap(list, -1); // the button row
		tap(list, 3); // the footer
		assertNull(started(activity));

		// The rename is made under the store lock so it does not race any code that reads the
		// store under the same lock.
		synchronized (server.store()) {
			server.store().seller(2).setName("兰州牛肉面");
		}
		// Clearing old toasts lets the null check below see only what this pull raised.
		ShadowToast.reset();
		pullToRefresh(list);
		// A pull on a list that fits the screen only refreshes: no load-more before the reply.
		assertEquals("正在刷新...", text(list, R.id.tv_header_title));
		assertNull(ShadowToast.getTextOfLatestToast());
		waitFor(() -> names().contains("兰州牛肉面"));

		// All three sellers are already shown, so load-more answers at once with the no-more-data
		// toast.
		loadMore(list);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyReplyEndsTheRefreshSoANewPullBringsSellersBack() throws Exception {
		startHome();
		List<Seller> sellers;
		// The sellers are copied before the clear so the same objects can be put back. The empty
		// reply must show its toast and end the refresh; otherwise the second pull would not
		// reload.
		synchronized (server.store()) {
			sellers = new ArrayList<Seller>(server.store().sellers);
			server.store().sellers.clear();
		}
		pullToRefresh(list);
		waitFor(() -> "无商家信息,请重新刷新".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server.store()) {
			// Renaming the first seller before re-adding it makes the second reload visible in the
			// names.
			sellers.get(0).setName("新店名");
			server.store().sellers.addAll(sellers);
		}
		pullToRefresh(list);
		waitFor(() -> names().contains("新店名"));
	}

	@Test
	public void threeBannersEachOpenTheirSeller() throws Exception {
		startHome();
		ViewGroup banners = (ViewGroup) activity.findViewById(R.id.vp_top_news);
		// Click listeners are attached only once banner data arrives, so the wait checks all three
		// children, not just the count.
		waitFor(() -> banners.getChildCount() == 3 && banners.getChildAt(0).hasOnClickListeners()
				&& banners.getChildAt(1).hasOnClickListeners() && banners.getChildAt(2).hasOnClickListeners());
		Set<Long> opened = new HashSet<Long>();
		Intent next = null;
		for (int i = 0; i < 3; i++) {
			banners.getChildAt(i).performClick();
			next = started(activity);
			assertEquals(SellerDetailActivity.class.getName(), next.getComponent().getClassName());
			opened.add(((Seller) next.getSerializableExtra("seller")).getId());
		}
		// Banner order is not fixed, so ids are compared as a set. next keeps the last intent,
		// which is used to open its seller screen and check the title.
		assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L, 3L)), opened);
		SellerDetailActivity seller = Robolectric.buildActivity(SellerDetailActivity.class, next).setup().get();
		assertEquals(((Seller) next.getSerializableExtra("seller")).getName(), seller.tvTitle.getText().toString());
	}

	@Test
	public void noticesUpdateTipOnFirstEntryAndStopKeepsRows() throws Exception {
		synchronized (server.store()) {
			// The update screen shows the app's version as 1, so a stored code of 2 brings up the
			// update question next to the tip dialog.
			server.store().androidVersionCode = 2;
		}
		startHome();
		waitFor(() -> dialogTexts().size() == 2);
		// Each entry is a title and content joined by '|', with null where the dialog shows no
		// content text.
		assertEquals(Arrays.asList("有新版本,现在更新?|null", "提示|欢迎使用SD校园服务,下单后请保持电话畅通"), dialogTexts());
		ShadowDialog.getShownDialogs().get(0).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		AndroidUpdateActivity updateScreen = next(activity, AndroidUpdateActivity.class);
		assertEquals("当前版本: 1.0 (1)", text(updateScreen, R.id.tv_current_version));

		// Back to 首页 after another tab: no tip again (only the update question).
		ShadowDialog.reset();
		activity.getContentFragment().rgGroup.check(R.id.rb_me);
		activity.getContentFragment().rgGroup.check(R.id.rb_home);
		list = (PullToRefreshListView) activity.findViewById(R.id.lv_list);
		waitFor(() -> names().size() == 3);
		assertEquals(Arrays.asList("有新版本,现在更新?|null"), dialogTexts());

		synchronized (server.store()) {
			// With a stop text set, a pull shows that text in a progress-type dialog. It keeps the
			// old rows, so the rename does not appear, and returns the header to its pull state.
			server.store().tbStop = "系统维护中,暂停服务";
			server.store().seller(1).setName("新店名");
		}
		pullToRefresh(list);
		waitFor(() -> dialogTexts().contains("提示|系统维护中,暂停服务"));
		assertEquals(SweetAlertDialog.PROGRESS_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType());
		assertEquals("黄焖鸡米饭", names().get(0));
		assertEquals("下拉刷新", text(list, R.id.tv_header_title));
	}

	@Test
	public void homeChosenAgainEndsTheOldPagesReceiverAndBannerLoop() throws Exception {
		startHome();
		ViewPager oldBanner = (ViewPager) activity.findViewById(R.id.vp_top_news);
		// Switching away and back replaces the home page. After four seconds of main-looper time
		// the old banner must not have moved, and only one receiver for the page's action may
		// remain registered.
		int item = oldBanner.getCurrentItem();
		activity.getContentFragment().rgGroup.check(R.id.rb_me);
		activity.getContentFragment().rgGroup.check(R.id.rb_home);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(item, oldBanner.getCurrentItem());
		assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.intentFilter.hasAction(HomeDetailPager.ACTION_NAME)).count());
	}

	@Test
	public void adminSwitchesSellerStateAndExpressService() throws Exception {
		login("13800000009");
		startHome();
		ToggleButton express = (ToggleButton) activity.findViewById(R.id.tb_express_on_off);
		// settled: the express switch answers taps only once express_state has set it
		waitFor(() -> express.isShown() && all(list, R.id.tb_seller_on_off).size() == 3 && settled());

		// The third seller starts closed, so its switch opens it, and the server stores the open
		// state.
		all(list, R.id.tb_seller_on_off).get(2).performClick();
		waitFor(() -> texts(list, R.id.tv_state_seller).get(2).equals("营业中..."));
		assertEquals(GlobalConstants.sellerStateOpen, (int) server.store().seller(3).getState());

		ShadowToast.reset();
		// One tap on the express switch changes the service, and the stored expressOn then reads
		// "0".
		express.performClick();
		waitFor(() -> "修改快递状态成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", server.store().expressOn);

		// A refused change: the switch shows the state the server kept.
		server.stop();
		all(list, R.id.tb_seller_on_off).get(0).performClick();
		// toggleOn is read by reflection. It must be true, the open state the server still holds
		// for the first seller, after the change is refused.
		waitFor(() -> (Boolean) ReflectionHelpers.getField(all(list, R.id.tb_seller_on_off).get(0), "toggleOn"));
	}

	@Test
	public void threeButtonsOpenExpressCardAndCampusScreens() throws Exception {
		startHome();
		// Buttons and screens are paired by index; each click must start its screen, and the
		// screen must not finish right away.
		int[] buttons = { R.id.btn_express_detail, R.id.btn_net_card, R.id.btn_campus_offical };
		List<Class<? extends Activity>> screens = Arrays.asList(ExpressDetailActivity.class, CardDetailActivity.class,
				CampusOfficialActivity.class);
		for (int i = 0; i < 3; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertFalse(next(activity, screens.get(i)).isFinishing());
		}
	}
}
