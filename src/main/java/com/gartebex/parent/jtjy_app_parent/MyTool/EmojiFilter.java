/*
 * Gathers unrelated static helpers: input checks for emoji and phone numbers, the current network
 * kind, and picture handling. compressImage chains the picture helpers. decodeSampled shrinks the
 * file, readPictureDegree and rotateBitmap turn it upright, and saveBitmap writes a JPEG into a
 * folder under external storage that dir makes. Calls share no state.
 */
package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EmojiFilter {
    public static boolean containsEmoji(String source) {
        if (source == null) return false;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            // Any surrogate half flags the whole string, so every character outside the Basic
            // Multilingual Plane counts, as do U+2600 to U+27BF and the variation selector U+FE0F.
            if (Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27BF) || c == 0xFE0F) return true;
        }
        return false;
    }

    public static boolean isMobileNumber(String phone) {
        // matches must cover the whole string: eleven digits, a 1 then 3–9. So "13812345678"
        // passes and "12812345678" fails.
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /** 0 no network, 1 mobile, 2 wifi or other. */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return 0;
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 2;
    }

    /** A copy of the picture, at most 1280 px on a side, upright, as JPEG; its path (the original's when it can't be read). */
    public static String compressImage(String path) {
        Bitmap bm = decodeSampled(path, 1280);
        if (bm == null) return path;
        File out = new File(dir("cache"), System.currentTimeMillis() + ".jpg");
        // A failed write leaves no file, so the original path comes back. The output file is named
        // after the current time in milliseconds.
        return saveBitmap(rotateBitmap(bm, readPictureDegree(path)), out.getPath()).exists() ? out.getPath() : path;
    }

    /** The picture at the power-of-two sample size that brings its long side to maxSide or less. */
    public static Bitmap decodeSampled(String path, int maxSide) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // For a 4000×3000 picture and maxSide 1280 the loop stops at 4, decoding about 1000×750.
        // If the bounds can't be read they stay -1, sample stays 1 and the decode returns null.
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) > maxSide * sample) sample *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /** The picture scaled down to about the screen's long side, for showing it whole. */
    public static Bitmap decodeForScreen(Context context, String path) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return decodeSampled(path, Math.max(dm.widthPixels, dm.heightPixels));
    }

    public static int readPictureDegree(String path) {
        try {
            // Only plain rotations map to degrees; flips, transposes, a missing tag or an
            // unreadable file all give 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public static Bitmap rotateBitmap(Bitmap bm, int degree) {
        // A multiple of 360 returns the same bitmap. Otherwise a new filtered copy is made and the
        // input is left as it was.
        if (bm == null || degree % 360 == 0) return bm;
        Matrix m = new Matrix();
        m.postRotate(degree);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }

    /** Saves the bitmap as a new JPEG under the app's picture folder. */
    public static File saveBitmap(Bitmap bm) {
        return saveBitmap(bm, new File(dir("picture"), System.currentTimeMillis() + ".jpg").getPath());
    }

    public static File saveBitmap(Bitmap bm, String path) {
        File file = new File(path);
        if (bm == null) return file;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            boolean ok = bm.compress(Bitmap.CompressFormat.JPEG, 90, os);
            os.close();
            // A failed compress deletes the file, which is how compressImage detects the failure.
            if (!ok) file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            // The file can exist only once the stream has opened, so only then is the partial file
            // removed.
            if (os != null) file.delete();
        }
        return file;
    }

    /** Closes c when it is set; a failure to close is ignored. */
    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    public static Bitmap decodeBitmap(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static String getMimeType(File file) {
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "*/*" : type;
    }

    private static File dir(String name) {
        // Creates the folder under external storage on each call; a folder that already exists is
        // left as is.
        File d = new File(Environment.getExternalStorageDirectory(), "yjxy/" + name);
        d.mkdirs();
        return d;
    }
}
