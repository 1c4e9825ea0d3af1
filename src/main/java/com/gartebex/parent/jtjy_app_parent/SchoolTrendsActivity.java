/*
 * Activity that only calls the base onCreate and sets no content view of its own.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.os.Bundle;

public class SchoolTrendsActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
