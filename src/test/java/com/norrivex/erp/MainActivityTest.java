/*
 * Launches MainActivity under Robolectric to check which URL the WebView opens, how links are
 * routed and how back behaves. It also provides helpers that the other test classes import:
 * launching, reading private fields by reflection, finding a view by its text, and calling a
 * JavaScript bridge method the way the page would.
 */
package com.norrivex.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address the tests expect on a plain launch and after any retry or re-login that returns
     * to the start page.
     */
    static final String START_URL = "https://erp.example/web_tplus/app.php";

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its WebView is
        // configured by the time tests read it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static WebView webView(MainActivity activity) {
        return field(activity, "webView");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class of owner, not its superclasses; a
            // missing or unreadable field fails the test with an AssertionError. The cast is
            // unchecked, so a wrong T surfaces as a ClassCastException at the caller's assignment.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first view under v that shows the text. */
    static View withText(View v, String text) {
        // The search is depth-first, parent before children, children in index order, and the
        // whole text must match exactly. Buttons extend TextView, so they are found too; null
        // comes back when nothing matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Calls a bridge method as the page does: window.NAME.method(args). */
    static Object call(MainActivity activity, String bridge, String method, Object... args) {
        Object target = shadowOf(webView(activity)).getJavascriptInterface(bridge);
        // Matches by name and argument count only, invoking the first such method declared on the
        // object's own class; inherited methods are not searched. An exception thrown by the
        // method arrives wrapped in InvocationTargetException and fails the test as an
        // AssertionError.
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + bridge + "." + method);
    }

    @Test
    public void launcherOpensStartUrlAndNotifyUrlOnlyOnErpHost() {
        MainActivity activity = launch(launcherIntent()).get();
        // A launcher intent without extras loads the start URL.
        assertEquals(START_URL, shadowOf(webView(activity)).getLastLoadedUrl());

        // A notify_url on the start page's host is loaded as given, while one on another host is
        // ignored and the start URL loads instead; each case launches a fresh activity.
        Intent erp = launcherIntent().putExtra("notify_url", "https://erp.example/flow?id=7");
        assertEquals("https://erp.example/flow?id=7",
                shadowOf(webView(launch(erp).get())).getLastLoadedUrl());
        Intent other = launcherIntent().putExtra("notify_url", "https://evil.example/x");
        assertEquals(START_URL, shadowOf(webView(launch(other).get())).getLastLoadedUrl());
    }

    @Test
    public void erpLinksStayOthersGoToSystemAndBackWalksHistory() {
        MainActivity activity = launch(launcherIntent()).get();
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        // Both links are consumed: a same-host link is loaded in the WebView, and the other is
        // handed to the system as ACTION_VIEW, leaving the WebView's last URL as it was.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://erp.example/list"));
        assertEquals("https://erp.example/list", shadow.getLastLoadedUrl());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://pay.example/q"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("https://pay.example/q"), out.getData());
        assertEquals("https://erp.example/list", shadow.getLastLoadedUrl());

        // With history, back calls goBack once and keeps the activity; without history, back
        // finishes it.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
