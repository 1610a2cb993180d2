package com.obdevex.game;

import static androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_DEFAULT;
import static androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rebuilt before every test; get() returns whichever activity is current, which changes once
     * the activity is recreated.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // setup() takes the activity through create, start, resume and visible, so the tests begin
        // with a running screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void idle(long millis) {
        // Robolectric's main looper is paused, so posted work runs only when its time is reached
        // here; idle(0) runs just what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private WindowInsetsControllerCompat bars() {
        // Read afresh from the current window each time, because a recreated activity has a new
        // window.
        return WindowCompat.getInsetsController(controller.get().getWindow(), controller.get().getWindow().getDecorView());
    }

    @Test
    public void startRegistersPluginsLoadsTheGameAndGoesFullScreen() {
        MainActivity activity = controller.get();
        assertNotNull(activity.getBridge().getPlugin("SiguoGuard"));
        assertNotNull(activity.getBridge().getPlugin("SiguoSave"));
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars().getSystemBarsBehavior());
    }

    @Test
    public void unofficialBuildIsWarnedAfterOneAndAHalfSeconds() {
        // 1400 ms and then 100 more bracket the 1500 ms delay: no dialog just before it, one
        // exactly at it.
        idle(1400);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("非官方版本", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(MainActivity.SITE));
        // The negative button only dismisses; no activity is started.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Shown again so the positive button can be checked; it opens SITE in a VIEW intent.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent browse = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse(MainActivity.SITE), browse.getData());
    }

    @Test
    public void barsAreHiddenAgainOnResumeAndRegainedFocus() {
        // Reset to default first, so the assertion after resume shows the activity set the
        // behavior again itself.
        bars().setSystemBarsBehavior(BEHAVIOR_DEFAULT);
        controller.pause().resume();
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars().getSystemBarsBehavior());
        bars().setSystemBarsBehavior(BEHAVIOR_DEFAULT);
        // Losing focus leaves the behavior as it is; only regaining focus restores it.
        controller.get().onWindowFocusChanged(false);
        assertEquals(BEHAVIOR_DEFAULT, bars().getSystemBarsBehavior());
        controller.get().onWindowFocusChanged(true);
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars().getSystemBarsBehavior());
    }

    private File crashLog() {
        // The crash log sits in the same saves folder that SiguoSave writes to.
        return new File(controller.get().getFilesDir(), "saves/sgcrash.json");
    }

    private JSONArray crashes() throws Exception {
        // The file holds one object whose "list" array has one entry per lost renderer.
        return new JSONObject(Files.readString(crashLog().toPath())).getJSONArray("list");
    }

    /** The renderer goes away under the current activity; returns what the WebView client answers. */
    private boolean rendererGone(RenderProcessGoneDetail detail) {
        MainActivity activity = controller.get();
        return activity.getBridge().getWebViewClient().onRenderProcessGone(activity.getBridge().getWebView(), detail);
    }

    @Test
    public void rendererCrashIsRecordedRecreatesAndTheThirdWithinAMinuteFinishes() throws Exception {
        // A crash with exit priority 2; the last assertions expect it stored as why "crash" and
        // pri 2.
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 2; }
        };
        // Every loss is reported as handled and adds one entry; the first two recreate the
        // activity, and the third finishes it, so controller.get() stays the same object only
        // then.
        for (int i = 1; i <= 3; i++) {
            MainActivity before = controller.get();
            assertTrue(rendererGone(crash));
            assertEquals(i, crashes().length());
            // Recreating or finishing is posted to the looper, so the activity changes only after
            // this idle.
            idle(0);
            assertEquals(i == 3, before.isFinishing());
            assertEquals(i == 3, before == controller.get());
        }
        assertEquals("crash", crashes().getJSONObject(2).getString("why"));
        assertEquals(2, crashes().getJSONObject(2).getInt("pri"));
    }

    @Test
    public void crashHistoryStartsAfreshWhenUnreadableCountsTheLastMinuteAndKeepsEight() throws Exception {
        crashLog().getParentFile().mkdirs();
        // Unreadable JSON makes the log start over with an empty list instead of failing the call.
        Files.writeString(crashLog().toPath(), "{broken");
        // A null detail is recorded as why "killed" with pri -1.
        assertTrue(rendererGone(null));
        assertEquals(1, crashes().length());
        assertEquals("killed", crashes().getJSONObject(0).getString("why"));
        assertEquals(-1, crashes().getJSONObject(0).getInt("pri"));
        idle(0);

        long now = System.currentTimeMillis();
        // Eight entries, of which only the one from 1 s ago falls in the last minute; with the new
        // loss that makes two, below three, so the activity is recreated, and the oldest entry
        // {"t":1} is dropped to keep eight.
        Files.writeString(crashLog().toPath(), "{\"list\":[{\"t\":1},{},{\"t\":" + (now - 61000) + "},{\"t\":"
                + (now - 1000) + "},{\"t\":2},{\"t\":3},{\"t\":4},{\"t\":5}]}");
        MainActivity before = controller.get();
        assertTrue(rendererGone(null));
        idle(0);
        assertNotSame(before, controller.get());
        JSONArray list = crashes();
        assertEquals(8, list.length());
        // After the drop, the first entry is the former second one, {}, which has no "t".
        assertFalse(list.getJSONObject(0).has("t"));
        assertEquals("killed", list.getJSONObject(7).getString("why"));
    }
}
