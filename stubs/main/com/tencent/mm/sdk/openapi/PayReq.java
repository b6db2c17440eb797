// Stand-in for the WeChat SDK's pay request: the fields that wxpay.WxPayActivity fills in.
package com.tencent.mm.sdk.openapi;

public class PayReq {
    public String appId;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
