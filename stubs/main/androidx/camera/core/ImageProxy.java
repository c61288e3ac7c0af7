/*
 * Stand-in for CameraX's androidx.camera.core.ImageProxy, which no registry here serves: only the
 * members that ScannerActivity implements and zxing-cpp's BarcodeReader.read(ImageProxy) calls.
 */
package androidx.camera.core;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public interface ImageProxy {
    int getFormat();

    PlaneProxy[] getPlanes();

    Rect getCropRect();

    ImageInfo getImageInfo();

    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();
    }
}
