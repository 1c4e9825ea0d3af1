/*
 * Shared setup for the pen tests: startAsTeacher logs the teacher in, grants audio and camera,
 * marks external storage as mounted and returns the server so tests can seed it or read its
 * records.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.gartebex.parent.jtjy_app_parent.Teacher;

import schoolserver.SchoolServer;

/** What the pen tests share: the teacher logged in, with storage, audio and camera granted. */
final class Pen {
    private Pen() {
    }

    static SchoolServer startAsTeacher() throws Exception {
        SchoolServer server = Teacher.login(Teacher.TEACHER);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The storage state is set here so that storage permission can be tested on its own in
        // each test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return server;
    }
}
