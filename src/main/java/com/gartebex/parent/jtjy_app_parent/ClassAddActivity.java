/*
 * Lets a user write a post of text plus either picked images or a web link, then sends it to the
 * server. Images come from TakePhoto (gallery or camera) into imagePaths, which the grid adapter
 * shares and which ends with a "" entry standing for the add tile. On submit in image mode,
 * uploadImages fetches an upload prefix, uploadFile sends the images one at a time through a
 * callback chain, and only after the last one does SubmitTask post the joined URLs; with no images
 * SubmitTask runs at once. Upload errors from worker threads go through errorHandler, which clears
 * the selection and closes the progress dialog. The link field's visibility is the mode switch
 * that onClick toggles and submit reads.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.b.j;
import com.b.a.c.f;
import com.b.a.c.h;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, TakePhoto result listener and permission InvokeListener;
 * takePhoto must exist before any pick is started, so onCreate creates it first.
 */
public class ClassAddActivity extends Activity implements View.OnClickListener, TakePhoto.TakeResultListener, InvokeListener {
    private ImageView schoolAddImage;
    private TextView backButton;
    /**
     * Chosen image paths in pick order, with a trailing "" for the grid's add tile; the same list
     * object is handed to ImageGridAdapter, so changes on either side are seen by both.
     */
    private List<String> imagePaths;
    private GridView gridView;
    private TextView finishButton;
    private EditText contentEditText;
    /**
     * Comma-joined uploaded image URLs sent as imgKey; stays "0" when no upload has completed.
     */
    private String imgKeys = "0";
    private String token;
    private int userId;
    private File photoFile;
    private String content;
    /**
     * URLs of images already uploaded, in upload order; comparing its size with imagePaths decides
     * when the upload chain ends.
     */
    private List<String> uploadedUrls;
    /**
     * Prefix returned in the "info" field of /uploadFile.html and passed to each file upload.
     */
    private String uploadPrefix;
    /**
     * Index in imagePaths of the image being uploaded; uploadImages resets it to 0.
     */
    private int imageIndex = 0;
    private ProgressDialog progressDialog;
    private ImageGridAdapter imageAdapter;
    private int typeImage = 1;
    private int typeWeb = 2;
    private LinearLayout webUrlLayout;
    private EditText webUrlEdit;
    private boolean uploadEnabled;
    private CheckBox ringCheckBox;
    /**
     * Link sent as videoUrl; only submit in link mode assigns it, so in image mode it is null or
     * the last link read.
     */
    private String videoUrl;
    private int selectionPosition;
    /**
     * Text before the latest edit, used to undo an edit that brings in an emoji.
     */
    private String previousText = "";
    /**
     * Set while the watcher rewrites the text itself, so the nested callbacks leave previousText
     * alone; the next onTextChanged clears it.
     */
    private boolean emojiGuard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_add);
        takePhoto = createTakePhoto();
        // Session values come from the "news" preferences; a missing token reads as the text
        // "null" and a missing userId as 0.
        SharedPreferences sharedPreferences =getSharedPreferences("news", Context.MODE_PRIVATE);
        token = sharedPreferences.getString("token","null");
        userId = sharedPreferences.getInt("userId",0);
        uploadEnabled = sharedPreferences.getBoolean("upload", true);
        // One progress dialog is reused for every upload and submit; touches outside it do not
        // close it.
        progressDialog = new ProgressDialog(ClassAddActivity.this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在上传！");
        imagePaths = new ArrayList<>();
        uploadedUrls = new ArrayList<>();
        initViews();
        initClickListeners();

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initClickListeners() {
        schoolAddImage.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void initViews() {
        schoolAddImage = (ImageView) findViewById(R.id.school_add_image);//添加的图片
        backButton = (TextView) findViewById(R.id.go_back);
        gridView = (GridView) findViewById(R.id.gridview);
        finishButton= (TextView) findViewById(R.id.finish);
        finishButton.setOnClickListener(this);
        contentEditText= (EditText) findViewById(R.id.word);
        ringCheckBox = (CheckBox) findViewById(R.id.checkbox);
        // The class-ring flag starts checked; submitRing sends "1" when checked and "0" otherwise.
        ringCheckBox.setChecked(true);
        webUrlLayout = (LinearLayout) findViewById(R.id.add_web_url);
        webUrlEdit = (EditText) findViewById(R.id.web_url);
        webUrlLayout.setOnClickListener(this);
        // beforeTextChanged saves the text, onTextChanged checks only the inserted chars and, when
        // they hold an emoji, restores the saved text.
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!emojiGuard) {
                    // Skipped while emojiGuard is set, so the restore below does not replace the
                    // saved text with the text that holds the emoji.
                    selectionPosition = contentEditText.getSelectionEnd();
                    previousText = s.toString();
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An IndexOutOfBoundsException from subSequence is swallowed, so such an edit is
                // kept without a check.
                try{
                    if (!emojiGuard){
                        // The inserted text is read as count chars starting where the edit
                        // starts, so typing "ab" at position 3 checks chars 3 to 5.
                        String $ = s.subSequence(start, start + count).toString();
                        if (EmojiFilter.containsEmoji($)){
                            emojiGuard = true;
                            Toast.makeText(ClassAddActivity.this, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                            // setText re-enters this watcher; with emojiGuard true the nested
                            // beforeTextChanged saves nothing and the nested onTextChanged takes
                            // the else branch and clears the guard.
                            contentEditText.setText(previousText);
                            contentEditText.getText().toString();
                            // The caret goes to the end of the restored text, for example to 5 for
                            // "hello", not back to where the emoji was typed.
                            contentEditText.setSelection(previousText.length());
                        }
                    }else{
                        emojiGuard = false;
                    }
                }catch(IndexOutOfBoundsException e){
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }
    /**
     * 检测是否包含emoji表情
     * @param source 传入的是edittext或者textview的内容
     */
    public static boolean containsEmoji(String source) {
        // Scans UTF-16 chars, not code points, and returns on the first char isValidChar rejects;
        // an empty string returns false.
        int len = source.length();
        for (int i = 0; i < len; i++) {
            // An emoji such as U+1F600 is stored as two surrogate chars, and the first, 0xD83D,
            // lies outside every accepted range, so "a" followed by it returns true.
            char codePoint = source.charAt(i);
            if (!isValidChar(codePoint)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Accepts NUL, tab, LF, CR, 0x20 to 0xD7FF and 0xE000 to 0xFFFD; surrogate halves, other
     * control chars, 0xFFFE and 0xFFFF are rejected.
     */
    private static boolean isValidChar(char codePoint) {
        return codePoint == 0x0 || codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD
                || ((codePoint >= 0x20) && (codePoint <= 0xD7FF))
                || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))
                || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }
    /**
     * The back button, finish button, add image and link row all dispatch here by view id.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.go_back:

                finish();
                break;
            case R.id.finish:
                submit();
                break;
            case R.id.school_add_image:
                showPickDialog();

                break;
            case R.id.add_web_url:
                // The link field's visibility is the mode flag: visible means link mode, which
                // submit tests the same way.
                if (webUrlEdit.getVisibility() == View.VISIBLE){
                    // Leaving link mode clears the typed link and shows the add image again; the
                    // grid stays hidden until new images are picked.
                    webUrlEdit.setText("");
                    schoolAddImage.setVisibility(View.VISIBLE);

                    webUrlEdit.setVisibility(View.GONE);
                    gridView.setVisibility(View.GONE);
                    if(imageAdapter!=null) imageAdapter.notifyDataSetChanged();
                    contentEditText.setHint("说点什么.....");
                }else{
                    webUrlEdit.setVisibility(View.VISIBLE);
                    schoolAddImage.setVisibility(View.GONE);

                    gridView.setVisibility(View.GONE);
                    // Entering link mode discards all picked images, including the add-tile entry,
                    // so a post carries images or a link but not both.
                    imagePaths.clear();
                    contentEditText.setHint("分享解题过程，作文，书法，绘画等作品.....");
                }
                break;
        }
    }
    /**
     * Checks the current mode's input, then either uploads images first or posts directly; every
     * path that starts work also shows the progress dialog.
     */
    private void submit() {
        // Image mode. In the test below, ["p1", ""] has size 2, which exceeds 1 and passes, while
        // [""] alone passes only with non-empty text.
        if (webUrlEdit.getVisibility() == View.GONE){
            // The image test does not count the "" add tile, which is removed below.
            if((!contentEditText.getText().toString().equals("")&&contentEditText.getText().toString() != null) || imagePaths.size() > (imagePaths.contains("") ? 1 : 0)){

                content =  contentEditText.getText().toString();
                if(imagePaths.size()!=0){
                    // 去掉末尾的“添加”占位项
                    imagePaths.remove("");
                    // List.remove(Object) drops only the first "" entry; the remaining paths are
                    // uploaded and SubmitTask runs after the last upload.
                    if(imagePaths.size()!=0) uploadImages();
                }
                // Text-only post: imgKey keeps its current value, "0" before any upload.
                if(imagePaths.size() == 0){
                    new SubmitTask().execute(new Integer[0]);
                }
                // handleResponse or errorHandler dismisses this dialog later.
                progressDialog.show();
            }else{
                Toast.makeText(ClassAddActivity.this,"内容不能为空！",Toast.LENGTH_SHORT).show();

            }
        }else{
            // Link mode: the trimmed text is what isValidUrl checks and what SubmitTask sends.
            videoUrl = webUrlEdit.getText().toString().trim();
            if(webUrlEdit.getVisibility() == View.VISIBLE && !videoUrl.equals("") && isValidUrl(videoUrl)){
                content =  contentEditText.getText().toString();
                new SubmitTask().execute(new Integer[0]);
                progressDialog.show();
            } else if(webUrlEdit.getVisibility() == View.VISIBLE && videoUrl.equals("")) {
                Toast.makeText(ClassAddActivity.this,"链接地址不能为空",Toast.LENGTH_SHORT).show();
            }else if(webUrlEdit.getVisibility() == View.VISIBLE && !videoUrl.equals("") && !isValidUrl(videoUrl)) {
                Toast.makeText(ClassAddActivity.this,"链接地址格式错误",Toast.LENGTH_SHORT).show();
            }

        }

    }
    public boolean isValidUrl (String url){
        return (url.contains("http") || url.contains("https"))? true:false;
    }
    /**
     * Branches on EmojiFilter.getNetworkType: for AppConstants.optionOne it asks in a dialog and
     * uploads only on continue, for optionZero it only shows a toast, and for any other value it
     * uploads at once.
     */
    public void checkNetwork(Activity activity) {
        int state = EmojiFilter.getNetworkType(activity);
        if (state == AppConstants.optionOne) {
            final Dialog dialog = new Dialog(activity, R.style.MyDialogStyle);
            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.network_type, null);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(view);
            dialog.show();
            TextView cancle = (TextView) view.findViewById(R.id.cancel);
            TextView continueUpload = (TextView) view.findViewById(R.id.content);
            continueUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Makes the text field unfocusable while the upload runs.
                    contentEditText.setFocusable(false);
                    progressDialog.show();
                    uploadImages();
                    dialog.dismiss();
                }
            });
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // LoginState.loggedIn is set as soon as the dialog is shown, before the user picks an
            // option.
            LoginState.loggedIn = true;
        } else if (state == AppConstants.optionZero) {
            Toast.makeText(activity, "当前网络不可用", Toast.LENGTH_SHORT).show();
        } else {
            contentEditText.setFocusable(false);
            progressDialog.show();

            uploadImages();

        }
    }

    /**
     * Forwards gallery and camera results to takePhoto, which then calls takeSuccess, takeFail or
     * takeCancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        takePhoto.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Starts the upload chain on a worker thread: resets progress, asks /uploadFile.html for a
     * prefix, then hands the first path to uploadFile. imagePaths must hold at least one path.
     */
    public void uploadImages(){
        imageIndex = 0;
        uploadedUrls.clear();
        new Thread(){
            @Override
            public void run() {
                super.run();
                Map<String,String> params = new HashMap<>();
                String urlGetUploadPrefix = "/uploadFile.html";
                String resultString = HttpUtils.request(urlGetUploadPrefix, params);
                // An empty response, a status other than AppConstants.successCode or bad JSON all
                // fall through to the error message below.
                if(!resultString.equals("")){
                    try {
                        JSONObject jsonObject = new JSONObject(resultString);
                        String status = jsonObject.getString("status");
                        if(status.equals(AppConstants.successCode)){
                            uploadPrefix = jsonObject.getString("info");
                            uploadFile(imagePaths.get(imageIndex));
                            // Returning here skips the error message; later steps report their own
                            // failures.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                errorHandler.sendEmptyMessage(1);
            }
        }.start();

    }
    /**
     * Uploads one image; its callback either starts the next index or, after the last, builds
     * imgKeys and posts the ring, so images go strictly one after another.
     */
    private void uploadFile(String imgPath){
        try{
            // The compressed copy at path is deleted after a 200 status or a JSON error, but not
            // after a non-200 status.
            final String path = EmojiFilter.compressImage(imgPath);
            h qiniuManage = new h();
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // The key is user id + 14-digit timestamp + index. With user id 7 and index 2, the key
            // is "7", then the timestamp, then "2".
            qiniuManage.a(new File(path), userId + time + imageIndex, uploadPrefix, new f() {
                @Override
                public void a(String key, j info, JSONObject jsonObject) {
                    try{
                        int statusCode = info.i;
                        if(statusCode == 200){
                            // Each stored URL is ServerUrls.h5BaseUrl followed by the "key" field
                            // of the JSON.
                            String imgKey = ServerUrls.h5BaseUrl+jsonObject.getString("key");
                            uploadedUrls.add(imgKey);
                            // Counts differ while images remain; with 3 paths, indexes 0 and 1
                            // each start the next upload and index 2 ends the chain.
                            if(imagePaths.size()!=uploadedUrls.size()){
                                imageIndex++;
                                uploadFile(imagePaths.get(imageIndex));
                            }else{
                                // Joins the URLs with commas, overwriting imgKeys at index 0, so
                                // ["u1", "u2"] gives "u1,u2".
                                for(int i=0;i<uploadedUrls.size();i++){
                                    if(i!=0){
                                        imgKeys = imgKeys+","+uploadedUrls.get(i);
                                    }else{
                                        imgKeys = ""+uploadedUrls.get(i);
                                    }
                                }
                                new SubmitTask().execute(new Integer[0]);
                            }
                            deleteFile(path);
                        }else{
                            errorHandler.sendEmptyMessage(1);
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                        deleteFile(path);
                        errorHandler.sendEmptyMessage(1);
                    }
                }
            }, null);
        } catch (Exception e){
            errorHandler.sendEmptyMessage(1);
        }
    }
    /**
     * Built on the main thread with the activity, so messages sent from the upload thread and
     * callbacks are handled on that thread. Any message clears the picked images, refreshes the
     * grid and closes the progress dialog.
     */
    private Handler errorHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(ClassAddActivity.this,"图片上传出错,请重新选择的图片",Toast.LENGTH_SHORT).show();
            // Clearing the shared list empties the grid; the adapter's getCount then hides the
            // grid and shows the add image.
            imagePaths.clear();
            imageAdapter.notifyDataSetChanged();
            if(progressDialog!=null)
                progressDialog.dismiss();
        }
    };
    /**
     * Overrides Context.deleteFile to delete by full path rather than by private file name;
     * exceptions are ignored and the result is always false.
     */
    @Override
    public boolean deleteFile (String imgPath){
        try {
            File file = new File(imgPath);
            if(file.exists())
                file.delete();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Appends newly picked paths after earlier ones and rebuilds the adapter; every "" entry is
     * removed first and one is added back at the end, so the add tile stays last.
     */
    @Override
    public void takeSuccess(TResult result) {
        for (Iterator<String> iterator = imagePaths.iterator(); iterator.hasNext(); ) {
            if (iterator.next().equals("")) {
                iterator.remove();
            }
        }
        for (TImage image : result.getImages()) {
            imagePaths.add(image.getPath());

        }
        imagePaths.add("");
        // The list holds at least the "" entry here, so this branch runs after every successful
        // pick.
        if (imagePaths.size() > 0) {
            schoolAddImage.setVisibility(View.GONE);

            gridView.setVisibility(View.VISIBLE);
            imageAdapter = new ImageGridAdapter(imagePaths, this, schoolAddImage, gridView);
            gridView.setAdapter(imageAdapter);
        }
        Log.d("jsonpicture", result.getImages().size() + "---" + result.getImages().get(0).getPath());

    }

    @Override
    public void takeFail(TResult result, String msg) {

        // Only tells the user; imagePaths is left as it was.
        Toast.makeText(this,"图片获取失败",Toast.LENGTH_SHORT).show();
    }
    @Override
    public void takeCancel() {

    }
    /**
     * Grid of picked images over the activity's own imagePaths list; the last position is drawn as
     * the add tile, and deletes change that shared list directly.
     */
    class ImageGridAdapter extends BaseAdapter {

        private List<String> imagePaths;
        private Activity activity;
        private ImageView placeholderView;
        private GridView gridView;


        public ImageGridAdapter(List<String> imagePaths, Activity activity, ImageView placeholderView, GridView gridView) {
            this.activity = activity;
            this.imagePaths = imagePaths;
            this.placeholderView = placeholderView;
            this.gridView = gridView;
        }

        @Override
        public int getCount() {
            if (imagePaths.size() == 0) {
                gridView.setVisibility(View.GONE);
                placeholderView.setVisibility(View.VISIBLE);
            }

            return imagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return imagePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.item_gridview_delect, null);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.id_item_gridview_pic_image);
            ImageView delectImage = (ImageView) convertView.findViewById(R.id.id_item_gridview_pic_select);
            // Every position but the last shows a picked image with a delete icon.
            if (position != imagePaths.size() - 1) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // The decoder rounds 10 down to the power of two 8, so a 4000x3000 photo becomes a
                // 500x375 thumbnail.
                options.inSampleSize = 10;
                Bitmap bitmap = BitmapFactory.decodeFile(imagePaths.get(position), options);
                imageView.setImageBitmap(bitmap);
                // Removes a listener left by a reused add-tile view; setOnClickListener makes the
                // view clickable even with null, so setClickable(false) follows to let taps reach
                // the cell listener below.
                imageView.setOnClickListener(null);
                imageView.setClickable(false);
                delectImage.setVisibility(View.VISIBLE);
            } else {
                delectImage.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.classround_add);
                // Tapping the add tile opens the picker; its delete icon is hidden, so the ""
                // entry cannot be removed from the grid.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPickDialog();

                    }
                });
            }
            delectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by the position captured at bind time; notifyDataSetChanged rebinds
                    // all cells, so later cells capture their new positions.
                    imagePaths.remove(position);
                    notifyDataSetChanged();
                }
            });
            // Opens a full-size view of the path at this position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = imagePaths.get(position);
                    showPicture(path);

                }
            });

            return convertView;
        }


        /**
         * 放大查看图片
         */
        public void showPicture(String path) {
            final Dialog dialog = new Dialog(activity, R.style.FullWindowDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.show_picture_dialog, null);
            Window window = activity.getWindow();
            // -1 is MATCH_PARENT, applied to both width and height of the activity's window.
            window.setLayout(-1, -1);
            ImageView img = (ImageView) view.findViewById(R.id.picture);
            // Decodes the file scaled down to about the screen size.
            Bitmap bitmap = EmojiFilter.decodeForScreen(activity, path);
            img.setImageBitmap(bitmap);
            dialog.setContentView(view);
            // Tapping anywhere on the picture view dismisses the dialog.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
    /**
     * Permission request kept while TakePhoto waits, so onRequestPermissionsResult can resume it.
     */
    private InvokeParam invokeParam;
    private TakePhoto takePhoto;
    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // WAIT means a runtime permission request is pending; other types are returned without
        // storing anything.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }
    /**
     * Shows a full-width dialog at the bottom of the screen with gallery, camera and cancel
     * choices.
     */
    public void showPickDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_chose_picture, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dialog.setCanceledOnTouchOutside(false);
        Window win = dialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.show();
        TextView gallery = (TextView) view.findViewById(R.id.pictures);
        TextView cinema = (TextView) view.findViewById(R.id.crnema);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Up to 9 images per pick; takeSuccess appends them to earlier picks, so the total
                // is not capped here.
                takePhoto.onPickMultiple(9);
            }
        });
        cinema.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shoot(null);
                dialog.dismiss();

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }
    /**
     * Wraps TakePhotoImpl in a proxy bound to this InvokeListener, so TakePhoto calls pass through
     * invoke for the permission check first.
     */
    public TakePhoto createTakePhoto() {
        TakePhoto takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        return takePhoto;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result and the stored invokeParam back to TakePhoto so a pending pick can
        // continue.
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    /**
     * Does nothing when external storage is not mounted. mkdirs creates any missing parent
     * directories, and the file name has one-second resolution.
     */
    public void shoot(View view) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File filef = new File(Environment.getExternalStorageDirectory() + "/yjxy/picture/");
            if (!filef.exists()) {
                filef.mkdirs();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            photoFile = new File(filef, sdf.format(new Date()) + ".jpg");
            // The camera writes to this file URI; photoFile keeps the target file.
            Uri uri = Uri.fromFile(photoFile);
            takePhoto.onPickFromCapture(uri);

        }
    }
    /**
     * Posts the ring on a background thread and handles the reply on the UI thread.
     */
    private class SubmitTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives an Integer[] that becomes params itself, so this cast succeeds.
            String result = submitRing((Integer[]) params);
            return result;
        }
        @Override
        protected void onPostExecute(Object o) {
            handleResponse((String) o);
        }
        protected String submitRing(Integer... params){
            Map<String,String> info = new HashMap<>();
            info.put("userId",""+userId);
            info.put("token",token);
            info.put("content",content);
            // imgKey is the comma list built by uploadFile, or "0" before any upload.
            info.put("imgKey",imgKeys);
            if(ringCheckBox.isChecked())
                info.put("isClassRing","1");
            else
                info.put("isClassRing","0");
            info.put("videoUrl",videoUrl);
            String resetResult = HttpUtils.request("/writeClassRing.html", info);
            Log.d("json,classround",resetResult+"--"+content+"--"+imgKeys);
            return resetResult;
        }
        protected void handleResponse(String resetResult){
            try {
                JSONObject jsonObj = new JSONObject(resetResult);
                String status = jsonObj.getString("status");
                // Status "0" shows the server's info text and keeps the form open; "200" also
                // opens MainActivity with come=4; any other status only closes the dialog.
                if (status.equals("0")) {
                    Toast.makeText(ClassAddActivity.this,(String)jsonObj.get("info"),Toast.LENGTH_SHORT).show();


                } else if(status.equals("200")) {
                    Toast.makeText(ClassAddActivity.this,(String)jsonObj.get("info"),Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(ClassAddActivity.this,MainActivity.class);
                    intent.putExtra("come",4);
                    startActivity(intent);
                }
                progressDialog.dismiss();
            } catch (Exception e) {
                // Bad JSON or a missing field, as with an empty reply, only closes the dialog and
                // logs the exception.
                progressDialog.dismiss();
                Log.d("eeeeee",e.toString());


            }
            super.onPostExecute(resetResult);
        }
    }
}
