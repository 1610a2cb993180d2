/*
 * Sends the page's plugin calls through the WebView's androidBridge and checks the replies.
 * SiguoSave stores one file per key under files/saves and cleans up keys, and SiguoGuard reports
 * package and certificate details and opens https addresses in a browser. Each call builds the
 * message, waits for the plugin through Play.call and unwraps the JSON the bridge sends back.
 */
package com.obdevex.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page's calls to SiguoSave and SiguoGuard, sent through the WebView's androidBridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private MainActivity activity;
    /**
     * JUnit makes a new instance per test, so ids start at 1 in each test and rise by one per
     * call.
     */
    private int callbackId;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Returns the reply that the bridge sends back to the page for this call. */
    private JSONObject call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        String js = Play.call(activity.getBridge(), "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The reply is a JavaScript call wrapping JSON; for example, for f({"callbackId":"1"}) the
        // text between the first '(' and the last ')' is the JSON.
        JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals(id, reply.getString("callbackId"));
        return reply;
    }

    private String rejection(String plugin, String method, String options) throws Exception {
        // A rejected call carries its reason in error.message.
        return call(plugin, method, options).getJSONObject("error").getString("message");
    }

    private File saves(String name) {
        return new File(activity.getFilesDir(), "saves/" + name);
    }

    @Test
    public void slotIsPutGotDeletedAndThenGone() throws Exception {
        // val is a JSON string, and the file ends up holding exactly that text.
        assertTrue(call("SiguoSave", "put", "{\"key\":\"slot1\",\"val\":\"{\\\"hp\\\":3}\"}").getJSONObject("data").getBoolean("ok"));
        assertEquals("{\"hp\":3}", new String(Files.readAllBytes(saves("slot1.json").toPath()), "UTF-8"));
        // The put leaves no slot1.json.tmp behind.
        assertFalse(saves("slot1.json.tmp").exists());

        JSONObject got = call("SiguoSave", "get", "{\"key\":\"slot1\"}").getJSONObject("data");
        assertEquals("{\"hp\":3}", got.getString("val"));
        // t is the saved file's last-modified time.
        assertEquals(saves("slot1.json").lastModified(), got.getLong("t"));

        assertTrue(call("SiguoSave", "del", "{\"key\":\"slot1\"}").getBoolean("success"));
        assertFalse(saves("slot1.json").exists());
        // Deleting a key that is already gone still succeeds.
        assertTrue(call("SiguoSave", "del", "{\"key\":\"slot1\"}").getBoolean("success"));
        // A key with no file gives empty data instead of an error.
        assertEquals(0, call("SiguoSave", "get", "{\"key\":\"slot1\"}").getJSONObject("data").length());
    }

    @Test
    public void saveRejectsAMissingKeyOrValAndKeepsEveryKeyInsideSaves() throws Exception {
        assertEquals("key / val 缺失", rejection("SiguoSave", "put", "{\"val\":\"1\"}"));
        assertEquals("key / val 缺失", rejection("SiguoSave", "put", "{\"key\":\"k\"}"));
        // A get without a key is not rejected; it just returns empty data.
        assertEquals(0, call("SiguoSave", "get", "{}").getJSONObject("data").length());

        // "a/b" and "a b" reach the same file, so both characters map to the same name.
        call("SiguoSave", "put", "{\"key\":\"a/b\",\"val\":\"1\"}");
        assertEquals("1", call("SiguoSave", "get", "{\"key\":\"a b\"}").getJSONObject("data").getString("val"));
        call("SiguoSave", "put", "{\"key\":\"../x\",\"val\":\"2\"}");
        assertFalse(new File(activity.getFilesDir(), "x.json").exists());
        // "../x" is stored as ".._x.json" inside saves, so the key cannot leave that folder.
        assertTrue(saves(".._x.json").exists());
    }

    @Test
    public void checkReportsThisBuildUnofficialWithItsPackageAndCertificate() throws Exception {
        // The current signer has bytes {1,2,3}; a past certificate {9} is also listed, and the
        // expected sha is still computed from the current one.
        Signature cert = new Signature(new byte[] {1, 2, 3});
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {cert});
        shadowOf(info.signingInfo).setPastSigningCertificates(new Signature[] {new Signature(new byte[] {9}), cert});
        // BigInteger(1, …) reads the digest as positive, and %064x pads it to 64 lowercase hex
        // digits; the plugin returns the first 16.
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())));

        JSONObject data = call("SiguoGuard", "check", "{}").getJSONObject("data");
        assertFalse(data.getBoolean("official"));
        assertEquals("com.obdevex.game", data.getString("pkg"));
        assertEquals(sha.substring(0, 16), data.getString("sha"));
    }

    @Test
    public void openStartsABrowserForAnHttpsAddress() throws Exception {
        assertTrue(call("SiguoGuard", "open", "{\"url\":\"https://example.org/a\"}").getBoolean("success"));
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse("https://example.org/a"), browse.getData());
        // The browser is started as a new task.
        assertTrue((browse.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openRejectsOtherAddressesAndAMissingBrowser() throws Exception {
        // Only https is accepted; http and a missing url both give "bad url".
        assertEquals("bad url", rejection("SiguoGuard", "open", "{\"url\":\"http://example.org/\"}"));
        assertEquals("bad url", rejection("SiguoGuard", "open", "{}"));
        // With checkActivities on, Robolectric throws when no activity resolves the intent, and
        // the plugin turns that into "no browser".
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("no browser", rejection("SiguoGuard", "open", "{\"url\":\"https://example.org/\"}"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
