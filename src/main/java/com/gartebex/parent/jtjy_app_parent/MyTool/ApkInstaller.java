/*
 * Holds one APK path in a static field and hands that file to the system installer; setApkPath
 * must be called before install.
 */
package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ApkInstaller {
    private static String apkPath;

    public static void setApkPath(String path) {
        apkPath = path;
    }

    public static void install(Context context) {
        File apk = new File(apkPath);
        // Does nothing when the file is not there.
        if (!apk.exists()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority must match a FileProvider the app declares, or getUriForFile throws. The
        // read grant lets the installer open the content URI.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".apkprovider", apk),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
