/*
 * Stand-in for CameraX's androidx.camera.core.ImageInfo, which no registry here serves: the
 * members that an implementation must hold, of which zxing-cpp reads getRotationDegrees.
 */
package androidx.camera.core;

import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

public interface ImageInfo {
    TagBundle getTagBundle();

    long getTimestamp();

    int getRotationDegrees();

    void populateExifData(ExifData.Builder exifBuilder);
}
