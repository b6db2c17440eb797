/*
 * The base for the request tests. Each test gets a fresh Backend, set as the JVM proxy, and a
 * created WxPayActivity to use as a context. Answers are posted to the main looper from worker
 * threads, so await idles that looper until they run. Handler messages are copied into messages,
 * and listener callbacks land in an Answer.
 */
package com.lorritix.piano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorritix.piano.http.RequestListener;
import com.lorritix.piano.wxpay.WxPayActivity;

import example.pianoservice.Backend;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the backend stand-in for each test and collects what reaches a handler or listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Backend backend;
    protected Activity activity;
    protected final List<Message> messages = new ArrayList<>();
    /**
     * Message.obtain(msg) copies the message because the original is recycled after dispatch; the
     * callback returns add's result, true, which marks the message as handled.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));

    @Before
    public void startBackend() throws Exception {
        backend = new Backend().useAsProxy();
        activity = Robolectric.buildActivity(WxPayActivity.class).setup().get();
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /** Runs the main looper until done holds: answers come back from another thread. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms intervals, about 10 seconds in all, idling the main
        // looper each time so callbacks posted from worker threads get to run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last try.
        assertTrue(done.getAsBoolean());
    }

    protected Message awaitMessage() throws InterruptedException {
        await(() -> !messages.isEmpty());
        // Takes the oldest message first, so messages are handled in arrival order.
        return messages.remove(0);
    }

    /** What a request hands its listener. */
    protected static class Answer implements RequestListener {
        JSONObject response;
        Integer errorCode;

        @Override
        public void onSuccess(Object tag, JSONObject response) {
            this.response = response;
        }

        @Override
        public void onError(Object tag, int errorCode) {
            this.errorCode = errorCode;
        }

        JSONObject await() throws InterruptedException {
            // Either callback ends the wait; after an error, response stays null and the caller
            // checks errorCode.
            AppTestBase.await(() -> response != null || errorCode != null);
            return response;
        }
    }
}
