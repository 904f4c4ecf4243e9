/*
 * Exercises each plugin method end to end through AppHost.call, just as the page's JavaScript
 * would, and checks both the reply and the effect on Android state. PrivacyScreen covers the
 * secure window target and its status report; EngineeringReminder covers battery-optimisation
 * settings with their fallback and the notification status; SaveImage covers writing base64 images
 * to MediaStore and rejecting bad data. Failed calls are read through errorOf, which requires
 * success to be false.
 */
package com.obredex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest {

    /**
     * Options are given as alternating keys and values, so ("a","1") becomes {"a":"1"}; an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private static JSObject options(String... keysAndValues) {
        JSObject options = new JSObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    /**
     * Asserts the call failed, then returns the rejection message found under error.message.
     */
    private static String errorOf(JSObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSObject("error").getString("message");
    }

    @Test
    public void setSecureAppliesAndKeepsTheTarget() throws Exception {
        AppHost.storage().edit().putString("access_token", "t").commit();
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        JSObject target = new JSObject();
        target.put("secure", false);

        // With a stored session the window starts secure; setSecure false clears the flag at once.
        assertTrue(AppHost.call(activity, "PrivacyScreen", "setSecure", target).getBoolean("success"));
        assertFalse(AppHost.isSecure(activity));
        // The window is covered while paused, but the kept target, false, is restored on resume.
        controller.pause().resume();
        assertFalse(AppHost.isSecure(activity));

        target.put("secure", true);
        AppHost.call(activity, "PrivacyScreen", "setSecure", target);
        assertTrue(AppHost.isSecure(activity));
        // With no secure option, the call is expected to clear the flag, so a missing value counts
        // as false.
        AppHost.call(activity, "PrivacyScreen", "setSecure", new JSObject());
        assertFalse(AppHost.isSecure(activity));
    }

    @Test
    public void isSecureAnswersWindowFlagAndStoredSession() throws Exception {
        // The prefixed key alone counts as a session.
        AppHost.storage().edit().putString("CapacitorStorage.access_token", "t").commit();
        MainActivity activity = AppHost.launch().get();

        JSObject data = AppHost.call(activity, "PrivacyScreen", "isSecure", new JSObject()).getJSObject("data");
        assertTrue(data.getBoolean("secure"));
        assertTrue(data.getBoolean("session"));
        assertTrue(data.getBoolean("recentsDisabled"));
        assertEquals(Build.VERSION.SDK_INT, data.getInt("sdkInt"));

        // Clearing the flag directly changes the secure answer, so the reply reads the live window
        // flag and not the stored target.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        assertFalse(AppHost.call(activity, "PrivacyScreen", "isSecure", new JSObject()).getJSObject("data").getBoolean("secure"));
    }

    @Test
    public void batterySettingsOpenTheRequestThenFallBackThenReject() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // By default the Robolectric shadow records every started intent without resolving it, so
        // the direct request for this package is what gets started.
        assertTrue(AppHost.call(activity, "EngineeringReminder", "openBatteryOptimizationSettings", new JSObject()).getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        assertEquals(Uri.parse("package:com.obredex.app"), started.getData());

        // With activity checking on, unresolved intents throw. Neither the request nor its
        // fallback resolves, so the call is rejected with this message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("无法打开系统电池设置",
                errorOf(AppHost.call(activity, "EngineeringReminder", "openBatteryOptimizationSettings", new JSObject())));

        // Only the general settings screen is made resolvable; the per-app request still fails, so
        // the plugin has to use its fallback.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.Settings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), settings);
        // Clears recorded starts so the next assertion sees only this call's intent.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(AppHost.call(activity, "EngineeringReminder", "openBatteryOptimizationSettings", new JSObject()).getBoolean("success"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void areNotificationsEnabledAnswersTheSystem() throws Exception {
        MainActivity activity = AppHost.launch().get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The plugin's answer has to follow the system setting after each change, true and then
        // false.
        shadowOf(notifications).setNotificationsEnabled(true);
        assertTrue(AppHost.call(activity, "EngineeringReminder", "areNotificationsEnabled", new JSObject()).getJSObject("data").getBoolean("enabled"));
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(AppHost.call(activity, "EngineeringReminder", "areNotificationsEnabled", new JSObject()).getJSObject("data").getBoolean("enabled"));
    }

    @Test
    public void saveWritesAPendingMediaStoreImageIntoTheAlbum() throws Exception {
        MainActivity activity = AppHost.launch().get();
        JSObject answer = AppHost.call(activity, "SaveImage", "save",
                options("base64", "iVBORw0K", "fileName", "a.png", "mimeType", "image/png"));

        Uri image = Uri.parse(answer.getJSObject("data").getString("uri"));
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream in = resolver.openInputStream(image)) {
            assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n' }, in.readAllBytes());
        }
        try (Cursor row = resolver.query(image, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The image lands in a named album under Pictures.
            assertEquals("Pictures/示例相册", row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Images.Media.IS_PENDING)));
        }
        ContentValues inserted = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        // The row was inserted with IS_PENDING 1 and the check above found 0, so it is written
        // while pending and then released.
        assertEquals(Integer.valueOf(1), inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }

    @Test
    public void saveRejectsEmptyUndecodableAndEmptyDecodedData() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // An empty string is rejected as empty data before any decoding.
        assertEquals("图片数据为空", errorOf(AppHost.call(activity, "SaveImage", "save", options("base64", ""))));
        // A single character cannot be decoded, so it gets the decode-failure message.
        assertEquals("图片数据解码失败", errorOf(AppHost.call(activity, "SaveImage", "save", options("base64", "A"))));
        // A lone newline decodes without error to zero bytes and is rejected as empty data.
        assertEquals("图片数据为空", errorOf(AppHost.call(activity, "SaveImage", "save", options("base64", "\n"))));
        // No rejection reached MediaStore, so nothing is inserted for bad input.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }
}
