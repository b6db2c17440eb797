/*
 * Checks app start-up and the pay button of WxPayActivity, which the manifest makes the launcher.
 * After the click, the second test reads the static appId and lastReq that WXAPIFactory exposes.
 */
package com.lorritix.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.lorritix.drumkitstave.R;
import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.wxpay.WxPayActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WxPayActivityTest {

    @Test
    public void appStartsAndOpensPayScreen() {
        PianoApp app = (PianoApp) RuntimeEnvironment.getApplication();
        // Robolectric creates PianoApp before the test runs, so onCreate has already stored a
        // machine ID.
        assertNotNull(PianoApp.machineId);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WxPayActivity.class.getName(), launch.getComponent().getClassName());

        WxPayActivity activity = Robolectric.buildActivity(WxPayActivity.class, launch).setup().get();
        assertEquals("微信支付", ((Button) activity.findViewById(R.id.wxpay)).getText().toString());
    }

    @Test
    public void payTapReachesWeChatAndTellsUnpaid() {
        WxPayActivity activity = Robolectric.buildActivity(WxPayActivity.class).setup().get();

        activity.findViewById(R.id.wxpay).performClick();

        // The app id registered with WXAPIFactory and the appId carried by the request must both
        // be the configured value.
        assertEquals("YOUR_WX_APP_ID", WXAPIFactory.appId);
        assertEquals("YOUR_WX_APP_ID", WXAPIFactory.lastReq.appId);
        // The request's sign must be 32 uppercase hex characters, the same format SignUtil.sign
        // produces.
        assertTrue(WXAPIFactory.lastReq.sign.matches("[0-9A-F]{32}"));
        // The toast is checked right after the click, without awaiting anything, so it must be
        // shown synchronously.
        assertEquals(activity.getString(R.string.wxpay_unpaid), ShadowToast.getTextOfLatestToast());
    }
}
