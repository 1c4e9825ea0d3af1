/*
 * Screen where a teacher writes a class post, either as text with pictures or as text with a web
 * link, and sends it to the server. In picture mode, pictures come back from the TakePhoto library
 * into picturePaths, which the grid adapter shows and edits directly, with one "" entry kept last
 * as the add tile. Submitting strips that tile and requests an upload token on a background
 * thread. It then hands the pictures to an h instance one at a time, each callback starting the
 * next until every key is collected. SubmitRoundTask then sends the fields it reads from this
 * activity's state, and any upload error goes through handler, which clears the pictures on the
 * main thread.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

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
import com.gartebex.parent.jtjy_app_parent.R;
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
 * Implements TakeResultListener to receive picked pictures, and InvokeListener so the TakePhoto
 * proxy asks this activity about permissions before each call.
 */
public class TeacherClassRoundAddActivity extends Activity implements View.OnClickListener, TakePhoto.TakeResultListener, InvokeListener {

    private TakePhoto takePhoto;
    private InvokeParam invokeParam;
    private ImageView addImage;
    private TextView goBack, finishButton;
    private EditText contentEdit, webUrlEdit;
    private GridView gridView;
    /**
     * Chosen picture paths plus, while the grid shows, one trailing "" entry for the add tile; the
     * grid adapter holds this same list.
     */
    private List<String> picturePaths;
    private PictureGridAdapter pictureAdapter;
    /**
     * Keys from successful uploads, in upload order; its size is compared with picturePaths to
     * tell when the last upload has finished.
     */
    private List<String> uploadedKeys;
    private int maxImageCount = 4, columnCount = 2;
    private File photoFile;
    private ProgressDialog progressDialog;
    /**
     * uploadIndex is the position in picturePaths of the picture being uploaded; fetchUploadToken
     * resets it to 0.
     */
    private int classId, gradeId, userId,
            uploadIndex = 0;

