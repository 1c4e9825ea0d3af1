/*
 * Shows a popup with a grid of selectable classes plus a select-all row, and keeps each
 * ClassInfo's selected flag in step with taps. The popup and its adapter share the caller's list,
 * so selections are written straight into the ClassInfo objects, and getItems hands that same list
 * back. Tapping a cell flips one item and recolours that cell. Tapping select-all flips every item
 * and redraws the grid through notifyDataSetChanged. After either tap, the select-all icon follows
 * isAllSelected, which scans the whole list.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo;

import java.util.List;

public class ClassSelectPopup extends PopupWindow {
    private List<ClassInfo>items;
    private Activity activity;
    private ImageView selectAllImage;
    private boolean allSelected=false;
    /**
     * Keeps references to the caller's activity and list without copying them; initView needs
     * both, so they are assigned before it runs.
     */
    public ClassSelectPopup(Activity activity,List<ClassInfo>items){
          this.items=items;
          this.activity=activity;
          initView();
    }
    private void  initView(){
        // Inflated with a null parent, so the layout root's own params are not applied; the
        // popup's width and height are set just below instead.
        View contentView=activity.getLayoutInflater().inflate(R.layout.chose_class,null);
        this.setContentView(contentView);
        //设置宽度
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置高度
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        GridView classGridView=(GridView)contentView.findViewById(R.id.gridview);
        // Final so the select-all listener can call notifyDataSetChanged on it after changing the
        // flags.
        final ClassAdapter adapter=new ClassAdapter();
        classGridView.setAdapter(adapter);
        LinearLayout choseAllLayout=(LinearLayout)contentView.findViewById(R.id.chose_all);
        selectAllImage=(ImageView)contentView.findViewById(R.id.select_all_image) ;
        //点击全选布局事件
        choseAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle clears every item when isAllSelected reports true, and selects
                // every item otherwise.
                if(isAllSelected()){
                    // With an empty list isAllSelected returns true, so a tap lands in this
                    // branch, changes no items and only shows the unselected icon.
                    for(ClassInfo info:items){
                        info.setSelected(false);
                    }
                    allSelected=false;
                    selectAllImage.setImageResource(R.drawable.add_home_select_normal);
                }else{
                    for(ClassInfo info:items){
                        info.setSelected(true);
                    }
                    allSelected=true;
                    selectAllImage.setImageResource(R.drawable.add_home_select_foucs);
                }
                // Rows take their colours from isSelected in getView, so the grid must be redrawn
                // for the new flags to show.
                adapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Feeds the grid from the shared list; positions index the items directly, so getItemId is
     * just the position.
     */
    public class ClassAdapter extends BaseAdapter {
        private boolean selected=false;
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
        public View getView(int position, View coverView, ViewGroup viewGroup) {
            // Inflates a new row on each call without reusing coverView, then colours it from the
            // item's current flag: total_bg text on the focus background when selected,
            // chose_class_normal text on the normal background otherwise.
            View itemView=activity.getLayoutInflater().inflate(R.layout.class_item,null);
            final ClassInfo info=items.get(position);
            final TextView textView=(TextView)itemView.findViewById(R.id.text);
            textView.setText(info.getDisplayName());
            final RelativeLayout rowLayout=(RelativeLayout)itemView.findViewById(R.id.rl);
            if(info.isSelected()){
                textView.setTextColor(activity.getResources().getColor(R.color.total_bg));
                rowLayout.setBackgroundResource(R.drawable.add_home_class_foucs);
            }else{
                textView.setTextColor(activity.getResources().getColor(R.color.chose_class_normal));
                rowLayout.setBackgroundResource(R.drawable.add_home_class_normal);
            }
            // The listener captures this row's item and views, so a tap updates the flag and the
            // cell in place without redrawing the grid.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!info.isSelected()){
                        info.setSelected(true);
                        textView.setTextColor(activity.getResources().getColor(R.color.total_bg));
                        rowLayout.setBackgroundResource(R.drawable.add_home_class_foucs);

                    }else{
                        info.setSelected(false);
                        textView.setTextColor(activity.getResources().getColor(R.color.chose_class_normal));
                        rowLayout.setBackgroundResource(R.drawable.add_home_class_normal);
                    }
                    // Re-checks the whole list after each tap, so selecting the last unselected
                    // item lights the select-all icon and deselecting any item clears it.
                    if(isAllSelected()){
                        selectAllImage.setImageResource(R.drawable.add_home_select_foucs);
                    }else{
                        selectAllImage.setImageResource(R.drawable.add_home_select_normal);
                    }
                }
            });
            return itemView;
        }
    }
    public List<ClassInfo> getItems() {
        return items;
    }
    /**
     * Returns false at the first unselected item; an empty list returns true.
     */
    public boolean isAllSelected(){
        for(ClassInfo info:items){
            if(!info.isSelected()){
                return false;
            }
        }
        return true;
    }
}
