package com.lorritix.piano.wxpay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.lorritix.drumkitstave.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WxPayActivity extends Activity {

	private Button payButton;

	private IWXAPI wxApi;

	private String appId = "YOUR_WX_APP_ID";// 微信appId

	private String appKey = "YOUR_WX_APP_KEY";// 商家授权key

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout must be set before findViewById below, or the button lookup returns null.
		setContentView(R.layout.activity_wxpay);

		// 创建微信API实例
		wxApi = WXAPIFactory.createWXAPI(this, appId);

		payButton = (Button) findViewById(R.id.wxpay);

		// The listener receives this activity.
		payButton.setOnClickListener(new WxPayClickListener(this));


	}

}
