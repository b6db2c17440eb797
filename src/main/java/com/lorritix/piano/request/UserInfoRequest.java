/*
 * Posts three signed user requests: updating profile fields, submitting a find-teacher request,
 * and fetching the user's profile. Each call builds a fresh parameter map with account, token,
 * machine id, app name and a timestamp in seconds. Each signs the map last and posts without
 * registering a listener, so responses go wherever BaseRequest routes them.
 */
package com.lorritix.piano.request;

import com.lorritix.piano.app.AppConfig;
import com.lorritix.piano.http.BaseRequest;
import com.lorritix.piano.util.SignUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class UserInfoRequest extends BaseRequest {

    /**
     * 更新用户信息
     * @param accountId : 用户ID
     * @param nickName : 昵称
     * @param realName : 真实姓名
     * @param phoneNo : 手机号码
     * @param gender : 性别
     * @param email : 邮箱地址
     * @param address : 地址
     * @param token
     * @param mechineID : 机器ID
     */
    public void updateUserInfo(String accountId, String nickName, String realName, String phoneNo, String gender,
                               String email, String address, String token, String mechineID){
        Map<String, String> paramMap = new HashMap<>();

        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;

        // Every profile field is put on each call. An update therefore always sends all seven,
        // even those the caller did not change.
        paramMap.put("accountid", accountId);
        paramMap.put("nickname", nickName);
        paramMap.put("realname", realName);
        paramMap.put("phoneno", phoneNo);
        paramMap.put("gender", gender);
        paramMap.put("email", email);
        paramMap.put("address", address);

        paramMap.put("appname", AppConfig.appName);
        paramMap.put("token", token);
        paramMap.put("mechineid", mechineID);

        paramMap.put("fun", "UpdateUserInfo");
        paramMap.put("time", "" + timeStamp);
        // Signed only after appname, token and machine id are added, so all of them are in the
        // signature input.
        paramMap.put("sign", SignUtil.sign(paramMap));

        this.post("http://api.pianoservice.example/v1/User/UpdateUserInfo", paramMap, this);
    }

    /**
     * 提交找老师请求
     * @param mechineID
     * @param accountID
     * @param token
     * @param stuPhone
     * @param stuName
     * @param address
     * @param otherRequire
     * @param teachWay
     * @param coursePrice
     * @param teaGender
     * @param teaExperience
     * @param teaType
     * @param teachObject
     */
    public void findTeacher(String mechineID, String accountID, String token, String stuPhone, String stuName,
                            String address, String otherRequire, String teachWay, String coursePrice,
                            String teaGender, String teaExperience, String teaType, String teachObject){
        Map<String, String> paramMap = new HashMap<>();

        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;

        paramMap.put("fun", "FindTeacher");
        paramMap.put("appname", AppConfig.appName);
        paramMap.put("mechineid", mechineID);
        // time is put early here. HashMap iteration order does not follow insertion order, so for
        // signing only the sign line's place after all puts matters.
        paramMap.put("time", "" + timeStamp);

        paramMap.put("accountid", accountID);
        paramMap.put("token", token);
        paramMap.put("stuphone", stuPhone);
        paramMap.put("stuname", stuName);

        // The address parameter is sent as courseaddress, not as address as in updateUserInfo.
        paramMap.put("courseaddress", address);
        paramMap.put("otherrequire", otherRequire);
        paramMap.put("teachway", teachWay);
        paramMap.put("courseprice", coursePrice);

        paramMap.put("teagender", teaGender);
        paramMap.put("teaexperience", teaExperience);
        paramMap.put("teatype", teaType);
        paramMap.put("teachobject", teachObject);
        // Signing is last, after all thirteen request fields and the common ones are in the map.
        paramMap.put("sign", SignUtil.sign(paramMap));

        this.post("http://api.pianoservice.example/v1/BT/FindTeacher", paramMap, this);
    }

    /**
     * Sends only identity fields, app name, function and time, so the signature covers just those.
     */
    public void showUserInfo(String userID, String token, String mechineID){
        Map<String, String> paramMap = new HashMap<>();

        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        paramMap.put("accountid", userID);
        paramMap.put("token", token);
        paramMap.put("mechineid", mechineID);
        paramMap.put("appname", AppConfig.appName);
        paramMap.put("fun", "ShowUserInfo");
        paramMap.put("time", "" + timeStamp);
        paramMap.put("sign", SignUtil.sign(paramMap));
        this.post("http://api.pianoservice.example/v1/User/ShowUserInfo", paramMap, this);
    }

}
