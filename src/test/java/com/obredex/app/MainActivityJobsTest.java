/*
 * Tests for MainActivity's background work: downloads started from the WebView and window covering
 * across lifecycle changes. Downloads come in through two paths, the WebView's download listener
 * and the WebViewClient's link handling; the tests check both through the DownloadManager shadow's
 * queued requests and the latest toast. The last test follows the FLAG_SECURE window flag through
 * pause, stop, restart and resume while the stored session and the secure target change.
 */
package com.obredex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    private static ShadowDownloadManager downloads(MainActivity activity) {
        // Each enqueue is recorded by Robolectric's DownloadManager shadow, so request ids start
        // at 0 and count up with every enqueued download.
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static String destinationName(MainActivity activity, int id) {
        // The destination's last path segment is the file name the activity chose, for example
        // 合同.pdf.
        return shadowOf(downloads(activity).getRequest(id)).getDestination().getLastPathSegment();
    }

    private static boolean clickLink(WebView webView, String url) {
        // A main-frame GET with a user gesture, as a tap on a link in the page would produce.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // true means the activity handled the URL itself; false hands loading back to the WebView.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    @Test
    public void downloadCallbackEnqueuesIntoDownloadsUnderGuessedName() {
        MainActivity activity = AppHost.launch().get();
        // The file name is expected to come from the Content-Disposition filename, report.pdf, not
        // from the URL's path or query.
        shadowOf(activity.getBridge().getWebView()).getDownloadListener().onDownloadStart(
                "https://files.example/get?id=1", "ua", "attachment; filename=\"report.pdf\"", "application/pdf", 10);

        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(activity).getRequest(0));
        assertEquals(Uri.parse("https://files.example/get?id=1"), request.getUri());
        assertEquals("application/pdf", request.getMimeType());
        assertEquals("report.pdf", request.getDestination().getLastPathSegment());
        // The file goes into the public Download folder, and a toast names it.
        assertTrue(request.getDestination().getPath().contains("/Download/"));
        assertEquals("已开始下载：report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadLinksAreDownloadedAndOtherUrlsGoToCapacitor() {
        MainActivity activity = AppHost.launch().get();
        WebView webView = activity.getBridge().getWebView();

        // A download=1 link is taken over and named from its name parameter, including non-ASCII
        // names.
        assertTrue(clickLink(webView, "https://files.example/a/doc.bin?download=1&name=合同.pdf"));
        assertEquals("合同.pdf", destinationName(activity, 0));
        // With an empty name parameter, the name falls back to the URL's last path segment,
        // doc.bin.
        assertTrue(clickLink(webView, "https://files.example/a/doc.bin?download=1&name="));
        assertEquals("doc.bin", destinationName(activity, 1));

        // download=0 is not a download link, so the URL is left to Capacitor and no request is
        // added.
        assertFalse(clickLink(webView, "https://localhost/page?download=0"));
        clickLink(webView, "mailto:x@y");
        // The mailto link also enqueued nothing, so only the two download links were enqueued.
        assertEquals(2, downloads(activity).getRequestCount());
    }

    @Test
    public void nameEscapingDownloadsIsRefused() {
        MainActivity activity = AppHost.launch().get();
        // A name that climbs out of the folder is still reported as handled, so nothing loads, but
        // no download is enqueued and a failure toast is shown instead.
        assertTrue(clickLink(activity.getBridge().getWebView(), "https://files.example/f?download=1&name=../x"));
        assertEquals(0, downloads(activity).getRequestCount());
        assertEquals("下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingCoversTheWindowAndResumeRestoresTheTarget() {
        // The prefixed key is set but empty while the plain key holds "t"; the next assertion
        // shows the launch is expected to start without FLAG_SECURE under these values.
        AppHost.storage().edit().putString("CapacitorStorage.access_token", "").putString("access_token", "t").commit();
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        assertFalse(AppHost.isSecure(activity));
        // Recents screenshots are expected to be disabled after launch, regardless of the session.
        assertEquals(Boolean.TRUE, MainActivity.recentsScreenshotDisabled());

        // Pausing sets FLAG_SECURE even though the target is off, so the window is covered while
        // the app is away.
        controller.pause();
        assertTrue(AppHost.isSecure(activity));
        // Resuming brings back the target, which is off here.
        controller.resume();
        assertFalse(AppHost.isSecure(activity));

        // Now the prefixed key holds a non-empty token. After a full stop and restart the window
        // is expected to stay secure through resume, so the stored session is read again on
        // return.
        AppHost.storage().edit().putString("CapacitorStorage.access_token", "t2").commit();
        controller.pause().stop();
        assertTrue(AppHost.isSecure(activity));
        controller.restart().start().resume();
        assertTrue(AppHost.isSecure(activity));

        // Changing the target directly to false takes effect on the next resume, which clears the
        // flag.
        MainActivity.onSecureTargetChanged(activity, false);
        controller.pause().resume();
        assertFalse(AppHost.isSecure(activity));
    }
}
