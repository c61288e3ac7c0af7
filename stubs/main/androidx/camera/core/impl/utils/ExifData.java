/*
 * Stand-in for CameraX's androidx.camera.core.impl.utils.ExifData, which no registry here serves:
 * only the Builder type that ImageInfo.populateExifData takes.
 */
package androidx.camera.core.impl.utils;

public class ExifData {
    public static final class Builder {
    }
}
