/*
 * Gives the web side a key-value store of text files kept in a saves directory under the app's
 * private files directory, one .json file per key. put writes through a temporary file and a
 * rename, get returns the text with its modification time, and del removes the file.
 * MainActivity's crash log lives in the same directory, so the key sgcrash maps to that log's
 * file.
 */
package com.obdevex.game;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "SiguoSave")
public class SiguoSave extends Plugin {

    private File dir() {
        File d = new File(getContext().getFilesDir(), "saves");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private File fileOf(String key) {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes '_'; for
        // example, "slot 1/a" maps to slot_1_a.json.
        return new File(dir(), key.replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
    }

    @PluginMethod
    public void put(PluginCall call) {
        String key = call.getString("key");
        String val = call.getString("val");
        if (key == null || val == null) { call.reject("key / val 缺失"); return; }
        // 先写同目录临时文件，再 renameTo 换名替换原文件
        File f = fileOf(key);
        // The temporary file sits beside the target so that renameTo stays within one directory
        // and swaps in the new save in one step.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) {
            o.write(val.getBytes(StandardCharsets.UTF_8));
            o.flush();
            o.getFD().sync(); // fsync：确保真正落盘，而非仅写入缓冲区
        } catch (Exception e) { call.reject("写不进去：" + e.getMessage()); return; }
        // If the second rename also fails, the old save is already deleted and the new data
        // remains only in the .tmp file.
        if (!tmp.renameTo(f)) {
            f.delete(); // 换名失败时先删目标再换名一次
            if (!tmp.renameTo(f)) { call.reject("改名失败"); return; }
        }
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    // 不存在时 resolve 空对象；读不出来时回 err 字段
    @PluginMethod
    public void get(PluginCall call) {
        String key = call.getString("key");
        JSObject r = new JSObject();
        // A null key and a missing file both resolve to an object without val, which callers can
        // treat as no save.
        if (key == null) { call.resolve(r); return; }
        File f = fileOf(key);
        if (!f.exists()) { call.resolve(r); return; }
        try (FileInputStream in = new FileInputStream(f); ByteArrayOutputStream b = new ByteArrayOutputStream()) {
            // Reads in 64 KB chunks until end of file, then decodes the whole buffer as UTF-8.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            r.put("val", new String(b.toByteArray(), StandardCharsets.UTF_8));
            r.put("t", f.lastModified());
        } catch (Exception e) { r.put("err", String.valueOf(e.getMessage())); }
        call.resolve(r);
    }

    @PluginMethod
    public void del(PluginCall call) {
        String key = call.getString("key");
        // Deleting a missing file just returns false, so del resolves the same way whether or not
        // a save existed.
        if (key != null) fileOf(key).delete();
        call.resolve();
    }
}
