package cn.renrador.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class FileUtils {

    /** The board's default folder on external storage, created if missing, without a trailing "/". */
    public static String getDefaultDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "renrador");
        dir.mkdirs();
        return dir.getPath();
    }

    public static String createFileName() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /** Writes the bitmap as JPEG (quality 90), creating the parent folders. */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies the files of one folder into another (both paths end with a separator). */
    public static void copyFolder(String from, String to) {
        File[] files = new File(from).listFiles();
        if (files == null) return;
        new File(to).mkdirs();
        for (File f : files) {
            if (f.isDirectory()) {
                copyFolder(f.getPath() + File.separator, to + f.getName() + File.separator);
                continue;
            }
            try (InputStream in = new FileInputStream(f); OutputStream out = new FileOutputStream(to + f.getName())) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The files of a folder in page order: by modification time, then shorter names first, so
     * "p2.jpg" comes before "p10.jpg". A missing folder gives an empty array.
     */
    public static File[] listSorted(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified() ? Long.compare(a.lastModified(), b.lastModified())
                : a.getName().length() != b.getName().length() ? a.getName().length() - b.getName().length() : a.compareTo(b));
        return files;
    }
}
