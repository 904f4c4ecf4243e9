/*
 * Test host that launches MainActivity under Robolectric and drives it the way Android and the
 * page would. launch must come first: it clears the activity's remembered secure target, installs
 * a WebView package and runs the activity up to resumed. call posts a bridge message to the
 * androidBridge interface, idles the plugin thread and the main looper, then parses the reply out
 * of the last evaluated JavaScript. storage and isSecure read the same preferences and window
 * flags that the activity uses. The nested shadow answers ServiceWorkerController.getInstance with
 * one shared controller that ignores its client.
 */
package com.obredex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host setup for the tests: what Android gives a Capacitor app and Robolectric has not, an installed
 * WebView package and a ServiceWorkerController. Not a stand-in for the app or for Capacitor.
 */
final class AppHost {
    private AppHost() {}

    /** Launches MainActivity in a fresh process, as Android does from the manifest: create, start, resume. */
    static ActivityController<MainActivity> launch() {
        // Static fields can outlive a single test, so the remembered secure target is reset to
        // null before each launch and every test starts with none.
        ReflectionHelpers.setStaticField(MainActivity.class, "secureWanted", null);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // Gives the bridge an installed WebView package and version to read, which Robolectric
        // does not provide on its own.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() drives create, start, postCreate, resume and visible in order, so the returned
        // activity is already in the foreground.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Calls a plugin as the web app's JavaScript does: posts the bridge's message to its handler, runs the
     * plugin thread and the main looper, and returns what Capacitor sends back to the page.
     */
    static JSObject call(MainActivity activity, String pluginId, String methodName, JSObject options) throws JSONException {
        WebView webView = activity.getBridge().getWebView();
        JSObject message = new JSObject();
        // A fixed callback id is enough because each call is finished and read back before the
        // next one is posted.
        message.put("callbackId", "1");
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // Capacitor runs plugin methods on this bridge thread, so its looper must be idled as well
        // as the main one, or the call never runs.
        HandlerThread plugins = ReflectionHelpers.getField(activity.getBridge(), "handlerThread");
        // Work can bounce between the plugin thread and the main thread, so both loopers are idled
        // three times in alternation so the reply reaches the WebView.
        for (int i = 0; i < 3; i++) {
            shadowOf(plugins.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply is evaluated as a JavaScript call that wraps the JSON, so the text between the
        // first '(' and the last ')' is the result; for example f({"success":true}) yields
        // {"success":true}.
        return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** The preferences where Capacitor's storage keeps the web app's access_token. */
    static SharedPreferences storage() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    static boolean isSecure(MainActivity activity) {
        // Secure means the FLAG_SECURE bit is set in the window's current layout flags; other
        // flags are ignored.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /** The WebView provider's service worker controller; Capacitor only sets its client. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };

        /**
         * Replaces the static getInstance so every caller gets the same INSTANCE.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return INSTANCE;
        }
    }
}
