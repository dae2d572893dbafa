/*
 * Pays for one order through Alipay. initView injects the layout and then calls initData, which
 * fills tradeNo, name and totalMoney from whichever extra is present. onClick builds the order
 * string from those three fields and runs the blocking PayTask on a worker thread. The result is
 * posted back to the main thread, where showResult either closes the page or marks the order
 * unpaid. The three fields are the only state shared between loading the data and paying.
 */
package com.fenravia.echengma.alipay;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.BasePushActivity;
import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.domain.Order;

/**
 * 支付页: shows the "order" or "cardOrder" extra's name and total and pays it through Alipay's
 * PayTask. resultStatus 9000 means paid and closes the page; anything else is shown as unpaid.
 */
public class PayActivity extends BasePushActivity implements View.OnClickListener {

	@ViewInject(R.id.tv_pay_name)
	private TextView tvName;
	@ViewInject(R.id.tv_pay_total)
	private TextView tvTotal;
	@ViewInject(R.id.tv_pay_result)
	private TextView tvResult;
	@ViewInject(R.id.btn_pay_submit)
	private Button btnPay;

	/**
	 * Built from a kind prefix plus the id, so the two order kinds never share a trade number; for
	 * example, card order 42 gives "cardOrder_42".
	 */
	private String tradeNo;
	private String name;
	private double totalMoney;

	@Override
	public View initView() {
		View view = View.inflate(this, R.layout.activity_pay, null);
		// Injection must come before initData, because initData writes to tvName, tvTotal and
		// btnPay.
		ViewUtils.inject(this, view);
		flContent.addView(view);
		tvTitle.setText("支付");
		initData();
		return view;
	}

	@Override
	public void initData() {
		// 外卖订单放在"order", 网卡订单放在"cardOrder"
		Order order = (Order) getIntent().getSerializableExtra("order");
		if (order != null) {
			tradeNo = "order_" + order.getId();
			name = order.getName();
			totalMoney = order.getTotalMoney();
		} else {
			CardOrder cardOrder = (CardOrder) getIntent().getSerializableExtra("cardOrder");
			tradeNo = "cardOrder_" + cardOrder.getId();
			name = cardOrder.getName();
			totalMoney = cardOrder.getTotalMoney();
		}
		tvName.setText(name);
		// Two decimals; for example, a total of 12.5 shows as "合计: ¥12.50".
		tvTotal.setText("合计: ¥" + String.format("%.2f", totalMoney));
		btnPay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each value is wrapped in double quotes and the pairs are joined with &; total_fee uses
		// the same two-decimal format as the label, so 12.5 is sent as "12.50".
		final String orderInfo = "out_trade_no=\"" + tradeNo + "\"&subject=\"" + name
				+ "\"&total_fee=\"" + String.format("%.2f", totalMoney) + "\"";
		// Bound to the main looper because showResult touches views and may call finish.
		final Handler handler = new Handler(Looper.getMainLooper());
		// pay() blocks until the user is done, so it runs off the main thread.
		new Thread() {
			@Override
			public void run() {
				final String result = new PayTask(PayActivity.this).pay(orderInfo, true);
				handler.post(new Runnable() {

					@Override
					public void run() {
						showResult(result);
					}
				});
			}
		}.start();
	}

	private void showResult(String result) {
		// Looks for the status as a substring of the raw result text; a null result, or any status
		// other than 9000, takes the unpaid branch and leaves the page open.
		if (result != null && result.contains("resultStatus={9000}")) {
			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			tvResult.setText("支付失败，订单未支付");
			Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
		}
	}
}
