/*
 * Lets the user pick up to a given number of local JPEG and PNG pictures, grouped by folder, and
 * returns their paths to the calling screen. At start a background thread queries the media store
 * and records each distinct folder with its picture count. It marks the folder with the most
 * pictures as the one to show first, then signals scanHandler, which fills the grid and builds the
 * folder popup. Tapping the bottom bar opens that popup and dims the window, and choosing a folder
 * reloads the grid. Taps on grid images toggle their full paths in selectedPaths up to
 * maxPictures, and the upload button sends that list back as the "data" extra with RESULT_OK.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader;
import com.gartebex.parent.jtjy_app_parent.MyView.ImageDirPopup;
import com.gartebex.parent.jtjy_app_parent.model.FileAttachment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UploadPictureActivity extends Activity {

    private GridView pictureGrid;           //照片展示区域
    private RelativeLayout bottomLayout;    //底部文件夹选择区域
    private TextView dirNameText;   //选中照片文件夹地址
    private TextView dirCountText;  //文件夹中照片数量
    private File currentDir; //当前文件夹路径
    private List<String> pictureNames; //照片列表
    private PictureAdapter pictureAdapter;
    /**
     * Picture count of the largest folder found by the scan; written on the scan thread and shown
     * when the first folder is displayed.
     */
    private int maxDirCount; //单个文件夹最大照片数
    /**
     * Filled by the scan thread with one entry per distinct folder, and handed to the popup after
     * the scan finishes.
     */
    private List<FileAttachment> folders = new ArrayList<FileAttachment>(); //文件夹总列表
    /**
     * Null until the scan completes, so taps on the bottom bar before then are ignored.
     */
    private ImageDirPopup folderPopup; //底部选择文件夹弹出层
    /**
     * Selection limit taken from the "num" intent extra, 9 when the extra is absent.
     */
    private int maxPictures;
    /**
     * Kept equal to the size of selectedPaths; the grid click handler changes both together.
     * Selections are stored by full path, so they survive switching folders.
     */
    private int selectedCount = 0;   //已选中的数量
    private ArrayList<String> selectedPaths = new ArrayList<String>();
    private TextView pictureNumText;
    private TextView uploadButton;
    /**
     * Message id the scan thread sends to scanHandler when it has finished.
     */
    private static final int MSG_SCAN_COMPLETE = 0x0110;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadpicture);
        // Must be read before findViews, which shows the counter as "0/" plus this limit.
        maxPictures = getIntent().getIntExtra("num", 9);
        findViews();
        // The scan runs in the background; setupFolderClick only attaches a listener, which checks
        // for the popup when it is tapped.
        scanImages();
        setupFolderClick();
    }

    /**
     * 设置文件选择弹出层的值
     */
    protected void setupFolderPopup(){
        // The popup receives the same folders list that the scan filled.
        folderPopup = new ImageDirPopup(this, folders);
        // Undoes the dimming that dimWindow applied when the popup opened.
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                restoreWindowAlpha();

            }
        });
        folderPopup.setListener(new ImageDirPopup.OnDirSelectedListener() {
            @Override
            public void onDirSelected(FileAttachment folder) {
                // Relists the chosen folder straight from the file system with the scan's
                // extension filter; the count shown is the size of this fresh list.
                currentDir= new File(folder.getUrl());
                pictureNames = Arrays.asList(currentDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Matching is by name suffix and is case-sensitive, so for example
                        // photo.JPG is not listed.
                        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                            return true;
                        }
                        return false;
                    }
                }));
                // Arrays.asList gives a fixed-size list, which can still be reversed in place; the
                // grid shows names in the reverse of the order File.list returned.
                Collections.reverse(pictureNames);
                // A new adapter is built for each folder; selections persist because the activity
                // keeps them by full path.
                pictureAdapter=new PictureAdapter(UploadPictureActivity.this,
                        pictureNames, currentDir.getAbsolutePath());
                pictureGrid.setAdapter(pictureAdapter);
                dirCountText.setText(pictureNames.size() + "");
                dirNameText.setText(folder.getFileName());
                folderPopup.dismiss();
            }
        });
    }

    /**
     * 恢复图片界面
     */
    protected void restoreWindowAlpha() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
    }


    /**
     * Shows the folder the scan chose, or a toast when no folder held a picture with a matching
     * suffix.
     */
    protected void showCurrentDirectory(){
        if (currentDir==null){
            Toast.makeText(this, "未扫描到任何图片", Toast.LENGTH_SHORT).show();
        }else{
            pictureNames = Arrays.asList(currentDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                        return true;
                    }
                    return false;
                }
            }));
            Collections.reverse(pictureNames);
            pictureAdapter = new PictureAdapter(UploadPictureActivity.this,
                    pictureNames, currentDir.getAbsolutePath());
            pictureGrid.setAdapter(pictureAdapter);
            // The count shown comes from the scan, not from the list just built.
            dirCountText.setText(maxDirCount + "");
            dirNameText.setText(currentDir.getName());
        }
    }
    /**
     * 底部区域点击选中文件夹并显示
     */
    private void setupFolderClick() {
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the scan finishes there is no popup, so the tap does nothing.
                if (folderPopup == null) {
                    return;
                }
                folderPopup.showAsDropDown(bottomLayout, 0, 0);
                dimWindow();
            }
        });
    }

    /**
     * 窗口变暗
     */
    protected void dimWindow() {
        // Lowers the window alpha to 0.3 while the popup is open; restoreWindowAlpha sets it back
        // to 1.0 on dismiss.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = .3f;
        getWindow().setAttributes(lp);

    }

    /**
     * 利用Thread实现多线程操作
     */
    private void scanImages() {
        new Thread() {
            @Override
            public void run() {
                // Asks for external images whose MIME type is image/jpeg or image/png, sorted by
                // modification date, and reads the DATA column for each file path.
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = UploadPictureActivity.this
                        .getContentResolver();
                Cursor cursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[] {"image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED);
                Set<String> mDirPaths = new HashSet<String>();
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));
                    // Any path containing "cache" anywhere is skipped.
                    if (path.contains("cache")) {
                        continue;
                    }

                    File parentFile = new File(path).getParentFile();
                    if (parentFile == null)
                        continue; //确认文件夹存在
                    String dirPath = parentFile.getAbsolutePath();
                    // Each folder is counted once; for example, ten photos in one folder produce a
                    // single entry.
                    if (mDirPaths.contains(dirPath) && dirPath != "") {
                        // 利用一个HashSet防止多次扫描同一个文件夹
                        continue;
                    } else {
                        mDirPaths.add(dirPath);
                    }

                    // 初始化文件夹信息
                    FileAttachment folder = new FileAttachment();
                    folder.setUrl(dirPath);
                    folder.setLabel(path);

                    // A folder whose listing is null is skipped after it was marked as seen, so
                    // later pictures in it do not bring it back.
                    if (parentFile.list() == null)
                        continue;
                    // The count covers every file in the folder with a matching suffix, including
                    // files the media query did not return.
                    int picSize = parentFile.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            if (name.endsWith(".jpg") || name.endsWith(".jpeg")
                                    || name.endsWith(".png")) {
                                return true;
                            }
                            return false;
                        }
                    }).length;
                    // The picture count goes into fileType, and label holds the path of the first
                    // picture met in that folder.
                    folder.setFileType(picSize);
                    folders.add(folder);
                    // The test is strictly greater, so among equal counts the first folder met
                    // keeps its place; with counts 5, 8 and 8, the first folder with 8 is chosen.
                    if (picSize > maxDirCount) { //获取图片最多的文件夹的信息
                        maxDirCount = picSize;
                        currentDir = parentFile;
                    }
                }
                // The cursor is closed before signalling; the UI is touched only from scanHandler.
                cursor.close();
                scanHandler.sendEmptyMessage(MSG_SCAN_COMPLETE);
            }
        }.start();
    }

    /**
     * Created with the activity on the UI thread, so showCurrentDirectory and setupFolderPopup run
     * there after the scan.
     */
    private Handler scanHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what==MSG_SCAN_COMPLETE){
                showCurrentDirectory();
                setupFolderPopup();
            }
        }
    };
    /**
     * 初始化控件
     */
    private void findViews() {
        pictureGrid = (GridView) findViewById(R.id.id_gridView);
        bottomLayout = (RelativeLayout) findViewById(R.id.id_bottom_ly);
        dirNameText = (TextView) findViewById(R.id.id_dir_name);
        dirCountText = (TextView) findViewById(R.id.id_dir_count);
        pictureNumText = (TextView) findViewById(R.id.picture_num);
        uploadButton = (TextView) findViewById(R.id.upload_upload);
        // The counter starts at zero of the limit, for example "0/9" with the default.
        pictureNumText.setText("0" + "/" + maxPictures);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result reuses the intent that started this screen and adds the selected
                // paths under "data".
                if(selectedCount == 0){
                    Toast.makeText(UploadPictureActivity.this, "您还没有选择图片", Toast.LENGTH_SHORT).show();
                }else{
                    getIntent().putStringArrayListExtra("data", selectedPaths);
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        });

    }
    /**
     * 照片适配器
     *
     */
    private class PictureAdapter extends BaseAdapter {
        /**
         * Adapter over the file names of one folder; each full path is this directory plus "/"
         * plus the name.
         */
        private String directory;  //照片所在路径
        private List<String> names; //照片列表
        private LayoutInflater inflater;

        public PictureAdapter(Context context, List<String> mDatas,
                              String dirPath) {
            this.directory = dirPath;
            this.names = mDatas;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return names.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since names have no other key.
            return position;
        }

        @TargetApi(Build.VERSION_CODES.FROYO)
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A cell is inflated only when no recycled view is given; the holder caches its two
            // child views in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_gridview_pic, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.id_item_gridview_pic_image);
                holder.checkBox = (ImageButton) convertView.findViewById(R.id.id_item_gridview_pic_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //重置控件
            holder.imageView.setImageResource(R.drawable.null_picture);
            // A recycled cell may still show another picture's state, so the placeholder, the
            // unchecked box and the missing tint are restored before the real state is applied.
            holder.checkBox.setImageResource(R.drawable.checkbox_nor);
            holder.imageView.setColorFilter(null);
            //使用ImageLoader加载图片
            ImageLoader.getInstance().loadImage(
                    directory + "/" + names.get(position), holder.imageView);
            // The same full path is the key for selection checks and for the list returned to the
            // caller.
            final String path = directory + "/" + names.get(position);
            final ViewHolder viewHolder = holder;
            // Each bind replaces the listener, so a recycled cell acts on the path it now shows.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedPaths.contains(path)) {
                        selectedPaths.remove(path);
                        selectedCount --;
                        pictureNumText.setText(selectedCount + "" + "/" + maxPictures);
                        viewHolder.imageView.setColorFilter(null);
                        viewHolder.checkBox.setImageResource(R.drawable.checkbox_nor);
                    }else {
                        // Adding is refused once selectedCount reaches maxPictures; with a limit
                        // of 9, a tenth tap shows a toast and changes nothing.
                        if (selectedCount < maxPictures){
                            selectedCount ++;
                            // The tint and the checked icon mark the picture as selected; the same
                            // pair is reapplied at bind time below.
                            viewHolder.imageView.setColorFilter(Color.parseColor("#77000000"));
                            viewHolder.checkBox.setImageResource(R.drawable.checkbox_sel);
                            selectedPaths.add(path);
                            pictureNumText.setText(selectedCount + "" + "/" + maxPictures);
                        }else{
                            Toast.makeText(UploadPictureActivity.this, "最多只能上传九张", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Restores the selected look when a cell is rebound or a folder is opened again.
            if (selectedPaths.contains(path)){
                holder.imageView.setColorFilter(Color.parseColor("#77000000"));
                holder.checkBox.setImageResource(R.drawable.checkbox_sel);
            }
            return convertView;
        }

        /**
         * Holds the two views of one grid cell so they are not looked up again on reuse.
         */
        private class ViewHolder {
            ImageView imageView;
            ImageButton checkBox;

        }
    }
}
