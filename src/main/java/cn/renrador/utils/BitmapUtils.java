/*
 * Static Bitmap helpers that encode a bitmap to PNG bytes, scale it to an exact size, and rotate
 * it clockwise, with an optional horizontal mirror; rotateBitmap is rotateBitmapWithMirror without
 * the mirror.
 */
package cn.renrador.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    public static byte[] bitmapToBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
        return out.toByteArray();
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // A null bitmap or a width or height of zero or less returns the input as given, so null
        // stays null.
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        return rotateBitmapWithMirror(bitmap, degrees, false);
    }

    /** Rotates clockwise by degrees; mirror also flips it horizontally (front camera). */
    public static Bitmap rotateBitmapWithMirror(Bitmap bitmap, int degrees, boolean mirror) {
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // postScale after postRotate mirrors the already turned image; a 100x50 bitmap turned 90
        // degrees comes out 50x100.
        if (mirror) matrix.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
