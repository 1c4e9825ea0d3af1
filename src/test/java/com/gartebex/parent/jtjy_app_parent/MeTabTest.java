package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parent's me tab: its rows open their screens. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    static final int PARENT = 2;

    /** The parent's home with the me tab shown, as a tap on the tab shows it. */
    static Activity meTab() {
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("classId", "1")
                .putString("mobile", "13800000002").putString("userName", "13800000002").commit();
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.main_person).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The Intent a tap on this row of the me tab starts. */
    static Intent open(Activity home, int row) {
        home.findViewById(row).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        login(PARENT);
        Activity home = meTab();
        assertEquals(PersonCollectActivity.class.getName(), open(home, R.id.person_collect_ll).getComponent().getClassName());
    }
}
