/*
 * Tests ScannerActivity's gallery path and its buttons under Robolectric, with no camera frames.
 * QR codes are drawn with ZXing into java.awt images, encoded as PNG, served through a content URI
 * and returned as the chooser's result. Each test gets a fresh activity opened with CAMERA
 * granted. pick() presses the gallery button, checks the chooser intent and waits on
 * decodeExecutor before the test reads markers, toasts or the result intent. Found codes appear as
 * numbered markers on the overlay while freezeView is visible, and tapping one finishes with
 * scan_result and scan_format.
 */
package com.norrivex.erp;

import static com.norrivex.erp.MainActivityTest.field;
import static com.norrivex.erp.MainActivityTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15, 17 (the hint) and 18, and the scanner's refusal: ScannerActivity without the camera. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private ScannerActivity scanner;

    @Before
    public void openScanner() {
        // The permission must be granted before setup; without it the activity toasts and finishes
        // at once, as the last test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
    }

    /**
     * The background is white, so the only dark pixels are the modules that draw() paints.
     */
    static BufferedImage blank(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xFFFFFF);
        return img;
    }

    /**
     * Width and height 0 make the writer return its smallest matrix, one cell per module plus the
     * default 4-module quiet zone, so LEFT-001 gives 21 + 8 = 29 cells. The UTF-8 hint lets texts
     * such as 库位-A-17 be encoded.
     */
    static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
    }

    /** Draws a code's black modules at (x, y), each scale pixels wide, turned a quarter if asked. */
    static BufferedImage draw(BufferedImage img, BitMatrix m, int x, int y, int scale, boolean turned) {
        for (int my = 0; my < m.getHeight(); my++) {
            for (int mx = 0; mx < m.getWidth(); mx++) {
                if (!m.get(mx, my)) continue;
                // A quarter turn maps module (mx, my) to (height-1-my, mx). In a 29-cell matrix
                // the finder module at (4, 4) lands at (24, 4), moving from top left to top right,
                // so the code turns clockwise.
                int tx = turned ? m.getHeight() - 1 - my : mx, ty = turned ? mx : my;
                // d walks the scale × scale block row by row, with d % scale as the column and d /
                // scale as the row; scale 6 gives 36 pixels per module.
                for (int d = 0; d < scale * scale; d++) {
                    img.setRGB(x + tx * scale + d % scale, y + ty * scale + d / scale, 0);
                }
            }
        }
        return img;
    }

    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void tap(View root, String text) {
        // performClick returns true only when the view has a click listener, so a button that is
        // not wired up fails here.
        assertTrue(withText(root, text).performClick());
    }

    /** Waits for the scanner's decode thread, then lets its results reach the screen. */
    static void waitForDecode(ScannerActivity scanner) throws Exception {
        ((ExecutorService) field(scanner, "decodeExecutor")).submit(() -> {}).get();
        // The empty task's get() above returns once that task has run on decodeExecutor. Idling
        // then runs what the decode posted to the main looper, such as markers or toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an image in the gallery as the user does and waits for it to be decoded. */
    private void pick(byte[] image) throws Exception {
        tap(scanner.getWindow().getDecorView(), "相 册");
        Intent chooser = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", get.getType());
        // The URI carries the byte count, so images of different sizes are served under different
        // URIs.
        Uri uri = Uri.parse("content://media/picked/" + image.length);
        shadowOf(scanner.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image));
        // Hands back the picked URI as a gallery would; the activity reads it through the stream
        // supplier registered above.
        shadowOf(scanner).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        waitForDecode(scanner);
    }

    @Test
    public void galleryImageWithTwoCodesShowsMarkersToTap() throws Exception {
        // Each 29-cell code at scale 6 is 174 pixels square. LEFT-001 spans x 30–204 and RIGHT-002
        // spans x 370–544, both at y 60–234, inside the 640 × 320 image.
        pick(png(draw(draw(blank(640, 320), qr("LEFT-001"), 30, 60, 6, false), qr("RIGHT-002"), 370, 60, 6, false)));
        FrameLayout overlay = field(scanner, "overlay");
        View one = withText(overlay, "1");
        View two = withText(overlay, "2");
        assertEquals(View.VISIBLE, ((View) field(scanner, "freezeView")).getVisibility());
        // The test does not assume which code is numbered 1. It compares the markers' left margins
        // to know which text marker 2 must return.
        boolean twoIsLeft = ((FrameLayout.LayoutParams) two.getLayoutParams()).leftMargin
                < ((FrameLayout.LayoutParams) one.getLayoutParams()).leftMargin;
        assertTrue(two.performClick());
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(twoIsLeft ? "LEFT-001" : "RIGHT-002", result.getStringExtra("scan_result"));
        assertEquals("QR_CODE", result.getStringExtra("scan_format"));
    }

    @Test
    public void galleryImageWithOneTurnedCodeStillAsksForATap() throws Exception {
        // A single code, drawn turned a quarter, is still found and shown as marker 1. The
        // activity waits for the tap instead of finishing.
        pick(png(draw(blank(400, 400), qr("库位-A-17"), 80, 80, 6, true)));
        FrameLayout overlay = field(scanner, "overlay");
        assertNull(withText(overlay, "2"));
        assertFalse(scanner.isFinishing());
        assertTrue(withText(overlay, "1").performClick());
        assertEquals("库位-A-17", shadowOf(scanner).getResultIntent().getStringExtra("scan_result"));
    }

    @Test
    public void galleryImagesWithoutCodesOrUnreadableToast() throws Exception {
        pick(png(draw(blank(400, 400), qr("库位-A-18"), 80, 80, 6, false)));
        // A plain white image yields no code: the activity shows the no-code toast and stays open.
        pick(png(blank(300, 300)));
        assertEquals("这张图里没认出码（各角度命中：无记录）", ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as the phone: no bitmap from bad data
        // Bytes that are not an image give no bitmap here, which leads to a different toast than
        // an image without codes.
        pick("not an image".getBytes());
        assertEquals("图片读取失败", ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void hintTurnsPreviewAndLongPressShowsDiagnostics() {
        // The test clicks and long-clicks hintView's parent; the asserts require that parent to
        // hold both listeners.
        View hint = (View) ((View) field(scanner, "hintView")).getParent();
        assertTrue(hint.performClick());
        assertEquals("画面转 90°（仅本次，不保存）", ShadowToast.getTextOfLatestToast());
        assertTrue(hint.performLongClick());
        assertEquals("扫码诊断信息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void cancelClosesWithoutResult() {
        tap(scanner.getWindow().getDecorView(), "取 消");
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertNull(shadowOf(scanner).getResultIntent());
    }

    @Test
    public void withoutCameraPermissionTheScannerRefuses() {
        // Permission is denied before a new activity is built; that activity toasts during setup
        // and finishes without scanning.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ScannerActivity refused = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        assertEquals("未授予摄像头权限，无法扫码", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }
}
