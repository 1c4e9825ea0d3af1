/*
 * Checks that the numeric ids in ResourceIds still name the app's own resources. It inflates the
 * rename dialog from its layout id and requires each view id to find a widget of the right type.
 * It also requires the drawable id to map back to its entry name and the coding string to take an
 * integer argument.
 */
package com.gartebex.parent.jtjy_app_parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.renrador.record.ResourceIds;

/** The pen code holds resource ids as numbers: they must name the resources it means. */
@RunWith(RobolectricTestRunner.class)
public class PinnedResourcesTest {

    @Test
    public void renameDialogInflatesFromThePinnedIds() {
        Context context = RuntimeEnvironment.getApplication();
        View dialog = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.renrador_alert_rename, null);
        // findViewById gives null for an id missing from the layout, and instanceof on null is
        // false, so a stale view id fails here rather than throwing later.
        assertTrue(dialog.findViewById(ResourceIds.ViewIds.editText) instanceof EditText);
        assertTrue(dialog.findViewById(ResourceIds.ViewIds.suffixText) instanceof TextView);
        assertTrue(dialog.findViewById(ResourceIds.ViewIds.msgText) instanceof TextView);
        assertEquals("renrador_bg_note",
                context.getResources().getResourceEntryName(ResourceIds.DrawableIds.renrador_bg_note));
        // Formatting with 42 and finding "42" in the result proves that the string has a
        // placeholder that uses the argument.
        assertTrue(context.getString(ResourceIds.StringIds.renrador_record_coding, 42).contains("42"));
    }
}
