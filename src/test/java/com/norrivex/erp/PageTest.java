/*
 * Drives a launched MainActivity the way its web page and user would. Tests call the WebViewClient
 * and WebChromeClient callbacks directly, invoke JavaScript bridges, answer started activities and
 * permission requests, press dialog buttons and dispatch touches. Timed behaviour is reached by
 * advancing the main looper's clock with waitMs, and dialog clicks are followed by waitMs(0)
 * because their handlers are posted. ScriptLog, installed as the WebView shadow through @Config,
 * records every evaluated script so tests can count checks and read scripts in order.
 */
package com.norrivex.erp;

import static com.norrivex.erp.MainActivityTest.START_URL;
import static com.norrivex.erp.MainActivityTest.call;
import static com.norrivex.erp.MainActivityTest.field;
import static com.norrivex.erp.MainActivityTest.launch;
import static com.norrivex.erp.MainActivityTest.launcherIntent;
import static com.norrivex.erp.MainActivityTest.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 2-7, 9 and 12: MainActivity as the page and the user drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageTest.ScriptLog.class)
public class PageTest {
    /** Robolectric's WebView keeps only the last script; this one keeps every script run on the page. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Scripts in the order evaluateJavascript was called; tests clear it to start counting
         * from a known point.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling the superclass keeps Robolectric's last-script and last-callback records,
            // which getLastEvaluatedJavascript and getLastEvaluatedJavascriptCallback read.
            super.evaluateJavascript(script, callback);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private ScriptLog page;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void launchApp() {
        // Both permissions are granted before launch; the scan and page-camera tests rely on
        // camera being granted, and a single test denies it again where needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        controller = launch(launcherIntent());
        activity = controller.get();
        web = MainActivityTest.webView(activity);
        // This cast holds only because @Config installs ScriptLog as the WebView shadow.
        page = (ScriptLog) shadowOf(web);
        // The clients are read once after launch, and tests call their callbacks directly instead
        // of loading real pages.
        client = page.getWebViewClient();
        chrome = page.getWebChromeClient();
    }

    private static void waitMs(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then; waitMs(0)
        // runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Only isForMainFrame is answered; every other method of the proxy returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(PageTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    private void tap(String text) {
        // Searches the activity's decor view by exact text and fails unless a click listener ran.
        assertTrue(withText(activity.getWindow().getDecorView(), text).performClick());
    }

    private View errorView() {
        return field(activity, "errorView");
    }

    private String errorTip() {
        return ((TextView) field(activity, "errorTip")).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a dialog button; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        waitMs(0);
    }

    /** Presses back on a dialog; a cancel reaches its listener through the main looper. */
    private static void back(AlertDialog dialog) {
        dialog.onBackPressed();
        waitMs(0);
    }

    private void showLoadError() {
        // A main-frame error with a null error object; the first test passes false instead to show
        // the sub-frame case.
        client.onReceivedError(web, request(true), null);
    }

