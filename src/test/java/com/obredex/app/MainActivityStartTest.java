/*
 * Checks what a fresh launch sets up: the three plugins registered on the bridge, WebView zoom
 * settings fixed so the page controls its own scale, and FLAG_SECURE on when a session is stored.
 * It also checks the recents card's label and colour.
 */
package com.obredex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.webkit.WebSettings;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startRegistersPluginsSetsUpWebViewAndFollowsStoredSession() {
        // Only the plain access_token key is set, and that alone is expected to turn the window
        // secure at launch.
        AppHost.storage().edit().putString("access_token", "t").commit();
        MainActivity activity = AppHost.launch().get();

        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("PrivacyScreen"));
        assertNotNull(bridge.getPlugin("EngineeringReminder"));
        assertNotNull(bridge.getPlugin("SaveImage"));
        WebSettings settings = bridge.getWebView().getSettings();
        assertFalse(settings.supportZoom());
        // A text zoom of 100 means the system font scale is not applied to the page.
        assertEquals(100, settings.getTextZoom());
        assertTrue(AppHost.isSecure(activity));
        // The task description set by the activity is read from the Activity's private field.
        ActivityManager.TaskDescription card = ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals(activity.getString(R.string.app_name), card.getLabel());
        assertEquals(0xFF289BF0, card.getPrimaryColor());
    }
}
