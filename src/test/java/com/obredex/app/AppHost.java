package com.obredex.app;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host setup for the tests: what Android gives a Capacitor app and Robolectric has not, an installed
 * WebView package and a ServiceWorkerController. Not a stand-in for the app or for Capacitor.
 */
final class AppHost {
    private AppHost() {}

    /** Launches MainActivity as Android does from the manifest: create, start, resume. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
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

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return INSTANCE;
        }
    }
}
