/*
 * Lets a logged-in user edit the delivery address kept on their cached account and send it to the
 * server. At create time the cached address is split back into the name, phone, building and room
 * fields; if there is no address, only the phone is pre-filled. The post button checks login,
 * validates every field, joins the fields into one string and posts it. When the request succeeds,
 * the same string is saved on the cached account, the setupAddress action is broadcast and the
 * screen closes.
 */
package com.fenravia.echengma.base.impl.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.domain.User2;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;

public class AddressAdminActivity extends Activity implements OnClickListener {

	@ViewInject(R.id.btn_back)
	private ImageButton btnBack;
	@ViewInject(R.id.btn_menu)
	private ImageButton btnMenu;
	// 修改地址按钮
	@ViewInject(R.id.btn_expressCheck_post)
	private Button btnPost;
	@ViewInject(R.id.fl_content)
	private FrameLayout fl_content;
	// et_address_name姓名
	@ViewInject(R.id.et_address_name)
	private EditText etName;
	// et_address_telphone电话
	@ViewInject(R.id.et_address_telphone)
	private EditText etTelphone;
	// et_address_building地址栏
	@ViewInject(R.id.et_address_building)
	private EditText etBuilding;
	// et_address_room房间号
	@ViewInject(R.id.et_address_room)
	private EditText etRoom;
	/**
	 * Both helpers are created in initData, which onCreate calls, so they exist before any click
	 * can reach comfirm.
	 */
	private MyHttpUtils httpUtils;
	private Gson gson;

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_address_edit);
		ViewUtils.inject(this);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		btnMenu.setVisibility(View.GONE);
		btnPost.setOnClickListener(this);
		initData();
	}

	public void initData() {
		httpUtils = new MyHttpUtils();
		gson = new Gson();
		initTempAddress();
	}

	private void initTempAddress() {
		User2 account = User2Utils.account(this);
		if (account != null
				&& account.getTempAddress() != null
				&& !account.getTempAddress().equals("")) {
			String addressInfo = account.getTempAddress();
			// The stored format is name, two spaces, phone, two spaces, building-room. For
			// example, "Ann  12345678901  07-301" splits into ["Ann", "12345678901", "07-301"].
			String[] addressInfos = addressInfo.split("  ");
			etName.setText(addressInfos[0]);
			etTelphone.setText(addressInfos[1]);
			// The third part joins building and room with "-". Splitting "07-301" gives building
			// "07" and room "301".
			String[] addressInfoss = addressInfos[2].split("-");
			// 包括楼号和房间号两个部分
			etBuilding.setText(addressInfoss[0]);
			etRoom.setText(addressInfoss[1]);
		} else if(account!=null&&account.getTelphone()!=null) {
			etTelphone.setText(account.getTelphone());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only receives touches that no view consumed, so tapping an empty
		// area toggles the soft keyboard on finger-up.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// 获取输入法服务
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				// 切换输入法的显示状态
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_expressCheck_post:
			comfirm();
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void comfirm() {
		// Without a cached account there is nothing to attach the address to, so the user gets a
		// login prompt and the form is not validated.
		if (User2Utils.account(this) == null) {
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
		} else if (checkAddressInfo()) {
			RequestParams param = new RequestParams();
			String name = etName.getText().toString();
			final String telphone = etTelphone.getText().toString();
			String building = etBuilding.getText().toString();
			String room = etRoom.getText().toString();
			// This builds the same two-space and dash format that initTempAddress splits. Fields
			// that pass checkAddressInfo contain no spaces or dashes in the phone, building or
			// room, so the string parses back cleanly.
			final String tempAddress = name + "  " + telphone + "  "
					+ building + "-" + room;
			// The address is sent as a query-string parameter on a POST to the relative action
			// path given to MyHttpUtils.send.
			param.addQueryStringParameter("tempAddress", tempAddress);
			httpUtils.send(this, HttpRequest.HttpMethod.POST, "user2_editTempAddress.action",param, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// The account is re-read from storage so its other fields are kept, and only
					// the address is replaced before saving.
					User2 account = User2Utils.account(AddressAdminActivity.this);
					account.setTempAddress(tempAddress);
					User2Utils.saveAccount(AddressAdminActivity.this, account);
					Toast.makeText(AddressAdminActivity.this, "地址更新成功", Toast.LENGTH_SHORT).show();
					//地址修改成功发送广播
					Intent mIntent = new Intent("setupAddress");
					mIntent.putExtra("yaner", "发送广播，相当于在这里传送数据");
					sendBroadcast(mIntent);
					//地址修改成功再次发送广播
					Intent mIntent2 = new Intent("setupAddress");
					mIntent2.putExtra("yaner", "发送广播，相当于在这里传送数据");
					sendBroadcast(mIntent2);
					// The activity closes only on success. On failure the callback does nothing
					// and the form stays open with its values.
					finish();
				}
			});
		}

	}

	/**
	 * 判断地址设置信息是否符合规定的格式
	 * 
	 * @return checkResult
	 * 
	 */
	public boolean checkAddressInfo() {
		// The checks run in a fixed order and stop at the first failure, which shows its own
		// toast. The result becomes true only when every check passes.
		boolean checkResult = false;
		// 取出地址信息的相关内容
		String name = etName.getText().toString();
		// 检查姓名长度
		if (name.length() == 0) {
			Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
		} else if (name.length() > 4) {
			Toast.makeText(this, "姓名长度不能超过4位", Toast.LENGTH_SHORT).show();
		} else if (!etTelphone.getText().toString().matches("[0-9]{11}")) {
			// 手机号码检查
			Toast.makeText(this, "请输入11纯数字手机号", Toast.LENGTH_SHORT).show();
		} else {
			// 楼号检查
			String building = etBuilding.getText().toString();
			// The building must be exactly two digits, so "5" fails and "05" passes. The room
			// below needs exactly three digits.
			if (!building.matches("[0-9]{2}")) {
				Toast.makeText(this, "请输入2位纯数字楼号", Toast.LENGTH_SHORT).show();
			} else {
				// 房间号检查
				String room = etRoom.getText().toString();
				if (!room.matches("[0-9]{3}")) {
					Toast.makeText(this, "请输入3位纯数字房间号", Toast.LENGTH_SHORT)
							.show();
				} else {
					checkResult = true;
				}
			}
		}

		return checkResult;
	}
}
