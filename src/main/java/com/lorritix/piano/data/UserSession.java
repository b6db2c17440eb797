/*
 * A read-only view of the signed-in user in the "user_session" preferences. It never writes, and
 * each getter reads the stored value afresh through get().
 */
package com.lorritix.piano.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorritix.piano.app.PianoApp;

/**
 * 已登录用户，由登录界面存入SharedPreferences
 */
public class UserSession {

    public static final String PREFERENCES = "user_session";

    private static final UserSession instance = new UserSession();

    public static UserSession getInstance() {
        return instance;
    }

    private String get(String key) {
        SharedPreferences preferences = PianoApp.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A missing key gives an empty string, never null.
        return preferences.getString(key, "");
    }

    public String getAccountId() {
        return get("accountId");
    }

    public String getToken() {
        return get("token");
    }

    public String getNickName() {
        return get("nickName");
    }

    public String getHeadImg() {
        return get("headImg");
    }
}
