/*
 * Sends and checks SMS verification codes. sendPhoneCode needs the account id and token.
 * checkPhoneCode identifies the request only by phone number, code and machine id. Both add the
 * app name, a timestamp in seconds and a signature, then leave the response to BaseRequest.
 */
package com.lorritix.piano.request;

import com.lorritix.piano.app.AppConfig;
import com.lorritix.piano.http.BaseRequest;
import com.lorritix.piano.util.SignUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PhoneCodeRequest extends BaseRequest {

    /**
     * 发送短信
     * @param userID
     * @param token
     * @param phoneNumber
     * @param mechineID
     */
    public void sendPhoneCode(String userID, String token, String phoneNumber, String mechineID){
        Map<String, String> paramMap = new HashMap<>();

        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;

        paramMap.put("accountid", userID);
        paramMap.put("token", token);
        paramMap.put("phoneno", phoneNumber);
        paramMap.put("mechineid", mechineID);

        paramMap.put("appname", AppConfig.appName);
        paramMap.put("fun", "PhoneCode");
        paramMap.put("time", "" + timeStamp);
        // Signing comes after every other put, so appname and the timestamp are in the map passed
        // to SignUtil.
        paramMap.put("sign", SignUtil.sign(paramMap));

        this.post("http://api.pianoservice.example/v1/User/PhoneCode", paramMap, this);
    }

    /**
     * 验证短信
     * @param phoneNo
     * @param phoneCode
     * @param mechineID
     */
    public void checkPhoneCode(String phoneNo, String phoneCode, String mechineID){
        Map<String, String> paramMap = new HashMap<>();

        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;

        paramMap.put("phoneno", phoneNo);
        paramMap.put("code", phoneCode);
        paramMap.put("mechineid", mechineID);
        paramMap.put("appname", AppConfig.appName);
        paramMap.put("fun", "CheckPhoneCode");

        paramMap.put("time", "" + timeStamp);
        // The code being checked is part of the signed map, together with phone number and machine
        // id.
        paramMap.put("sign", SignUtil.sign(paramMap));

        this.post("http://api.pianoservice.example/v1/User/CheckPhoneCode", paramMap, this);
    }
}
