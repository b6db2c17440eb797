// Stand-in for the WeChat SDK's factory, a billing service that can't be had here. WeChat is not on
// this device, so every request is refused (unpaid). It keeps the app id and the last request for
// whoever checks what reached it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static String appId;
    public static PayReq lastReq;

    public static IWXAPI createWXAPI(Context context, String appId) {
        WXAPIFactory.appId = appId;
        return req -> {
            lastReq = req;
            return false;
        };
    }
}
