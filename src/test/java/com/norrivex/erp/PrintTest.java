/*
 * Drives MainActivity's AndroidPrinter bridge under Robolectric and checks the print flow. Blank
 * input only toasts and creates no WebView. HTML is loaded into one reused printWebView under a
 * fixed base URL. Jobs reach the PrintServiceStandIn shadow only after the main looper's clock has
 * moved a set time. The clock moves only through waitMs, so each assertion pins the delay to the
 * millisecond.
 */
package com.norrivex.erp;

import static com.norrivex.erp.MainActivityTest.call;
import static com.norrivex.erp.MainActivityTest.field;
import static com.norrivex.erp.MainActivityTest.launch;
import static com.norrivex.erp.MainActivityTest.launcherIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.print.PrintManager;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.PrintServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * Advances the paused main looper's clock by ms and runs each task that falls due in that
     * span; delayed tasks run only when this is called.
     */
    private static void waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void printRendersHtmlThenHandsOneJobToThePrintService() {
        MainActivity activity = launch(launcherIntent()).get();
        PrintServiceStandIn printer = Shadow.extract(activity.getSystemService(PrintManager.class));

        // Whitespace-only HTML counts as empty: the call toasts and leaves printWebView null, so
        // no WebView is made for it.
        call(activity, "AndroidPrinter", "print", "  \n ");
        assertEquals("打印内容为空", ShadowToast.getTextOfLatestToast());
        assertNull(field(activity, "printWebView"));

        call(activity, "AndroidPrinter", "print", "<p>出库单 A</p>");
        ShadowWebView page = shadowOf((WebView) field(activity, "printWebView"));
        assertEquals("https://erp-print.example/", page.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>出库单 A</p>", page.getLastLoadDataWithBaseURL().data);
        // Delivers A's finished-load callbacks; the calls that follow are timed against this page.
        page.performSuccessfulPageLoadClientCallbacks();

        call(activity, "AndroidPrinter", "print", "<p>出库单 B</p>");
        // At 599 ms after the call no job exists, and one more millisecond brings exactly one,
        // named 示例ERP打印, so the delay is 600 ms.
        waitMs(599);
        assertEquals(0, printer.jobs.size());
        waitMs(1);
        assertEquals(1, printer.jobs.size());
        assertEquals("示例ERP打印", printer.jobs.get(0).name);

        call(activity, "AndroidPrinter", "print", "<p>出库单 C</p>");
        // D comes 300 ms after C, inside the 600 ms window. So 600 ms after C there is still only
        // the earlier job, and the second job appears 600 ms after D, with the page then holding
        // D.
        waitMs(300);
        call(activity, "AndroidPrinter", "print", "<p>出库单 D</p>");
        waitMs(300);
        assertEquals(1, printer.jobs.size());
        waitMs(300);
        assertEquals(2, printer.jobs.size());
        assertEquals("<p>出库单 D</p>", page.getLastLoadDataWithBaseURL().data);

        // Three calls back to back, then late load callbacks. After 600 ms only one job is added
        // and the page holds the last quotation, so the superseded loads add no job.
        for (String html : new String[] {"<p>报价单 Q-553</p>", "<p>报价单 Q-554</p>", "<p>报价单 Q-555 最终版</p>"}) {
            call(activity, "AndroidPrinter", "print", html);
        }
        page.performSuccessfulPageLoadClientCallbacks(); // the late callbacks of the superseded loads
        page.performSuccessfulPageLoadClientCallbacks();
        waitMs(600);
        assertEquals(3, printer.jobs.size());
        assertEquals("<p>报价单 Q-555 最终版</p>", page.getLastLoadDataWithBaseURL().data);
    }
}
