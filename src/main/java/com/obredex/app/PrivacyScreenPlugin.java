/*
 * Lets the web layer switch the window's screenshot protection and inspect the result. setSecure
 * hands the target to MainActivity on the UI thread, where the static target is stored and the
 * window flag is changed. isSecure combines the live FLAG_SECURE bit, MainActivity's token check
 * and the recents-screenshot status into one object.
 */
package com.obredex.app;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 隐私黑屏/最近任务遮盖开关插件。
 *
 * 由 JS 端设定目标, 对当前 Activity 的 FLAG_SECURE 加减, 并可查询当前状态。
 */
@CapacitorPlugin(name = "PrivacyScreen")
public class PrivacyScreenPlugin extends Plugin {
    private static final String TAG = "PrivacyScreen";

    @PluginMethod()
    public void setSecure(PluginCall call) {
        // 缺省为 false;仅在显式 true 时开启遮盖。
        Boolean secure = call.getBoolean("secure", Boolean.FALSE);
        final boolean needSecure = Boolean.TRUE.equals(secure);
        final Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity 不可用, 无法设置隐私黑屏");
            return;
        }
        // The window change runs on the UI thread, and the call resolves only after it, so a JS
        // await completes once the flag has been applied.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cast throws if the host is not a BridgeActivity; the catch turns that
                    // into a rejection instead of a crash.
                    MainActivity.onSecureTargetChanged((BridgeActivity) activity, needSecure);
                    call.resolve();
                } catch (Throwable t) {
                    Log.e(TAG, "设置隐私黑屏失败", t);
                    call.reject("设置隐私黑屏失败: " + t.getMessage());
                }
            }
        });
    }

    @PluginMethod()
    public void isSecure(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity 不可用, 无法读取隐私黑屏状态");
            return;
        }
        // Reports the window's actual flag, which can differ from the stored target: it reads true
        // while paused even when JS asked for false.
        boolean secure = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        JSObject ret = new JSObject();
        ret.put("secure", secure);
        ret.put("session", MainActivity.hasNativeSession(activity));
        Boolean recents = MainActivity.recentsScreenshotDisabled();
        // recentsDisabled is omitted when the status is null, as it is below API 33.
        if (recents != null) {
            ret.put("recentsDisabled", recents.booleanValue());
        }
        ret.put("sdkInt", Build.VERSION.SDK_INT);
        call.resolve(ret);
    }
}
