/*
 * Stand-in for CameraX's androidx.camera.core.ImageInfo, which no registry here serves: only the
 * member that ScannerActivity implements and zxing-cpp reads.
 */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
