// Stand-in for the WeChat SDK's API, a billing service that can't be had here (WXAPIFactory makes it).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    /** Hands a request to WeChat; false when WeChat does not take it. */
    boolean sendReq(PayReq req);
}
