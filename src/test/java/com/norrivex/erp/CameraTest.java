/*
 * Runs ScannerActivity under Robolectric against one back camera built from shadow
 * characteristics, with frames supplied through CameraStandIn. Setup gives the preview a surface
 * texture and idles the camera handler's looper until the capture session exists. Each test then
 * shows a picture, pushes frames through frameAfter, and reads the activity's result intent, its
 * overlay views or the requests the session recorded. Main-looper time and the camera looper are
 * advanced by hand, so every step a test expects must be driven explicitly.
 */
package com.norrivex.erp;

import static com.norrivex.erp.MainActivityTest.field;
import static com.norrivex.erp.ScannerTest.blank;
import static com.norrivex.erp.ScannerTest.draw;
import static com.norrivex.erp.ScannerTest.qr;
import static com.norrivex.erp.ScannerTest.waitForDecode;
import static com.norrivex.erp.MainActivityTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.EAN13Writer;

import java.awt.image.BufferedImage;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import standin.CameraStandIn;

/** Jobs 13, 14, 16 and the focus part of 17: ScannerActivity with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private ScannerActivity scanner;
    /**
     * Shadow of the activity's capture session: frame() delivers one frame of the shown picture,
     * while repeating and captures record the requests sent to it.
     */
    private CameraStandIn.Session camera;
    /**
     * Looper of the activity's background handler; camera work and frame handling run only when a
     * test idles it.
     */
    private Looper cameraThread;

    @Before
    public void openScannerWithCamera() {
        // Granted before the activity is built, because the rest of setup expects a camera session
        // to come up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics chars = Shadow.extract(back);
        chars.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        chars.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        // Continuous-picture is the only autofocus mode offered, and the focus test later expects
        // it to stay set on the repeating request.
        chars.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[] {CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        Size size = new Size(640, 480);
        // 640x480 is offered for YUV_420_888 and through the builder's format-less addOutputSize,
        // the same size as every picture the tests show.
        chars.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size).build());
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Registered under id "0" as the only camera.
        shadowOf(manager).addCamera("0", back);

        scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // The host makes the preview texture available, as the phone's compositor does.
        TextureView preview = field(scanner, "previewView");
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        cameraThread = ((Handler) field(scanner, "bgHandler")).getLooper();
        // Idled twice before the session field is read; setup relies on the camera thread settling
        // within these two passes.
        shadowOf(cameraThread).idle();
        shadowOf(cameraThread).idle();
        // Shadow.extract gives the CameraStandIn.Session shadow behind the real session, which
        // tests use to feed frames and read requests.
        camera = Shadow.extract(field(scanner, "captureSession"));
    }

    private static void show(BufferedImage img) {
        // Reads every pixel row by row as packed ARGB, with the row stride equal to the width, the
        // layout createBitmap expects for an ARGB_8888 bitmap of that size.
        int[] argb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        CameraStandIn.show(Bitmap.createBitmap(argb, img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888));
    }

    /** Lets time pass, then the camera delivers one frame and the scanner decodes it. */
    private void frameAfter(long ms) throws Exception {
        // Runs main-looper tasks that fall due within ms before the frame arrives; for example,
        // frameAfter(1000) then frameAfter(100) places two frames 100 ms apart in main-looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(cameraThread).idle();
        // The camera thread is idled before frame() so pending work is done, and again after it so
        // the frame is handled before waiting for the decode.
        camera.frame();
        shadowOf(cameraThread).idle();
        waitForDecode(scanner);
    }

    private String result() {
        // Both helpers read the same result intent, so they only mean something after the activity
        // has set a result.
        return shadowOf(scanner).getResultIntent().getStringExtra("scan_result");
    }

    private String format() {
        return shadowOf(scanner).getResultIntent().getStringExtra("scan_format");
    }

    @Test
    public void aCodeSeenTwice150msApartIsReturned() throws Exception {
        // The picture is set once and every later frame shows it.
        show(draw(blank(640, 480), qr("PO-2024-0815-WAREHOUSE-A1B2"), 100, 9, 14, false));
        // The first frame comes after 1000 ms and the next two 100 ms apart; the scanner must
        // still be running after the second frame and finish only after the third.
        frameAfter(1000);
        frameAfter(100);
        assertFalse(scanner.isFinishing());
        frameAfter(100);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("PO-2024-0815-WAREHOUSE-A1B2", result());
        assertEquals("QR_CODE", format());
        // No still capture was taken for this code, unlike the small lone QR below.
        assertEquals(0, ((CameraStandIn.Preview) Shadow.extract(field(scanner, "previewView"))).stills);
    }

    @Test
    public void aLinearCodeIsReturnedWithItsFormat() throws Exception {
        // The EAN-13 matrix is encoded with zero width, leaving the width to the writer, and a
        // height of 40.
        show(draw(blank(640, 480), new EAN13Writer().encode("6901234567892", BarcodeFormat.EAN_13, 0, 40),
                100, 150, 3, false));
        frameAfter(1000);
        frameAfter(100);
        frameAfter(100);
        assertEquals("6901234567892", result());
        assertEquals("EAN_13", format());
    }

    @Test
    public void aSmallLoneQrIsRecheckedOnAStillFirst() throws Exception {
        show(draw(blank(640, 480), qr("BIN-7"), 280, 200, 3, false));
        frameAfter(1000);
        frameAfter(100);
        frameAfter(100);
        waitForDecode(scanner);
        // Exactly one still was taken before the result was accepted; the extra waitForDecode lets
        // decoding of that still finish.
        assertEquals(1, ((CameraStandIn.Preview) Shadow.extract(field(scanner, "previewView"))).stills);
        assertEquals("BIN-7", result());
    }

    @Test
    public void aPictureWithoutCodesReturnsNothing() throws Exception {
        show(blank(640, 480));
        // Four frames 100 ms apart with no 1000 ms lead-in; the activity must keep running.
        for (int i = 0; i < 4; i++) frameAfter(100);
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void twoCodesFreezeWithNumbersToPickOrResume() throws Exception {
        show(draw(draw(blank(640, 480), qr("LEFT-A"), 40, 140, 8, false), qr("RIGHT-B"), 370, 140, 8, false));
        frameAfter(1000);
        waitForDecode(scanner);
        View overlay = field(scanner, "overlay");
        TextView hint = field(scanner, "hintView");
        // With two codes in view, one frame is enough to show the count hint and the numbered
        // labels.
        assertEquals("识别到 2 个码，点数字选择", hint.getText().toString());
        assertTrue(withText(overlay, "1") != null);

        // Clicking the frozen view drops the labels and restores the default hint, and scanning
        // goes on with the next frames.
        assertTrue(((View) field(scanner, "freezeView")).performClick());
        assertNull(withText(overlay, "1"));
        assertEquals("对准二维码 / 条形码即可，全屏都能识别", hint.getText().toString());

        frameAfter(1000);
        waitForDecode(scanner);
        View two = withText(overlay, "2");
        // Label numbers are not tied to positions, so the left margins decide which code label "2"
        // marks before it is tapped.
        boolean twoIsLeft = ((FrameLayout.LayoutParams) two.getLayoutParams()).leftMargin
                < ((FrameLayout.LayoutParams) withText(overlay, "1").getLayoutParams()).leftMargin;
        assertTrue(two.performClick());
        assertEquals(twoIsLeft ? "LEFT-A" : "RIGHT-B", result());
    }

    @Test
    public void torchButtonSwitchesTheTorch() {
        TextView torch = field(scanner, "torchButton");
        assertTrue(torch.performClick());
        // The newest repeating request is the one in force; each torch click must issue a new one
        // with the other flash mode and swap the button text.
        CaptureRequest on = camera.repeating.get(camera.repeating.size() - 1);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) on.get(CaptureRequest.FLASH_MODE));
        assertEquals("关灯", torch.getText().toString());
        assertTrue(torch.performClick());
        CaptureRequest off = camera.repeating.get(camera.repeating.size() - 1);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) off.get(CaptureRequest.FLASH_MODE));
        assertEquals("开灯", torch.getText().toString());
    }

    @Test
    public void tapOnPreviewAsksForAFocusSweep() {
        // Cleared so the count below covers only requests caused by the tap.
        camera.captures.clear();
        View preview = field(scanner, "previewView");
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The focus request reaches the session only once the camera thread runs.
        shadowOf(cameraThread).idle();
        assertEquals(1, camera.captures.size());
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START,
                (int) camera.captures.get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));
        // The sweep is a single capture carrying AF trigger start, while the repeating request
        // keeps continuous-picture autofocus.
        CaptureRequest kept = camera.repeating.get(camera.repeating.size() - 1);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) kept.get(CaptureRequest.CONTROL_AF_MODE));
    }
}
