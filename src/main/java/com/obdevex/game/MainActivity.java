/*
 * Hosts the web game in a full-screen Capacitor activity. onCreate registers the native plugins
 * before the bridge starts, lets content draw under display cutouts, installs a web-view client
 * that survives renderer loss, and hides the system bars. The bars are hidden again after the
 * first layout pass, on resume and whenever focus returns, because the system can show them again
 * at those points. Renderer losses are logged by noteCrash to a small JSON file in the saves
 * directory, and its recent-crash count decides between recreating and finishing the activity. An
 * unofficial build gets a one-time dialog.
 */
package com.obdevex.game;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends BridgeActivity {

    /**
     * Link shown in the unofficial-build dialog and opened by its positive button.
     */
    static final String SITE = "https://game-site.example/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ===== 插件注册（必须在 super.onCreate 之前完成）=====
        // 可选插件按类名反射注册，缺失时不影响启动
        registerPlugin(SiguoGuard.class);
        registerPlugin(SiguoSave.class);
        // Class.forName throws if the class is absent, and asSubclass throws if it is not a
        // Plugin; the Throwable is swallowed so startup continues without that plugin.
        try { registerPlugin(Class.forName("com.obdevex.game.TapAdPlugin").asSubclass(com.getcapacitor.Plugin.class)); } catch (Throwable ignored) {}
        try { registerPlugin(Class.forName("com.obdevex.game.TapComplyPlugin").asSubclass(com.getcapacitor.Plugin.class)); } catch (Throwable ignored) {}
        super.onCreate(savedInstanceState);
        android.view.Window w = getWindow();
        // 允许内容延伸进刘海区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = w.getAttributes();
            // API 30+ uses ALWAYS, so content may draw into a cutout on any edge; API 28–29 falls
            // back to SHORT_EDGES.
            lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(lp);
        }
        hookRenderGone();
        hideSystemBars();
        // 布局完成后再隐藏一次系统栏
        w.getDecorView().post(this::hideSystemBars);
        // The dialog is posted 1500 ms later on the decor view's queue rather than shown during
        // onCreate.
        if (!SiguoGuard.official(this)) {
            // 被改包也照常启动，只在进游戏后温和提示一次
            w.getDecorView().postDelayed(this::warnUnofficial, 1500);
        }
    }

    // 渲染进程崩溃或被杀时不让 App 崩溃，重建 Activity；一分钟内累计 3 次则退出
    private void hookRenderGone() {
        // Without a bridge no client is installed.
        if (getBridge() == null) return;
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
                boolean crashed = false; int pri = -1;
                // RenderProcessGoneDetail's fields exist from API 26; below that, or with a null
                // detail, the loss is recorded as "killed" with priority -1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && d != null) {
                    crashed = d.didCrash(); pri = d.rendererPriorityAtExit();
                }
                int recent = noteCrash(crashed, pri);
                try {
                    // A web view whose renderer is gone cannot be reused, so it is detached and
                    // destroyed first; errors here are ignored so that recreate or finish still
                    // runs.
                    if (view.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) view.getParent()).removeView(view);
                    view.destroy();
                } catch (Exception ignored) {}
                // Because recent includes this loss, a third loss within 60 s finishes the
                // activity instead of looping through recreate. Returning true tells the WebView
                // the loss was handled.
                if (recent >= 3) finish();
                else recreate();
                return true;
            }
        });
    }

    // 记录本次崩溃（最多保留 8 条），返回一分钟内的崩溃次数（含本次）
    private int noteCrash(boolean crashed, int pri) {
        // recent starts at 1 for the current loss; if the file cannot be read or parsed before
        // counting, 1 is returned.
        int recent = 1; long now = System.currentTimeMillis();
        try {
            File d = new File(getFilesDir(), "saves"); if (!d.exists()) d.mkdirs();
            File f = new File(d, "sgcrash.json");
            org.json.JSONObject o = new org.json.JSONObject();
            if (f.exists()) {
                try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                    byte[] b = new byte[(int) f.length()]; int n = in.read(b);
                    o = new org.json.JSONObject(new String(b, 0, Math.max(0, n), java.nio.charset.StandardCharsets.UTF_8));
                } catch (Exception e) { o = new org.json.JSONObject(); }
            }
            org.json.JSONArray a = o.optJSONArray("list"); if (a == null) a = new org.json.JSONArray();
            // Example: entries at now−10 s, now−50 s and now−70 s give recent = 1 + 2 = 3, so the
            // caller finishes.
            for (int i = 0; i < a.length(); i++) { org.json.JSONObject x = a.optJSONObject(i); if (x != null && now - x.optLong("t") < 60000) recent++; }
            org.json.JSONObject entry = new org.json.JSONObject();
            entry.put("t", now); entry.put("why", crashed ? "crash" : "killed"); entry.put("pri", pri);
            entry.put("sdk", Build.VERSION.SDK_INT); entry.put("dev", Build.MANUFACTURER + " " + Build.MODEL);
            // Appending, then dropping from the front, keeps the 8 newest entries in time order.
            a.put(entry); while (a.length() > 8) a.remove(0);
            o.put("list", a);
            // sync forces the record to storage so that it outlasts a process that ends soon after
            // recreate or finish.
            try (FileOutputStream out = new FileOutputStream(f)) { out.write(o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)); out.getFD().sync(); }
        } catch (Exception ignored) {}
        return recent;
    }

    private void warnUnofficial() {
        // The delayed post can run after the activity began finishing; the dialog is skipped then.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
            .setTitle("非官方版本")
            .setMessage("这个安装包不是《死国开拓者》官方发布的，可能被别人改过、加了东西。\n\n请到官网下载正版：\n" + SITE
                + "\n\n官网打不开可以加 QQ 游戏交流群 123456789 获取安装包。")
            .setPositiveButton("去官网", (d, x) -> {
                // If no app handles the link, the exception is ignored and the dialog just closes.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE))); } catch (Exception ignored) {}
            })
            .setNegativeButton("继续游戏", null)
            .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    // 沉浸式全屏：隐藏系统栏，滑动时临时显示后自动隐藏
    private void hideSystemBars() {
        android.view.Window w = getWindow();
        // Content is laid out edge to edge so hidden bars leave no gap; a swipe then shows them
        // only temporarily.
        WindowCompat.setDecorFitsSystemWindows(w, false);
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
