/*
 * Runs a full-screen barcode scanner and returns the chosen code to the caller through setResult.
 * Camera2 sends every frame both to a TextureView preview and to a YUV ImageReader. Frames are
 * throttled on a background handler thread and decoded on a single-thread executor, by the
 * zxing-cpp reader or by the ZXing Java readers, and the results come back to the UI thread in
 * onDecoded. A stable single code is returned at once, while two or more codes (or one small QR
 * worth rechecking) freeze a still bitmap that is rescanned whole, in tiles and at tilts, and
 * overlaid with numbered markers to tap. Gallery images go through the same still pipeline, and
 * the finished and frozen flags gate every stage so late callbacks do nothing.
 */
package com.norrivex.erp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import zxingcpp.BarcodeReader;

/**
 * 扫码页：Camera2 + TextureView 预览，ZXing / zxing-cpp 解码；
 * 识别到多个码时定格画面，点数字选择；也支持从相册选图识别。
 */
public class ScannerActivity extends Activity implements TextureView.SurfaceTextureListener {

    /**
     * Keys under which returnResult stores the decoded text and the ZXing format name (or an empty
     * string) in the result Intent.
     */
    public static final String EXTRA_RESULT = "scan_result";
    public static final String EXTRA_FORMAT = "scan_format";

    private static final String PREFS_NAME = "scanner_prefs";
    /**
     * Only ever removed from preferences in onCreate, so no saved offset survives into a new
     * scanner instance.
     */
    private static final String KEY_ROTATION_OFFSET = "preview_rotation_offset_v2";
    /**
     * Request code matched in onActivityResult to recognise the gallery chooser's answer.
     */
    private static final int PICK_IMAGE_REQUEST = 4001;

    /**
     * Target for chooseDecodeSize, compared by pixel count only (1920 × 1080 = 2,073,600), not by
     * shape.
     */
    private static final Size DESIRED_DECODE_SIZE = new Size(1920, 1080);
    /**
     * Minimum gap between the starts of two live decodes. A frame that arrives sooner is drained
     * and closed rather than queued.
     */
    private static final long DECODE_INTERVAL_MS = 80L;
    /**
     * The same single text must be seen on two decodes at least this far apart before it is
     * returned. For example, first seen at t=1000 and seen again at t=1160 returns, but a repeat
     * at t=1100 keeps waiting.
     */
    private static final long AUTO_RETURN_DELAY_MS = 150L;
    private static final String HINT_DEFAULT = "对准二维码 / 条形码即可，全屏都能识别";
    private static final String HINT_MULTI = "点数字选择要扫的码（点画面重新扫）";

    private TextureView previewView;
    private FrameLayout overlay;
    private TextView hintView;
    private Button torchButton;
    private ImageView freezeView;

    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewBuilder;
    private ImageReader imageReader;
    private String cameraId;
    private Size previewSize;
    private Size decodeSize;

    private HandlerThread bgThread;
    private Handler bgHandler;
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    /**
     * True while a live decode is queued or running, so onFrameAvailable drops frames instead of
     * piling work onto the executor. cancelPendingCameraWork forces it true so no new live decode
     * starts after a result.
     */
    private final AtomicBoolean decodeBusy = new AtomicBoolean(false);

    /**
     * Fallback reader over the thirteen formats in stillHints. It is used only by decodeRegionInto
     * when the QR multi reader found nothing and verify is off.
     */
    private MultiFormatReader multiFormatReader;
    private Map<DecodeHintType, Object> stillHints;
    /**
     * QR readers share qrHints. qrReader does the first live check, and qrMultiReader collects
     * several QR codes from live frames and still images.
     */
    private QRCodeMultiReader qrMultiReader;
    private QRCodeReader qrReader;
    /**
     * Linear-only reader for live frames in which no QR was found. Its format list is fixed at
     * construction from oneDHints.
     */
    private MultiFormatOneDReader oneDReader;
    private Map<DecodeHintType, Object> qrHints;
    private Map<DecodeHintType, Object> oneDHints;

    private boolean torchOn = false;
    private boolean finished = false;

    /**
     * Quarter turns between sensor and display, from computeRotationTimes. It drives both the
     * preview transform and the software rotation of decode frames.
     */
    private int rotationTimes = 0;
    /**
     * Extra quarter turns added to the preview transform only. Taps on the hint cycle it through
     * 0..3, and decode paths never read it.
     */
    private int rotationOffset = 0;
    /**
     * Recorded by configureTransform only so showDebugInfo can display them.
     */
    private float previewScale = 1f;
    private boolean previewSwapped = false;

    /**
     * Volatile because the UI thread sets it while the background thread reads it in
     * onFrameAvailable and refocusRunnable. While true, live frames are ignored and a still shot
     * is on screen or being captured.
     */
    private volatile boolean frozen = false;
    /**
     * Time of the last failed or black still capture. enterMultiCapture refuses to freeze again
     * for 1000 ms after it, so a dead preview cannot loop freezes.
     */
    private long lastCaptureFailAt = 0L;
    /**
     * Set for gallery images so that a lone result is still shown as a tappable marker, not
     * returned immediately.
     */
    private boolean manualPick = false;

    /**
     * One decoded code plus where it was found. The marker box in still-bitmap pixels is (point +
     * offset) × scale, where the offset is the tile origin and the scale undoes any down- or
     * up-scaling before decoding.
     */
    private static final class ShotItem {
        final Result result;
        final int offsetX;
        final int offsetY;
        final float scale;

        ShotItem(Result result, int offsetX, int offsetY, float scale) {
            this.result = result;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.scale = scale;
        }
    }

    /**
     * A batch of results with an extra scale that resultPixelBounds applies to raw points. Every
     * caller passes 1f.
     */
    private static final class ShotDecode {
        final List<ShotItem> results;
        final float scale;

        ShotDecode(List<ShotItem> results, float scale) {
            this.results = results;
            this.scale = scale;
        }
    }

    /**
     * Still image the activity owns while frozen. releaseFreezeBitmap recycles it, so nothing else
     * may keep drawing it after unfreeze.
     */
    private Bitmap freezeBitmap;
    /**
     * Fit scale and centring offsets from showFrozenShot that map still-bitmap pixels to overlay
     * pixels. showMarkersOnShot relies on them, so showFrozenShot must run first.
     */
    private float freezeDispScale = 1f;
    private float freezeDispOffX = 0f;
    private float freezeDispOffY = 0f;

    /**
     * Marker views currently on the overlay, keyed by code text. They are removed from the overlay
     * and cleared together.
     */
    private final Map<String, TextView> markerMap = new LinkedHashMap<>();

    /**
     * Reused work buffers. frameBuf holds the live luminance copy, rotBuf is the second half of
     * the ping-pong used when rotating it, and rgbBuf holds ARGB pixels for regions up to
     * 3,000,000 pixels.
     */
    private byte[] frameBuf;
    private int[] rgbBuf;
    private byte[] rotBuf;
    /**
     * Uptime at which the last live decode was started. It is reset to 0 on unfreeze so the next
     * frame decodes at once.
     */
    private long lastDecodeAt = 0L;

    /**
     * Text and first-seen time of the current single-code candidate, used for the
     * AUTO_RETURN_DELAY_MS stability check.
     */
    private String lastSingleText = null;
    private long lastSingleSince = 0L;
    /**
     * Last single live result and when it was seen. applyShotResults falls back to it if a freeze
     * finds nothing within 2000 ms of it.
     */
    private String lastLiveText = null;
    private String lastLiveFormat = "";
    private long lastLiveAt = 0L;
    /**
     * Number of codes the live decode saw when the freeze began. The still decoders keep searching
     * until they reach it, and never aim for fewer than two.
     */
    private int multiExpected = 0;
    /**
     * Set by noteSingleQrSize on the decode thread and read on the UI thread in onDecoded, so it
     * is volatile.
     */
    private volatile boolean lastQrSmall = false;
    /**
     * Single result held back while a small QR is rechecked on a still. returnPendingSingle
     * delivers it if the check finds fewer than two codes.
     */
    private String pendingSingleText = null;
    private String pendingSingleFormat = "";

    /**
     * Diagnostics written on the decode thread and shown by showDebugInfo on the UI thread.
     */
    private volatile long lastDecodeCostMs = 0L;
    private volatile int lastResultCount = 0;
    private volatile String lastFormat = "-";
    private volatile String lastText = "-";
    /**
     * Per-angle hit counts written as "angle:count" by decodeAtAngles and quoted in the gallery
     * failure toast.
     */
    private final StringBuilder angleLog = new StringBuilder();

    /**
     * Result of one live decode. An empty list means nothing was found or the decode threw.
     */
    private static final class DecodeResult {
        final List<ShotItem> items;

        DecodeResult(List<ShotItem> items) {
            this.items = items;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.BLACK);

        // Runtime permission only exists from API 23. Without the camera permission the screen
        // closes before any view or camera object is built, so later lifecycle methods must
        // tolerate null fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "未授予摄像头权限，无法扫码", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        buildUi();
        cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);

        // Readers are built before any camera callback can deliver frames. initNativeReader sets
        // nativeReady, which chooses the live decode path in onFrameAvailable.
        multiFormatReader = createReader();
        qrMultiReader = new QRCodeMultiReader();
        initNativeReader();

        // Fixed starting offset added to rotationTimes by configureTransform. The stored
        // preference is dropped so every launch starts from this value, and taps on the hint
        // change it only for this instance.
        rotationOffset = 3;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit().remove(KEY_ROTATION_OFFSET).apply();

