/*
 * Stand-in for the phone's camera, which Robolectric can open but which hands the app no picture.
 * Robolectric shadows, registered in robolectric.properties: the camera shows the picture a test
 * sets with show(); each image the app's ImageReader hands over carries that picture's luminance as
 * its Y plane (U and V grey), the preview's getBitmap gives the picture fitted into the view, and the
 * capture session keeps the requests it receives (repeating and single) and, on frame(), sends one
 * frame to each target of its repeating request.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTextureView;

public final class CameraStandIn {
    private static Bitmap picture;

    private CameraStandIn() {}

    /** Puts a picture in front of the camera. */
    public static void show(Bitmap scene) {
        picture = scene;
    }

    /** The picture's pixel that lands at (x, y) of a w × h image it is fitted into; white outside. */
    private static int pixelAt(int x, int y, int w, int h) {
        float scale = Math.min((float) w / picture.getWidth(), (float) h / picture.getHeight());
        int px = (int) ((x - (w - picture.getWidth() * scale) / 2) / scale);
        int py = (int) ((y - (h - picture.getHeight() * scale) / 2) / scale);
        if (px < 0 || py < 0 || px >= picture.getWidth() || py >= picture.getHeight()) return 0xFFFFFFFF;
        return picture.getPixel(px, py);
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        public final List<CaptureRequest> repeating = new ArrayList<>();
        public final List<CaptureRequest> captures = new ArrayList<>();

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) throws android.hardware.camera2.CameraAccessException {
            repeating.add(request);
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) throws android.hardware.camera2.CameraAccessException {
            captures.add(request);
            return super.capture(request, callback, handler);
        }

        @Resetter
        public static void reset() {
            picture = null;
        }

        /** The camera takes one frame: every target of the repeating request receives it. */
        public void frame() {
            for (Surface target : repeating.get(repeating.size() - 1).getTargets()) {
                Canvas canvas = target.lockCanvas(null);
                target.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            int w = getWidth(), h = getHeight();
            byte[] luma = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = pixelAt(x, y, w, h);
                    luma[y * w + x] = (byte) ((77 * ((c >> 16) & 0xFF) + 150 * ((c >> 8) & 0xFF) + 29 * (c & 0xFF)) >> 8);
                }
            }
            byte[] grey = new byte[(w / 2) * (h / 2)];
            Arrays.fill(grey, (byte) 128);
            return new Image.Plane[] {plane(luma, w), plane(grey, w / 2), plane(grey.clone(), w / 2)};
        }

        private static Image.Plane plane(byte[] bytes, int rowStride) {
            return new Image.Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            };
        }
    }

    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {
        /** How many stills the app has taken from the preview. */
        public int stills;

        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            stills++;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    bitmap.setPixel(x, y, pixelAt(x, y, bitmap.getWidth(), bitmap.getHeight()));
                }
            }
            return bitmap;
        }
    }
}
