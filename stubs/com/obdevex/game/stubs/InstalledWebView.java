package com.obdevex.game.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider, which Robolectric does not have: reports an
 * installed WebView package, so Capacitor's Bridge finds its minimum version. Everything else is
 * Robolectric's ShadowWebView. Registered in src/test/resources/robolectric.properties.
 */
@Implements(WebView.class)
public class InstalledWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // Always this fixed package and version, where Android reports the installed provider's.
        PackageInfo p = new PackageInfo();
        p.packageName = "com.android.webview";
        p.versionName = "120.0.0.0";
        return p;
    }
}
