/*
 * Stand-in for CameraX's androidx.camera.core.impl.TagBundle, which no registry here serves: only
 * the empty bundle that ScannerActivity's ImageInfo hands out.
 */
package androidx.camera.core.impl;

public class TagBundle {
    private static final TagBundle EMPTY = new TagBundle();

    public static TagBundle emptyBundle() {
        return EMPTY;
    }
}
