/*
 * Shows a FancyCoverFlow whose item clicks all open SchoolPictureActivity, whatever position is
 * tapped. onCreate creates an empty schools list and registers the activity itself as the click
 * listener.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.adapter.CoverFlowAdapter;
import com.gartebex.parent.jtjy_app_parent.fancycoverflow.FancyCoverFlow;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;

import java.util.ArrayList;
import java.util.List;

public class SchoolSchoolActivity extends Activity implements AdapterView.OnItemClickListener{

    private FancyCoverFlow coverFlow;
    private CoverFlowAdapter coverAdapter;

    private List<PhotoItem>schools;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_school);

        schools=new ArrayList<>();

        initViews();
    }

    private void initViews(){
        coverFlow = (FancyCoverFlow) findViewById(R.id.fancyCoverFlow);
        // The activity handles its own clicks through onItemClick, which ignores position and id.
        coverFlow.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(SchoolSchoolActivity.this,SchoolPictureActivity.class));
    }
}
