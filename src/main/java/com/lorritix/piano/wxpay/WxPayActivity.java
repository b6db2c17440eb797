/*
 * Shows a pay screen whose button builds a WeChat PayReq from appId, a random nonce and a seconds
 * timestamp. Those three values are signed with appKey through SignUtil and sent by the IWXAPI
 * created in onCreate; a short toast appears when sending fails.
 */
package com.lorritix.piano.wxpay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lorritix.drumkitstave.R;
import com.lorritix.piano.util.SignUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WxPayActivity extends Activity {

	private Button payButton;

	private IWXAPI wxApi;

	private String appId = "YOUR_WX_APP_ID";// 微信appId

	private String appKey = "YOUR_WX_APP_KEY";// 商家授权key

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wxpay);

		// 创建微信API实例
		wxApi = WXAPIFactory.createWXAPI(this, appId);

		payButton = findViewById(R.id.wxpay);

		// The listener reads the activity's fields directly, so wxApi must already exist when a
		// click arrives.
		payButton.setOnClickListener(new WxPayClickListener(this));


	}

	/**
	 * 点击支付：用appId生成支付请求，以appKey签名，交给微信
	 */
	static class WxPayClickListener implements View.OnClickListener {

		private final WxPayActivity activity;

		WxPayClickListener(WxPayActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			PayReq req = new PayReq();
			req.appId = activity.appId;
			// A dashless UUID gives a 32-character hex nonce.
			req.nonceStr = UUID.randomUUID().toString().replace("-", "");
			// Milliseconds are divided down to whole seconds, e.g. 1234567890123 becomes
			// "1234567890".
			req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);

			// Only these three lowercase keys go into the signature.
			Map<String, String> params = new HashMap<>();
			params.put("appid", req.appId);
			params.put("noncestr", req.nonceStr);
			params.put("timestamp", req.timeStamp);
			req.sign = SignUtil.sign(params, activity.appKey);

			// A false return means the request was not handed to WeChat.
			if (!activity.wxApi.sendReq(req)) {
				Toast.makeText(activity, R.string.wxpay_unpaid, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