    @Test
    public void loadFailureShowsErrorPageAndRetries() {
        // Errors from sub-frames leave the page as it is.
        client.onReceivedError(web, request(false), null);
        assertEquals(View.GONE, errorView().getVisibility());
        showLoadError();
        assertEquals(View.VISIBLE, errorView().getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("网络连接失败，请检查网络后重试", errorTip());

        // Loading another URL first shows that retry goes back to the start URL, not to the last
        // one loaded.
        web.loadUrl("https://erp.example/slow");
        tap("重 试");
        assertEquals(View.GONE, errorView().getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(START_URL, page.getLastLoadedUrl());

        View progress = field(activity, "progressBar");
        // Starting a load shows the progress bar and arms a timeout: the error page stays hidden
        // for 19,999 ms and shows the timeout tip at 20,000 ms.
        client.onPageStarted(web, START_URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitMs(19_999);
        assertEquals(View.GONE, errorView().getVisibility());
        waitMs(1);
        assertTrue(errorTip().startsWith("页面加载超时"));

        web.loadUrl("https://erp.example/slow");
        // The second error-page button also clears the cache before loading the start URL.
        tap("清除缓存重试");
        assertTrue(page.wasClearCacheCalled());
        assertEquals(START_URL, page.getLastLoadedUrl());
        assertEquals(View.GONE, errorView().getVisibility());
    }

    @Test
    public void finishedLoadsClearTheTimeoutAndSslErrorsCancelWithARetryDialog() {
        View progress = field(activity, "progressBar");
        client.onPageStarted(web, START_URL, null);
        // Progress 100 hides the bar and must disarm the timeout, so the full 20,000 ms passes
        // without the error page.
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        waitMs(20_000);
        assertEquals(View.GONE, errorView().getVisibility());

        boolean[] cancelled = {false};
        // The handler only records cancel; the load is expected to be cancelled at once, before
        // the dialog is answered, and the SslError itself is passed as null.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals("安全证书提示", shadowOf(latestDialog()).getTitle().toString());
        web.loadUrl("https://erp.example/other");
        // Accepting the certificate dialog clears the cache and loads the start URL.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.wasClearCacheCalled());
        assertEquals(START_URL, page.getLastLoadedUrl());
    }

    @Test
    public void blankPagePromptsOncePerLoadAndReloginDropsCookies() {
        CookieManager cookies = CookieManager.getInstance();
        // Two seconds after a page finishes, a check script is evaluated. Its callback gets a
        // JSON-encoded string, hence the quotes around empty, and that answer brings up the
        // blank-page dialog.
        client.onPageFinished(web, START_URL);
        waitMs(2000);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"empty\"");
        AlertDialog blank = latestDialog();
        assertEquals("页面显示异常", shadowOf(blank).getTitle().toString());
        // A second finish with no onPageStarted in between must evaluate no new script, so the
        // check runs once per load.
        int checks = page.scripts.size();
        client.onPageFinished(web, START_URL);
        waitMs(2000);
        assertEquals(checks, page.scripts.size());

        cookies.setCookie("https://erp.example", "sid=1");
        web.loadUrl("https://erp.example/x");
        // The dialog's positive button removes the host's cookies and loads the start URL,
        // replacing the URL loaded just before.
        press(blank, AlertDialog.BUTTON_POSITIVE);
        assertNull(cookies.getCookie("https://erp.example"));
        assertEquals(START_URL, page.getLastLoadedUrl());

        // After a new start the check runs again; answering ok creates no dialog, so the latest
        // dialog is still the earlier one.
        client.onPageStarted(web, START_URL, null);
        client.onPageFinished(web, START_URL);
        waitMs(2000);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        assertTrue(blank == latestDialog());

        cookies.setCookie("https://erp.example", "sid=2");
        // The same re-login is offered as a link on the load-error page.
        showLoadError();
        web.loadUrl("https://erp.example/x");
        tap("还是白屏？可能是登录状态异常 → 清除登录状态重新登录");
        assertNull(cookies.getCookie("https://erp.example"));
        assertEquals(START_URL, page.getLastLoadedUrl());
    }

    @Test
    public void pageDialogsAnswerThePage() {
        List<String> answers = new ArrayList<>();
        // Each confirmed result is recorded as its result, and prompts append a colon and the
        // entered text. Cancelled results are checked through their shadows instead, so answers
        // ends with only two entries.
        JsResult.ResultReceiver receiver = r -> answers.add(r.getResult()
                + (r instanceof JsPromptResult ? ":" + ((JsPromptResult) r).getStringResult() : ""));

        // Every handler must return true, meaning the app shows its own dialog and answers the
        // page later.
        assertTrue(chrome.onJsAlert(web, START_URL, "已保存", new JsResult(receiver)));
        assertEquals("已保存", shadowOf(latestDialog()).getMessage().toString());
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        JsResult confirm = new JsResult(receiver);
        assertTrue(chrome.onJsConfirm(web, START_URL, "删除？", confirm));
        // Negative on a confirm, and back on a confirm or a prompt, must cancel the result.
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
        JsResult backOnConfirm = new JsResult(receiver);
        assertTrue(chrome.onJsConfirm(web, START_URL, "删除分录 3？", backOnConfirm));
        back(latestDialog());
        assertTrue(shadowOf(backOnConfirm).wasCancelled());
        JsPromptResult backOnPrompt = new JsPromptResult(receiver);
        assertTrue(chrome.onJsPrompt(web, START_URL, "凭证号", "记-0043", backOnPrompt));
        back(latestDialog());
        assertTrue(shadowOf(backOnPrompt).wasCancelled());
        // The text set in the dialog's EditText, 12 here, becomes the prompt's answer when
        // positive is pressed.
        assertTrue(chrome.onJsPrompt(web, START_URL, "数量", "1", new JsPromptResult(receiver)));
        ((EditText) shadowOf(latestDialog()).getView()).setText("12");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("true", "true:12"), answers);
    }

    private static WebChromeClient.FileChooserParams chooserParams() {
        // Allows multiple selection of any type; createIntent gives an ACTION_GET_CONTENT intent,
        // which answerChooser expects as the started activity.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
        };
    }

