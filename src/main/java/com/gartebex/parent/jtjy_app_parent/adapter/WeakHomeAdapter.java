/*
 * Binds each WeakHome to a row, showing getTime in the home_type view and getWeak in the
 * home_class view. The row icon is put in its selected state on every row.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.WeakHome;

import java.util.List;

public class WeakHomeAdapter extends BaseAdapter {
    private List<WeakHome> homes;
    private Activity activity;

    public WeakHomeAdapter(List<WeakHome> homes, Activity activity) {
        this.activity = activity;
        this.homes = homes;
    }

    @Override
    public int getCount() {
        return homes.size();
    }

    @Override
    public Object getItem(int position) {
        return homes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WeakHome home = homes.get(position);
        View view = convertView;
        // Inflates only when no recycled row is given; both texts and the icon state are set again
        // on each bind.
        if(null==view){
            view=activity.getLayoutInflater().inflate(R.layout.teacher_homework_adatper,null);
        }
        TextView type= (TextView) view.findViewById(R.id.home_type);
        TextView banji= (TextView) view.findViewById(R.id.home_class);
        type.setText(home.getTime());
        banji.setText(home.getWeak());
        LinearLayout linear= (LinearLayout) view.findViewById(R.id.home_ll);
        ImageView icon= (ImageView) view.findViewById(R.id.home_image);
        // Selected is set on every row regardless of the item, so any state-list drawable on the
        // icon always shows its selected image.
        icon.setSelected(true);
        return view;
    }
}
