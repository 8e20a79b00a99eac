// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common): ML Kit's native pipeline does not run
// off-device, so this holds the bitmap for the tesseract-backed TextRecognizer stand-in beside it.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class InputImage {
    final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image upright: the bitmap turned by rotationDegrees. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees == 0) return new InputImage(bitmap);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        return new InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /** The upright bitmap, read by the recognizer stand-in. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
