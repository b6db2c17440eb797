// Stand-in for the HX chat service's client, which can't be had here: it keeps the signed-in
// user in memory and talks to no server. Only the sign-in that chat.Login makes is here.
package com.hx.chat;

public class ChatClient {

    private static final ChatClient instance = new ChatClient();

    private String currentUser;

    public static ChatClient getInstance() {
        return instance;
    }

    /** Signs in a user with a non-empty name and password; refuses an empty one. */
    public synchronized boolean login(String userName, String password) {
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            return false;
        }
        currentUser = userName;
        return true;
    }

    /** The signed-in user, or null. */
    public synchronized String getCurrentUser() {
        return currentUser;
    }
}
