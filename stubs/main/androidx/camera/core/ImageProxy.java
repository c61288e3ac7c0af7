/*
 * Stand-in for CameraX's androidx.camera.core.ImageProxy, which no registry here serves: the
 * members that an implementation must hold, as ScannerActivity's does. zxing-cpp's
 * BarcodeReader.read(ImageProxy) calls getFormat, getPlanes, getCropRect and getImageInfo.
 */
package androidx.camera.core;

import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    Rect getCropRect();

    void setCropRect(Rect rect);

    int getFormat();

    int getHeight();

    int getWidth();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    Image getImage();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }
}
