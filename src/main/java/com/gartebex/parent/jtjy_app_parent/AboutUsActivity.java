/*
 * Shows the app's name and its build version name after a fixed label, and closes when the back
 * control is tapped; it keeps no state and touches no network or file.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The app's name and version.
 */
public class AboutUsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        ((TextView) findViewById(R.id.app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.app_version)).setText("版本 " + BuildConfig.VERSION_NAME);
        // Back only finishes, which returns to whatever screen started this one.
        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
