/*
 * Shows a list of FileAttachment entries in a focusable popup and reports the tapped entry to a
 * listener. The popup is as wide as the screen and 70% as tall. The constructor measures the
 * screen first, because the size is set from those values. It then inflates the layout, binds a
 * DirAdapter over the given list and attaches the item click handler. Taps outside the popup
 * dismiss it. Each row shows a placeholder image, asks the ImageLoader singleton to load the
 * entry's label into it, and shows the entry's file type and file name.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.FileAttachment;

import java.util.List;

public class ImageDirPopup extends PopupWindow {
    private int screenWidth;
    private int screenHeight;
    private View contentView;
    private ListView listView;
    private List<FileAttachment>dirs;
    /**
     * Optional; with no listener set, item taps do nothing.
     */
    public OnDirSelectedListener listener;
    public void setListener(OnDirSelectedListener listener){
        this.listener=listener;
    }
    public ImageDirPopup(Context context,List<FileAttachment>dirs) {
        //初始化
        initScreenSize(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_pic, null);
        this.dirs=dirs;
        setContentView(contentView);
        setWidth(screenWidth);
        setHeight(screenHeight);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
        // ACTION_OUTSIDE arrives for touches beyond the popup because outside touches are enabled;
        // that event is consumed and the popup dismissed, while every other event is passed on.
        setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        //初始化view
        initListView(context);
        //绑定监听
        bindListener();
    }
    private void bindListener(){
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(listener!=null){
                        // The click position maps straight into dirs, the same list the adapter
                        // shows.
                        listener.onDirSelected(dirs.get(position));
                    }
                }
            });
    }
    private void initListView(Context context){
        listView=(ListView)contentView.findViewById(R.id.id_list_dir);
        listView.setAdapter(new DirAdapter(context,dirs));
    }
    private void initScreenSize(Context context) {
        WindowManager manager=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics=new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth=outMetrics.widthPixels;
        // Height is 70% of the display height, truncated to an int; for example, 1920 px gives
        // 1344.
        screenHeight=(int)(outMetrics.heightPixels*0.7);
    }
    /**
     * Callback for a chosen entry; it receives the FileAttachment object taken from the list.
     */
    public interface OnDirSelectedListener{
        void onDirSelected(FileAttachment dir);
    }
    private class DirAdapter extends ArrayAdapter<FileAttachment>{
       private LayoutInflater inflater;
        private List<FileAttachment>items;
        public DirAdapter(Context context, List<FileAttachment> items) {
            // Passes 0 as the resource id because getView inflates its own row layout.
            super(context,0 ,items);
            inflater=LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DirViewHolder holder=null;
            // New rows are inflated once and their views cached in a holder stored as the tag;
            // recycled rows reuse that holder, so every field is set again below.
            if(convertView==null){
                holder=new DirViewHolder();
                convertView=inflater.inflate(R.layout.popupwindow_pic_item,parent,false);
                holder.image=(ImageView)convertView.findViewById(R.id.id_id_dir_item_image);
                holder.nameView=(TextView)convertView.findViewById(R.id.id_dir_item_name);
                holder.countView=(TextView)convertView.findViewById(R.id.id_dir_item_count);
                convertView.setTag(holder);
            }else{
                holder=(DirViewHolder) convertView.getTag();
            }
            FileAttachment dir=getItem(position);
            // The placeholder is set before loading so a recycled row does not keep showing the
            // previous entry's image.
            holder.image.setImageResource(R.drawable.person);
            ImageLoader.getInstance().loadImage(dir.getLabel(), holder.image);
            // Concatenating with an empty string turns the file type into text for the count view.
            holder.countView.setText(""+dir.getFileType());
            holder.nameView.setText(dir.getFileName());
            return convertView;
        }
        private class DirViewHolder{
                ImageView image;
                TextView nameView;
                TextView countView;
        }
    }
}
