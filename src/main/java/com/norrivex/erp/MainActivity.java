/*
 * Hosts the ERP web application in a WebView and adds native features around it. onCreate builds
 * the whole view tree in code: a progress bar and a pull-to-refresh WebView sit in a vertical
 * layout, with an error overlay above them. A hidden print WebView and a lock overlay are added
 * later into the same FrameLayout. Page loads drive a load timeout, a blank-page check and the
 * error overlay. Four JavaScript bridges let the page start the scanner Activity, print HTML, post
 * notifications and read or write a Keystore-encrypted token, with results coming back through
 * onActivityResult and onRequestPermissionsResult. Biometric gating runs at creation and again
 * each time the Activity returns from the background.
 */
package com.norrivex.erp;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * ERP 主界面：承载 ERP 网页的 WebView 壳。
 *
 * 打印使用系统原生打印：
 *   - JS 调用：window.AndroidPrinter.print(html)
 */
public class MainActivity extends Activity {

    /**
     * Request code for the system file picker started by onShowFileChooser; onActivityResult
     * matches it to hand the picked Uris back to the page's file input.
     */
    private static final int FILE_CHOOSER_REQUEST = 1001;

    /**
     * The main WebView that shows the ERP pages; created once in onCreate, placed inside
     * pullRefresh and destroyed in onDestroy.
     */
    private WebView webView;

    /**
     * Content view whose children stack in add order: the print WebView at index 0 under
     * everything, then the main layout, the error overlay, and the lock overlay, which
     * ensureLockView adds last so it covers all the others.
     */
    private FrameLayout rootContainer;

    /**
     * Backed by the private "erp_session" preferences file, which holds the biometric switch, the
     * generated device id and the encrypted token.
     */
    private SharedPreferences prefs;
    /**
     * Thin top bar whose visibility also serves as the "still loading" flag that
     * loadTimeoutRunnable reads.
     */
    private ProgressBar progressBar;
    /**
     * Wraps the WebView; finishRefresh has to be called at the end of every load or error so its
     * header collapses and a new pull is accepted again.
     */
    private PullRefreshLayout pullRefresh;
    /**
     * Full-screen overlay above the main layout; while it is visible the blank check is skipped
     * and a pull-refresh goes to the start page instead of reloading.
     */
    private FrameLayout errorView;
    private TextView errorTip;
    /**
     * Upload callback of the open chooser; the WebView expects one answer per chooser, so it is
     * answered and cleared in onActivityResult, or answered with null when a newer chooser
     * replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;

    // 加载超时（20 秒未完成 → 提示错误并停止转圈）
    private static final long LOAD_TIMEOUT_MS = 20000;

    // 白屏检测的延迟（页面加载完成后等多久再判断正文是否为空）
    private static final long BLANK_CHECK_DELAY_MS = 2000;

    // ─── 常量 ──────────────────────────────────────────
    private static final String START_URL = "https://erp.example/web_tplus/app.php";

    /**
     * Shared by the startup camera request and by page camera/microphone requests;
     * onRequestPermissionsResult only acts on it while a page request is pending.
     */
    private static final int PERMISSION_CAMERA_REQUEST = 2001;
    /**
     * Used only when the startup request holds the notification permission alone; that result
     * falls through to the default handler.
     */
    private static final int PERMISSION_NOTIFY_REQUEST = 2002;

    // 本地原生扫码 Activity 的请求码
    private static final int SCANNER_REQUEST = 3001;

    /**
     * Created lazily in doPrint on the first print and reused for every later print job.
     */
    private WebView printWebView;          // 隐藏的打印专用 WebView
    /**
     * Read by the print client and the delayed print task, both on the UI thread, to tell whether
     * they still belong to the newest doPrint call.
     */
    private int printSession = 0;          // 打印会话 ID，用于取消过期的旧打印
    /**
     * Text inside lockView; the fingerprint callbacks change it to ask the user to retry.
     */
    private TextView lockTip;              // 锁屏提示文字

    // ── 设备标识缓存 ──
    private String cachedDeviceId = null;

    // ── 生物识别（指纹/人脸）──
    private boolean biometricEnabled = false;      // 用户是否在设置中开启了生物识别
    /**
     * Set only by a successful fingerprint match; reset by onTrimMemory when the UI is hidden and
     * by turning the switch off. While it is true, maybeRequireBiometric returns without locking.
     */
    private boolean biometricGatePassed = false;   // 本次前台会话是否已验证通过
    /**
     * Starts false, so the first onStart after onCreate does nothing because onCreate runs the
     * check itself; onStop arms it for the next onStart.
     */
    private boolean resumedFromBackground = false; // 是否从后台返回（用于区分首次启动与恢复）
    /**
     * Created by ensureLockView on first need; it stays null while biometrics have never been
     * required.
     */
    private FrameLayout lockView;                  // 锁屏遮罩层

    // ── 键盘状态跟踪 ──
    private boolean keyboardVisible = false;

