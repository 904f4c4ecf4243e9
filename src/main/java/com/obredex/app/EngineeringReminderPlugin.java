/*
 * Gives the web layer two system helpers over the Capacitor bridge. One launches a settings screen
 * where the user can exempt the app from battery optimization. The other reports whether the app
 * may post notifications. The settings method passes up to three intents in turn through the
 * shared open helper and resolves on the first one that starts. Neither method keeps state between
 * calls.
 */
package com.obredex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 提醒相关的系统能力:电池优化豁免设置入口与通知开关查询。
 */
@CapacitorPlugin(name = "EngineeringReminder")
public class EngineeringReminderPlugin extends Plugin {

    /**
     * 打开系统「忽略电池优化」页,把本 App 加入白名单。
     * 优先尝试一键申请的 REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
     * 不可用时回退到系统电池优化总览页,再回退到应用详情页。
     */
    @PluginMethod
    public void openBatteryOptimizationSettings(PluginCall call) {
        // The "package:" URI built from this name targets the direct request and the app-details
        // screen; the API 23+ overview screen takes no URI.
        String packageName = getContext().getPackageName();

        // 一键申请(失败则回退)
        Intent direct = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + packageName));
        if (open(direct)) {
            call.resolve();
            return;
        }

        // 系统电池优化总览页
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent list = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            if (open(list)) {
                call.resolve();
                return;
            }
        }

        // 最后兜底:应用详情页
        Intent appDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName));
        if (open(appDetails)) {
            call.resolve();
            return;
        }

        // Reached only when every attempted launch failed (two intents below API 23, three
        // otherwise), so the JS promise rejects instead of staying pending.
        call.reject("无法打开系统电池设置");
    }

    /**
     * 系统通知总开关是否打开。
     */
    @PluginMethod
    public void areNotificationsEnabled(PluginCall call) {
        boolean enabled;
        try {
            // Any exception from the compat lookup becomes a rejection carrying its message;
            // otherwise JS receives { enabled: boolean }.
            enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        } catch (Exception e) {
            call.reject("无法读取系统通知开关: " + e.getMessage());
            return;
        }
        JSObject ret = new JSObject();
        ret.put("enabled", enabled);
        call.resolve(ret);
    }

    /**
     * Returns false on any exception from startActivity, for example when no activity handles the
     * action, which lets the caller fall through to the next screen. The intent is changed in
     * place by adding FLAG_ACTIVITY_NEW_TASK.
     */
    private boolean open(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
