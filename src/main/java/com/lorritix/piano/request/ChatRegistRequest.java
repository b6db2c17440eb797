/*
 * Registers the current account with the chat service and then logs in to it. regist signs and
 * posts the account and token. On state "0", onSuccess stores the returned chat account and
 * password in the Login singleton, saves the user's own nickname and head image from UserSession
 * as a friend entry, and logs in. Every failure path sends empty message 1002 to the handler. That
 * includes a state other than "0", any exception and a network error.
 */
package com.lorritix.piano.request;

import android.content.Context;
import android.os.Handler;

import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.chat.Login;
import com.lorritix.piano.data.UserSession;
import com.lorritix.piano.http.BaseRequest;
import com.lorritix.piano.http.RequestListener;
import com.lorritix.piano.util.SignUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChatRegistRequest extends BaseRequest implements RequestListener {
    private Handler handler;
    private Context context;
    /**
     * Must be set through setAutoLogin before the response arrives. true calls login with Login's
     * stored credentials; false passes the user name and password just saved.
     */
    private boolean autoLogin = false;

    public ChatRegistRequest(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
        this.setRequestListener(this);
    }

    public void regist(String account, String token) {
        Map<String, String> paramMap = new HashMap<String, String>();
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;

        // 拼接公共参数
        paramMap.put("hxappname", "YOUR_HX_APP_NAME");
        paramMap.put("mechineid", PianoApp.machineId);
        paramMap.put("accountid", account);
        paramMap.put("token", token);
        paramMap.put("fun", "Regist");
        paramMap.put("time", "" + timeStamp);
        // Signed after all other parameters are in the map, so hxappname and machine id are part
        // of the signature input.
        paramMap.put("sign", SignUtil.sign(paramMap));
        this.post("http://api.pianoservice.example//v1/HX/Regist", paramMap, this);
    }

    @Override
    public void onSuccess(Object tag, JSONObject response) {
        try {
            if (response.getString("state").equals("0")) {
                JSONObject data = response.getJSONObject("data");
                Login.getInstance().setUserName(data.getString("Account"));
                // Stored before login runs, because the false branch below reads the credentials
                // back through getUserName and getPassword.
                Login.getInstance().setDESPassword(data.getString("Pwd"));
                Login.getInstance().saveFriend(data.getString("Account"),
                        UserSession.getInstance().getNickName(), UserSession.getInstance().getHeadImg());

                if (autoLogin) {
                    Login.getInstance().login();
                } else {
                    Login.getInstance().login(Login.getInstance().getUserName(),
                                    Login.getInstance().getPassword());
                }
            } else {
                handler.sendEmptyMessage(1002);
            }
        } catch (Exception e) {
            // Catching Exception means a failure inside the Login calls also reports 1002, even
            // after some credentials were already saved.
            handler.sendEmptyMessage(1002);
        }
    }

    @Override
    public void onError(Object tag, int errorCode) {
        handler.sendEmptyMessage(1002);
    }

    public void setAutoLogin(boolean isAutoLogin) {
        this.autoLogin = isAutoLogin;
    }
}
