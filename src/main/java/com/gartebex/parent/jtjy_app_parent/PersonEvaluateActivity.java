/*
 * Activity that only shows the activity_person_evaluate layout and has no logic of its own.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.os.Bundle;

public class PersonEvaluateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_evaluate);
	}

}
