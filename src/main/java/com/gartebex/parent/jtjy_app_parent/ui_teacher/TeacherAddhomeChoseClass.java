/*
 * An activity that only forwards creation to its superclass and sets no layout.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.os.Bundle;

public class TeacherAddhomeChoseClass extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
