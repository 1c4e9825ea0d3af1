/*
 * Shows each string in AppConstants.evaluationOptions as an option row. The constructor wraps
 * every string in a Category with id 0. getView draws id 0 in the normal style and any other id in
 * the highlighted style. A caller that sets a nonzero id on an item taken from getItem therefore
 * sees that item highlighted when the list redraws.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Category;

import java.util.ArrayList;
import java.util.List;

public class EvaluateOptionAdapter extends BaseAdapter {

    /**
     * Built once in the constructor; its order and size follow the options array.
     */
    private List<Category> options=new ArrayList<>();
    private Activity activity;

    public EvaluateOptionAdapter(Activity activity){
        for (int i = 0; i < AppConstants.evaluationOptions.length; i++) {
            Category category=new Category();
            category.setName(AppConstants.evaluationOptions[i]);
            // Zero marks an option as not chosen; the style check in getView relies on it.
            category.setId(0);
            options.add(category);
        }
        this.activity=activity;
    }
    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int i) {
        return options.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Category category=options.get(position);
        // A new row is inflated on every call, so background, colour and text are set from scratch
        // for each option.
        convertView=activity.getLayoutInflater().inflate(R.layout.evaluate_text,null);
        TextView textView= (TextView) convertView.findViewById(R.id.text);
        // Id 0 gives the normal background and R.color.line text; any other id gives the good
        // background and R.color.writer text.
        if (category.getId()==0) {
            textView.setBackgroundResource(R.drawable.evaluate_normal_bg);
            textView.setTextColor(activity.getResources().getColor(R.color.line));

        }else{
            textView.setBackgroundResource(R.drawable.evaluate_good_bg);
            textView.setTextColor(activity.getResources().getColor(R.color.writer));
        }
        textView.setText(category.getName());
        return convertView;
    }
}
