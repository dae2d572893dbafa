// Stand-in for the Alipay SDK's billing (PayTask; not served by any registry): answers unpaid
// (resultStatus 6001, 用户取消); only tests may set paid, through setPaidForTest(true).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile boolean paidForTest;

	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public PayTask(Activity activity) {
	}

	/**
	 * Nothing is sent and no payment screen opens here, while the Alipay SDK's pay runs the real
	 * payment and blocks until the user finishes it.
	 */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		if (paidForTest) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
