/*
 * Runs the app under Robolectric by hand and prints its launcher screen as a view tree on standard
 * output. Each view takes one line with its class, id name and text, indented two more spaces per
 * level.
 */
package com.lorritix.piano;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import example.pianoservice.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test, not in the test run): starts the backend stand-in, lets Robolectric create
 * PianoApp from the manifest, opens the launcher activity and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Backend backend = new Backend().useAsProxy();
        // Prints the proxy address useAsProxy has just set, which is where the app's plain http
        // calls go.
        System.out.println("backend stand-in at " + System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
        System.out.println("app: " + RuntimeEnvironment.getApplication().getClass().getName());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class comes from the manifest's launch intent, so this opens whichever
        // activity the manifest names.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("screen: " + activity.getClass().getName());
        // android.R.id.content is the frame that holds the activity's own layout.
        print(activity.findViewById(android.R.id.content), "  ");
        backend.stop();
    }

    private static void print(View view, String indent) {
        // getResourceEntryName gives the short name, for example wxpay for R.id.wxpay; a view
        // without an id prints no id part.
        String id = view.getId() == View.NO_ID ? "" : " @id/" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        // Recurses depth first, so each child is printed right after its parent and in layout
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
