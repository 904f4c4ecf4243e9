/*
 * Hosts the Capacitor bridge WebView and adds attachment downloads, screenshot and recents
 * protection, and recents-card branding. onCreate registers the three app plugins before
 * super.onCreate, so they are included when the bridge is built there. It then fixes the WebView
 * zoom and applies the first secure state. That state comes from the static secureWanted field,
 * which PrivacyScreenPlugin writes through onSecureTargetChanged; while it is null, an access
 * token stored in Capacitor's SharedPreferences decides. onPause and onStop force FLAG_SECURE on,
 * and onResume restores the wanted state.
 */
package com.obredex.app;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.IOException;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "MainActivity";

    // Android 13 (API 33):最近任务卡片 Builder 与 setRecentsScreenshotEnabled 可用的最低版本。
    private static final int API_TIRAMISU = Build.VERSION_CODES.TIRAMISU;

    // SharedPreferences 中存放 access_token 的文件名。
    private static final String CAP_PREFS_NAME = "CapacitorStorage";

    // 键名可能带 "CapacitorStorage." 前缀,也可能不带;两种都兼容读取。
    private static final String CAP_KEY_PREFIX = "CapacitorStorage.";
    /**
     * Tried first with the prefix and then bare: "CapacitorStorage.access_token" is read before
     * "access_token".
     */
    private static final String ACCESS_TOKEN_KEY = "access_token";

    // JS 端通过 PrivacyScreen 插件设定的最新"期望"。null 表示 JS 尚未表态, 不等于未登录。
    private static volatile Boolean secureWanted = null;

    /** 给 WebView 挂上附件下载:系统下载回调与带 download=1 参数的链接都交给 DownloadManager。 */
    private void attachDownloadListener(WebView view) {
        // A null view (bridge not ready yet) is ignored, so onStart can call this unconditionally.
        if (view == null) {
            return;
        }
        // Downloads reported by the WebView carry no explicit name, so startDownload guesses one
        // from the URL, Content-Disposition and MIME type.
        view.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                startDownload(url, contentDisposition, mimeType, null));
        // Each call installs a fresh BridgeWebViewClient subclass that replaces the previous
        // client, so repeated calls from onCreate and onStart do not stack overrides.
        view.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Only hierarchical URIs expose query parameters. A URL ending in
                // ?download=1&name=a.pdf is saved as a.pdf, while download=true or a missing
                // parameter loads normally through the bridge client.
                if (url != null && url.isHierarchical() && "1".equals(url.getQueryParameter("download"))) {
                    MainActivity.this.startDownload(url.toString(), null, null, url.getQueryParameter("name"));
                    // Returning true keeps the WebView from navigating to the download URL itself.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
    }

    /**
     * Uses the supplied name when it is non-empty, otherwise guesses one. Any exception (a refused
     * name, a bad URL, an enqueue error) is logged and shown as a short failure toast instead of
     * propagating.
     */
    private void startDownload(String url, String contentDisposition, String mimeType, String fileName) {
        try {
            if (fileName == null || fileName.isEmpty()) {
                fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            }
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // A name with path segments such as ../x.pdf resolves outside Downloads and is refused
            // before any request is built.
            if (!isInsideDir(downloads, new File(downloads, fileName))) {
                throw new IllegalArgumentException("invalid file name: " + fileName);
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            if (mimeType != null && !mimeType.isEmpty()) {
                request.setMimeType(mimeType);
            }
            // The system notification stays visible after completion, so the user can open the
            // file from it.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                Toast.makeText(this, "系统下载服务不可用", Toast.LENGTH_SHORT).show();
                return;
            }
            // enqueue hands the transfer to the system service; this method returns without
            // waiting for it to finish.
            downloadManager.enqueue(request);
            Toast.makeText(this, "已开始下载：" + fileName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "附件下载失败", e);
            Toast.makeText(this, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares canonical paths, which resolves ".." segments and symlinks. The appended separator
     * keeps a sibling such as /Download2 from matching the base /Download.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; a missing bridge or WebView arrives here as null and is tolerated.
        attachDownloadListener(getBridge() != null ? getBridge().getWebView() : null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed and the plugins registered before super.onCreate, where
        // the bridge is created with the plugins registered so far.
        SplashScreen.installSplashScreen(this);
        registerPlugin(EngineeringReminderPlugin.class);
        registerPlugin(PrivacyScreenPlugin.class);
        registerPlugin(SaveImagePlugin.class);
        super.onCreate(savedInstanceState);
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            // 禁用缩放并固定文字比例
            WebSettings settings = webView.getSettings();
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            // Pinned at 100 so the system font-size setting does not rescale the web UI.
            settings.setTextZoom(100);
            attachDownloadListener(webView);
        }
        // Applied before the first frame. Unless an earlier instance already set the static
        // secureWanted, the stored token decides here.
        applySecureFlag(shouldSecure(this));
        applyRecentsCardBranding();
    }

    /** 设置最近任务卡片的标签、图标与底色。 */
    void applyRecentsCardBranding() {
        // Used as both primary and background colour on API 33+, and as the single colour argument
        // of the older constructor.
        int brandColor = Color.parseColor("#289BF0");
        String label = getString(R.string.app_name);
        try {
            ActivityManager.TaskDescription description;
            if (Build.VERSION.SDK_INT >= API_TIRAMISU) {
                description = new ActivityManager.TaskDescription.Builder()
                        .setLabel(label)
                        .setIcon(R.mipmap.ic_launcher)
                        .setPrimaryColor(brandColor)
                        .setBackgroundColor(brandColor)
                        .build();
            } else {
                description = new ActivityManager.TaskDescription(label,
                        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), brandColor);
            }
            setTaskDescription(description);
        } catch (Throwable t) {
            Log.w(TAG, "设置最近任务卡片外观失败(仅影响卡片长相, 不影响黑屏)", t);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the forced flag from onPause/onStop; without this, the window would stay secure
        // after returning even when protection is not wanted.
        applySecureFlag(shouldSecure(this));
    }

    // 进入后台前一律加上 FLAG_SECURE, 避免最近任务卡片截到内容。
    @Override
    public void onPause() {
        applySecureFlag(true);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Reasserted on stop; only onResume and onSecureTargetChanged can clear the flag again.
        applySecureFlag(true);
        super.onStop();
    }

    /**
     * 是否需要遮盖:JS 已表态时以其为准, 否则按原生侧是否存有 access_token 判断。
     */
    static boolean shouldSecure(Context context) {
        Boolean wanted = secureWanted;
        // A JS choice wins in both directions: false turns protection off even while a token is
        // stored.
        if (wanted != null) {
            return Boolean.TRUE.equals(wanted);
        }
        return hasNativeSession(context);
    }

    /**
     * 读取原生侧 access_token, 兼容带/不带 "CapacitorStorage." 前缀的写法,
     * 用于 JS 尚未调用 setSecure 时的兜底路径。
     */
    static boolean hasNativeSession(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(CAP_PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(CAP_KEY_PREFIX + ACCESS_TOKEN_KEY, null);
            if (token == null) {
                token = prefs.getString(ACCESS_TOKEN_KEY, null);
            }
            // An empty token counts as no session, the same as a missing key.
            return token != null && !token.isEmpty();
        } catch (Throwable t) {
            Log.e(TAG, "读取原生登录标记失败, 按未登录处理(交由 JS 侧兜底)", t);
            return false;
        }
    }

    // 最近任务卡片截图屏蔽是否成功(独立于 FLAG_SECURE)。API<33 无此能力为 null，
    // 由 onPause 的临时 FLAG_SECURE 兜底。供 PrivacyScreen.isSecure 回填。
    private static volatile Boolean recentsScreenshotDisabled = null;

    /** 由 PrivacyScreenPlugin 在切换目标时调用:记录目标并即时生效。 */
    static void onSecureTargetChanged(BridgeActivity activity, boolean secure) {
        // Stored before applying, so later onResume calls keep honouring it; a host that is not a
        // MainActivity only gets the stored value.
        secureWanted = secure;
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).applySecureFlag(secure);
        }
    }

    /**
     * 按目标设置或清除窗口 FLAG_SECURE, 并同时关闭最近任务卡片截图。
     */
    void applySecureFlag(boolean want) {
        // The recents policy is reapplied whatever want is, so on API 33+ recents screenshots stay
        // off even when FLAG_SECURE is cleared.
        try {
            if (want) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            applyRecentsScreenshotPolicy();
        } catch (Throwable t) {
            Log.e(TAG, "设置窗口黑屏失败 want=" + want, t);
        }
    }

    /**
     * API 33+ 始终关闭最近任务卡片截图, 并记录是否成功;失败仅日志降级。
     */
    private void applyRecentsScreenshotPolicy() {
        if (Build.VERSION.SDK_INT < API_TIRAMISU) {
            recentsScreenshotDisabled = null; // 依赖临时 FLAG_SECURE 兜底, 无独立卡片能力
            return;
        }
        try {
            setRecentsScreenshotEnabled(false);
            // This TRUE, FALSE or null value is what PrivacyScreen.isSecure reports as
            // recentsDisabled; null leaves the key out.
            recentsScreenshotDisabled = Boolean.TRUE;
        } catch (Throwable t) {
            recentsScreenshotDisabled = Boolean.FALSE;
            Log.w(TAG, "setRecentsScreenshotEnabled(false) 失败, 只剩 onPause 的临时 FLAG_SECURE 兜底", t);
        }
    }

    /**
     * The field is volatile, so a read from a plugin thread sees the value last written on the UI
     * thread.
     */
    static Boolean recentsScreenshotDisabled() {
        return recentsScreenshotDisabled;
    }
}