    /** Opens a file chooser for the page and returns what the page's callback received. */
    private List<Uri[]> choose(List<Uri[]> received) {
        // The page's callback is received::add, so each delivery appends one entry, null for no
        // files; the handler must return true to keep the callback.
        assertTrue(chrome.onShowFileChooser(web, received::add, chooserParams()));
        return received;
    }

    private void answerChooser(int resultCode, Intent data) {
        // The chooser must have been started for a result; receiveResult passes the answer back to
        // the activity under that request's code.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, resultCode, data);
    }

    @Test
    public void fileUploadAnswersThePageExactlyOnce() {
        Uri a = Uri.parse("content://docs/a.pdf");
        Uri b = Uri.parse("content://docs/b.jpg");
        List<Uri[]> one = choose(new ArrayList<>());
        // A single pick via setData arrives as a one-element array.
        answerChooser(android.app.Activity.RESULT_OK, new Intent().setData(a));
        assertEquals(1, one.size());
        assertArrayEquals(new Uri[] {a}, one.get(0));

        List<Uri[]> several = choose(new ArrayList<>());
        // Several picks via ClipData arrive in clip order.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent multi = new Intent();
        multi.setClipData(clip);
        answerChooser(android.app.Activity.RESULT_OK, multi);
        assertArrayEquals(new Uri[] {a, b}, several.get(0));

        List<Uri[]> cancelled = choose(new ArrayList<>());
        // A cancelled chooser answers the page once, with null.
        answerChooser(android.app.Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));

