/*
 * Runs MainActivity as a console tool rather than as a check: it asserts nothing and only prints.
 * Its call method is also the message round trip that PluginsTest builds on, so its waiting steps
 * decide when every plugin test reads its reply.
 */
package com.obdevex.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: `mvn -q test -Dtest=Play -Dcalls=FILE`. Robolectric plays the host and this class the
 * page: it starts MainActivity, lets 1.5 s pass, prints what the screen shows, then sends each line
 * of FILE to the WebView's androidBridge interface and prints the JavaScript the bridge sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    /** Posts one JSON message as the page does, waits for the plugin, returns the bridge's reply. */
    static String call(Bridge bridge, String json) throws InterruptedException {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(json);
        // A task queued behind the posted message runs only after the plugin call ahead of it, so
        // the latch opens once that call is done.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown); // plugin calls run in order on Capacitor's own thread
        // The result of await is ignored: after 10 s the method goes on and may return an older
        // script.
        done.await(10, TimeUnit.SECONDS);
        // The bridge sends its reply to the page through the main looper; idling runs it so the
        // WebView records the script.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void play() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1500 ms is when the warning dialog is posted, so by now it is showing if it will be.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        System.out.println("WebView: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
            System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines are skipped; every other line must be one whole JSON message.
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            System.out.println("< " + call(activity.getBridge(), line));
        }
    }
}
