package com.norrivex.erp;

import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.AndroidKeyStoreProvider;

/**
 * The start: plays the phone's part, launching MainActivity as the launcher does, and prints what
 * the app opened. Run by the README's start command; its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, MainActivityTest.launcherIntent())
                .create().start().resume().visible().get();
        ShadowWebView web = shadowOf(MainActivityTest.webView(activity));
        System.out.println("opened: " + web.getLastLoadedUrl());
        Map<String, Object> bridges = MainActivityTest.field(web, "javascriptInterfaces");
        for (String name : new TreeSet<>(bridges.keySet())) System.out.println("bridge: window." + name);
    }
}