    // 加载超时与白屏检测
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 20 s after each page start and removed when the page finishes or progress reaches
     * 100; it only switches to the error view if the progress bar is still showing at that moment.
     */
    private final Runnable loadTimeoutRunnable = () -> {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            showError("页面加载超时，网络可能不佳\n请检查网络后点击下方按钮重试");
        }
    };
    /**
     * Reset in onPageStarted so each load can show the blank dialog at most once; set by
     * showBlankDialog.
     */
    private boolean blankDialogShown = false;
    /**
     * Runs 2 s after onPageFinished. The script returns 'ok' when the body has at least 15
     * characters of visible text, contains an iframe, or throws. evaluateJavascript passes the
     * result as a JSON string such as "\"empty\"", hence the contains check rather than equals.
     */
    private final Runnable blankCheckRunnable = () -> {
        if (blankDialogShown || webView == null) return;
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) return;
        webView.evaluateJavascript(
            "(function(){try{var b=document.body;if(!b)return 'empty';" +
            "var t=(b.innerText||'').trim();if(t.length>=15)return 'ok';" +
            "if((b.innerHTML||'').indexOf('<iframe')>=0)return 'ok';" +
            "return 'empty';}catch(e){return 'ok';}})()",
            value -> { if (value != null && value.contains("empty")) showBlankDialog(); });
    };

    /**
     * Builds the UI in code and asks for missing permissions. It then loads either the URL carried
     * by a notification or the start page, and finally applies the biometric lock when the switch
     * is on.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Both go in one request: Android drops a second request made while the first is open.
        java.util.List<String> startPerms = new java.util.ArrayList<>();
        // 启动时申请摄像头权限（扫码必备）
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                startPerms.add(Manifest.permission.CAMERA);
            }
        }

        // Android 13+ 申请通知权限（系统通知必备）
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                startPerms.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (!startPerms.isEmpty()) {
            // The request code follows the camera permission: with CAMERA in the list, the result
            // goes through the camera branch of onRequestPermissionsResult, which does nothing
            // here because no page request is pending yet.
            requestPermissions(startPerms.toArray(new String[0]),
                    startPerms.contains(Manifest.permission.CAMERA) ? PERMISSION_CAMERA_REQUEST : PERMISSION_NOTIFY_REQUEST);
        }

        // Set before maybeRequireBiometric and before any bridge call, since both read it without
        // a null check.
        prefs = getSharedPreferences("erp_session", MODE_PRIVATE);
        // 读取生物识别开关状态
        biometricEnabled = prefs.getBoolean("biometric_enabled", false);

        // ── 根容器：进度条 + WebView 上下排列，外面套一层 FrameLayout
        //   以便叠放错误页、锁屏层和打印用 WebView ──
        rootContainer = new FrameLayout(this);
        // Stacks the progress bar and the pull-refresh container vertically; the container gets
        // weight 1 so it fills whatever the 3 dp bar leaves.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // 顶部进度条（细条）
        progressBar = new ProgressBar(this, null,
                                    android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        // WebView
        webView = new WebView(this);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);           // 禁止本机文件访问，防止恶意页面读取内部存储
        s.setAllowContentAccess(false);        // 禁止 content:// 访问
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // Wide viewport with overview mode lays the page out at its declared viewport width and
        // fits it to the screen.
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        // ── 禁止 HTTP 混合内容（HTTPS 站点不允许加载 HTTP 资源） ─────
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Cookies carry the ERP login, as clearAllAndRelogin relies on; third-party cookies are
        // accepted for this WebView as well.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {

            // URLs with the ERP scheme and host stay in the WebView, and any other URL is handed
            // to the system with ACTION_VIEW; if no app can open it, the exception is swallowed.
            // Returning true in both cases means the WebView never navigates on its own.
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                if (isErpUrl(url)) {
                    v.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignored) {}
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                // Every page start restarts the 20 s timeout and cancels a pending blank check
                // from the previous load, so only the newest load is timed or checked.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(5);
                blankDialogShown = false;
                uiHandler.removeCallbacks(blankCheckRunnable);
                uiHandler.removeCallbacks(loadTimeoutRunnable);
                uiHandler.postDelayed(loadTimeoutRunnable, LOAD_TIMEOUT_MS);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // The timeout is cancelled first. The blank check is only scheduled when no error
                // is on screen, since the error overlay already covers the page.
                uiHandler.removeCallbacks(loadTimeoutRunnable);
                progressBar.setVisibility(View.GONE);

                // Ends a pull-refresh started by the user, collapsing its header back to zero.
                if (pullRefresh != null) {
                    pullRefresh.finishRefresh();
                }

                uiHandler.removeCallbacks(blankCheckRunnable);
                if (errorView.getVisibility() != View.VISIBLE) {
                    uiHandler.postDelayed(blankCheckRunnable, BLANK_CHECK_DELAY_MS);
                }

            }

            @Override
            public void onReceivedError(WebView v, int code, String desc, String failUrl) {
                // From M on, the request-based overload below reports errors; this guard keeps the
                // older overload from showing the error a second time on those versions.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    showError("网络连接失败，请检查网络后重试");
                }
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Failing subresources such as images or scripts are ignored; only a failed main
                // document switches to the error view.
                if (req.isForMainFrame()) {
                    showError("网络连接失败，请检查网络后重试");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The load is cancelled, never proceeded. The dialog only offers to clear
                // remembered SSL choices and caches and then load the start page again.
                handler.cancel();
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("安全证书提示")
                        .setMessage("网站安全证书验证失败，可能是网站刚刚更换了证书。\n" +
                                    "点击“清除缓存并重试”将清除本地证书缓存后重新验证；" +
                                    "若仍失败，请确认网络与网站服务是否正常。")
                        .setPositiveButton("清除缓存并重试",
                            (d, w) -> clearCacheAndReload())
                        .setNegativeButton("取消", (d, w) -> {})
                        .setCancelable(false)
                        .show();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int newProgress) {
                // Progress of 100 is treated like a finished load: the timeout is dropped and the
                // bar is hidden, even if onPageFinished arrives later.
                progressBar.setProgress(newProgress);
                if (newProgress >= 100) {
                    uiHandler.removeCallbacks(loadTimeoutRunnable);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onJsAlert(WebView v, String url, String message, JsResult rs) {
                // Returning true tells the WebView the app shows the dialog itself. The
                // non-cancelable dialog ensures rs.confirm is called, which the page's alert()
                // waits for.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message == null ? "" : message)
                        .setCancelable(false)
                        .setPositiveButton("确定", (d, i) -> rs.confirm())
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView v, String url, String message, JsResult rs) {
                // Both buttons and a back-key dismissal resolve the JsResult, so the page's
                // confirm() always receives true or false.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message == null ? "" : message)
                        .setPositiveButton("确定", (d, i) -> rs.confirm())
                        .setNegativeButton("取消", (d, i) -> rs.cancel())
                        .setOnCancelListener(d -> rs.cancel())
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView v, String url, String message, String defVal, JsPromptResult rs) {
                // The field is pre-filled with the default value; OK returns its text to prompt(),
                // while cancel or dismissal returns null to the page.
                final EditText input = new EditText(MainActivity.this);
                input.setText(defVal == null ? "" : defVal);
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message == null ? "" : message)
                        .setView(input)
                        .setPositiveButton("确定", (d, i) -> rs.confirm(input.getText().toString()))
                        .setNegativeButton("取消", (d, i) -> rs.cancel())
                        .setOnCancelListener(d -> rs.cancel())
                        .show();
                return true;
            }

            // 文件上传：<input type="file"> 触发系统文件选择器
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // 取消之前未完成的上传回调
                if (filePathCallback != null) {
                    // Answering null tells the page that the earlier chooser ended without a
                    // selection.
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                try {
                    // createIntent builds a picker intent from the input's accept types and
                    // multiple flag. If no Activity handles it, the callback is cleared and
                    // returning false tells the WebView no chooser was shown.
                    Intent intent = params.createIntent();
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception e) {
                    filePathCallback = null;
                    return false;
                }
            }

            // 网页请求摄像头/麦克风：App 已有系统权限则直接授予，
            // 否则先申请系统权限，结果在 onRequestPermissionsResult 中处理
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Runs on the UI thread, where requestPermissions and the later grant or deny in
                // onRequestPermissionsResult also run.
                runOnUiThread(() -> {
                    String[] resources = request.getResources();
                    boolean wantVideo = false, wantAudio = false;
                    for (String r : resources) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                            wantVideo = true;
                        } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                            wantAudio = true;
                        }
                    }

                    // A request that asks for neither camera nor microphone is denied outright.
                    if (!wantVideo && !wantAudio) {
                        request.deny();
                        return;
                    }

                    // 检查/申请 App 层 Runtime Permission
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        boolean hasCam = (checkSelfPermission(Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED);
                        boolean hasMic = (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED);
                        if ((wantVideo && !hasCam) || (wantAudio && !hasMic)) {
                            // Held until onRequestPermissionsResult grants or denies it, or until
                            // the WebView withdraws it through onPermissionRequestCanceled.
                            pendingPermissionRequest = request;
                            // Every missing permission that the page wants is asked for at once.
                            java.util.List<String> perms = new java.util.ArrayList<>();
                            if (wantVideo && !hasCam) perms.add(Manifest.permission.CAMERA);
                            if (wantAudio && !hasMic) perms.add(Manifest.permission.RECORD_AUDIO);
                            requestPermissions(perms.toArray(new String[0]), PERMISSION_CAMERA_REQUEST);
                            return;
                        }
                    }
                    // App 权限已就绪，授予网页请求的资源
                    request.grant(request.getResources());
                });
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Only forgets the request when it is the one being held, so a newer pending
                // request is kept.
                if (pendingPermissionRequest == request) pendingPermissionRequest = null;
            }
        });

        // Each bridge becomes a window property of that name for pages loaded in this WebView.
        // Bridge methods run on a WebView background thread, which is why the ones touching views
        // or preferences post to the UI thread.
        webView.addJavascriptInterface(new AndroidScanner(), "AndroidScanner");
        webView.addJavascriptInterface(new AndroidPrinter(), "AndroidPrinter");
        webView.addJavascriptInterface(new AndroidNotifier(), "AndroidNotifier");
        webView.addJavascriptInterface(new AndroidSession(), "AndroidSession");

        // ── 下拉刷新容器 ──
        pullRefresh = new PullRefreshLayout(this);
        // Pulling past the trigger distance and releasing calls refreshPage.
        pullRefresh.attachChild(webView, () -> refreshPage());
        root.addView(pullRefresh, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Error overlay: the message is centred, the button row sits 80 dp below centre and the
        // relogin hint 140 dp below, all inside one FrameLayout.
        errorView = new FrameLayout(this);
        errorView.setBackgroundColor(0xFFF5F6FA);

        errorTip = new TextView(this);
        errorTip.setText("页面加载失败，请检查网络后重试");
        errorTip.setTextSize(15);
        errorTip.setTextColor(0xFF666666);
        errorTip.setGravity(Gravity.CENTER);
        errorTip.setLineSpacing(0, 1.3f);

        Button retry = new Button(this);
        retry.setText("重 试");
        retry.setTextSize(14);
        retry.setAllCaps(false);
        // Retry loads the start page rather than reloading the failed URL.
        retry.setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(START_URL);
        });

        Button clearRetry = new Button(this);
        clearRetry.setText("清除缓存重试");
        clearRetry.setTextSize(14);
        clearRetry.setAllCaps(false);
        clearRetry.setOnClickListener(v -> clearCacheAndReload());

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.leftMargin = dp(8);
        btnParams.rightMargin = dp(8);
        btnRow.addView(retry, btnParams);
        btnRow.addView(clearRetry, btnParams);

        FrameLayout.LayoutParams tipParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipParams.gravity = Gravity.CENTER;

        FrameLayout.LayoutParams btnRowParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnRowParams.gravity = Gravity.CENTER;
        btnRowParams.topMargin = dp(80);

        // 登录状态异常清除提示
        TextView clearHint = new TextView(this);
        clearHint.setText("还是白屏？可能是登录状态异常 → 清除登录状态重新登录");
        clearHint.setTextSize(13);
        clearHint.setTextColor(0xFF1E5EFF);
        clearHint.setGravity(Gravity.CENTER);
        clearHint.setPadding(dp(8), dp(8), dp(8), dp(8));
        clearHint.setOnClickListener(v -> clearAllAndRelogin());
        FrameLayout.LayoutParams hintParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.gravity = Gravity.CENTER;
        hintParams.topMargin = dp(140);

        errorView.addView(errorTip, tipParams);
        errorView.addView(btnRow, btnRowParams);
        errorView.addView(clearHint, hintParams);
        errorView.setVisibility(View.GONE);

        // 原有布局挂到 rootContainer 上（作为底层）
        rootContainer.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 错误页叠在上面
        rootContainer.addView(errorView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(rootContainer);

        // ── 键盘弹出/收起监听 ──
        rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Compares the visible window frame with the root view height and treats more than 15%
            // hidden at the bottom as an open keyboard. Example: root 2400 px with a visible
            // bottom of 1500 px leaves 900 px, which exceeds 360 px, so the keyboard counts as
            // visible. Pull-to-refresh reads this flag.
            android.graphics.Rect r = new android.graphics.Rect();
            rootContainer.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootContainer.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;
            keyboardVisible = keypadHeight > screenHeight * 0.15;
        });

        // A notification tap that started the Activity brings notify_url; it is loaded only if it
        // has the ERP scheme and host, otherwise the start page loads.
        String notifyUrl = getIntent().getStringExtra("notify_url");
        if (isErpUrl(notifyUrl)) {
            webView.loadUrl(notifyUrl);
        } else {
            webView.loadUrl(START_URL);
        }

        // 开屏即验证指纹/人脸（开关开着的话）
        maybeRequireBiometric();
    }

    /**
     * App 进入后台：标记“从后台返回”，回到前台时由 onStart 决定是否要求验证。
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Marks that the next onStart is a return from the background rather than the first start.
        resumedFromBackground = true;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 界面隐藏（或更严重的内存裁剪）时作废本次验证——返回时会走 onStart 的验证流程
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && biometricEnabled) {
            biometricGatePassed = false;
        }
    }

    /**
     * 返回前台。
     * 页面保持在后台时的状态；只在开了生物识别开关且本次未验证通过时才要求验证。
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before the check, so a second onStart without an intervening onStop
        // does not lock again.
        if (resumedFromBackground) {
            resumedFromBackground = false;
            maybeRequireBiometric();
        }
    }

    /**
     * Activity 已在栈顶时，新 Intent 到达此回调而不创建新实例。
     * 从通知栏点击系统通知时，带着 notify_url extra 的新 Intent 走这里，需手动加载目标 URL。
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null intent or one without the extra yields null, which isErpUrl rejects.
        String notifyUrl = intent != null ? intent.getStringExtra("notify_url") : null;
        if (isErpUrl(notifyUrl) && webView != null) {
            webView.loadUrl(notifyUrl);
        }
    }

    /** 是否为 ERP 站点（与 START_URL 同协议同主机）的地址 */
    private static boolean isErpUrl(String url) {
        // Compares scheme and host case-insensitively and ignores port, path and query. A URL on
        // the same host over https with any path passes, while the same host over http, or a
        // subdomain, fails.
        if (url == null) return false;
        Uri u = Uri.parse(url);
        Uri base = Uri.parse(START_URL);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(u.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(u.getHost());
    }

    /** 下拉刷新回调：错误页显示时回首页，否则重新加载当前页 */
    private void refreshPage() {
        // While the error overlay is up, a pull goes back to the start page; otherwise the current
        // page reloads.
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(START_URL);
        } else if (webView != null) {
            webView.reload();
        }
    }

    /**
     * 检测到白屏 → 弹出提示（每次页面加载只弹一次，避免反复打扰）。
     */
    private void showBlankDialog() {
        // The flag is set first, so another blank check during the same load returns early even
        // while this dialog is open.
        blankDialogShown = true;
        new AlertDialog.Builder(this)
            .setTitle("页面显示异常")
            .setMessage("页面已加载完成，但内容显示为空白。\n" +
                        "这通常是登录状态异常或页面数据出错导致，可清除登录状态后重新登录。")
            .setPositiveButton("清除登录状态重新登录", (d, w) -> clearAllAndRelogin())
            .setNegativeButton("重新加载", (d, w) -> {
                if (webView != null) webView.reload();
            })
            .setNeutralButton("继续等待", (d, w) -> {})
            .setCancelable(false)
            .show();
    }

    /** 清除本地缓存（存储缓存、证书缓存、历史记录）并重新加载首页，用于解决 SSL 证书报错或本地缓存异常 */
    private void clearCacheAndReload() {
        if (webView == null) return;
        try {
            // clearCache(true) also deletes disk cache files, clearSslPreferences drops remembered
            // SSL decisions, and clearHistory empties the back stack so Back no longer returns to
            // pages from before the clear.
            webView.clearCache(true);
            webView.clearSslPreferences();
            webView.clearHistory();
        } catch (Exception ignored) {}
        Toast.makeText(this, "缓存已清除，正在重新加载…", Toast.LENGTH_SHORT).show();
        // The overlay is hidden before the load starts so the new page is visible as it renders.
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
        webView.loadUrl(START_URL);
    }

    /** 清除登录状态 + 缓存，回到登录页重新登录 */
    private void clearAllAndRelogin() {
        if (webView == null) return;
        try {
            webView.clearCache(true);
            webView.clearSslPreferences();
            webView.clearHistory();
            // Removing all cookies is what drops the ERP login; the reload waits for the removal,
            // so the old session is not sent with it.
            CookieManager.getInstance().removeAllCookies(removed -> webView.loadUrl(START_URL));
        } catch (Exception ignored) {}
        Toast.makeText(this, "已清除登录状态，请重新登录", Toast.LENGTH_SHORT).show();
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    private void showError(String msg) {
        // Hides the WebView behind the overlay and collapses any refresh header. It is called from
        // the load timeout and the main-frame error callbacks.
        if (errorView == null) return;
        if (errorTip != null) errorTip.setText(msg);
        if (pullRefresh != null) pullRefresh.finishRefresh();
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // 网页内部优先返回（WebView 历史）；否则交给系统默认处理
        if (webView != null && webView.canGoBack()) {
            // Back walks the WebView history first; only with no history left does the Activity
            // handle it.
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Scanner answers arrive here; anything other than RESULT_OK with data counts as a cancel
        // and is passed on as null text.
        if (requestCode == SCANNER_REQUEST) {
            // 扫码 Activity 扫到码（或操作取消）后的回调：把结果交给网页
            if (resultCode == Activity.RESULT_OK && data != null) {
                String text   = data.getStringExtra("scan_result");
                String format = data.getStringExtra("scan_format");
                deliverScanResult(text, format);
            } else {
                deliverScanResult(null, null);
            }
            return;
        }

        if (requestCode == FILE_CHOOSER_REQUEST) {
            // Without a pending callback there is no page waiting, so the result goes to the
            // default handler.
            if (filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            Uri[] results = null;
            // A cancelled picker reaches the page as null. A single pick fills getData, while
            // multiple picks come as ClipData; three selected files give an array of three Uris in
            // ClipData order.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getData() != null) {
                    results = new Uri[]{ data.getData() };
                } else if (data.getClipData() != null) {
                    // 多选文件
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                }
            }
            filePathCallback.onReceiveValue(results);
            // Cleared after answering so the next chooser starts fresh and this callback is not
            // answered twice.
            filePathCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 待授权的 PermissionRequest（系统权限授予后再授予网页的请求）
    private PermissionRequest pendingPermissionRequest = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CAMERA_REQUEST) {
            // Every permission that was asked for must be granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }

            // When no page request is waiting, as after the startup request, nothing further
            // happens here.
            if (pendingPermissionRequest != null) {
                if (granted) {
                    pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
                } else {
                    pendingPermissionRequest.deny();
                    Toast.makeText(this, "未授予摄像头权限，扫码功能无法使用", Toast.LENGTH_SHORT).show();
                }
                pendingPermissionRequest = null;
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Drops the load timeout, the blank check and any pending print, so none of them runs on
        // the destroyed WebViews.
        uiHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
        }
        if (printWebView != null) {
            try {
                printWebView.loadUrl("about:blank");
                printWebView.destroy();
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    // ─── 打印 ─────────────────────────────────────────

    /**
     * 将网页 HTML 交给系统原生打印。
     * 复用隐藏的打印专用 WebView（首次用到时创建并挂到根容器最底层）。
     */
    private void doPrint(String html) {
        // Blank or whitespace-only HTML is rejected before a print session number is used.
        if (html == null || html.trim().isEmpty()) {
            Toast.makeText(this, "打印内容为空", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Each call takes a new number, and callbacks from older calls compare theirs with
            // printSession and stop. Example: print A takes 1 and a second print within 600 ms
            // takes 2, so A's delayed task sees 1 ≠ 2 and never opens the print dialog.
            final int session = ++printSession;

            if (printWebView == null) {
                printWebView = new WebView(this);
                WebSettings ws = printWebView.getSettings();
                ws.setJavaScriptEnabled(true);
                ws.setDomStorageEnabled(true);
                ws.setAllowFileAccess(false);       // 打印 WebView 不需要文件访问，与主 WebView 保持一致
                // 挂到根容器的最底层，被主界面盖住
                if (rootContainer != null) {
                    FrameLayout.LayoutParams pwp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    // Index 0 places it beneath the main layout, so it is laid out at full size
                    // while staying covered.
                    rootContainer.addView(printWebView, 0, pwp);
                }
            }
            printWebView.setWebViewClient(new WebViewClient() {
                // Per-client flag that limits this session to one scheduled print, however many
                // onPageFinished calls arrive.
                private boolean printScheduled;

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The client is replaced on every call, yet the WebView hands the late
                    // onPageFinished of superseded loads to this newest client too, so only the
                    // first one schedules the print.
                    if (session != printSession || printScheduled) return;
                    printScheduled = true;
                    // 稍等渲染完成再启动系统打印；期间若有新的打印请求则放弃本次
                    uiHandler.postDelayed(() -> {
                        if (session != printSession) return;
                        startSystemPrint(view);
                    }, 600);
                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Errors from superseded loads are ignored so only the newest print reports a
                    // failure.
                    if (session == printSession) {
                        Toast.makeText(MainActivity.this, "打印内容加载失败，请检查网络", Toast.LENGTH_LONG).show();
                    }
                }
            });
            // The base URL gives the HTML an https origin, so relative links and resources resolve
            // against it.
            printWebView.loadDataWithBaseURL("https://erp-print.example/", html, "text/html", "utf-8", null);
        } catch (Exception e) {
            Toast.makeText(this, "打印调用失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void startSystemPrint(WebView sourceWebView) {
        try {
            // The adapter renders the given WebView's current page; the same name labels the job
            // in the system print queue.
            PrintDocumentAdapter adapter = sourceWebView.createPrintDocumentAdapter("示例ERP打印");
            PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
            if (printManager != null) {
                printManager.print("示例ERP打印", adapter, null);
            }
        } catch (Exception e) {
            Toast.makeText(this, "打印初始化失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ─── 系统通知 ────────────────────────────────────────

    /**
     * 发一条系统通知。直接用 Notification.Builder 发。
     * 传入 JSON 字符串：{ "title": "...", "body": "...", "url": "...", "tag": "...", "id": "..." }
     *   - id    通知唯一标识，同 id 的通知会覆盖旧的
     *   - url   点击通知后打开的页面（可选，不传则只打开 app）
     *   - tag   通知标签（可选）
     */
    private void showSystemNotification(String json) {
        try {
            // Null or empty input parses as an empty object, so every field falls back to its
            // default; malformed JSON throws and is swallowed at the end.
            JSONObject data = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
            String title   = data.optString("title", "示例ERP");
            if (title.isEmpty()) title = "示例ERP";
            String body    = data.optString("body", "");
            String url     = data.optString("url",  "");
            String tag     = data.optString("tag",  "");
            String idStr   = data.optString("id",   "");
            // Without an id, the clock value modulo 100000 is used, so a time ending in ...23456
            // gives 23456 and each call usually gets a new id. With an id, its hashCode is used,
            // which may be negative; the same id string always yields the same number, so a later
            // notification replaces the earlier one.
            int notifId    = idStr.isEmpty() ? (int)(System.currentTimeMillis() % 100000)
                                             : idStr.hashCode();

            NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Android 8.0+ 必须先创建通知渠道
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Repeating this on every call is harmless, because creating a channel whose id
                // already exists does not add a second one.
                NotificationChannel ch = new NotificationChannel(
                        "erp_msg", "示例ERP消息",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("审批流、消息系统的即时通知");
                nm.createNotificationChannel(ch);
            }

            // 点击通知的动作：打开本 App，并把 url 参数传进去，由 onCreate/onNewIntent 处理跳转
            Intent clickIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP delivers the tap to a running instance through onNewIntent
            // instead of starting another one.
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Only values starting with "http" are attached; onCreate or onNewIntent filters them
            // again to the ERP host with isErpUrl.
            if (!url.isEmpty() && url.startsWith("http")) {
                clickIntent.putExtra("notify_url", url);
            }
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // The notification id doubles as the request code, so notifications with different ids
            // keep separate PendingIntents. With a shared code, FLAG_UPDATE_CURRENT would
            // overwrite the earlier notify_url extra, because extras do not distinguish
            // PendingIntents.
            PendingIntent pi = PendingIntent.getActivity(
                    this, notifId, clickIntent, pendingFlags);

            Notification.Builder builder = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    ? new Notification.Builder(this, "erp_msg")
                    : new Notification.Builder(this);

                    builder.setContentTitle(title)
                    .setContentText(body)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentIntent(pi)
                            .setAutoCancel(true)
                            .setPriority(Notification.PRIORITY_HIGH);

            // 有 tag 时用 notify(tag, id) 发出；相同 tag + 相同 id 的通知会覆盖前一条
            if (tag != null && !tag.isEmpty()) {
                nm.notify(tag, notifId, builder.build());
            } else {
                nm.notify(notifId, builder.build());
            }
        } catch (Exception e) {
            // 解析 JSON 失败等异常，静默忽略不影响主流程
        }
    }

    // ─── 设备标识 ────────────────────────────────────────

    /**
     * 获取或生成设备的稳定软身份。
     * 首次调用自动生成 UUID 并持久化，此后相同设备返回相同 ID。
     */
    private String getCachedDeviceId() {
        // Cached in memory after the first read; a UUID is generated and stored only when
        // preferences hold none.
        if (cachedDeviceId != null) return cachedDeviceId;
        cachedDeviceId = prefs.getString("device_id", "");
        if (cachedDeviceId.isEmpty()) {
            cachedDeviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", cachedDeviceId).apply();
        }
        return cachedDeviceId;
    }

    // ─── Token 存储 ──────────────────────────────────────

    /**
     * 读取保存的设备 Token。解密失败时静默返回空字符串。
     */
    private String getSavedToken() {
        // The stored format depends on the version: Base64 of IV plus GCM ciphertext from M on,
        // plain Base64 of the bytes before. Any failure, including a missing Keystore key or a
        // truncated value, yields "".
        String enc = prefs.getString("device_token", "");
        if (enc.isEmpty()) return "";
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                return decryptToken(enc);
            } else {
                return new String(Base64.decode(enc, Base64.NO_WRAP));
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 保存设备 Token。M+ 使用 Android Keystore 加密，
     * 低版本使用 Base64 编码。
     */
    private void saveTokenInternal(String token) {
        // Null becomes an empty string, which is still encrypted and stored, and reads back as "".
        if (token == null) token = "";
        try {
            String enc;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                enc = encryptToken(token);
            } else {
                enc = Base64.encodeToString(token.getBytes("UTF-8"), Base64.NO_WRAP);
            }
            prefs.edit().putString("device_token", enc).apply();
        } catch (Exception e) {
            // 静默忽略存储失败
        }
    }

    /**
     * 清除保存的 Token。
     */
    private void clearTokenInternal() {
        // Removing the key makes getSavedToken return "" at once; the Keystore key itself is kept
        // for later saves.
        prefs.edit().remove("device_token").apply();
    }

    // ─── Android Keystore AES-GCM 加密 ─────────────────

    /**
     * 用 Android Keystore 里的 AES 密钥加密字符串。
     */
    private String encryptToken(String plain) throws Exception {
        // No IV is passed, so the Keystore key generates a fresh random IV on each init and getIV
        // reads it back. Layout is a 12-byte IV followed by ciphertext with a 16-byte tag, so a
        // 10-byte token gives 38 bytes, or 52 Base64 characters.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        // 把 IV 拼到密文前面，解密时取出
        byte[] combined = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
        return Base64.encodeToString(combined, Base64.NO_WRAP);
    }

    private String decryptToken(String enc) throws Exception {
        // Splits the bytes at 12: first the IV, then ciphertext plus tag, with the 128-bit tag
        // length matching what encryption appended. A value shorter than 12 bytes makes the array
        // size negative and throws, which getSavedToken turns into "".
        byte[] combined = Base64.decode(enc, Base64.NO_WRAP);
        byte[] iv = new byte[12]; // GCM 标准 IV 长度
        byte[] encrypted = new byte[combined.length - 12];
        System.arraycopy(combined, 0, iv, 0, 12);
        System.arraycopy(combined, 12, encrypted, 0, encrypted.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
                     new javax.crypto.spec.GCMParameterSpec(128, iv));
        // GCM verifies the tag in doFinal, so an altered byte or a different key throws instead of
        // returning wrong text.
        return new String(cipher.doFinal(encrypted), "UTF-8");
    }

    /** 获取或创建 Android Keystore AES 密钥。*/
    private javax.crypto.SecretKey getOrCreateKey() throws Exception {
        // load(null) must be called before the AndroidKeyStore can be queried.
        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The alias is shared with maybeRequireBiometric, which binds the fingerprint prompt to
        // this same key.
        if (ks.containsAlias("erp_token_key")) {
            return (javax.crypto.SecretKey) ks.getKey("erp_token_key", null);
        }
        javax.crypto.KeyGenerator kg = javax.crypto.KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Restricted to GCM without padding, which the "AES/GCM/NoPadding" strings in
        // encryptToken, decryptToken and maybeRequireBiometric match.
        kg.init(new KeyGenParameterSpec.Builder("erp_token_key",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return kg.generateKey();
    }

    // ─── 生物识别（指纹/人脸）───────────────────────────────

    /** 设备是否支持且已录入指纹（Android 6.0+） */
    @SuppressWarnings("deprecation")
    private boolean isBiometricAvailable() {
        // Only fingerprint hardware is checked, through FingerprintManager; with no enrolled
        // fingerprint this returns false and maybeRequireBiometric lets the user through.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return false;
        try {
            FingerprintManager fm = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
        } catch (Exception e) { return false; }
    }

    /**
     * 开启了生物识别且本次尚未验证通过时，显示锁屏遮罩并调起指纹验证：
     *   - 验证通过 → 露出内容
     *   - 验证失败/取消 → 锁屏保持，点屏幕可重试
     * 未开启生物识别/设备不支持/初始化失败时直接放行。
     */
    private void maybeRequireBiometric() {
        // Called from onCreate, on return from the background and on each tap of the lock. It
        // returns without locking when the switch is off, the session has already passed, or no
        // fingerprint is enrolled.
        if (!biometricEnabled || biometricGatePassed || webView == null) return;
        if (!isBiometricAvailable()) return;

        ensureLockView();
        lockView.setVisibility(View.VISIBLE);

        try {
            // The CryptoObject only binds the prompt to the Keystore key; the cipher is never used
            // to encrypt anything. The AndroidKeyStore provider itself offers no Cipher, so the
            // one that takes the key is chosen, as in encryptToken.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        @SuppressWarnings("deprecation")
        FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(cipher);

            FingerprintManager fm = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        if (fm == null) { lockView.setVisibility(View.GONE); return; }

            // Success clears the lock for the rest of the session. An error keeps the lock up and
            // asks for a tap, which calls this method again. A finger that is not recognised only
            // updates the text while the sensor keeps listening.
            fm.authenticate(crypto, null, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                biometricGatePassed = true;
                if (lockView != null) lockView.setVisibility(View.GONE);
            }
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // 取消/错误：留在锁屏，点击屏幕重试；不退出 App
                if (lockView != null && lockView.getVisibility() == View.VISIBLE && lockTip != null) {
                    lockTip.setText("验证未通过，点屏幕重新验证");
                }
            }
            @Override
            public void onAuthenticationFailed() {
                if (lockTip != null) lockTip.setText("识别失败，请重试");
            }
            }, null);
        } catch (Exception e) {
            // 指纹初始化失败 → 放行，不锁死用户
            if (lockView != null) lockView.setVisibility(View.GONE);
        }
    }

    /** 懒创建锁屏遮罩层（首次用到才创建） */
    private void ensureLockView() {
        if (lockView != null) return;
        lockView = new FrameLayout(this);
        lockView.setBackgroundColor(0xFFF5F6FA);
        lockTip = new TextView(this);
        lockTip.setText("正在验证指纹或人脸…");
        lockTip.setTextSize(15);
        lockTip.setTextColor(0xFF666666);
        lockTip.setGravity(Gravity.CENTER);
        // Each tap restarts authentication through maybeRequireBiometric, which returns at once if
        // the session has passed meanwhile.
        lockView.setOnClickListener(v -> maybeRequireBiometric()); // 点屏幕重试
        lockView.addView(lockTip, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the main layout and error overlay, so it sits above both.
        rootContainer.addView(lockView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lockView.setVisibility(View.GONE);
    }

    /**
     * 把扫码结果交给网页：优先调用 window.onNativeScanResult；
     * 页面没有该函数时，写入当前焦点的 INPUT/TEXTAREA 并触发 input/change 事件。
     * 结果为 null 表示用户取消扫码。
     */
    private void deliverScanResult(String text, String format) {
        if (webView == null) return;
        // 投递到 WebView 所在线程执行
        webView.post(() -> {
            try {
                // Both scripts run when there is text; the second returns at once if the page
                // defines the handler, so the value lands in only one place. JSONObject.quote
                // makes a valid JS string literal, so scanning ab"c yields "ab\"c".
                if (text != null) {
                    // 安全的 JS 字符串转义，避免内容含引号/反斜杠/换行时拼出错误的 JS
                    String quoted = JSONObject.quote(text);

                    // ── 第 1 步：页面提供了 window.onNativeScanResult 则交给它
                    webView.evaluateJavascript(
                            "window.onNativeScanResult && window.onNativeScanResult(" + quoted + ")", null);

                    // ── 第 2 步：页面没有该函数时，写入当前焦点的 INPUT/TEXTAREA，
                    //   并触发 input/change 事件，模拟键盘输入
                    webView.evaluateJavascript(
                            "(function(){ if(window.onNativeScanResult) return; var e = document.activeElement; if(e && (e.tagName==='INPUT' || e.tagName==='TEXTAREA')){ e.value = " + quoted + "; e.dispatchEvent(new Event('input', {bubbles:true})); e.dispatchEvent(new Event('change', {bubbles:true})); } })();", null);
                } else {
                    // 用户取消扫码：通知网页（若页面提供了取消回调）
                    webView.evaluateJavascript("window.onNativeScanCancel && window.onNativeScanCancel()", null);
                }
            } catch (Exception ignored) {
            }
        });
    }

    /** JS 接口：网页点“扫码”按钮触发，启动原生扫码 Activity */
    private class AndroidScanner {
        @android.webkit.JavascriptInterface
        public void scan() {
            // Without camera permission only a toast is shown and no request is made; a started
            // scan returns through onActivityResult under SCANNER_REQUEST.
            runOnUiThread(() -> {
                // 没有摄像头权限时提示去系统设置开启
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MainActivity.this, "未授予摄像头权限，请在系统设置中开启", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
                    startActivityForResult(intent, SCANNER_REQUEST);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "无法启动扫码：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** JS 接口：网页调用 window.AndroidPrinter.print(html) */
    private class AndroidPrinter {
        @android.webkit.JavascriptInterface
        public void print(String html) {
            // Moves to the UI thread because doPrint creates and drives a WebView, which must
            // happen on that thread.
            runOnUiThread(() -> doPrint(html));
        }
    }

    /** JS 接口：发系统原生通知。
     *   网页用法：
     *     if (window.AndroidNotifier) {
     *       window.AndroidNotifier.notify(JSON.stringify({
     *         title: '审批提醒', body: '...', url: '...', tag: 'flow'
     *       }));
     *     }
     */
    private class AndroidNotifier {
        @android.webkit.JavascriptInterface
        public void notify(String json) {
            // Moves to the UI thread before posting; the JSON is parsed there by
            // showSystemNotification.
            runOnUiThread(() -> showSystemNotification(json));
        }
    }

    /** JS 接口：操作 Token 存储、设备 ID 与生物识别开关。
     *   网页用法：
     *     if (window.AndroidSession) {
     *       var t = AndroidSession.getDeviceToken();   // 读
     *       AndroidSession.saveToken(token);           // 写
     *       AndroidSession.clearToken();               // 清除
     *       var id = AndroidSession.getDeviceId();     // 设备ID
     *     }
     */
    private class AndroidSession {
        @android.webkit.JavascriptInterface
        public String getDeviceToken() {
            // Runs directly on the bridge thread and returns its value synchronously to the
            // calling script, unlike the write methods, which post their work.
            return getSavedToken();
        }

        @android.webkit.JavascriptInterface
        public String getDeviceId() {
            return getCachedDeviceId();
        }

        @android.webkit.JavascriptInterface
        public void saveToken(String token) {
            // Returns to the page before the save runs, so a getDeviceToken call right after may
            // still read the old value.
            runOnUiThread(() -> saveTokenInternal(token));
        }

        @android.webkit.JavascriptInterface
        public void clearToken() {
            runOnUiThread(() -> clearTokenInternal());
        }

        /** 开关生物识别锁屏。 */
        @android.webkit.JavascriptInterface
        public void setBiometricEnabled(boolean enabled) {
            runOnUiThread(() -> {
                // Turning the switch on does not lock at once; the lock applies from the next
                // maybeRequireBiometric call, such as a return from the background. Turning it off
                // also clears the passed flag, so enabling it later needs a fresh match.
                biometricEnabled = enabled;
                prefs.edit().putBoolean("biometric_enabled", enabled).apply();
                if (!enabled) {
                    // 关闭开关：解除已有锁屏
                    biometricGatePassed = false;
                    if (lockView != null) lockView.setVisibility(View.GONE);
                }
            });
        }

        /** 查询当前生物识别开关状态。 */
        @android.webkit.JavascriptInterface
        public boolean getBiometricEnabled() {
            // Read on the bridge thread; the field is written on the UI thread by
            // setBiometricEnabled and at startup.
            return biometricEnabled;
        }
    }

    // ─── 下拉刷新容器 ──────────────────────

    /**
     * 原生下拉刷新：
     *   1. 按下时键盘弹出、多指、WebView 可向上滚动或触点不在顶部 1/4 区域时不跟踪
     *   2. 按下后异步检测页面（含内部滚动容器、iframe）是否真的在顶部
     *   3. 纵向位移 > 24dp 且明显大于横向位移时才拦截手势
     *   4. 拖动距离达到触发距离后松手即刷新，否则回弹
     */
    private class PullRefreshLayout extends FrameLayout {
        private WebView       child;
        private Runnable      onRefresh;
        private TextView      header;

        /**
         * Raw screen coordinates of the down event, or -1 when the gesture is not tracked.
         * onTouchEvent measures the pull from startY, so the distance includes the movement made
         * before interception.
         */
        private float   startY = -1;
        private float   startX = -1;
        private boolean tracking = false;   // 是否正在跟踪本次按下的手势

        /**
         * Written by the JavaScript callback and read during touch handling; a move may still see
         * the result of an earlier check if the new one has not returned yet.
         */
        private volatile boolean pageAtTop = true;   // 异步检测得到的页面是否在顶部
        private boolean refreshing = false;   // 是否正在刷新
        private int     pullDistance = 0;    // 当前拖动像素（手指位移的一半）

        private int triggerDist;   // 松手触发距离（60dp）
        private int maxPull;       // 拖动上限（120dp）

        PullRefreshLayout(Context ctx) {
            super(ctx);
            // Example at density 3: triggerDist is 180 px and maxPull 360 px.
            triggerDist = dp(60);
            maxPull     = dp(120);
        }

        /**
         * The header is added after the WebView so it draws over its top edge; its height, changed
         * by setHeaderHeight, is the only visual of the pull.
         */
        void attachChild(WebView wv, Runnable cb) {
            this.child     = wv;
            this.onRefresh = cb;
            addView(wv, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // 顶部提示文字
            header = new TextView(getContext());
            header.setText("↓ 下拉刷新");
            header.setTextSize(13);
            header.setTextColor(0xFF888888);
            header.setGravity(Gravity.CENTER);
            header.setBackgroundColor(0xFFF5F6F8);
            // 初始 height = 0，不占空间
            LayoutParams hp = new LayoutParams(
                    LayoutParams.MATCH_PARENT, 0);
            hp.gravity = Gravity.TOP;
            addView(header, hp);
        }

        // ── 拦截判定 ────────────────────────────────────────────────────────────

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // While a refresh runs, or before attachChild, touches always pass to the WebView.
            if (refreshing || child == null) return false;

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // 先重置，避免上次残留状态影响判定
                    startY       = -1;
                    startX       = -1;
                    pullDistance = 0;
                    tracking     = false;

                    // do/while(false) acts as a block that any failed condition leaves with break,
                    // keeping tracking false.
                    do {
                        // 键盘弹出时不触发
                        if (keyboardVisible) break;
                        if (ev.getPointerCount() > 1) break;   // 多指立即放弃
                        if (child.canScrollVertically(-1)) break;    // 能向上滚，不算在顶
                        // 只在顶部 1/4 区域按下时才跟踪
                        if (ev.getRawY() > getHeight() * 0.25f) break;

                        // 记录位置并开始跟踪，等 ACTION_MOVE 再判断方向
                        startY    = ev.getRawY();
                        startX    = ev.getRawX();
                        tracking  = true;
                        // Starts the page check at once so its answer can arrive before the finger
                        // has moved 24 dp.
                        checkPageAtTopAsync();
                    } while (false);
                    // Returns false so the WebView still gets the down event and can scroll or
                    // click as usual.
                    return false;

                case MotionEvent.ACTION_MOVE:
                    if (!tracking || startY < 0) return false;
                    if (ev.getPointerCount() > 1) { tracking = false; return false; }
                    float dy = ev.getRawY() - startY;
                    float dx = Math.abs(ev.getRawX() - startX);

                    // 明显向下拖动时才考虑拦截
                    if (dy > dp(24) && dy > dx * 1.5f) {
                        tracking = false;
                        // 键盘未弹出且页面确实在顶部才拦截
                        return !keyboardVisible && pageAtTop;
                    }
                    return false;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    tracking = false;
                    return false;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // 多指（如缩放）时放弃
                    tracking = false;
                    // Clearing startY also makes any later ACTION_MOVE of this gesture fail the
                    // startY check.
                    startY   = -1;
                    return false;
            }
            return false;
        }

        /** 异步检测 WebView 是否真的在顶部：
         *   - 当前页的滚动位置 ≤ 4
         *   - 没有已滚动的 overflow 为 auto/scroll/overlay 的元素
         *   - 可访问的 iframe 也都在顶部 */
        private void checkPageAtTopAsync() {
            try {
                // 'yes' means at top, and an exception inside the script also gives 'yes'. The
                // callback receives a JSON string, hence indexOf, and a null result counts as not
                // at top.
                child.evaluateJavascript(
                    "(function(){" +
                    "try{" +
                    // 页面本身的滚动位置
                    " var t=(window.pageYOffset||(document.scrollingElement?document.scrollingElement.scrollTop:0)||0);" +
                    " if(t>4)return 'no';" +
                    // 已滚动的内部滚动容器
                    " var els=document.querySelectorAll('body *');" +
                    " for(var i=0;i<els.length;i++){" +
                    "  var el=els[i];" +
                    "  if(el.scrollTop>4 && el.scrollHeight>el.clientHeight+4){" +
                    "   var oy=window.getComputedStyle(el).overflowY;" +
                    "   if(oy==='auto'||oy==='scroll'||oy==='overlay')return 'no';" +
                    "  }" +
                    " }" +
                    // 可访问的 iframe 的滚动位置
                    " var ifs=document.querySelectorAll('iframe');" +
                    " for(var j=0;j<ifs.length;j++){" +
                    "  try{var w=ifs[j].contentWindow;" +
                    "   var it=w?(w.pageYOffset||(w.document&&w.document.scrollingElement?w.document.scrollingElement.scrollTop:0)||0):0;" +
                    "   if(it>4)return 'no';" +
                    "  }catch(er){}" +
                    " }" +
                    " return 'yes';" +
                    "}catch(e){return 'yes';}" +
                    "})()",
                    result -> pageAtTop = (result != null && result.indexOf("yes") >= 0));
            } catch (Exception e) {
                // 检测失败时保留上次结果
            }
        }

        // ── 拖动处理 ────────────────────────────────────────────────────────────

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Receives events only after onInterceptTouchEvent returned true; returning true for
            // every action keeps the rest of the gesture here.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    // startY is reset to -1 on release, so stray moves after a finished pull
                    // change nothing.
                    if (startY > 0) {
                        float raw = ev.getRawY() - startY;
                        // 阻尼：拖动距离取手指位移的一半，并限制上限
                        pullDistance = (int) Math.min(raw * 0.5f, maxPull);
                        pullDistance = Math.max(pullDistance, 0);
                        setHeaderHeight(pullDistance);

                        if (pullDistance >= triggerDist) {
                            header.setText("松开立即刷新");
                        } else {
                            header.setText("↓ 下拉刷新");
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // A refresh holds the header at triggerDist with progress text until
                    // finishRefresh collapses it; refreshing also blocks new pulls meanwhile.
                    if (pullDistance >= triggerDist && !refreshing) {
                        // 达到触发距离：开始刷新
                        refreshing = true;
                        setHeaderHeight(triggerDist);
                        header.setText("正在刷新…");
                        if (onRefresh != null) onRefresh.run();
                    } else {
                        // 未达到触发距离：弹回 0
                        animateHeaderTo(0);
                    }
                    startY       = -1;
                    pullDistance = 0;
                    return true;
                }
            }
            return true;
        }

        /** 加载完成（onPageFinished）或出错后：归零 header */
        void finishRefresh() {
            // Clears refreshing first so interception works again while the header is still
            // animating closed.
            refreshing = false;
            animateHeaderTo(0);
        }

        private void setHeaderHeight(int h) {
            if (header == null) return;
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            if (lp == null) return;
            // Changing the layout params height and setting them back triggers a new layout at
            // that height.
            lp.height = h;
            header.setLayoutParams(lp);
        }

        private void animateHeaderTo(int target) {
            if (header == null) return;
            // Starts from the header's current height so a partial pull or a finished refresh
            // shrinks smoothly over 200 ms, each frame going through setHeaderHeight.
            int from = header.getLayoutParams().height;
            ValueAnimator anim = ValueAnimator.ofInt(from, target);
            anim.setDuration(200);
            anim.addUpdateListener(a -> setHeaderHeight((int) a.getAnimatedValue()));
            anim.start();
        }
    }

    private int dp(int v) {
        // Multiplies by the display density and rounds; dp(3) at density 2.75 gives 8.25, rounded
        // to 8 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
