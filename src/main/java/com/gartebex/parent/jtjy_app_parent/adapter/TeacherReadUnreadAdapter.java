/*
 * Lists groups, each row showing a group name above a nested list of that group's school names.
 * Rows reuse recycled views through holder objects stored as view tags. Each bind gives the nested
 * list a new SchoolListAdapter over the group's schools, so a recycled row never keeps the
 * previous group's entries.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.model.SchoolGroup;

import java.util.ArrayList;
import java.util.List;

public class TeacherReadUnreadAdapter extends BaseAdapter {
    private List<SchoolGroup> items;
    private Activity activity;
    private Dialog dialog;
    private List<School> schools=new ArrayList<>();
    public TeacherReadUnreadAdapter(List<SchoolGroup>items,Activity activity){
        this.items=items;
        this.activity=activity;

    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final SchoolGroup schoolGroup=items.get(position);
        ItemHolder itemHolder;
        // Views are looked up once per inflated row and cached in the tag, and recycled rows reuse
        // them.
        if(convertView==null)
        {
            itemHolder=new ItemHolder();
            convertView=activity.getLayoutInflater().inflate(R.layout.teacher_readunread_item,null);
            itemHolder.typeView=(TextView)convertView.findViewById(R.id.text);

            itemHolder.listView= (HomeListView) convertView.findViewById(R.id.item_lv);
            convertView.setTag(itemHolder);
        }else{
            itemHolder=(ItemHolder)convertView.getTag();
        }

        itemHolder.typeView.setText(schoolGroup.name);
        // A new adapter on each bind replaces the list the recycled row last showed.
        itemHolder.listView.setAdapter(new SchoolListAdapter(schoolGroup.schools));
        return convertView;
    }
    /**
     * An inner class so it can inflate rows through the outer activity.
     */
    private class SchoolListAdapter extends BaseAdapter
    {
        private List<School> schools;
        public SchoolListAdapter(List<School> schools)
        {
            this.schools=schools;
        }
        @Override
        public int getCount() {
            return schools.size();
        }

        @Override
        public Object getItem(int position) {
            return schools.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            School school=schools.get(position);
            NameHolder nameHolder;
            if(convertView==null)
            {
                nameHolder=new NameHolder();
                convertView=activity.getLayoutInflater().inflate(R.layout.teacher_readunread_list_item,null);
                nameHolder.nameView=(TextView)convertView.findViewById(R.id.student_name);

                convertView.setTag(nameHolder);
            }else{
                nameHolder=(NameHolder)convertView.getTag();
            }
            // The text is reset on each bind because a recycled row still shows its old name.
            nameHolder.nameView.setText(school.getName());
            return convertView;
        }
    }

    class NameHolder{
        private TextView nameView;

    }
    static class ItemHolder{
        private TextView typeView;
        private HomeListView listView;
    }
}
