/*
 * Lets the app and its web code check whether the running install is the official build. certSha
 * hashes the current signing certificate with SHA-256 into lowercase hex, and official requires
 * both the package name and that hash to match the constants. MainActivity calls official at
 * startup. The plugin's check method reports the same result to JavaScript along with the package
 * name and a shortened hash, and open launches an https link in another app.
 */
package com.obdevex.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.MessageDigest;

// 正版校验：包名与签名证书 SHA-256 指纹都须与官方一致，换包名或重签均判 false。
@CapacitorPlugin(name = "SiguoGuard")
public class SiguoGuard extends Plugin {

    static final String CERT = "9b5f5a67e361e04d44ec2cea5a66b8e978342982ae14e189ef2ccfce24bad80f";
    static final String PKG = "com.obdevex.game";

    /**
     * Any exception, such as missing package info or an empty signer array, returns an empty
     * string instead of propagating.
     */
    static String certSha(Context c) {
        try {
            PackageManager pm = c.getPackageManager();
            Signature sig;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // 多签名者时取 APK 签名者的第一个；单签名时取证书历史末尾（当前签名证书）
                SigningInfo si = pi.signingInfo;
                Signature[] all = si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
                sig = si.hasMultipleSigners() ? all[0] : all[all.length - 1];
            } else {
                sig = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
            }
            byte[] d = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray());
            StringBuilder s = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving a 64-character string in the same
            // form as CERT.
            for (byte b : d) s.append(String.format("%02x", b));
            return s.toString();
        } catch (Exception e) {
            return "";
        }
    }

    static boolean official(Context c) {
        return PKG.equals(c.getPackageName()) && CERT.equals(certSha(c));
    }

    @PluginMethod
    public void check(PluginCall call) {
        Context c = getContext();
        String sha = certSha(c);
        JSObject r = new JSObject();
        r.put("official", official(c));
        r.put("pkg", c.getPackageName());
        // Only the first 16 hex characters are sent to the web side.
        r.put("sha", sha.length() > 16 ? sha.substring(0, 16) : sha);
        call.resolve(r);
    }

    @PluginMethod
    public void open(PluginCall call) {
        String u = call.getString("url");
        // Only https URLs are accepted; null, http or any other scheme is rejected before an
        // intent is built.
        if (u == null || !u.startsWith("https://")) { call.reject("bad url"); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
            // The plugin context need not be an activity, and starting an activity from such a
            // context requires NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // startActivity throws when no app can open the link, and that is reported as "no
            // browser".
            call.reject("no browser");
        }
    }
}
