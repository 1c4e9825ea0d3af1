/*
 * Supplies cover-flow items built from class names. Each name is split at "级" into a grade part
 * and a class part, and every item is sized from the sizes array.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.fancycoverflow.FancyCoverFlowAdapter;
import com.gartebex.parent.jtjy_app_parent.fancycoverflow.FancyCoverFlow;

import java.util.List;

public class TeacherClassAdapter extends FancyCoverFlowAdapter {
    private Activity activity;
    private List<String> classNames;
    /**
     * sizes[0] is used as the item width and sizes[1] as its height, each truncated to int.
     */
    private float[] sizes;

    public TeacherClassAdapter(List<String> classNames, Activity activity, float[] sizes) {
        this.classNames = classNames;
        this.sizes = sizes;
        this.activity = activity;
    }

    @Override
    public View getCoverFlowItem(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        if (null == view) {
            view = activity.getLayoutInflater().inflate(R.layout.teacher_class_class_item, null);
        }
        // "一年级3班" splits into "一年" and "3班". Grade then shows "一年级" and class shows "3班". A name
        // without text after "级" yields a single element, because split drops trailing empty
        // strings, and names[1] then throws.
        String[] names = classNames.get(i).split("级");
        TextView banjiName = (TextView) view.findViewById(R.id.classname);
        banjiName.setText(names[1]);
        TextView jiName = (TextView) view.findViewById(R.id.gradename);
        jiName.setText(names[0]+"级");
        view.setLayoutParams(new FancyCoverFlow.LayoutParams((int) sizes[0], (int) sizes[1]));
        Log.d("viewwidth", sizes[0] + "");
        return view;
    }

    @Override
    public int getCount() {
        return classNames.size();
    }

    @Override
    public Object getItem(int position) {
        return classNames.get(position);
    }

    @Override
    public long getItemId(int postion) {
        return postion;
    }
}
