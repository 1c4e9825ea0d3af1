/*
 * Shows photo albums, one row each, with a shortened creation time and a grid of thumbnails built
 * by PictureGridAdapter. Tapping any thumbnail calls showPictures with that album's whole photo
 * list, which opens a full-screen dialog around an ImageCycleView. Tapping an image in the dialog
 * dismisses it and clears the dialog fields. dialog, dialogView, cycleView and currentPicture are
 * shared fields that each showPictures call overwrites.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MyView.ImageCycleView;
import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.PhotoAlbum;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;

import java.util.List;

public class PictureDialogAdapter extends BaseAdapter {
    private Activity activity;
    private List<PhotoAlbum> items;
    private Dialog dialog;
    private View dialogView;
    private ImageCycleView cycleView;
    /**
     * Key of the image most recently handed to loadImage by the cycle view.
     */
    private String currentPicture;
    private List<String> pictureUrls;

    public PictureDialogAdapter(List<PhotoAlbum> items, Activity activity) {
        this.activity = activity;
        this.items = items;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        final PhotoAlbum dItem = items.get(position);
        View view = convertView;
        if (null == view) {
            view = activity.getLayoutInflater().inflate(R.layout.shool_picture_item, null);
        }
        TextView time = (TextView) view.findViewById(R.id.year);
        // Keeps characters 5 through 15 of the creation time. For a "yyyy-MM-dd HH:mm:ss" string
        // this leaves "MM-dd HH:mm". A string shorter than 16 characters makes substring throw.
        time.setText(dItem.getCreateTime().substring(5, 16));

        MyGridView listView = (MyGridView) view.findViewById(R.id.listview);
        // A new grid adapter is built for each bind over the album's own photo list.
        PictureGridAdapter pictureAdapter = new PictureGridAdapter(dItem.getPhotos());
        listView.setAdapter(pictureAdapter);
        return view;
    }

    public void showPictures(List<PhotoItem> photoWalls) {
        dialog = new Dialog(activity, R.style.FullWindowDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setLayout(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        dialogView = activity.getLayoutInflater().inflate(R.layout.school_picture_show, null);
        cycleView = (ImageCycleView) dialogView.findViewById(R.id.cycleView);
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        cycleView.setLayoutParams(para);
        ImageCycleView.CycleItemListener adCycleListener = new ImageCycleView.CycleItemListener() {

            @Override
            public void onItemClick(int position, View image) {
                dialog.dismiss();
                dialogView = null;
                dialog = null;
            }

            @Override
            public void loadImage(String resId, ImageView imageView) {
                // The image is shown at natural size, centred, and its key is recorded in
                // currentPicture.
                ExampleApplication.getHelper().display(resId, imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setAdjustViewBounds(true);
                currentPicture = resId;
            }

        };
        this.cycleView.setImageResources(photoWalls, adCycleListener);
        dialog.setContentView(dialogView);
        dialog.show();
    }


    public class PictureGridAdapter extends BaseAdapter {
        private List<PhotoItem> pictures;

        public PictureGridAdapter(List<PhotoItem> pictures) {
            this.pictures = pictures;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PhotoItem dItem = pictures.get(position);
            View view = convertView;
            if (null == view) {
                view = activity.getLayoutInflater().inflate(R.layout.school_picture_item_item, null);
            }
            ImageView remarkIcon = (ImageView) view.findViewById(R.id.picture);
            ExampleApplication.getHelper().display(dItem.getImgKey(), remarkIcon);
            // Thumbnail height is a third of the display width. For example, 1080 px gives 360 px
            // rows, and the width fills the grid cell.
            int width = activity.getWindowManager().getDefaultDisplay().getWidth();
            remarkIcon.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, width / 3));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the whole album list, not the tapped position, to the full-screen
                    // viewer.
                    showPictures(pictures);
                }
            });
            return view;
        }
    }
}