        // The handler thread must exist before the camera opens, because the ImageReader listener,
        // the camera callbacks and the capture callbacks all run on bgHandler. The refocus loop
        // first runs 2500 ms later and then reschedules itself.
        startBackgroundThread();
        if (bgHandler != null) {
            bgHandler.postDelayed(refocusRunnable, 2500);
        }
    }

    /**
     * Stacks the views in one FrameLayout in this order: preview, frozen still, hint, buttons, and
     * last the marker overlay so markers draw above everything. The preview consumes every touch
     * and asks for a focus sweep on each finger lift.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        previewView = new TextureView(this);
        previewView.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP && bgHandler != null) {
                bgHandler.post(this::triggerAutoFocus);
            }
            return true;
        });
        root.addView(previewView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        freezeView = new ImageView(this);
        freezeView.setScaleType(ImageView.ScaleType.MATRIX);
        freezeView.setVisibility(View.GONE);
        // Tapping the still (while frozen) discards it and resumes live scanning.
        freezeView.setOnClickListener(v -> unfreeze());
        root.addView(freezeView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout hintWrap = new LinearLayout(this);
        hintWrap.setOrientation(LinearLayout.VERTICAL);
        hintWrap.setGravity(Gravity.CENTER);
        hintView = new TextView(this);
        hintView.setText(HINT_DEFAULT);
        hintView.setTextColor(Color.WHITE);
        hintView.setTextSize(15f);
        hintView.setGravity(Gravity.CENTER);
        TextView tipView = new TextView(this);
        tipView.setText("画面是横躺的就点这里转正（每次转 90°）");
        tipView.setTextColor(0xCCFFFFFF);
        tipView.setTextSize(11f);
        tipView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tipLp.topMargin = dp(4);
        hintWrap.addView(hintView);
        hintWrap.addView(tipView, tipLp);
        hintWrap.setClickable(true);
        // Long press opens the diagnostics dialog, and a short tap rotates the preview by a
        // quarter turn.
        hintWrap.setOnLongClickListener(v -> {
            showDebugInfo();
            return true;
        });

        hintWrap.setOnClickListener(v -> {
            rotationOffset = (rotationOffset + 1) % 4;
            // Only the preview matrix changes. Decoding keeps using rotationTimes, so recognition
            // is the same whatever this offset is.
            configureTransform(previewView.getWidth(), previewView.getHeight());
            Toast.makeText(this, "画面转 90°（仅本次，不保存）", Toast.LENGTH_SHORT).show();
        });
        FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dp(24);
        root.addView(hintWrap, hintLp);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        Button cancel = new Button(this);
        cancel.setText("取 消");
        cancel.setTextSize(15f);
        cancel.setAllCaps(false);
        cancel.setOnClickListener(v -> finish());
        torchButton = new Button(this);
        torchButton.setText("开灯");
        torchButton.setTextSize(15f);
        torchButton.setAllCaps(false);
        torchButton.setOnClickListener(v -> toggleTorch());
        Button pick = new Button(this);
        pick.setText("相 册");
        pick.setTextSize(15f);
        pick.setAllCaps(false);
        pick.setOnClickListener(v -> pickFromGallery());
        // Zero width with weight 1 makes the three buttons share the row equally.
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(
                0, dp(48), 1);
        bLp.leftMargin = dp(6);
        bLp.rightMargin = dp(6);
        btnRow.addView(torchButton, bLp);
        btnRow.addView(pick, bLp);
        btnRow.addView(cancel, bLp);
        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        btnLp.gravity = Gravity.BOTTOM;
        btnLp.bottomMargin = dp(60);
        root.addView(btnRow, btnLp);

        overlay = new FrameLayout(this);
        // Children are not clipped so markers near the edges stay fully drawn.
        overlay.setClipChildren(false);
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);
    }

    /**
     * Some of these values are written on the decode thread, so the dialog shows whatever the
     * latest decode left.
     */
    private void showDebugInfo() {
        String info = "预览尺寸：" + (previewSize == null ? "-"
                        : previewSize.getWidth() + " x " + previewSize.getHeight())
                + "\n解码尺寸：" + (decodeSize == null ? "-"
                        : decodeSize.getWidth() + " x " + decodeSize.getHeight())
                + "\n旋转次数：" + rotationTimes + "   方向偏移：" + rotationOffset
                + "\n预览缩放：" + String.format("%.3f", previewScale)
                + "   宽高对调：" + previewSwapped
                + "\n单次解码耗时：" + lastDecodeCostMs + " ms   识别到："
                + lastResultCount + " 个"
                + "\n格式：" + lastFormat
                + "\n内容：" + lastText;
        new AlertDialog.Builder(this)
                .setTitle("扫码诊断信息")
                .setMessage(info)
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Builds three hint sets and the readers that use them, and returns the multi-format reader.
     * stillHints enables TRY_HARDER over thirteen 1D and 2D formats, qrHints adds TRY_HARDER for
     * QR only, and oneDHints limits the linear reader to the nine 1D formats.
     */
    private MultiFormatReader createReader() {
        stillHints = new EnumMap<>(DecodeHintType.class);
        stillHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        stillHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        stillHints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC,
                BarcodeFormat.PDF_417, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.ITF,
                BarcodeFormat.CODABAR));
        MultiFormatReader r = new MultiFormatReader();
        r.setHints(stillHints);

        qrHints = new EnumMap<>(DecodeHintType.class);
        qrHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        qrHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        qrReader = new QRCodeReader();

        oneDHints = new EnumMap<>(DecodeHintType.class);
        oneDHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        oneDHints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
        oneDReader = new MultiFormatOneDReader(oneDHints);
        return r;
    }

    /**
     * Starts the looper thread that hosts camera callbacks, frame throttling and refocusing.
     */
    private void startBackgroundThread() {
        bgThread = new HandlerThread("scanner-bg");
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());
    }

    /**
     * quitSafely lets messages that are already due finish, then join waits for the thread to end.
     * Nulling the handler makes later posts skip through their null checks.
     */
    private void stopBackgroundThread() {
        if (bgThread == null) return;
        bgThread.quitSafely();
        try {
            bgThread.join();
        } catch (InterruptedException ignored) {
        }
        bgThread = null;
        bgHandler = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        configureTransform(w, h);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (previewView != null) {
            // Posted so the view has its new size first. The display rotation may have changed, so
            // rotationTimes is recomputed before the transform is rebuilt, and any error is
            // swallowed.
            previewView.post(() -> {
                try {
                    if (cameraCharacteristics != null) {
                        rotationTimes = computeRotationTimes(cameraCharacteristics);
                    }
                    configureTransform(previewView.getWidth(), previewView.getHeight());
                } catch (Throwable ignored) {
                }
            });
        }
    }

    /**
     * The order matters. The decode size is chosen before the preview size because the preview is
     * matched to its aspect, and the texture buffer is sized before the Surface is created. The
     * camera is opened last, with stateCallback.onOpened continuing into createCaptureSession, and
     * any exception shows a toast and closes the screen.
     */
    private void openCamera() {
        try {
            cameraId = findBackCamera();
            if (cameraId == null) {
                Toast.makeText(this, "未找到可用摄像头", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            CameraCharacteristics chars = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = chars.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                finish();
                return;
            }
            // Kept in a field so onConfigurationChanged can recompute rotationTimes without
            // querying the camera again.
            this.cameraCharacteristics = chars;
            rotationTimes = computeRotationTimes(chars);

            decodeSize = chooseDecodeSize(map);
            if (decodeSize == null) {
                Toast.makeText(this, "当前设备不支持扫码所需格式", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            previewSize = choosePreviewSize(map, previewView.getWidth(), previewView.getHeight(), decodeSize);
            previewView.getSurfaceTexture().setDefaultBufferSize(
                    previewSize.getWidth(), previewSize.getHeight());
            configureTransform(previewView.getWidth(), previewView.getHeight());

            // Two buffers let acquireLatestImage hand over the newest frame while an older one is
            // discarded. Every acquired Image must be closed, or the reader stops delivering
            // frames.
            imageReader = ImageReader.newInstance(
                    decodeSize.getWidth(), decodeSize.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(this::onFrameAvailable, bgHandler);

            cameraManager.openCamera(cameraId, stateCallback, bgHandler);
        } catch (Exception e) {
            Toast.makeText(this, "打开摄像头失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Returns the first back-facing camera, otherwise the first camera of any kind, and null only
     * when the device lists none.
     */
    private String findBackCamera() throws Exception {
        for (String id : cameraManager.getCameraIdList()) {
            CameraCharacteristics ch = cameraManager.getCameraCharacteristics(id);
            Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        String[] list = cameraManager.getCameraIdList();
        return list.length > 0 ? list[0] : null;
    }

    /**
     * Target area for the preview: 1920 × 1080 = 2,073,600 pixels.
     */
    private static final Size DESIRED_PREVIEW_SIZE = new Size(1920, 1080);

    /**
     * Picks, among the SurfaceTexture sizes whose aspect is within 0.02 of the decode size, the
     * one whose area is closest to the target. If none matches, it picks the size with the
     * smallest |Δwidth| + |Δheight| from 1920 × 1080; for example, 1280 × 720 scores 640 + 360 =
     * 1000. With no sizes at all it reuses the decode size.
     */
    private Size choosePreviewSize(StreamConfigurationMap map, int viewW, int viewH, Size decodeSize) {
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) return decodeSize;
        float decAspect = (float) decodeSize.getWidth() / decodeSize.getHeight();
        Size best = null;
        int bestScore = Integer.MAX_VALUE;
        int target = DESIRED_PREVIEW_SIZE.getWidth() * DESIRED_PREVIEW_SIZE.getHeight();
        for (Size s : sizes) {
            float aspect = (float) s.getWidth() / s.getHeight();
            // Aspect tolerance example: 1280 × 720 (1.778) passes against a 1920 × 1080 decode
            // size (1.778), while 1440 × 1080 (1.333) is skipped.
            if (Math.abs(aspect - decAspect) > 0.02f) continue;
            int score = Math.abs(s.getWidth() * s.getHeight() - target);
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        if (best != null) return best;
        Size fallback = sizes[0];
        int fbScore = Math.abs(fallback.getWidth() - DESIRED_PREVIEW_SIZE.getWidth())
                + Math.abs(fallback.getHeight() - DESIRED_PREVIEW_SIZE.getHeight());
        for (Size s : sizes) {
            int score = Math.abs(s.getWidth() - DESIRED_PREVIEW_SIZE.getWidth())
                    + Math.abs(s.getHeight() - DESIRED_PREVIEW_SIZE.getHeight());
            if (score < fbScore) {
                fbScore = score;
                fallback = s;
            }
        }
        return fallback;
    }

    /**
     * Chooses the YUV size whose area is closest to 2,073,600, but any portrait size (height >
     * width) wins over landscape ones even if it is farther in area. With a portrait decode size,
     * every decode path skips its software rotation. Returns null when the camera offers no YUV
     * output.
     */
    private Size chooseDecodeSize(StreamConfigurationMap map) {
        Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes == null || sizes.length == 0) return null;
        int target = DESIRED_DECODE_SIZE.getWidth() * DESIRED_DECODE_SIZE.getHeight();
        Size firstBest = null;
        int firstScore = Integer.MAX_VALUE;
        Size portrait = null;
        int portraitScore = Integer.MAX_VALUE;
        for (Size s : sizes) {
            int score = Math.abs(s.getWidth() * s.getHeight() - target);
            if (score < firstScore) {
                firstScore = score;
                firstBest = s;
            }
            if (s.getHeight() > s.getWidth() && score < portraitScore) {
                portraitScore = score;
                portrait = s;
            }
        }
        return portrait != null ? portrait : firstBest;
    }

    private android.hardware.camera2.CameraCharacteristics cameraCharacteristics;

    /**
     * Rotates the preview about the view centre by (rotationTimes + rotationOffset) quarter turns,
     * then scales it up to cover the view. For example, a 1080 × 2340 view, a 1920 × 1080 buffer
     * and one quarter turn give sx = 2340/1920 ≈ 1.219 and sy = 1080/1080 = 1.0. The scale is
     * 1.219, under the 1.6 cap. Does nothing until previewSize is known.
     */
    private void configureTransform(int viewW, int viewH) {
        if (previewView == null || previewSize == null) return;
        Matrix matrix = new Matrix();
        float cx = viewW / 2f;
        float cy = viewH / 2f;
        // The double modulo keeps the result in 0..3 even if the sum were negative.
        int quarterTurns = ((rotationTimes + rotationOffset) % 4 + 4) % 4;
        matrix.postRotate(90f * quarterTurns, cx, cy);
        boolean swapped = quarterTurns % 2 != 0;
        int bw = previewSize.getWidth();
        int bh = previewSize.getHeight();
        float sx = swapped ? (float) viewH / bw : (float) viewW / bw;
        float sy = swapped ? (float) viewW / bh : (float) viewH / bh;
        // Taking the larger factor fills the view and crops the overflow rather than letterboxing.
        // The cap stops small buffers from being magnified more than 1.6×.
        float scale = Math.max(sx, sy);
        final float MAX_ZOOM = 1.6f;
        scale = Math.min(scale, MAX_ZOOM);
        matrix.postScale(scale, scale, cx, cy);
        previewView.setTransform(matrix);
        previewScale = scale;
        previewSwapped = swapped;
    }

    /**
     * Returns (sensorOrientation − displayDegrees + 360) mod 360 in quarter turns. For example,
     * sensor 90 on an upright display gives 1, sensor 90 at display rotation 90 gives 0, and
     * sensor 270 at rotation 90 gives 2. A missing sensor orientation is taken as 90.
     */
    private int computeRotationTimes(android.hardware.camera2.CameraCharacteristics ch) {
        Integer orientation = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
        int sensor = orientation != null ? orientation : 90;
        int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees;
        switch (displayRotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            case Surface.ROTATION_0:
            default: degrees = 0;
        }
        int delta = (sensor - degrees + 360) % 360;
        return delta / 90;
    }

    private void createCaptureSession() {
        try {
            // One request targets both the preview and the reader Surface, so every preview frame
            // is also offered to the decoder.
            Surface previewSurface = new Surface(previewView.getSurfaceTexture());
            Surface readerSurface = imageReader.getSurface();
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            surfaces.add(readerSurface);

            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(previewSurface);
            previewBuilder.addTarget(readerSurface);
            previewBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON);
            previewBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                    CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
            CameraCharacteristics chars = cameraManager.getCameraCharacteristics(cameraId);
            int[] afModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            boolean hasPicture = false;
            if (afModes != null) {
                for (int m : afModes) {
                    if (m == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                        hasPicture = true;
                        break;
                    }
                }
            }
            // Continuous-picture autofocus is set only when the camera lists it. Otherwise the
            // template's default focus mode stays, which triggerAutoFocus then sees as the mode to
            // restore.
            if (hasPicture) {
                previewBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }

            cameraDevice.createCaptureSession(surfaces,
                    new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    try {
                        // The repeating request runs until the session closes or is replaced. The
                        // immediate focus sweep helps the first frames, and any failure here
                        // closes the screen.
                        session.setRepeatingRequest(previewBuilder.build(), null, bgHandler);
                        triggerAutoFocus();
                    } catch (Exception e) {
                        finish();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // After a result, failures are ignored so the screen does not toast while it
                    // is closing.
                    if (!finished) {
                        Toast.makeText(ScannerActivity.this, "相机配置失败", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }, bgHandler);
        } catch (Exception e) {
            if (!finished) {
                Toast.makeText(this, "启动相机失败", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Runs on bgHandler for each frame. Nothing is decoded after finish or while frozen, and
     * frames are dropped while a decode is busy or less than 80 ms have passed. For example, a
     * decode started at t=1000 makes a frame at 1050 be drained, and a frame at 1085 starts a new
     * decode if the last one has completed.
     */
    private void onFrameAvailable(ImageReader reader) {
        if (finished) return;
        if (frozen) return;
        long now = SystemClock.uptimeMillis();
        if (decodeBusy.get() || now - lastDecodeAt < DECODE_INTERVAL_MS) {
            // Draining the reader keeps its two buffers from both staying full, which would stall
            // frame delivery.
            dropLatestImage(reader);
            return;
        }
        lastDecodeAt = now;
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        // Native path: the Image itself goes to the executor and is closed there after decoding.
        // The busy flag ensures at most one frame is held outside the reader at a time.
        if (nativeReady) {
            decodeBusy.set(true);
            // The rotation is read on this thread before the hand-off, so the decode uses the
            // value in force when the frame arrived.
            final int rotDeg = nativeRotationDegrees();
            try {
                decodeExecutor.execute(() -> {
                    DecodeResult result;
                    try {
                        result = decodeLiveNative(image, rotDeg);
                    } catch (Throwable ignored) {
                        result = new DecodeResult(new ArrayList<>());
                    } finally {
                        try {
                            image.close();
                        } catch (Throwable ignored) {
                        }
                    }
                    decodeBusy.set(false);
                    final DecodeResult finalResult = result;
                    runOnUiThread(() -> onDecoded(finalResult));
                });
            } catch (Throwable t) {
                try {
                    image.close();
                } catch (Throwable ignored) {
                }
                decodeBusy.set(false);
            }
            return;
        }
        // Java path: only the Y plane is copied, because the ZXing luminance source needs
        // luminance alone. The Image can then be closed in finally before the decode runs.
        try {
            if (image.getFormat() != ImageFormat.YUV_420_888) return;
            Image.Plane plane = image.getPlanes()[0];
            int width = image.getWidth();
            int height = image.getHeight();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            ByteBuffer buffer = plane.getBuffer();

            int needed = width * height;
            if (frameBuf == null || frameBuf.length < needed) {
                frameBuf = new byte[needed];
            }
            // Bulk copy only when rows are tightly packed. Otherwise each byte is fetched by
            // stride; for example, a rowStride of 1984 for a 1920-wide frame skips 64 padding
            // bytes per row.
            if (rowStride == width && pixelStride == 1 && buffer.remaining() >= needed) {
                buffer.rewind();
                buffer.get(frameBuf, 0, needed);
            } else {
                for (int y = 0; y < height; y++) {
                    int rowOffset = y * rowStride;
                    int dstOffset = y * width;
                    for (int x = 0; x < width; x++) {
                        frameBuf[dstOffset + x] = buffer.get(rowOffset + x * pixelStride);
                    }
                }
            }

            decodeBusy.set(true);
            decodeExecutor.execute(() -> {
                try {
                    DecodeResult result = decodeLiveFrame(frameBuf, width, height);
                    if (!result.items.isEmpty()) {
                        // A success postpones refocusRunnable's next focus sweep for 1500 ms.
                        lastDecodeSuccessAt = SystemClock.uptimeMillis();
                    }
                    runOnUiThread(() -> onDecoded(result));
                } catch (Throwable ignored) {
                } finally {
                    decodeBusy.set(false);
                }
            });
        } catch (Exception ignored) {
        } finally {
            image.close();
        }
    }

    /**
     * Rotation handed to zxing-cpp: rotationTimes × 90 reduced mod 360 (for example 3 gives 270),
     * or 0 when the decode size is already portrait.
     */
    private int nativeRotationDegrees() {
        int t = rotationTimes;
        if (decodeSize != null && decodeSize.getHeight() > decodeSize.getWidth()) t = 0;
        return (t % 4) * 90 % 360;
    }

    /**
     * Acquires and closes the newest pending frame, freeing a reader buffer. Errors, including a
     * closed or null reader, are swallowed.
     */
    private void dropLatestImage(ImageReader reader) {
        try {
            Image stale = reader.acquireLatestImage();
            if (stale != null) stale.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rotates the luminance frame by whole quarter turns, then tries QR before 1D. Only QR and the
     * nine linear formats in oneDHints can be found live on this path. It always returns a result,
     * which is empty when nothing was found or any step threw.
     */
    private DecodeResult decodeLiveFrame(byte[] data, int width, int height) {
        long t0 = SystemClock.uptimeMillis();
        List<ShotItem> items = new ArrayList<>(3);
        try {
            int times = 0;
            if (decodeSize != null && decodeSize.getHeight() > decodeSize.getWidth()) {
                times = 0;
            } else {
                times = rotationTimes % 4;
            }
            byte[] src = data;
            // Ping-pong between frameBuf and rotBuf, swapping width and height each turn. For
            // example, two turns of 1920 × 1080 go frameBuf → rotBuf (1080 × 1920) → frameBuf
            // (1920 × 1080).
            for (int i = 0; i < times; i++) {
                byte[] dst;
                if (src == frameBuf) {
                    if (rotBuf == null || rotBuf.length < width * height) {
                        rotBuf = new byte[width * height];
                    }
                    dst = rotBuf;
                } else {
                    dst = frameBuf;
                }
                rotateY90(src, dst, width, height);
                src = dst;
                int t = width;
                width = height;
                height = t;
            }
            PlanarYUVLuminanceSource lum = new PlanarYUVLuminanceSource(
                    src, width, height, 0, 0, width, height, false);
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(lum));
            Result qr = null;
            try {
                qr = qrReader.decode(binary, qrHints);
            } catch (Throwable ignored) {
            }
            // The multi-QR pass runs only after a single QR is confirmed, and its results are used
            // only when it finds more than one. Otherwise the single QR result stands alone.
            if (qr != null && qr.getText() != null && !qr.getText().isEmpty()) {
                Result[] multi = null;
                try {
                    multi = qrMultiReader.decodeMultiple(binary, qrHints);
                } catch (Throwable ignored) {
                }
                if (multi != null && multi.length > 1) {
                    for (Result mr : multi) {
                        addShotItem(items, mr, 0, 0, 1f);
                    }
                }
                if (items.isEmpty()) {
                    addShotItem(items, qr, 0, 0, 1f);
                }
            } else {
                Result one = null;
                try {
                    one = oneDReader.decode(binary, oneDHints);
                } catch (Throwable ignored) {
                }
                if (one != null) {
                    addShotItem(items, one, 0, 0, 1f);
                }
            }
            // Uses the rotated width and height, which match the coordinate space of the result
            // points.
            noteSingleQrSize(items, width, height);
        } catch (Throwable ignored) {
        }
        lastDecodeCostMs = SystemClock.uptimeMillis() - t0;
        lastResultCount = items.size();
        if (!items.isEmpty()) {
            Result r0 = items.get(0).result;
            lastFormat = r0.getBarcodeFormat() != null ? r0.getBarcodeFormat().name() : "-";
            String t = r0.getText();
            if (t != null) {
                // Only the first code is recorded, truncated to 24 characters plus an ellipsis.
                lastText = t.length() > 24 ? t.substring(0, 24) + "…" : t;
            }
        }
        return new DecodeResult(items);
    }

    // 将 Y 平面顺时针旋转 90°，结果宽高互换
    private static void rotateY90(byte[] src, byte[] dst, int w, int h) {
        // Source pixel (x, y) goes to row x, column h−1−y of a destination that is h wide. For
        // example, with w=4 and h=2, src (0,0) lands at dst index 0×2+1 = 1. dst must hold at
        // least w×h bytes.
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                dst[x * h + (h - 1 - y)] = src[row + x];
            }
        }
    }

    // 单个二维码在画面中占比不到一半时记为“小码”，稍后定格复查是否还有其他码
    private void noteSingleQrSize(List<ShotItem> items, int w, int h) {
        // Reset on every call so it always reflects the latest decode. If there are no usable
        // points the QR counts as small. Otherwise it is small only when the points' bounding box
        // is under half the frame in both axes; for example, a 400 × 400 box in a 1080 × 1920
        // frame is under 540 and 960, so it is small.
        lastQrSmall = false;
        if (items.size() != 1 || w <= 0 || h <= 0) return;
        Result r = items.get(0).result;
        if (r == null || r.getBarcodeFormat() != BarcodeFormat.QR_CODE) return;
        ResultPoint[] pts = r.getResultPoints();
        if (pts == null || pts.length < 2) {
            lastQrSmall = true;
            return;
        }
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (ResultPoint p : pts) {
            if (p == null) continue;
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
        }
        lastQrSmall = (maxX - minX) < w * 0.50f && (maxY - minY) < h * 0.50f;
    }

    /**
     * Volatile because the decode thread may clear it (noteNativeFailure) while the background
     * thread reads it to choose a path.
     */
    private volatile boolean nativeReady = false;
    private int nativeFailures = 0;
    private zxingcpp.BarcodeReader nativeReader;

    /**
     * Configures zxing-cpp to try harder, try rotations and downscaling, skip inverted codes,
     * return plain text, and find up to 16 symbols. Catching Throwable also covers a native
     * library that fails to load, which leaves the Java path in use.
     */
    private void initNativeReader() {
        try {
            BarcodeReader.Options opts = new BarcodeReader.Options();
            opts.setTryHarder(true);
            opts.setTryRotate(true);
            opts.setTryInvert(false);
            opts.setTryDownscale(true);
            opts.setMaxNumberOfSymbols(16);
            opts.setTextMode(BarcodeReader.TextMode.PLAIN);
            nativeReader = new BarcodeReader(opts);
            nativeReady = true;
        } catch (Throwable t) {
            nativeReader = null;
            nativeReady = false;
        }
    }

    /**
     * Minimal ImageProxy over a Camera2 Image so the zxing-cpp reader can read the camera frame
     * directly. The crop covers the whole image, and the rotation travels through ImageInfo.
     */
    private static final class YuvImageProxy implements ImageProxy {
        private final Image image;
        private final int rotation;
        private final Rect cropRect;
        private final PlaneProxy[] planes;

        YuvImageProxy(Image img, int rotationDegrees) {
            this.image = img;
            this.rotation = rotationDegrees;
            this.cropRect = new Rect(0, 0, img.getWidth(), img.getHeight());
            Image.Plane[] src = img.getPlanes();
            this.planes = new PlaneProxy[src.length];
            for (int i = 0; i < src.length; i++) {
                planes[i] = new PlaneProxyImpl(src[i]);
            }
        }

        @Override public int getFormat() { return image.getFormat(); }
        @Override public int getWidth() { return image.getWidth(); }
        @Override public int getHeight() { return image.getHeight(); }
        @Override public Image getImage() { return image; }
        @Override public void close() { image.close(); }
        @Override public PlaneProxy[] getPlanes() { return planes; }
        @Override public Rect getCropRect() { return cropRect; }
        // A null crop goes back to the whole image.
        @Override public void setCropRect(Rect rect) {
            cropRect.set(rect != null ? rect : new Rect(0, 0, getWidth(), getHeight()));
        }
        @Override public ImageInfo getImageInfo() {
            return new ImageInfo() {
                @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
                @Override public long getTimestamp() { return image.getTimestamp(); }
                @Override public int getRotationDegrees() { return rotation; }
                // A camera frame carries no EXIF data beyond the rotation given above.
                @Override public void populateExifData(ExifData.Builder exifBuilder) { }
            };
        }
    }

    /**
     * Delegates buffer, row stride and pixel stride of one Camera2 plane.
     */
    private static final class PlaneProxyImpl implements ImageProxy.PlaneProxy {
        private final Image.Plane plane;
        PlaneProxyImpl(Image.Plane plane) { this.plane = plane; }
        @Override public ByteBuffer getBuffer() { return plane.getBuffer(); }
        @Override public int getRowStride() { return plane.getRowStride(); }
        @Override public int getPixelStride() { return plane.getPixelStride(); }
    }

    /**
     * Reads all symbols from the frame and converts each non-empty one to a ZXing Result. The
     * frame size passed to the small-QR check is swapped for 90 or 270 degrees, for example 1920 ×
     * 1080 at 90 becomes 1080 × 1920, to match rotated coordinates. A throw counts toward
     * disabling the native reader.
     */
    private DecodeResult decodeLiveNative(Image image, int rotateDeg) {
        long t0 = SystemClock.uptimeMillis();
        List<ShotItem> items = new ArrayList<>(3);
        try {
            if (image.getFormat() != ImageFormat.YUV_420_888) return new DecodeResult(items);
            ImageProxy proxy = new YuvImageProxy(image, rotateDeg);
            List<zxingcpp.BarcodeReader.Result> nativeResults = nativeReader.read(proxy);
            if (nativeResults != null) {
                for (zxingcpp.BarcodeReader.Result nr : nativeResults) {
                    if (nr == null) continue;
                    String t = nr.getText();
                    if (t == null || t.isEmpty()) continue;
                    addShotItem(items, toZxingResult(nr), 0, 0, 1f);
                }
            }
            int fw = (rotateDeg % 180 == 0) ? image.getWidth() : image.getHeight();
            int fh = (rotateDeg % 180 == 0) ? image.getHeight() : image.getWidth();
            noteSingleQrSize(items, fw, fh);
            if (!items.isEmpty()) {
                lastDecodeSuccessAt = SystemClock.uptimeMillis();
            }
        } catch (Throwable t) {
            noteNativeFailure();
        }
        lastDecodeCostMs = SystemClock.uptimeMillis() - t0;
        lastResultCount = items.size();
        if (!items.isEmpty()) {
            Result r0 = items.get(0).result;
            lastFormat = r0.getBarcodeFormat() != null ? r0.getBarcodeFormat().name() : "-";
            String t = r0.getText();
            if (t != null) {
                lastText = t.length() > 24 ? t.substring(0, 24) + "…" : t;
            }
        }
        return new DecodeResult(items);
    }

    /**
     * Reads the whole still first, then 2×2 and 3×3 overlapping tiles while fewer than the
     * expected number of codes have been found. Duplicates are dropped by text, and an absent
     * reader or bitmap yields an empty list.
     */
    private List<ShotItem> decodeBitmapNative(Bitmap bmp, int expected) {
        List<ShotItem> items = new ArrayList<>(8);
        if (nativeReader == null || bmp == null) return items;
        try {
            android.graphics.Rect fullRect = new android.graphics.Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            List<zxingcpp.BarcodeReader.Result> nativeResults = nativeReader.read(bmp, fullRect, 0);
            if (nativeResults != null) {
                for (zxingcpp.BarcodeReader.Result nr : nativeResults) {
                    if (nr == null) continue;
                    String t = nr.getText();
                    if (t == null || t.isEmpty()) continue;
                    addShotItem(items, toZxingResult(nr), 0, 0, 1f);
                }
            }
            if (items.size() < expected) {
                nativeGrid(bmp, 2, items);
            }
            if (items.size() < expected) {
                nativeGrid(bmp, 3, items);
            }
        } catch (Throwable t) {
            noteNativeFailure();
        }
        return items;
    }

    /**
     * Failures accumulate for the life of the activity and are never reset. The fifth one turns
     * the native reader off, so live frames and stills use the Java readers from then on.
     */
    private void noteNativeFailure() {
        nativeFailures++;
        if (nativeFailures >= 5) {
            nativeReady = false;
        }
    }

    /**
     * Tiles the bitmap into div×div cells (ceiling division) widened by 25 % of a cell on each
     * side and clipped to the image. For example, w=1080 and div=2 give a cell of 540, an overlap
     * of 135, tiles at x=0 (width 810) and x=405 (width 675). It skips images under 60 px or cells
     * under 50 px, and records the tile origin so points map back.
     */
    private void nativeGrid(Bitmap bmp, int div, List<ShotItem> items) {
        if (bmp == null || div < 2) return;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (w < 60 || h < 60) return;
        int cw = (w + div - 1) / div;
        int ch = (h + div - 1) / div;
        if (cw < 50 || ch < 50) return;
        final float OVERLAP = 0.25f;
        int ox = (int) (cw * OVERLAP);
        int oy = (int) (ch * OVERLAP);
        for (int r = 0; r < div; r++) {
            for (int c = 0; c < div; c++) {
                int x = Math.max(0, c * cw - ox);
                int y = Math.max(0, r * ch - oy);
                int rw = Math.min(w - x, cw + ox * 2);
                int rh = Math.min(h - y, ch + oy * 2);
                Bitmap sub = null;
                try {
                    sub = Bitmap.createBitmap(bmp, x, y, rw, rh);
                    List<zxingcpp.BarcodeReader.Result> nativeResults =
                            nativeReader.read(sub, new android.graphics.Rect(0, 0, rw, rh), 0);
                    if (nativeResults != null) {
                        for (zxingcpp.BarcodeReader.Result nr : nativeResults) {
                            if (nr == null) continue;
                            String t = nr.getText();
                            if (t == null || t.isEmpty()) continue;
                            addShotItem(items, toZxingResult(nr), x, y, 1f);
                        }
                    }
                } catch (Throwable t) {
                } finally {
                    if (sub != null && !sub.isRecycled()) {
                        try { sub.recycle(); } catch (Throwable ignored) {}
                    }
                }
            }
        }
    }

    /**
     * Copies the four corners in the order top-left, top-right, bottom-right, bottom-left. A
     * missing position yields null points, which the bounds code treats as having no box.
     */
    private static com.google.zxing.Result toZxingResult(zxingcpp.BarcodeReader.Result r) {
        zxingcpp.BarcodeReader.Position p = r.getPosition();
        com.google.zxing.ResultPoint[] rps = null;
        if (p != null) {
            rps = new com.google.zxing.ResultPoint[]{
                    toPoint(p.getTopLeft()),
                    toPoint(p.getTopRight()),
                    toPoint(p.getBottomRight()),
                    toPoint(p.getBottomLeft())
            };
        }
        return new com.google.zxing.Result(r.getText(), r.getBytes(), rps, mapFormat(r.getFormat()));
    }

    private static com.google.zxing.ResultPoint toPoint(android.graphics.Point p) {
        return p == null ? null : new com.google.zxing.ResultPoint(p.x, p.y);
    }

    /**
     * All QR variants collapse to QR_CODE, and unlisted formats map to null, which
     * isOneDimensional then treats as linear.
     */
    private static BarcodeFormat mapFormat(zxingcpp.BarcodeReader.Format f) {
        if (f == null) return null;
        switch (f) {
            case QR_CODE:
            case MICRO_QR_CODE:
            case RMQR_CODE:
                return BarcodeFormat.QR_CODE;
            case DATA_MATRIX: return BarcodeFormat.DATA_MATRIX;
            case AZTEC: return BarcodeFormat.AZTEC;
            case PDF_417: return BarcodeFormat.PDF_417;
            case CODE_128: return BarcodeFormat.CODE_128;
            case CODE_39: return BarcodeFormat.CODE_39;
            case CODE_93: return BarcodeFormat.CODE_93;
            case EAN_8: return BarcodeFormat.EAN_8;
            case EAN_13: return BarcodeFormat.EAN_13;
            case UPC_A: return BarcodeFormat.UPC_A;
            case UPC_E: return BarcodeFormat.UPC_E;
            case ITF: return BarcodeFormat.ITF;
            case CODABAR: return BarcodeFormat.CODABAR;
            default: return null;
        }
    }

    /**
     * Samples a 5×5 grid at sixths of the width and height, and counts a pixel dark when R+G+B is
     * under 12. The bitmap is "black" only when all 25 samples are dark, and a read error counts
     * as not black.
     */
    private static boolean isBasicallyBlack(Bitmap bmp) {
        try {
            int w = bmp.getWidth(), h = bmp.getHeight();
            int total = 0, dark = 0;
            for (int i = 1; i <= 5; i++) {
                for (int j = 1; j <= 5; j++) {
                    int px = bmp.getPixel(w * i / 6, h * j / 6);
                    total++;
                    if (((px >> 16) & 0xFF) + ((px >> 8) & 0xFF) + (px & 0xFF) < 12) dark++;
                }
            }
            return total > 0 && dark == total;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Written on the decode thread and read by refocusRunnable on the background thread.
     */
    private volatile long lastDecodeSuccessAt = 0L;

    /**
     * Runs every 2500 ms on the background thread and asks for a focus sweep when not frozen and
     * nothing was decoded in the last 1500 ms. Rescheduling stops once finished is set or the
     * handler is gone.
     */
    private final Runnable refocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (finished) return;
            if (!frozen && SystemClock.uptimeMillis() - lastDecodeSuccessAt > 1500) {
                triggerAutoFocus();
            }
            if (bgHandler != null) bgHandler.postDelayed(this, 2500);
        }
    };

    /**
     * Saves the repeating request's focus mode, sends one AUTO + START capture, and then puts the
     * trigger back to IDLE so later repeats do not restart the sweep. The saved mode is restored
     * only when one was set; otherwise the builder keeps AUTO for the next repeating request built
     * from it. Synchronized with toggleTorch, which edits the same builder on the UI thread.
     */
    private synchronized void triggerAutoFocus() {
        if (captureSession == null || previewBuilder == null || finished) return;
        try {
            Integer afMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureSession.capture(previewBuilder.build(), null, bgHandler);
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            if (afMode != null) {
                previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
                captureSession.setRepeatingRequest(previewBuilder.build(), null, bgHandler);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Flips the flag first, then rebuilds the repeating request with the torch on or off. On
     * failure the flag flips back so it matches the camera, and the label changes only after
     * success.
     */
    private synchronized void toggleTorch() {
        if (captureSession == null || previewBuilder == null) return;
        torchOn = !torchOn;
        try {
            previewBuilder.set(CaptureRequest.FLASH_MODE,
                    torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            captureSession.setRepeatingRequest(previewBuilder.build(), null, bgHandler);
            torchButton.setText(torchOn ? "关灯" : "开灯");
        } catch (Exception e) {
            torchOn = !torchOn;
        }
    }

    /**
     * Clears all freeze state, markers and the still, and resets the stability trackers so an old
     * candidate cannot return instantly. Zeroing lastDecodeAt lets the next frame decode at once,
     * and a stale frame is drained on the background thread.
     */
    private void unfreeze() {
        if (!frozen) return;
        frozen = false;
        manualPick = false;
        lastSingleText = null;
        lastSingleSince = 0L;
        lastLiveText = null;
        lastLiveAt = 0L;
        for (TextView tv : markerMap.values()) {
            if (overlay != null) overlay.removeView(tv);
        }
        markerMap.clear();
        if (freezeView != null) {
            freezeView.setImageBitmap(null);
            freezeView.setVisibility(View.GONE);
        }
        releaseFreezeBitmap();
        if (hintView != null) hintView.setText(HINT_DEFAULT);
        lastDecodeAt = 0L;
        if (bgHandler != null) bgHandler.post(() -> dropLatestImage(imageReader));
    }

    /**
     * Recycles the still if it is still live, so any view still showing it must be cleared first,
     * as unfreeze does.
     */
    private void releaseFreezeBitmap() {
        if (freezeBitmap != null && !freezeBitmap.isRecycled()) {
            freezeBitmap.recycle();
        }
        freezeBitmap = null;
    }

    /**
     * A new generator per beep, released 600 ms later on the main looper, after the 180 ms tone has
     * ended; the background thread may quit before then, dropping what is posted to it.
     */
    private void playBeep() {
        try {
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90);
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 180);
            new Handler(getMainLooper()).postDelayed(tg::release, 600);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on the UI thread. Two or more codes freeze the frame for picking. A single text must
     * repeat on a later decode at least AUTO_RETURN_DELAY_MS after it was first seen, and a small
     * lone QR is first rechecked on a still. An empty result resets the stability tracking.
     */
    private void onDecoded(DecodeResult result) {
        if (finished || frozen) return;
        long now = SystemClock.uptimeMillis();

        if (result.items.size() >= 2) {
            multiExpected = result.items.size();
            lastSingleText = null;
            lastSingleSince = 0L;
            enterMultiCapture();
            return;
        }

        ShotItem hit = result.items.isEmpty() ? null : result.items.get(0);
        if (hit == null) {
            lastSingleText = null;
            lastSingleSince = 0L;
            return;
        }
        Result r = hit.result;
        String t = r.getText();
        if (t == null || t.isEmpty()) {
            lastSingleText = null;
            lastSingleSince = 0L;
            return;
        }
        lastLiveText = t;
        lastLiveFormat = r.getBarcodeFormat() != null ? r.getBarcodeFormat().name() : "";
        lastLiveAt = now;
        if (!t.equals(lastSingleText)) {
            lastSingleText = t;
            lastSingleSince = now;
            return;
        }
        if (now - lastSingleSince < AUTO_RETURN_DELAY_MS) return;
        // A small QR may have neighbours the live frame missed. Its text is held back and a still
        // is checked silently, and returnPendingSingle delivers it if no second code turns up.
        if (BarcodeFormat.QR_CODE.name().equals(lastLiveFormat) && lastQrSmall) {
            pendingSingleText = t;
            pendingSingleFormat = lastLiveFormat;
            multiExpected = 1;
            enterMultiCapture(true);
            return;
        }
        returnResult(t, lastLiveFormat);
    }

    private void enterMultiCapture() {
        enterMultiCapture(false);
    }

    /**
     * Freezes and captures a still, first from the TextureView and then from the reader. A missing
     * or all-black capture unfreezes and starts a 1000 ms cooldown. In verify mode, the still is
     * shown only once a second code is found; otherwise the pending single is returned.
     */
    private void enterMultiCapture(boolean singleVerify) {
        if (frozen || finished) return;
        if (SystemClock.uptimeMillis() - lastCaptureFailAt < 1000) {
            if (singleVerify) returnPendingSingle();
            return;
        }
        manualPick = false;
        frozen = true;

        Bitmap capture = null;
        try {
            if (previewView != null && previewView.isAvailable()) {
                capture = previewView.getBitmap();
            }
        } catch (Throwable ignored) {
            capture = null;
        }
        if (capture == null) {
            try {
                capture = grabFrameBitmap();
            } catch (Throwable ignored) {
                capture = null;
            }
        }
        if (capture == null || isBasicallyBlack(capture)) {
            if (capture != null && !capture.isRecycled()) capture.recycle();
            frozen = false;
            lastCaptureFailAt = SystemClock.uptimeMillis();
            if (singleVerify) {
                returnPendingSingle();
            }
            return;
        }

        if (!singleVerify) showFrozenShot(capture);

        final Bitmap source = capture;
        // Always aims for at least two codes, including in verify mode where multiExpected is 1.
        final int wanted = Math.max(2, multiExpected);
        decodeExecutor.execute(() -> {
            // The native path runs whole-image plus tile passes in one call and posts the result
            // at once. Verify mode shows the still only when it holds two or more codes.
            if (nativeReady) {
                List<ShotItem> nativeResults = decodeBitmapNative(source, wanted);
                if (singleVerify && nativeResults.size() < 2) {
                    runOnUiThread(this::returnPendingSingle);
                    return;
                }
                if (singleVerify) {
                    runOnUiThread(() -> {
                        if (finished || !frozen) return;
                        showFrozenShot(source);
                    });
                }
                runOnUiThread(() -> applyShotResults(new ShotDecode(nativeResults, 1f), source));
                return;
            }
            List<ShotItem> found = new ArrayList<>(8);
            Bitmap decodeTarget = source;
            float mapScale = 1f;
            Bitmap scaled = null;
            try {
                int w = source.getWidth(), h = source.getHeight();
                // Downscales so the longest side is at most 1600 for the whole-image pass. For
                // example, 2160 × 3840 gives s = 2.4 and 900 × 1600, and mapScale = 2160/900 = 2.4
                // scales points back to source pixels.
                final int CAP = 1600;
                int maxSide = Math.max(w, h);
                if (maxSide > CAP) {
                    float s = (float) maxSide / CAP;
                    int sw = Math.max(1, Math.round(w / s));
                    int sh = Math.max(1, Math.round(h / s));
                    try {
                        scaled = Bitmap.createScaledBitmap(source, sw, sh, true);
                        if (scaled != source) {
                            decodeTarget = scaled;
                            mapScale = (float) w / sw;
                        }
                    } catch (Throwable ignored) {
                        scaled = null;
                    }
                }

                // Verify mode limits the pass to the QR multi reader, skipping the multi-format
                // fallback.
                decodeRegionInto(decodeTarget, 0, 0,
                        decodeTarget.getWidth(), decodeTarget.getHeight(), found, mapScale, singleVerify);

                if (singleVerify) {
                    if (found.size() < 2) {
                        gridScanInto(source, 2, found, 1f, true);
                    }
                    if (found.size() < 2) {
                        runOnUiThread(this::returnPendingSingle);
                        return;
                    }
                    runOnUiThread(() -> {
                        if (finished || !frozen) return;
                        showFrozenShot(source);
                    });
                } else {
                    // Intermediate results are posted so markers appear while the slower tile
                    // passes continue.
                    postShotProgress(found);
                }

                if (!singleVerify) {
                    gridScanInto(source, 2, found, 1f, false);
                    postShotProgress(found);
                }
                gridScanInto(source, 3, found, 1f, singleVerify);
                postShotProgress(found);

                // Tilted passes run only while fewer than the wanted number of codes have been
                // found. They use the downscaled copy when there is one.
                if (found.size() < wanted) {
                    decodeAtAngles(decodeTarget, found, false, false, mapScale, singleVerify);
                }
            } catch (Throwable ignored) {
            } finally {
                // Only the scaled copy is recycled here. source now belongs to the freeze display.
                if (scaled != null && scaled != source && !scaled.isRecycled()) {
                    try { scaled.recycle(); } catch (Throwable ignored) {}
                }
            }
            runOnUiThread(() -> applyShotResults(new ShotDecode(found, 1f), source));
        });
    }

    /**
     * With a held-back text the result is returned. Without one, the freeze flags are cleared so
     * live scanning resumes.
     */
    private void returnPendingSingle() {
        if (finished) return;
        String text = pendingSingleText;
        String format = pendingSingleFormat;
        pendingSingleText = null;
        if (text == null) {
            frozen = false;
            lastSingleText = null;
            lastSingleSince = 0L;
            return;
        }
        returnResult(text, format == null ? "" : format);
    }

    /**
     * Copies the list because the decode thread keeps adding to it. Markers are drawn only for two
     * or more codes, and not after the freeze ended.
     */
    private void postShotProgress(List<ShotItem> found) {
        if (found.size() < 2) return;
        final List<ShotItem> snapshot = new ArrayList<>(found);
        runOnUiThread(() -> {
            if (finished || !frozen) return;
            showMarkersOnShot(new ShotDecode(snapshot, 1f), freezeBitmap);
            if (hintView != null) hintView.setText("识别到 " + snapshot.size() + " 个码（继续识别中…）");
        });
    }

    /**
     * Builds an NV21 array (Y, then interleaved V and U) from the newest reader frame,
     * JPEG-encodes it at quality 92, decodes it to a Bitmap and rotates it by rotationTimes unless
     * the decode size is portrait. For 1920 × 1080 the array holds 2,073,600 + 2 × 518,400 =
     * 3,110,400 bytes. Returns null when no frame is ready or anything fails, and always closes
     * the image.
     */
    @SuppressWarnings("deprecation")
    private Bitmap grabFrameBitmap() {
        ImageReader reader = imageReader;
        if (reader == null) return null;
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null) return null;
            int width = image.getWidth();
            int height = image.getHeight();
            int ySize = width * height;
            Image.Plane[] planes = image.getPlanes();
            byte[] nv21 = new byte[ySize + (ySize / 4) * 2];

            ByteBuffer yBuf = planes[0].getBuffer();
            int yRow = planes[0].getRowStride();
            int yPix = planes[0].getPixelStride();
            if (yRow == width && yPix == 1) {
                yBuf.get(nv21, 0, Math.min(ySize, yBuf.remaining()));
            } else {
                int x = 0, y, i;
                for (y = 0; y < height; y++) {
                    int off = y * yRow;
                    for (i = 0; i < width; i++) nv21[x++] = yBuf.get(off + i * yPix);
                }
            }

            ByteBuffer uBuf = planes[1].getBuffer();
            ByteBuffer vBuf = planes[2].getBuffer();
            int uRow = planes[1].getRowStride(), uPix = planes[1].getPixelStride();
            int vRow = planes[2].getRowStride(), vPix = planes[2].getPixelStride();
            int chromaW = width / 2, chromaH = height / 2;
            int pos = ySize;
            for (int row = 0; row < chromaH; row++) {
                int uo = row * uRow, vo = row * vRow;
                for (int col = 0; col < chromaW; col++) {
                    nv21[pos++] = vBuf.get(vo + col * vPix);
                    nv21[pos++] = uBuf.get(uo + col * uPix);
                }
            }

            YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            yuv.compressToJpeg(new Rect(0, 0, width, height), 92, out);
            byte[] jpg = out.toByteArray();
            Bitmap bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
            if (bmp == null) return null;

            int times = 0;
            if (decodeSize != null && decodeSize.getHeight() > decodeSize.getWidth()) {
                times = 0;
            } else {
                times = rotationTimes % 4;
            }
            if (times != 0) {
                Matrix m = new Matrix();
                m.postRotate(90f * times);
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                bmp.recycle();
                bmp = rotated;
            }
            return bmp;
        } catch (Throwable t) {
            return null;
        } finally {
            if (image != null) {
                try { image.close(); } catch (Throwable ignored) {}
            }
        }
    }

    private void decodeRegionInto(Bitmap bitmap, int ox, int oy,
            int rw, int rh, List<ShotItem> results, float scale) {
        decodeRegionInto(bitmap, ox, oy, rw, rh, results, scale, false);
    }

    /**
     * Decodes one rectangle of the bitmap and adds results with the rectangle's origin and scale.
     * Regions under 60 px per side are skipped. The shared rgbBuf is reused for up to 3,000,000
     * pixels (1600 × 1600 = 2,560,000 reuses it, 2400 × 1800 = 4,320,000 allocates), and every
     * caller runs on the single decode executor.
     */
    private void decodeRegionInto(Bitmap bitmap, int ox, int oy,
            int rw, int rh, List<ShotItem> results, float scale, boolean verify) {
        if (rw < 60 || rh < 60) return;
        try {
            int n = rw * rh;
            int[] pixels;
            if (n <= 3_000_000) {
                if (rgbBuf == null || rgbBuf.length < n) {
                    rgbBuf = new int[n];
                }
                pixels = rgbBuf;
            } else {
                pixels = new int[n];
            }
            bitmap.getPixels(pixels, 0, rw, ox, oy, rw, rh);
            RGBLuminanceSource lum = new RGBLuminanceSource(rw, rh, pixels);
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(lum));
            int before = results.size();
            try {
                Result[] multi = qrMultiReader.decodeMultiple(binary, qrHints);
                if (multi != null) {
                    for (Result r : multi) {
                        if (r != null && r.getText() != null && !r.getText().isEmpty()) {
                            addShotItem(results, r, ox, oy, scale);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            // The multi-format fallback runs only when verify is off and the QR pass added nothing
            // new.
            if (verify || results.size() != before) return;

            Result single = null;
            try {
                single = multiFormatReader.decode(binary, stillHints);
            } catch (Throwable ignored) {
            }
            if (single != null) {
                addShotItem(results, single, ox, oy, scale);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The rotated copy grows to the bounding box of the turned image. An angle of 0 returns the
     * same object, which callers check before recycling.
     */
    private Bitmap rotateBitmap(Bitmap src, float degrees) {
        if (src == null || degrees == 0f) return src;
        android.graphics.Matrix mtx = new android.graphics.Matrix();
        mtx.postRotate(degrees);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mtx, true);
    }

    /**
     * Decodes small tilts of the bitmap, either 0 and ±10/±20 degrees or, in wide mode, 0 to ±45
     * in steps of 5. Hits from tilted copies are rotated back into source coordinates, and
     * duplicates by text are dropped. With stopAtTwo it stops before the next angle once two codes
     * are held.
     */
    private void decodeAtAngles(Bitmap source, List<ShotItem> into,
            boolean stopAtTwo, boolean wide, float scale, boolean verify) {
        angleLog.setLength(0);
        if (source == null) return;
        int w = source.getWidth(), h = source.getHeight();
        if (w < 60 || h < 60) return;

        float[] angles;
        if (wide) {
            angles = new float[]{0f, 5f, -5f, 10f, -10f, 15f, -15f, 20f, -20f,
                    25f, -25f, 30f, -30f, 35f, -35f, 40f, -40f, 45f, -45f};
        } else {
            angles = new float[]{0f, 10f, -10f, 20f, -20f};
        }
        for (float a : angles) {
            if (stopAtTwo && into.size() >= 2) return;
            Bitmap rot = a == 0f ? source : null;
            boolean ownsRot = false;
            try {
                if (a != 0f) {
                    rot = rotateBitmap(source, a);
                    ownsRot = rot != source;
                }
                List<ShotItem> angResults = new ArrayList<>(2);
                decodeRegionInto(rot, 0, 0, rot.getWidth(), rot.getHeight(),
                        angResults, scale, verify);
                angleLog.append((int) a).append(':').append(angResults.size()).append(' ');
                if (angResults.isEmpty()) continue;
                if (a == 0f) {
                    for (ShotItem ar : angResults) {
                        addShotItemSame(into, ar);
                    }
                } else {
                    int rw = rot.getWidth(), rh = rot.getHeight();
                    double ang = Math.toRadians(-a);
                    // Half the growth of the rotated canvas, so both centres line up. For example,
                    // a 1000 × 1000 image turned 10° becomes about 1158 × 1158, which gives an
                    // offset of about 79.
                    double oxs = (rw - w) / 2.0, oys = (rh - h) / 2.0;
                    for (ShotItem ar : angResults) {
                        addShotItemSame(into, mapBackToSource(ar, ang, oxs, oys, w, h));
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                if (ownsRot && rot != null && rot != source && !rot.isRecycled()) {
                    try { rot.recycle(); } catch (Throwable ignored) {}
                }
            }
        }
    }

    // 把旋转后图像上的定位点反向旋转，映射回原图坐标
    private ShotItem mapBackToSource(ShotItem ar, double ang, double oxs, double oys, int w, int h) {
        // Each point is made relative to the rotated image's centre, turned by −a and re-anchored
        // at the source centre. Its tile offset is dropped (0, 0), so this suits whole-image
        // passes only. A result with no points keeps its text but has no box.
        Result rr = ar.result;
        com.google.zxing.ResultPoint[] pts = rr.getResultPoints();
        if (pts == null || pts.length == 0) {
            return new ShotItem(rr, 0, 0, ar.scale);
        }
        com.google.zxing.ResultPoint[] mapped = new com.google.zxing.ResultPoint[pts.length];
        final double cx = w / 2.0, cy = h / 2.0;
        for (int i = 0; i < pts.length; i++) {
            com.google.zxing.ResultPoint pr = pts[i];
            if (pr == null) {
                mapped[i] = null;
                continue;
            }
            double dx = pr.getX() - (oxs + cx);
            double dy = pr.getY() - (oys + cy);
            double mx = dx * Math.cos(ang) - dy * Math.sin(ang) + cx;
            double my = dx * Math.sin(ang) + dy * Math.cos(ang) + cy;
            mapped[i] = new com.google.zxing.ResultPoint((float) mx, (float) my);
        }
        Result m = new Result(rr.getText(), rr.getRawBytes(), mapped, rr.getBarcodeFormat());
        return new ShotItem(m, 0, 0, ar.scale);
    }

    /**
     * Adds the item only if its text is non-empty and not already present, so the first location
     * found for a code wins.
     */
    private void addShotItemSame(List<ShotItem> results, ShotItem item) {
        if (item == null || item.result == null) return;
        String t = item.result.getText();
        if (t == null || t.isEmpty()) return;
        for (ShotItem r : results) {
            if (t.equals(r.result.getText())) return;
        }
        results.add(item);
    }

    private void gridScanInto(Bitmap bitmap, int divisions, List<ShotItem> results, float scale) {
        gridScanInto(bitmap, divisions, results, scale, false);
    }

    /**
     * Same overlapping tiling as nativeGrid, but decoded with the Java readers. It stops once 40
     * codes are held.
     */
    private void gridScanInto(Bitmap bitmap, int divisions, List<ShotItem> results, float scale, boolean verify) {
        if (bitmap == null || divisions < 2) return;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (w < 60 || h < 60) return;
        int cw = (w + divisions - 1) / divisions;
        int ch = (h + divisions - 1) / divisions;
        if (cw < 50 || ch < 50) return;
        final float OVERLAP = 0.25f;
        int ox = (int) (cw * OVERLAP);
        int oy = (int) (ch * OVERLAP);
        for (int row = 0; row < divisions; row++) {
            for (int col = 0; col < divisions; col++) {
                if (results.size() >= 40) return;
                int x = Math.max(0, col * cw - ox);
                int y = Math.max(0, row * ch - oy);
                int rw = Math.min(w - x, cw + ox * 2);
                int rh = Math.min(h - y, ch + oy * 2);
                decodeRegionInto(bitmap, x, y, rw, rh, results, scale, verify);
            }
        }
    }

    /**
     * Deduplicates by text, so a code seen again in an overlapping tile or a later pass keeps its
     * first position.
     */
    private void addShotItem(List<ShotItem> results, Result result, int ox, int oy, float scale) {
        String text = result.getText();
        if (text == null || text.isEmpty()) return;
        for (ShotItem ex : results) {
            if (text.equals(ex.result.getText())) return;
        }
        results.add(new ShotItem(result, ox, oy, scale));
    }

    /**
     * Two or more codes, or any single code from a gallery pick, become markers. One code from a
     * live freeze is returned. With none, it falls back to a live text seen in the last 2000 ms,
     * or else stays frozen with a retry hint.
     */
    private void applyShotResults(ShotDecode decoded, Bitmap frozenShot) {
        if (finished || !frozen) return;
        if (decoded.results.size() >= 2 || (manualPick && decoded.results.size() == 1)) {
            showMarkersOnShot(decoded, frozenShot);
            return;
        }
        if (decoded.results.size() == 1) {
            Result r = decoded.results.get(0).result;
            returnResult(r.getText(),
                    r.getBarcodeFormat() != null ? r.getBarcodeFormat().name() : "");
            return;
        }
        if (lastLiveText != null && SystemClock.uptimeMillis() - lastLiveAt < 2000) {
            returnResult(lastLiveText, lastLiveFormat);
            return;
        }
        if (hintView != null) hintView.setText("已定格但没认出来，点画面重扫");
    }

    /**
     * Takes ownership of the bitmap, releasing the previous still, and fits it centred in the
     * overlay. For example, a 1080 × 2340 overlay and a 1080 × 1920 bitmap give fitScale =
     * min(1.0, 1.219) = 1.0 and offY = 210. Display metrics stand in when the overlay has not been
     * laid out.
     */
    private void showFrozenShot(Bitmap bitmap) {
        releaseFreezeBitmap();
        freezeBitmap = bitmap;

        int vw = overlay != null && overlay.getWidth() > 0
                ? overlay.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int vh = overlay != null && overlay.getHeight() > 0
                ? overlay.getHeight() : getResources().getDisplayMetrics().heightPixels;
        float fitScale = Math.min((float) vw / bitmap.getWidth(), (float) vh / bitmap.getHeight());
        float dispW = bitmap.getWidth() * fitScale;
        float dispH = bitmap.getHeight() * fitScale;
        float offX = (vw - dispW) / 2f;
        float offY = (vh - dispH) / 2f;
        freezeDispScale = fitScale;
        freezeDispOffX = offX;
        freezeDispOffY = offY;

        if (freezeView != null) {
            freezeView.setScaleType(ImageView.ScaleType.MATRIX);
            freezeView.setImageBitmap(bitmap);
            Matrix m = new Matrix();
            m.setScale(fitScale, fitScale);
            m.postTranslate(offX, offY);
            freezeView.setImageMatrix(m);
            freezeView.setVisibility(View.VISIBLE);
        }
        if (hintView != null) hintView.setText("已定格，正在识别…");
        playBeep();
    }

    /**
     * Replaces all markers. Each code's box goes from result points to still pixels via (point +
     * tile offset) × tile scale, then to overlay pixels via the fit scale and offsets saved by
     * showFrozenShot. Marker numbers follow list order, starting at 1.
     */
    private void showMarkersOnShot(ShotDecode decoded, Bitmap frozenShot) {
        if (overlay == null) return;
        for (TextView tv : markerMap.values()) {
            overlay.removeView(tv);
        }
        markerMap.clear();

        float scale = freezeDispScale;
        float offX = freezeDispOffX;
        float offY = freezeDispOffY;

        if (hintView != null) {
            hintView.setText("识别到 " + decoded.results.size() + " 个码，点数字选择");
        }

        for (int i = 0; i < decoded.results.size(); i++) {
            ShotItem item = decoded.results.get(i);
            Result r = item.result;
            float tileUp = item.scale <= 0f ? 1f : item.scale;
            RectF box = resultPixelBounds(r, decoded.scale);
            box.left = (box.left + item.offsetX) * tileUp;
            box.right = (box.right + item.offsetX) * tileUp;
            box.top = (box.top + item.offsetY) * tileUp;
            box.bottom = (box.bottom + item.offsetY) * tileUp;
            String text = r.getText();
            String fmt = r.getBarcodeFormat() != null ? r.getBarcodeFormat().name() : "";
            TextView marker = createMarkerFor(text, fmt, i + 1);
            overlay.addView(marker);
            markerMap.put(text != null ? text : "#" + i, marker);

            float cx = offX + box.centerX() * scale;
            float cy = offY + box.centerY() * scale;
            float dw = box.width() * scale;
            float dh = box.height() * scale;
            positionMarkerAt(marker, cx, cy, dw, dh);
        }
    }

    /**
     * Bounding box of the result points in decode pixels. Linear codes often report points along a
     * single line, so a flat or missing box gets a height of twice max(width/5, 24). For example,
     * points (100, 500) and (400, 500) give top 440 and bottom 560.
     */
    private static RectF resultPixelBounds(Result result, float decodeScale) {
        com.google.zxing.ResultPoint[] pts = result.getResultPoints();
        float minX = 0, minY = 0, maxX = 0, maxY = 0;
        boolean have = pts != null && pts.length > 0;
        if (have) {
            minX = pts[0].getX(); minY = pts[0].getY();
            maxX = minX; maxY = minY;
            for (com.google.zxing.ResultPoint p : pts) {
                if (p == null) continue;
                minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY());
            }
        }
        float left = minX * decodeScale, right = maxX * decodeScale;
        float top = minY * decodeScale, bottom = maxY * decodeScale;
        if (isOneDimensional(result.getBarcodeFormat())
                && (!have || bottom - top < 1f)) {
            float cy = (top + bottom) / 2f;
            float half = Math.max((right - left) / 5f, 24f);
            top = cy - half;
            bottom = cy + half;
        }
        return new RectF(left, top, right, bottom);
    }

    private static final int MARKER_MIN_DP = 44;
    private static final int MARKER_MAX_DP = 64;

    /**
     * The marker's side matches the code's shorter on-screen side, clamped to 44–64 dp. It is
     * centred on the code, then pushed inside the overlay with a 6 dp margin.
     */
    private void positionMarkerAt(TextView marker, float centerX, float centerY,
            float boxW, float boxH) {
        int size = dp(MARKER_MIN_DP);
        int maxSize = dp(MARKER_MAX_DP);
        float shortSide = Math.min(Math.abs(boxW), Math.abs(boxH));
        if (shortSide > 0) {
            size = (int) Math.max(size, Math.min(maxSize, shortSide));
        }
        int ovW = overlay.getWidth() > 0 ? overlay.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        int ovH = overlay.getHeight() > 0 ? overlay.getHeight()
                : getResources().getDisplayMetrics().heightPixels;
        float left = centerX - size / 2f;
        float top = centerY - size / 2f;
        int edge = dp(6);
        left = Math.max(edge, Math.min(left, ovW - size - edge));
        top = Math.max(edge, Math.min(top, ovH - size - edge));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.leftMargin = Math.round(left);
        lp.topMargin = Math.round(top);
        marker.setLayoutParams(lp);
    }

    /**
     * The marker carries its own code text and format, so a tap returns that code directly.
     */
    private TextView createMarkerFor(final String text, final String format, int index) {
        TextView tv = new TextView(this);
        tv.setText(String.valueOf(index));
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(16f);
        tv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);

        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(0xF01E5EFF);
        round.setStroke(dp(2), Color.WHITE);
        tv.setBackground(round);
        tv.setElevation(dp(4));
        tv.setOnClickListener(v -> {
            if (finished) return;
            returnResult(text, format);
        });
        return tv;
    }

    /**
     * Anything except these four 2D formats counts as linear, including null.
     */
    private static boolean isOneDimensional(BarcodeFormat format) {
        return format != BarcodeFormat.QR_CODE
                && format != BarcodeFormat.DATA_MATRIX
                && format != BarcodeFormat.AZTEC
                && format != BarcodeFormat.PDF_417;
    }

    /**
     * Only the first call has any effect. finished is set before anything else so frames, decodes
     * and callbacks that arrive later do nothing.
     */
    private void returnResult(String text, String formatName) {
        if (finished) return;
        finished = true;
        cancelPendingCameraWork();
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, text);
        data.putExtra(EXTRA_FORMAT, formatName);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Holding the busy flag true makes onFrameAvailable drop every remaining frame, and hiding the
     * overlay stops further marker taps.
     */
    private void cancelPendingCameraWork() {
        decodeBusy.set(true);
        if (overlay != null) overlay.setVisibility(View.GONE);
    }

    /**
     * A missing chooser target shows a toast and leaves the scanner running.
     */
    private void pickFromGallery() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        try {
            startActivityForResult(
                    Intent.createChooser(pick, "选择包含二维码/条形码的图片"), PICK_IMAGE_REQUEST);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this screen's gallery request is handled here, and a cancelled pick or empty answer
        // is ignored.
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                decodeImageFromUri(data.getData());
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    private void decodeImageFromUri(Uri uri) {
        // Runs on the decode executor, so it queues behind any live decode. On success it freezes
        // with manualPick set, so even one code appears as a marker to tap.
        decodeExecutor.execute(() -> {
            try {
                Bitmap bmp = loadScaledBitmap(uri);
                if (bmp == null || finished) {
                    if (!finished) runOnUiThread(() ->
                            Toast.makeText(this, "图片读取失败", Toast.LENGTH_LONG).show());
                    return;
                }
                // Emptied per image: decodeAlbum runs the angle passes that fill angleLog only
                // when the image has a hit.
                angleLog.setLength(0);
                AlbumDecode decoded = decodeAlbum(bmp);
                if (decoded.items.isEmpty() || finished) {
                    if (!finished) {
                        final String dbg = angleLog.length() > 0 ? angleLog.toString() : "无记录";
                        runOnUiThread(() -> Toast.makeText(this,
                                "这张图里没认出码（各角度命中：" + dbg + "）",
                                Toast.LENGTH_LONG).show());
                    }
                    return;
                }
                runOnUiThread(() -> {
                    if (finished) return;
                    frozen = true;
                    manualPick = true;
                    showFrozenShot(decoded.bitmap);
                    showMarkersOnShot(new ShotDecode(decoded.items, 1f), decoded.bitmap);
                });
            } catch (Throwable t) {
                if (!finished) runOnUiThread(() -> Toast.makeText(this,
                        "图片解析失败：" + t.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Reads the bounds first, then decodes with a power-of-two sample size so the longest side is
     * at most 2400. For example, 6000 px gives sample 4 and 1500 px, and 4000 px gives sample 2
     * and 2000 px. Returns null for an unreadable image.
     */
    private Bitmap loadScaledBitmap(Uri uri) throws Exception {
        ContentResolver cr = getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (java.io.InputStream in = cr.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        final int CAP_SIZE = 2400;
        int sample = 1;
        int maxSide = Math.max(bounds.outWidth, bounds.outHeight);
        while (maxSide / sample > CAP_SIZE) sample *= 2;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        try (java.io.InputStream in = cr.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }

    /**
     * Pairs the bitmap the markers should be drawn on with the codes found in it.
     */
    private static class AlbumDecode {
        final Bitmap bitmap;
        final List<ShotItem> items;

        AlbumDecode(Bitmap bitmap, List<ShotItem> items) {
            this.bitmap = bitmap;
            this.items = items;
        }
    }

    /**
     * Tries the whole image at 0, 90, 180 and 270 degrees and keeps the first turn with any hit.
     * Turned copies that missed are recycled. With a winner it adds narrow tilt passes and, when
     * fewer than two codes are held, a 2×2 grid. With none, it falls back to region scans on the
     * original.
     */
    private AlbumDecode decodeAlbum(Bitmap bitmap) {
        List<ShotItem> found = new ArrayList<>(3);
        Bitmap winner = null;
        for (int a : new int[]{0, 90, 180, 270}) {
            Bitmap rot = a == 0 ? bitmap : rotateBitmap(bitmap, a);
            List<ShotItem> tryItems = new ArrayList<>(3);
            try {
                decodeRegionInto(rot, 0, 0, rot.getWidth(), rot.getHeight(), tryItems, 1f);
            } catch (Throwable ignored) {
            }
            if (!tryItems.isEmpty()) {
                found = tryItems;
                winner = rot;
                break;
            }
            if (a != 0 && rot != bitmap && !rot.isRecycled()) rot.recycle();
        }
        if (winner == null) {
            List<ShotItem> all = new ArrayList<>(3);
            decodeAllRegions(bitmap, all);
            return new AlbumDecode(bitmap, all);
        }
        List<ShotItem> results = new ArrayList<>(6);
        for (ShotItem f : found) addShotItemSame(results, f);
        decodeAtAngles(winner, results, true, false, 1f, false);
        if (results.size() < 2) {
            gridScanInto(winner, 2, results, 1f);
        }
        return new AlbumDecode(winner, results);
    }

    /**
     * Escalates from the whole image to 2×2, then 3×3 tiles, then a 2× upscaled copy, while fewer
     * than two codes are held. The upscaled pass uses scale 0.5, so a point at x=800 there maps to
     * 400 in the original.
     */
    private void decodeAllRegions(Bitmap bitmap, List<ShotItem> out) {
        if (bitmap == null || out == null) return;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (w < 60 || h < 60) return;
        decodeRegionInto(bitmap, 0, 0, w, h, out, 1f);
        if (out.size() < 2) {
            gridScanInto(bitmap, 2, out, 1f);
        }
        if (out.size() < 2) {
            gridScanInto(bitmap, 3, out, 1f);
        }
        if (out.size() < 2) {
            Bitmap up = null;
            try {
                up = Bitmap.createScaledBitmap(bitmap, w * 2, h * 2, true);
                decodeRegionInto(up, 0, 0, up.getWidth(), up.getHeight(), out,
                        0.5f);
            } catch (Throwable ignored) {
            } finally {
                if (up != null && up != bitmap && !up.isRecycled()) {
                    try { up.recycle(); } catch (Throwable ignored) {}
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached here, after the views exist. When the texture is already
        // available (returning from pause), no availability callback will come, so the camera is
        // reopened directly.
        if (previewView != null) {
            previewView.setSurfaceTextureListener(this);
            if (previewView.isAvailable() && cameraDevice == null) {
                openCamera();
            }
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause and reopened by onResume.
        closeCamera();
        super.onPause();
    }

    /**
     * Closes the session, then the device, then the reader, and nulls each one so onResume can
     * tell the camera is closed.
     */
    private void closeCamera() {
        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // finished is set first so any callback still in flight bails out. The executor is
        // interrupted and the background thread is stopped last.
        finished = true;
        closeCamera();
        decodeExecutor.shutdownNow();
        stopBackgroundThread();
        super.onDestroy();
    }

    /**
     * onOpened continues to createCaptureSession. A disconnect only closes the device, and
     * onResume reopens it. An error closes the screen unless a result was already returned.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            createCaptureSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            if (!finished) {
                Toast.makeText(ScannerActivity.this, "摄像头打开失败(" + error + ")",
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