    /**
     * Request fields set just before sending: content in both modes, videoUrl only in link mode,
     * and imgKeys only after every upload succeeds.
     */
    private String token, content, videoUrl, imgKeys, uploadToken;
    private Dialog tipDialog;
    private CheckBox classRingCheckBox;
    private int selectionPos;
    /**
     * Set while this watcher restores text itself, so the restore is not saved as the previous
     * text or checked again.
     */
    private boolean ignoreTextChange = false;
    /**
     * Text before the current edit, restored when an edit brings in an emoji.
     */
    private String lastText = "";
    private LinearLayout webUrlLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_classround_add);
        // Token and user id come from the "news" preferences; a missing token is read as the
        // string "null" and a missing id as 0.
        SharedPreferences preferences = getSharedPreferences("news", Context.MODE_PRIVATE);
        token = preferences.getString("token", "null");
        // classId and gradeId come from the launching intent and are 0 when absent.
        classId = getIntent().getIntExtra("classId", 0);
        gradeId = getIntent().getIntExtra("gradeId", 0);
        userId = preferences.getInt("userId", 0);
        // Touching outside cannot dismiss the dialog, so it stays up until handleResult or handler
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在提交！");
        picturePaths = new ArrayList<>();
        takePhoto = createTakePhoto();
        uploadedKeys = new ArrayList<>();
        initViews();
        bindClickListeners();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void bindClickListeners() {
        addImage.setOnClickListener(this);
        goBack.setOnClickListener(this);
    }

    /**
     * Wraps a TakePhotoImpl in TakePhotoInvocationHandler bound to this activity, so each call on
     * the returned proxy first goes through invoke for a permission check.
     */
    public TakePhoto createTakePhoto() {
        TakePhoto takePhoto = null;
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Turns the grant results into a permission type, then lets PermissionManager resume or
        // drop the call that invoke saved in invokeParam.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    private void initViews() {
        addImage = (ImageView) findViewById(R.id.school_add_image);
        goBack = (TextView) findViewById(R.id.go_back);
        gridView = (GridView) findViewById(R.id.gridview);
        finishButton = (TextView) findViewById(R.id.finish);
        finishButton.setOnClickListener(this);
        contentEdit = (EditText) findViewById(R.id.word);
        webUrlLayout = (LinearLayout) findViewById(R.id.add_web_url);
        webUrlEdit = (EditText) findViewById(R.id.web_url);
        webUrlLayout.setOnClickListener(this);
        classRingCheckBox = (CheckBox) findViewById(R.id.checkbox);
        // The class-ring option starts checked, so posts send isClassRing "1" unless the teacher
        // unticks it.
        classRingCheckBox.setChecked(true);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The pre-edit text and cursor are saved only for edits the user makes, not for
                // the restore below.
                if (!ignoreTextChange) {
                    selectionPos = contentEdit.getSelectionEnd();
                    lastText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!ignoreTextChange) {
                        // start is where the change begins. So this slice is the text just
                        // inserted. If the indexes fall outside s, the catch below ignores the
                        // change.
                        CharSequence input = s.subSequence(start, start + count);
                        // Example: with "ab" typed, inserting an emoji made of a surrogate pair
                        // gives start 2 and count 2; both halves fail isValidChar, so the text
                        // goes back to "ab" with the cursor at its end.
                        if (containsEmoji(input.toString())) {
                            // setText calls this watcher again; the flag makes that nested call
                            // skip saving and checking, and its onTextChanged clears the flag.
                            ignoreTextChange = true;
                            Toast.makeText(TeacherClassRoundAddActivity.this, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                            contentEdit.setText(lastText);
                            Editable text = contentEdit.getText();
                            contentEdit.setSelection(lastText.length());
                        }
                    } else {
                        // Runs during the nested call caused by the restore and re-arms checking
                        // for the next user edit.
                        ignoreTextChange = false;
                    }
                } catch (IndexOutOfBoundsException e) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Scans one char at a time and stops at the first char that isValidChar rejects; an empty
     * string returns false.
     */
    public static boolean containsEmoji(String source) {
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (!isValidChar(codePoint)) {
                //判断到了这里表明，确认有表情字符
                return true;
            }
        }
        return false;
    }

    /*
    * 验证字符是否为有效字符（代理项字符视为表情）
    */
    private static boolean isValidChar(char c) {
        // Accepted chars are NUL, tab, line feed, carriage return, 0x20 through 0xD7FF and 0xE000
        // through 0xFFFD. Other controls, the surrogate range 0xD800 through 0xDFFF, 0xFFFE and
        // 0xFFFF are rejected, so any character outside the Basic Multilingual Plane counts as an
        // emoji.
        if ((c == 0x0) || (c == 0x9) || (c == 0xA) ||
                (c == 0xD) || ((c >= 0x20) && (c <= 0xD7FF)) ||
                ((c >= 0xE000) && (c <= 0xFFFD)) || ((c >= 0x10000)
                && (c <= 0x10FFFF))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.finish:
                submit();
                break;
            case R.id.school_add_image:
                showPickDialog();
                break;
            // The link button switches between link mode and picture mode, so a post keeps only
            // one kind of attachment at a time.
            case R.id.add_web_url:
                if (webUrlEdit.getVisibility() == View.VISIBLE) {
                    // Leaving link mode drops the link; picturePaths was cleared on entry, so the
                    // add icon shows instead of the grid.
                    webUrlEdit.setText("");
                    addImage.setVisibility(View.VISIBLE);
                    webUrlEdit.setVisibility(View.GONE);
                    gridView.setVisibility(View.GONE);
                    if (pictureAdapter != null) {
                        pictureAdapter.notifyDataSetChanged();
                    }
                    contentEdit.setHint("说点什么.....");
                } else {
                    webUrlEdit.setVisibility(View.VISIBLE);
                    addImage.setVisibility(View.GONE);
                    gridView.setVisibility(View.GONE);
                    // Entering link mode discards pictures already chosen, so a post with a link
                    // carries no images.
                    picturePaths.clear();
                    contentEdit.setHint("分享解题过程，作文，书法，绘画等作品.....");
                }
                break;
            default:
                break;
        }
    }

    private void submit() {
        // A hidden link field means text-and-image mode. Empty text is allowed only when
        // picturePaths holds a picture besides the "" add tile.
        if (webUrlEdit.getVisibility() == View.GONE) {
            if (contentEdit.getText().toString().equals("") || contentEdit.getText().toString() == null) {
                // Example: ["a.jpg", ""] has size 2, above 1, and passes; [""] gives 1 against 1
                // and [] gives 0 against 0, and both stop with a message.
                if (picturePaths.size() <= (picturePaths.contains("") ? 1 : 0)) {
                    Toast.makeText(this, "内容不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            content = contentEdit.getText().toString();
            if (picturePaths.size() != 0) {
                // 去掉末尾的“添加”占位项
                picturePaths.remove("");
            }
            if (picturePaths.size() != 0) {
                fetchUploadToken();
            }
            if (picturePaths.size() == 0) {
                // With no pictures the post is sent at once; imgKeys is not assigned on this path.
                new SubmitRoundTask().execute(new Integer[0]);
            }
            // The dialog is shown in both cases and is dismissed by handleResult, or by handler on
            // an upload error.
            progressDialog.show();
        } else {
            // In link mode the trimmed link must be non-empty and pass isUrlValid before the post
            // is sent; otherwise one of two messages says which check failed.
            videoUrl = webUrlEdit.getText().toString().trim();
            if (webUrlEdit.getVisibility() == View.VISIBLE && !videoUrl.equals("") && isUrlValid(videoUrl)) {
                content = contentEdit.getText().toString();
                new SubmitRoundTask().execute(new Integer[0]);
                progressDialog.show();
            } else if (webUrlEdit.getVisibility() == View.VISIBLE && videoUrl.equals("")) {
                Toast.makeText(this, "链接地址不能为空", Toast.LENGTH_SHORT).show();
            } else if (webUrlEdit.getVisibility() == View.VISIBLE && !videoUrl.equals("") && !isUrlValid(videoUrl)) {
                Toast.makeText(this, "链接地址格式错误", Toast.LENGTH_SHORT).show();
            }
        }

    }

    public boolean isUrlValid(String url) {
        if (url.contains("http") || url.contains("https")) {
            return true;
        } else {
            return false;
        }
    }

    public void showPickDialog() {
        View view = this.getLayoutInflater().inflate(R.layout.dialog_chose_picture, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Widths of -1 and -2 are MATCH_PARENT and WRAP_CONTENT, which makes a full-width sheet at
        // the bottom of the screen.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        lp.width = -1;
        lp.height = -2;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
        TextView pictures = (TextView) view.findViewById(R.id.pictures);
        pictures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks TakePhoto for a pick of several pictures with a limit of 9; the results
                // arrive in takeSuccess.
                takePhoto.onPickMultiple(9);
                dialog.dismiss();
            }
        });
        ((TextView) view.findViewById(R.id.crnema)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shoot(null);
                dialog.dismiss();
            }
        });
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void shoot(View v) {
        // Nothing happens when external storage is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // mkdirs also creates missing parent directories.
            File file = new File(Environment.getExternalStorageDirectory() + "/yjxy/picture/");
            if (!file.exists()) {
                file.mkdirs();
            }
            // The file is named by a fourteen-digit timestamp, so two shots taken in the same
            // second get the same name.
            String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            photoFile = new File(file, format + ".jpg");
            Uri pictureUri = Uri.fromFile(photoFile);
            // The camera writes to this file, and TakePhoto reports it through takeSuccess.
            takePhoto.onPickFromCapture(pictureUri);
        }
    }

    /**
     * Shows a centred, full-width message about missing storage or access permission; touching
     * outside closes it, and the dialog is kept in tipDialog.
     */
    public void showStorageError() {
        View view = this.getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        tipDialog = new Dialog(this, R.style.MyDialogStyle);
        tipDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tipDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = tipDialog.getWindow().getAttributes();
        tipDialog.getWindow().setGravity(Gravity.CENTER);
        lp.width = -1;
        lp.height = -2;
        tipDialog.onWindowAttributesChanged(lp);
        tipDialog.show();
        TextView text = (TextView) view.findViewById(R.id.dialog_body);
        text.setText("未检测到外部存储设备，或者请检查您是否开启了访问权限");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to TakePhoto, which is how picked and captured pictures reach
        // takeSuccess or takeFail.
        takePhoto.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the upload chain; picturePaths must already lack the add tile and hold at least one
     * picture, since the first upload reads picturePaths.get(0).
     */
    public void fetchUploadToken() {
        // Reset so a repeated submit starts from the first picture, with no keys left from an
        // earlier attempt.
        uploadIndex = 0;
        uploadedKeys.clear();
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                String s = HttpUtils.request("/uploadFile.html", new HashMap<String, String>());
                // An empty reply, a JSON error or a status other than AppConstants.successCode all
                // fall through to the error message below.
                if (!s.equals("")) {
                    try {
                        JSONObject js = new JSONObject(s);
                        if (js.getString("status").equals(AppConstants.successCode)) {
                            uploadToken = js.getString("info");
                            // On success the first upload starts on this background thread, and
                            // the return skips the error message.
                            uploadImage(picturePaths.get(uploadIndex));
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                handler.sendEmptyMessage(1);
            }
        };
        t.start();
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // When the check answers WAIT, the call is saved so onRequestPermissionsResult can resume
        // it once the user responds.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    @Override
    public void takeSuccess(TResult result) {
        // Drops the add tile before appending, so new paths land after earlier ones and the tile
        // ends up last again.
        Iterator<String> iterator = picturePaths.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals("")) {
                iterator.remove();
            }
        }
        for (TImage i : result.getImages()) {
            picturePaths.add(i.getPath());
        }
        // Re-adds one "" entry at the end, because PictureGridAdapter draws its last position as
        // the add tile.
        picturePaths.add("");
        if (picturePaths.size() > 0) {
            addImage.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            // A new adapter is built each time, over the same picturePaths list.
            pictureAdapter = new PictureGridAdapter(picturePaths, this, addImage, gridView);
            gridView.setAdapter(pictureAdapter);
        }
        Log.d("jsonpicture", result.getImages().size() + "---" + result.getImages().get(0).getPath());
    }

    @Override
    public void takeFail(TResult result, String msg) {
        Toast.makeText(this, "图片获取失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void takeCancel() {

    }

    private void uploadImage(String picturePath) {
        try {
            // The picture is sent from the copy that EmojiFilter.compressImage returns, and that
            // copy is deleted once its callback succeeds.
            final String path = EmojiFilter.compressImage(picturePath);
            h upManager = new h();
            // Example: for user 12 at index 1, the key is "12", then the fourteen timestamp
            // digits, then "1".
            String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            final File file = new File(path);
            // The key is user id plus a seconds timestamp plus uploadIndex. The index keeps keys
            // distinct when several uploads fall in the same second.
            upManager.a(file, userId + format + uploadIndex, uploadToken, new f() {
                @Override
                public void a(String key, j info, JSONObject response) {
                    // Only code 200 counts as success; any other code sends the error message and
                    // stops the chain.
                    int code = info.i;
                    try {
                        if (code == 200) {
                            // The stored key is the returned key prefixed with
                            // ServerUrls.h5BaseUrl.
                            String imgKey = ServerUrls.h5BaseUrl + response.getString("key");
                            uploadedKeys.add(imgKey);
                            // Example with three pictures: keys arrive for index 0, 1 and 2; after
                            // the third both sizes are 3, imgKeys becomes "k0,k1,k2" and the post
                            // is sent.
                            if (picturePaths.size() == uploadedKeys.size()) {
                                for (int i = 0; i < uploadedKeys.size(); i++) {
                                    if (i != 0) {
                                        // The first key replaces imgKeys and the rest are appended
                                        // after commas, so no older value is kept.
                                        imgKeys = imgKeys + "," + uploadedKeys.get(i);
                                    } else {
                                        imgKeys = "" + uploadedKeys.get(i);
                                    }
                                }
                                new SubmitRoundTask().execute(new Integer[0]);
                            } else {
                                // Otherwise the next picture starts from inside this callback, so
                                // uploads run strictly one after another.
                                uploadIndex++;
                                uploadImage(picturePaths.get(uploadIndex));
                            }
                            deleteFile(path);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        deleteFile(path);
                        handler.sendEmptyMessage(1);
                    }
                }
            }, null);
        } catch (Exception e) {
            // Any exception while preparing, such as one from compression, ends the chain with the
            // error message.
            handler.sendEmptyMessage(1);
        }

    }


    @Override
    public boolean deleteFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Sends the post off the main thread and handles the reply on it; it reads the activity's
     * fields when it runs, so those fields must be set before execute.
     */
    private class SubmitRoundTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // execute(new Integer[0]) passes that array itself as params, so the cast to Integer[]
            // holds.
            return submitRound((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((String) o);
        }

        protected String submitRound(Integer... params) {
            Map maps = new HashMap();
            maps.put("userId", userId + "");
            maps.put("token", token);
            maps.put("classId", classId + "");
            maps.put("content", content);
            maps.put("imgKey", imgKeys);
            if (classRingCheckBox.isChecked()) {
                maps.put("isClassRing", "1");
            } else {
                maps.put("isClassRing", "0");
            }
            // videoUrl is sent in both modes, but picture mode does not assign it.
            maps.put("videoUrl", videoUrl);
            String s = HttpUtils.request("/writeClassRingForTeacher.html", maps);
            Log.d("json,classround", s + "--" + content + "--" + imgKeys + "--" + classId);
            return s;
        }

        /**
         * Status "0" shows the server's info text and keeps the screen open; "200" shows it and
         * closes the screen; any other status only dismisses the dialog.
         */
        protected void handleResult(String s) {
            try {
                JSONObject j = new JSONObject(s);
                String code = j.getString("status");
                if (code.equals("0")) {
                    Toast.makeText(TeacherClassRoundAddActivity.this, (String) j.get("info"), Toast.LENGTH_SHORT).show();
                } else if (code.equals("200")) {
                    Toast.makeText(TeacherClassRoundAddActivity.this, (String) j.get("info"), Toast.LENGTH_SHORT).show();
                    finish();
                }

                progressDialog.dismiss();
            } catch (Exception e) {
                // A reply that is not JSON or that lacks status lands here and only dismisses the
                // dialog.
                progressDialog.dismiss();
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(s);
        }

    }

    /**
     * Grid adapter over the activity's picturePaths list, so deletions made here change that list
     * directly.
     */
    class PictureGridAdapter extends BaseAdapter {
        private List<String> pictures;
        private Activity activity;
        private ImageView emptyView;
        private GridView gridView;

        public PictureGridAdapter(List<String> pictures, Activity activity, ImageView emptyView, GridView gridView) {
            this.activity = activity;
            this.pictures = pictures;
            this.emptyView = emptyView;
            this.gridView = gridView;
        }

        @Override
        public int getCount() {
            // Hides the grid and shows the add icon when the list is empty; with only the add tile
            // left the size is 1, so the grid stays.
            if (pictures.size() == 0) {
                gridView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.item_gridview_delect, null);
            }
            ImageView picture = (ImageView) convertView.findViewById(R.id.id_item_gridview_pic_image);
            ImageView delect = (ImageView) convertView.findViewById(R.id.id_item_gridview_pic_select);
            // The last position is the add tile, which opens the pick dialog and has no delete
            // icon.
            if (position != pictures.size() - 1) {
                BitmapFactory.Options options1 = new BitmapFactory.Options();
                options1.inJustDecodeBounds = false;
                // Decodes a subsampled thumbnail rather than the full picture, which keeps memory
                // low in the grid.
                options1.inSampleSize = 10;
                Bitmap bm = BitmapFactory.decodeFile(pictures.get(position), options1);
                picture.setImageBitmap(bm);
                delect.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFullPicture(pictures.get(position));
                    }
                });
            } else {
                delect.setVisibility(View.GONE);
                picture.setImageResource(R.drawable.classround_add);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPickDialog();
                    }
                });
            }

            // Example: ["a", "b", ""] with "a" deleted becomes ["b", ""]; the tile's delete icon
            // is hidden, so the tile cannot be removed this way.
            delect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pictures.remove(position);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        public void showFullPicture(String path) {
            final Dialog dialog = new Dialog(activity, R.style.FullWindowDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = activity.getLayoutInflater().inflate(R.layout.show_picture_dialog, null);
            // Stretches the activity window, not the dialog, to full width and height.
            activity.getWindow().setLayout(-1, -1);
            ImageView content = (ImageView) view.findViewById(R.id.picture);
            // The image is decoded scaled down to about the screen size.
            Bitmap bm = EmojiFilter.decodeForScreen(activity, path);
            content.setImageBitmap(bm);
            dialog.setContentView(view);
            // A tap anywhere on the picture closes it.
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
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * even when the message comes from the token thread or an upload callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message means an upload error: the chosen pictures are dropped, the grid is
            // refreshed, the user is told to choose pictures again, and the progress dialog
            // closes.
            picturePaths.clear();
            pictureAdapter.notifyDataSetChanged();
            Toast.makeText(TeacherClassRoundAddActivity.this, "图片上传出错,请重新选择的图片", Toast.LENGTH_SHORT).show();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };
}
