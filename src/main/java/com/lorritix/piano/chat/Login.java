/*
 * Stores chat login details in the "chat_login" preferences and signs into ChatClient with them.
 * The password is only kept encrypted, and getPassword decrypts it through EncryptUtil on every
 * call. The no-argument login() chains getUserName and getPassword into the two-argument login.
 * Every accessor opens the preferences through PianoApp.getInstance(), so none of them works
 * before the Application's onCreate has run.
 */
package com.lorritix.piano.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.hx.chat.ChatClient;
import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.util.EncryptUtil;

/**
 * 聊天账号的登录：账号、DES加密的密码和好友存在SharedPreferences
 */
public class Login {

    public static final String PREFERENCES = "chat_login";

    private static final Login instance = new Login();

    public static Login getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return PianoApp.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setUserName(String userName) {
        preferences().edit().putString("userName", userName).apply();
    }

    public String getUserName() {
        return preferences().getString("userName", "");
    }

    /** 保存后台给的DES加密密码 */
    public void setDESPassword(String desPassword) {
        preferences().edit().putString("desPassword", desPassword).apply();
    }

    /** 解密后的密码 */
    public String getPassword() throws Exception {
        // A decrypt failure is not caught, so it passes out of getPassword and out of login() as
        // well.
        return EncryptUtil.decrypt(preferences().getString("desPassword", ""));
    }

    /** 保存好友的昵称和头像 */
    public void saveFriend(String account, String nickName, String headImg) {
        // The keys are "friend.<account>.nickName" and "friend.<account>.headImg", so saving the
        // same account again overwrites the earlier values.
        preferences().edit().putString("friend." + account + ".nickName", nickName)
                .putString("friend." + account + ".headImg", headImg).apply();
    }

    public boolean login(String userName, String password) {
        return ChatClient.getInstance().login(userName, password);
    }

    public boolean login() throws Exception {
        return login(getUserName(), getPassword());
    }
}