        // Opening a second chooser while the first is pending answers the first with null at once.
        // The later result goes only to the newest callback, and the first gets nothing more.
        List<Uri[]> replaced = choose(new ArrayList<>());
        List<Uri[]> latest = choose(new ArrayList<>());
        assertEquals(1, replaced.size());
        assertNull(replaced.get(0));
        answerChooser(android.app.Activity.RESULT_OK, new Intent().setData(b));
        assertEquals(1, replaced.size());
        assertEquals(1, latest.size());
        assertArrayEquals(new Uri[] {b}, latest.get(0));
    }

    /** A page's request for resources; answer holds what the app decided. */
    private static PermissionRequest pageRequest(StringBuilder answer, String... resources) {
        // The origin is the start URL; grant and deny append their word, so an empty answer means
        // no decision yet.
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(START_URL); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { answer.append("grant"); }
            @Override public void deny() { answer.append("deny"); }
        };
    }

    @Test
    public void pageCameraAndMicrophoneFollowTheAppsPermissions() {
        StringBuilder video = new StringBuilder();
        // Video capture is granted at once, since the app already holds the camera permission from
        // setup.
        chrome.onPermissionRequest(pageRequest(video, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals("grant", video.toString());

        StringBuilder other = new StringBuilder();
        // A resource the app does not handle is denied.
        chrome.onPermissionRequest(pageRequest(other, PermissionRequest.RESOURCE_MIDI_SYSEX));
        assertEquals("deny", other.toString());

        StringBuilder audio = new StringBuilder();
        // Audio capture is not answered at once; the app first asks for RECORD_AUDIO.
        chrome.onPermissionRequest(pageRequest(audio, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals("", audio.toString());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission result is fed back with request code 2001; a grant then grants the page's
        // pending request.
        activity.onRequestPermissionsResult(2001, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("grant", audio.toString());

        StringBuilder denied = new StringBuilder();
        // A refusal denies the page's request and shows the toast asserted below.
        chrome.onPermissionRequest(pageRequest(denied, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        activity.onRequestPermissionsResult(2001, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("deny", denied.toString());
        assertEquals("未授予摄像头权限，扫码功能无法使用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanBridgeOpensScannerAndHandsTheCodeToThePage() {
        // Without camera permission the scan bridge shows a toast and starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        call(activity, "AndroidScanner", "scan");
        assertEquals("未授予摄像头权限，请在系统设置中开启", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call(activity, "AndroidScanner", "scan");
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // The scan text holds a double quote so the escaping can be checked.
        shadowOf(activity).receiveResult(scanner, android.app.Activity.RESULT_OK,
                new Intent().putExtra("scan_result", "SN\"42").putExtra("scan_format", "QR_CODE"));
        // Cleared after the result so that index 0 is the first script run when the posted
        // delivery executes in waitMs(0).
        page.scripts.clear();
        waitMs(0);
        // The code reaches the page as a string literal with the quote escaped, first through the
        // onNativeScanResult hook and then in a second script that sets an element's value.
        assertEquals("window.onNativeScanResult && window.onNativeScanResult(\"SN\\\"42\")", page.scripts.get(0));
        assertTrue(page.scripts.get(1).contains("e.value = \"SN\\\"42\";"));

        call(activity, "AndroidScanner", "scan");
        scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled scan calls the page's cancel hook instead.
        shadowOf(activity).receiveResult(scanner, android.app.Activity.RESULT_CANCELED, null);
        waitMs(0);
        assertEquals("window.onNativeScanCancel && window.onNativeScanCancel()", page.getLastEvaluatedJavascript());
    }

    @Test
    public void notifierPostsOnErpChannelAndItsTapOpensErpUrls() {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Four calls: the second reuses id n1 and so replaces the first, the third uses tag flow
        // with id n2, and the malformed JSON posts nothing, leaving two notifications.
        call(activity, "AndroidNotifier", "notify", "{\"title\":\"审批提醒\",\"body\":\"采购单待审\","
                + "\"url\":\"https://erp.example/flow/9\",\"id\":\"n1\"}");
        call(activity, "AndroidNotifier", "notify", "{\"title\":\"审批提醒\",\"body\":\"采购单待审\",\"id\":\"n1\"}");
        call(activity, "AndroidNotifier", "notify", "{\"title\":\"\",\"tag\":\"flow\",\"id\":\"n2\"}");
        call(activity, "AndroidNotifier", "notify", "{not json");
        assertEquals(2, shadowOf(nm).getAllNotifications().size());

        // Notification ids are the hashCode of the id string, and posts go to channel erp_msg.
        Notification first = shadowOf(nm).getNotification("n1".hashCode());
        assertEquals("erp_msg", first.getChannelId());
        assertEquals("审批提醒", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("采购单待审", first.extras.getString(Notification.EXTRA_TEXT));
        // A tagged notification is looked up by tag and id; an empty title is replaced by the
        // default title asserted here.
        Notification tagged = shadowOf(nm).getNotification("flow", "n2".hashCode());
        assertEquals("示例ERP", tagged.extras.getString(Notification.EXTRA_TITLE));

        // A fresh id is used because n1 was replaced by a post without a URL.
        call(activity, "AndroidNotifier", "notify", "{\"url\":\"https://erp.example/flow/9\",\"id\":\"n3\"}");
        Intent tap = shadowOf(shadowOf(nm).getNotification("n3".hashCode()).contentIntent).getSavedIntent();
        assertEquals("https://erp.example/flow/9", tap.getStringExtra("notify_url"));
        // The tap intent is delivered as a new intent; a notify_url on another host leaves the
        // loaded page unchanged.
        controller.newIntent(tap);
        assertEquals("https://erp.example/flow/9", page.getLastLoadedUrl());
        controller.newIntent(new Intent(tap).putExtra("notify_url", "https://evil.example/x"));
        assertEquals("https://erp.example/flow/9", page.getLastLoadedUrl());
    }

    private void drag(ViewGroup layout, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Down at fromY, a move halfway, a move to toY and up there, 16 ms apart at x 100; for
        // example, from 10 to 150 gives 10, 80, 150, 150.
        float[] ys = {fromY, fromY + (toY - fromY) / 2, toY, toY};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 16, actions[i], 100, ys[i], 0);
            layout.dispatchTouchEvent(e);
            // Each event is recycled after dispatch, since obtain takes it from a pool.
            e.recycle();
        }
    }

    @Test
    public void pullingDownPastTheTriggerReloads() {
        ViewGroup pull = field(activity, "pullRefresh");
        float density = activity.getResources().getDisplayMetrics().density;
        // Targets are scaled by display density, so they are in dp: a drag to 100 dp stays below
        // the trigger, and one to 150 dp passes it.
        drag(pull, 10, 100 * density);
        assertEquals(0, page.getReloadInvocations());

        drag(pull, 10, 150 * density);
        // Passing the trigger reloads once and shows the refreshing text.
        assertEquals(1, page.getReloadInvocations());
        assertTrue(withText(pull, "正在刷新…") != null);

        // The page finishing ends the earlier refresh; with the error page up, a pull loads the
        // start URL instead of reloading and hides the error page.
        client.onPageFinished(web, START_URL);
        showLoadError();
        web.loadUrl("https://erp.example/x");
        drag(pull, 10, 150 * density);
        assertEquals(1, page.getReloadInvocations());
        assertEquals(START_URL, page.getLastLoadedUrl());
        assertFalse(errorView().getVisibility() == View.VISIBLE);
    }
}
