/*
 * Posts signed order requests for the signed-in user: one fetches an order's details, the other
 * pays an order. Both read the account id and token from the UserSession singleton at call time,
 * so they use whichever session is current when called. Neither registers a listener, so the
 * response is handled wherever BaseRequest routes it.
 */
package com.lorritix.piano.request;

import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.data.UserSession;
import com.lorritix.piano.http.BaseRequest;
import com.lorritix.piano.util.SignUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class OrderRequest extends BaseRequest {

    /**
     * 获取订单详情
     *
     * @param orderID
     * @param callBackObject
     */
    public void getOrderDetail(String orderID, String callBackObject) {
        UserSession session = UserSession.getInstance();
        Map<String, String> params = new HashMap<String, String>();

        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;

        params.put("accountid", session.getAccountId());
        params.put("token", session.getToken());
        params.put("orderid", orderID);
        params.put("mechineid", PianoApp.machineId);
        params.put("fun", "OrderDetail");
        params.put("platform", "3");
        // callBackObject is sent under the key type here, but under comment in payOrder.
        params.put("type", callBackObject);
        params.put("time", "" + timeStamp);
        // Put after every other entry so the signature input includes the order id, type and
        // timestamp.
        params.put("sign", SignUtil.sign(params));

        this.post("http://api.pianoservice.example/v1/GB/OrderDetail", params, this);
    }

    /**
     * 根据订单ID支付订单
     *
     * @param orderID
     * @param callBackObject
     * @param amount
     */
    public void payOrder(String orderID, String callBackObject, String amount) {
        UserSession session = UserSession.getInstance();
        Map<String, String> params = new HashMap<String, String>();

        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;

        params.put("accountid", session.getAccountId());
        params.put("token", session.getToken());
        params.put("orderid", orderID);
        params.put("mechineid", PianoApp.machineId);
        params.put("fun", "PayOrder");
        params.put("platform", "3");
        params.put("time", "" + timeStamp);
        params.put("comment", callBackObject);
        // amount is passed through as text without conversion, so the caller decides its format.
        params.put("num", amount);
        // Signing follows the comment and num puts, so those values are part of the signature
        // input.
        params.put("sign", SignUtil.sign(params));

        this.post("http://api.pianoservice.example/v1/GB/PayOrder", params, this);
    }
}
