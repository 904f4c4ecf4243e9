/*
 * Saves a base64 image from the web layer into a Pictures subfolder and returns the saved item's
 * URI. save checks and decodes the data. On Android 9 and below it may first request storage
 * permission, and the callback then re-reads the call's arguments before writing. On Android 10+,
 * writeToGallery inserts a pending MediaStore entry, streams the bytes into it and then clears the
 * pending flag. On older versions it writes a plain file and asks the media scanner to index it.
 */
package com.obredex.app;

import android.Manifest;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 将前端传入的 base64 图片保存到系统相册。
 * <p>写入 MediaStore(Android 10+) 或公共 Pictures 目录(Android 9 及以下),
 * 后者同时触发媒体扫描使其立即出现在相册。
 */
@CapacitorPlugin(
        name = "SaveImage",
        permissions = @Permission(strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }, alias = "storage")
)
public class SaveImagePlugin extends Plugin {
    private static final String TAG = "SaveImage";
    // Subfolder of Pictures on both paths: a RELATIVE_PATH on Android 10+, a real directory on
    // older versions.
    private static final String ALBUM_DIR = "示例相册";

    @PluginMethod()
    public void save(PluginCall call) {
        String base64 = call.getString("base64");
        if (base64 == null || base64.isEmpty()) {
            call.reject("图片数据为空");
            return;
        }
        // Defaults apply when JS omits these, so an unnamed save is stored as image.png with type
        // image/png.
        String fileName = call.getString("fileName", "image.png");
        String mimeType = call.getString("mimeType", "image/png");

        byte[] data;
        try {
            // Malformed base64 makes decode throw IllegalArgumentException, which becomes a
            // rejection here.
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "base64 解码失败", e);
            call.reject("图片数据解码失败");
            return;
        }
        // Non-empty text, such as whitespace alone, can still decode to no bytes, so emptiness is
        // checked again after decoding.
        if (data.length == 0) {
            call.reject("图片数据为空");
            return;
        }

        // Android 9 及以下需要 WRITE_EXTERNAL_STORAGE 权限
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            PermissionState state = getPermissionState("storage");
            if (state != PermissionState.GRANTED) {
                // Capacitor keeps the call and resumes it in storagePermCallback; returning here
                // leaves it pending until the user answers.
                requestPermissionForAlias("storage", call, "storagePermCallback");
                return;
            }
        }
        writeToGallery(call, data, fileName, mimeType);
    }

    @PermissionCallback
    private void storagePermCallback(PluginCall call) {
        // The permission state is read again after the dialog rather than taken from the request.
        PermissionState state = getPermissionState("storage");
        if (state != PermissionState.GRANTED) {
            call.reject("没有存储权限，无法保存图片");
            return;
        }
        // 重新拉取参数再写
        String base64 = call.getString("base64");
        if (base64 == null) {
            call.reject("图片数据为空");
            return;
        }
        // Decoded again from the call's own arguments, because the bytes decoded in save are not
        // kept across the permission round trip.
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        writeToGallery(call, data, call.getString("fileName", "image.png"), call.getString("mimeType", "image/png"));
    }

    private void writeToGallery(PluginCall call, byte[] data, String fileName, String mimeType) {
        try {
            Uri result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                // For example Pictures/<ALBUM_DIR> on the primary external volume.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + ALBUM_DIR);
                // IS_PENDING=1 hides the entry from other apps while the bytes are written;
                // setting it to 0 afterwards publishes the image.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);

                Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                result = getContext().getContentResolver().insert(collection, values);
                if (result == null) {
                    call.reject("创建相册文件失败");
                    return;
                }
                // try-with-resources closes the stream before the pending flag is cleared, so the
                // image is published only once it is complete.
                try (OutputStream os = getContext().getContentResolver().openOutputStream(result)) {
                    if (os == null) {
                        call.reject("写入相册失败");
                        return;
                    }
                    os.write(data);
                    os.flush();
                }
                ContentValues update = new ContentValues();
                update.put(MediaStore.Images.Media.IS_PENDING, 0);
                getContext().getContentResolver().update(result, update, null, null);
            } else {
                File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM_DIR);
                // An existing directory is reused; the save fails only if the directory is absent
                // and mkdirs cannot create it.
                if (!pictures.exists() && !pictures.mkdirs()) {
                    call.reject("无法创建相册目录");
                    return;
                }
                File file = new File(pictures, fileName);
                // Same canonical-path containment test as the download path, so a fileName such as
                // ../x.png is refused.
                if (!isInsideDir(pictures, file)) {
                    call.reject("文件名无效");
                    return;
                }
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(data);
                    fos.flush();
                }
                // 通知媒体库刷新使图片立即出现
                MediaScannerConnection.scanFile(getContext(), new String[] { file.getAbsolutePath() }, new String[] { mimeType }, null);
                result = Uri.fromFile(file);
            }
            JSObject ret = new JSObject();
            ret.put("uri", result.toString());
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "保存图片失败", e);
            // Any exception from either path, including stream and resolver errors, becomes a
            // rejection carrying its message.
            call.reject("保存失败: " + e.getMessage());
        }
    }

    // Same check as in MainActivity: the separator suffix stops a sibling folder whose name starts
    // with the album name from passing.
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
}
