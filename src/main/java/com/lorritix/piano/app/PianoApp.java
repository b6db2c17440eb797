/*
 * Sets up process-wide state when the app starts: a static handle to the Application and a machine
 * ID kept across launches in the "app" preferences.
 */
package com.lorritix.piano.app;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

public class PianoApp extends Application {

    private static PianoApp instance;

    /** 本机ID，首次启动时生成并保存，每个请求都要签它 */
    public static String machineId;

    public static PianoApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        SharedPreferences preferences = getSharedPreferences("app", MODE_PRIVATE);
        machineId = preferences.getString("machineId", null);
        // The ID is null only on the first launch; machineId is set in memory at once, although
        // apply() writes to disk asynchronously.
        if (machineId == null) {
            machineId = UUID.randomUUID().toString();
            preferences.edit().putString("machineId", machineId).apply();
        }
    }
}
