/*
 * Shows one homework item passed in the launching intent and lets a parent attach photos and a
 * written comment, then uploads the photos and submits the homework. The body, subject, creation
 * time, existing images, finish time and earlier evaluation come from a HomeShow extra. Photos
 * come from the TakePhoto library's gallery or camera flows. They are kept in imagePaths, whose
 * last entry is an empty-string placeholder that the grid shows as the add button. Pressing finish
 * checks for photos and a comment, checks the network, removes the placeholder and starts a
 * background request for upload info. Images are then uploaded one after another by index, and the
 * collected URLs go to the submit task; errors reset imagePaths, uploadedUrls and uploadIndex so
 * the user can retry.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.jph.takephoto.permission.PermissionManager.TPermissionType;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.ImageShowView;
import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.model.HomeShow;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, as the TakePhoto result listener, and as the permission
 * InvokeListener that the TakePhoto proxy consults before each photo call.
 */
public class Homework_CopyAgin_Activity extends Activity implements OnClickListener, TakePhoto.TakeResultListener, InvokeListener {
    /**
     * Read from the "news" preferences in onCreate, defaulting to the literal text "null", and
     * sent with the submission.
     */
    private String token;
    /**
     * Holds one URL per entry of imagePaths, in the same order. Uploading counts as complete when
     * this list has the same size as imagePaths.
     */
    private List<String> uploadedUrls;
    /**
     * Index into imagePaths of the image currently being uploaded. It is reset to 0 whenever an
     * upload or submission fails, so a retry starts from the first image.
     */
    private int uploadIndex;
    /**
     * Comma-joined URLs, built only after every image has a URL and sent as the imageData
     * parameter.
     */
    private String imageDataList = "";
    private TakePhoto takePhoto;
    /**
     * Set only when a permission check answers WAIT, so onRequestPermissionsResult can resume the
     * call that was held back.
     */
    private InvokeParam pendingInvokeParam;
    private EditText speakEditText;
    private TextView goBack;
    private TextView inputTimeView;
    private TextView homeworkTimeView;
    private TextView finish;
    private EditText inputEditText;
    /**
     * Shared by several dialogs and reassigned each time one is shown. The error handler and the
     * submit result dismiss whichever dialog was assigned last, which during an upload is the tip
     * dialog.
     */
    private Dialog dialog;
    private TextView homeBodyView;
    private TextView homeTypeView;
    private TextView homeTimeView;
    private ImageView homeTypeImage;
    private HomeShow homeShow;
    private int userId;
    private String homeBody;
    private String homeTypeName;
    private String createTime;
    private int homeId;
    private Date startTime;
    private String score;
    private String tempString;
    private int totalCount;
    /**
     * Message codes for the handlers: statusHandler treats flagOne as "timing started" and any
     * other code as "not started", while errorHandler ignores the code.
     */
    private int flagOne = 1;
    private int flagTwo = 2;
    private MyGridView gridView;
    private ImageGridAdapter imageAdapter;
    /**
     * Entries containing "http" are images already on the server; any other non-empty entry is a
     * local file path. The last entry is normally the "" placeholder.
     */
    private List<String> imagePaths;
    private View previewView;
    private ImageShowView imageShowView;
    private File captureFile;//照片文件
    private String uploadedInfo;///uploadFile.html返回的info,上传图片时使用
    /**
     * selectionEnd and lastText are taken before each edit, so that inserting an emoji can be
     * undone by restoring lastText.
     */
    private int selectionEnd;
    private String lastText = "";
    private int maxCount;
    private int sequence;
    private String finishTime;
    private RelativeLayout timerLayout;
    private int[] hourOrder = {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private int[] minuteOrder = {30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copy_homework);
        // Uses the same "news" preferences file that savePreference writes to.
        SharedPreferences sharedPreferences = getSharedPreferences("news", Context.MODE_PRIVATE);
        token = sharedPreferences.getString("token", "null");
        userId = sharedPreferences.getInt("userId", 0);

        uploadedUrls = new ArrayList<String>();
        // Must be created before any picker or activity result can reach takePhoto.
        takePhoto = createTakePhoto();
        // The "home" extra must be present, because the getters on the next lines dereference it.
        homeShow = (HomeShow) getIntent().getSerializableExtra("home");
        homeId = getIntent().getIntExtra("homeId", 0);
        homeBody = homeShow.getBody();
        homeTypeName = homeShow.getName();
        createTime = homeShow.getCreateTime();
        // initViews reads homeShow, homeBody, homeTypeName and createTime, so it has to run after
        // they are assigned.
        initViews();
        bindClickListeners();
    }

    /**
     * Wraps a TakePhotoImpl in a proxy from TakePhotoInvocationHandler bound to this activity.
     * Each TakePhoto call on the proxy first goes through invoke(), which checks permissions.
     */
    public TakePhoto createTakePhoto() {
        TakePhoto takePhoto = null;
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    /**
     * The start button sends flagOne to statusHandler and stores the start time under a key built
     * from the homework id. For example, homeId 42 is stored under "home42", formatted with
     * dateFormat.
     */
    public void showStartDialog() {
        View view = null;
        view = getLayoutInflater().inflate(R.layout.dialog_tostart, null);
        dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);//设置为false,返回键才会销毁退出，点击之外不会销毁退出
        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        wl.width = WindowManager.LayoutParams.FILL_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        TextView toStart = (TextView) view.findViewById(R.id.tostart);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        toStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                statusHandler.sendEmptyMessage(flagOne);
                startTime = new Date();
                savePreference("home" + homeId, dateFormat.format(startTime));
                dialog.dismiss();
            }
        });
        // Applies the width and height changed in wl above, so the dialog fills the screen
        // horizontally.
        dialog.onWindowAttributesChanged(wl);
        dialog.show();
    }

    public void savePreference(String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences("news", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Shown when an upload begins and stored in the dialog field, so that errorHandler or
     * handleSubmitResult can close it later.
     */
    public void showTipDialog() {
        View view = null;
        view = getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);//设置为false,返回键才会销毁退出，点击之外不会销毁退出
        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        wl.width = WindowManager.LayoutParams.FILL_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.show();
        TextView content = (TextView) view.findViewById(R.id.dialog_body);
    }

    private void bindClickListeners() {
        goBack.setOnClickListener(this);
        finish.setOnClickListener(this);
    }

    private void initViews() {
        goBack = (TextView) findViewById(R.id.go_back);
        finish = (TextView) findViewById(R.id.finish);
        speakEditText = (EditText) findViewById(R.id.homework_parent_speak);
        homeworkTimeView = (TextView) findViewById(R.id.homework_time);
        inputTimeView = (TextView) findViewById(R.id.homework_input_time);
        gridView = (MyGridView) findViewById(R.id.listview);
        timerLayout = (RelativeLayout) findViewById(R.id.timer_rl);

        homeBodyView = (TextView) findViewById(R.id.home_body);
        homeTimeView = (TextView) findViewById(R.id.home_time);
        homeTypeView = (TextView) findViewById(R.id.home_type);
        timerLayout.setOnClickListener(this);
        // Copies the existing images first and then appends the "" placeholder, so the adapter's
        // last position is always the add button.
        imagePaths = new ArrayList<String>();
        imagePaths.addAll(homeShow.getImageList());
        homeTypeImage = (ImageView) findViewById(R.id.hometype_iamge);
        imagePaths.add("");
        imageAdapter = new ImageGridAdapter();
        gridView.setAdapter(imageAdapter);
        homeBodyView.setText(homeBody);
        // Keeps the first 11 characters of createTime; for a value of the form yyyy-MM-dd HH:mm:ss
        // that is the date and the trailing space. A shorter string throws here.
        homeTimeView.setText(createTime.substring(0, 11));
        homeTypeView.setText(homeTypeName);
        // Picks the subject icon by keyword in the subject name, with the generic icon when no
        // keyword matches.
        if (homeTypeName.contains("语文")) {
            homeTypeImage.setImageResource(R.drawable.home_parent_chinese);
        } else if (homeTypeName.contains("数学")) {
            homeTypeImage.setImageResource(R.drawable.home_parent_math);
        } else if (homeTypeName.contains("英语")) {
            homeTypeImage.setImageResource(R.drawable.home_parent_english);
        } else {
            homeTypeImage.setImageResource(R.drawable.home_parent_another_normal);
        }
        // The emojiBlocked flag tells apart the revert done by setText from real typing. For
        // example, with lastText "abc" and an emoji typed: beforeTextChanged saves "abc",
        // onTextChanged finds the emoji, sets the flag and restores "abc". That restore fires the
        // watcher again; beforeTextChanged skips the snapshot, and onTextChanged only clears the
        // flag. The cursor then goes to position 3.
        speakEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!emojiBlocked) {
                        // Picks out only the newly inserted characters, using the start of the
                        // change. Typing a 2-char emoji at cursor 5 checks subSequence(5, 7).
                        String textChanged = s.subSequence(start, start + count).toString();
                        if (EmojiFilter.containsEmoji(textChanged)) {
                            emojiBlocked = true;
                            Toast.makeText(Homework_CopyAgin_Activity.this, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                            speakEditText.setText(lastText);
                            Editable etext = speakEditText.getText();
                            speakEditText.setSelection(lastText.length());
                        }
                    } else {
                        emojiBlocked = false;
                    }
                } catch (IndexOutOfBoundsException e) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!emojiBlocked) {//不能放在 onTextChanged 函数中，因为执行顺序是：先执行beforeTextChanged ，再执行 onTextChanged     
                    selectionEnd = speakEditText.getSelectionEnd();
                    lastText = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                return;
            }
        });
        // The comment box is prefilled with the earlier evaluation. This setText also passes
        // through the watcher above, which records it as lastText.
        inputTimeView.setText(homeShow.getFinishTime());
        speakEditText.setText(homeShow.getEvaluate());
        finishTime = homeShow.getFinishTime();
    }

    private String tempText;
    private boolean emojiBlocked = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.finish:
                // A size of 1 means only the add placeholder is present, so no photo has been
                // chosen.
                if (imagePaths == null || imagePaths.size() == 1) {
                    Toast.makeText(this, "您还没有上传照片!", Toast.LENGTH_SHORT).show();
                } else {
                    // The comment is required and must be non-blank after trimming.
                    if (speakEditText.getText().toString().trim().equals("")) {
                        Toast.makeText(Homework_CopyAgin_Activity.this, "对这次作业说点什么吧!", Toast.LENGTH_SHORT).show();
                    } else {
                        checkNetworkBeforeUpload(Homework_CopyAgin_Activity.this);
                    }
                }
                break;
        }
    }

    /**
     * Looks up the network type through EmojiFilter.getNetworkType and compares it with the
     * AppConstants codes. optionOne asks for confirmation first, and only the content button goes
     * on to upload. optionZero shows a toast and stops. Any other value starts the upload at once.
     */
    public void checkNetworkBeforeUpload(Activity activity) {
        int netWorkType = 0;
        netWorkType = EmojiFilter.getNetworkType(activity);
        if (netWorkType == AppConstants.optionOne) {
            final Dialog netDialog = new Dialog(activity, R.style.MyDialogStyle);
            View netDialogView = activity.getLayoutInflater().inflate(R.layout.network_type, null);
            netDialog.setCanceledOnTouchOutside(false);
            netDialog.setContentView(netDialogView);
            netDialog.show();
            TextView tv1 = (TextView) netDialogView.findViewById(R.id.cancel);
            TextView tv2 = (TextView) netDialogView.findViewById(R.id.content);
            tv2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTipDialog();
                    removeAddPlaceholder();
                    netDialog.dismiss();
                }
            });
            tv1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    netDialog.dismiss();
                }
            });
            // Set as soon as the confirmation dialog is shown, whichever button the user then
            // presses.
            LoginState.networkTipShown = true;
        } else if (netWorkType == AppConstants.optionZero) {
            Toast.makeText(activity, "当前网络不可用", Toast.LENGTH_SHORT).show();
        } else {
            showTipDialog();
            removeAddPlaceholder();
        }
    }

    /**
     * Drops the last entry, the "" placeholder, so imagePaths holds only real images while
     * uploading. uploadImage compares its size with uploadedUrls, so the placeholder must be gone
     * first. The error and retry paths add it back.
     */
    public void removeAddPlaceholder() {
        imagePaths.remove(imagePaths.size() - 1);
        fetchUploadInfo();
    }

    /**
     * A bottom-anchored dialog offering three choices: gallery (up to 9 images through
     * onPickMultiple), camera (through shoot), and cancel.
     */
    public void showPictureChooser() {
        View view = null;
        view = getLayoutInflater().inflate(R.layout.dialog_chose_picture, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);//设置为false,返回键才会销毁退出，点击之外不会销毁退出
        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        wl.width = WindowManager.LayoutParams.FILL_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.onWindowAttributesChanged(wl);
        dialog.show();
        TextView pictures = (TextView) view.findViewById(R.id.pictures);
        pictures.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto.onPickMultiple(9);
                dialog.dismiss();
            }
        });
        TextView crnema = (TextView) view.findViewById(R.id.crnema);
        crnema.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shoot(null);
                dialog.dismiss();
            }
        });
        TextView cancelView = (TextView) view.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Does nothing unless external storage is mounted. Otherwise the photo goes to a file named by
     * the current time to the second, following the pattern yyyyMMddHHmmss.jpg, in the
     * yjxy/picture folder.
     */
    public void shoot(View view) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = new File(Environment.getExternalStorageDirectory() + "/yjxy/picture/");
            if (!path.exists()) {
                // mkdirs() also creates "yjxy" if it does not yet exist.
                path.mkdirs();
            }
            captureFile = new File(path, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg");
            Uri uri = Uri.fromFile(captureFile);
            takePhoto.onPickFromCapture(uri);
        }
    }

    /**
     * Unlike the other dialogs here, this one can be dismissed by tapping outside it.
     */
    public void showNoStorageDialog() {
        View view = null;
        view = getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        wl.width = WindowManager.LayoutParams.FILL_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.show();
        TextView textView = (TextView) view.findViewById(R.id.dialog_body);
        textView.setText("未检测到外部存储设备，或者请检查您是否开启了访问权限");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result to takePhoto lets it parse the picked or captured images and call
        // takeSuccess, takeFail or takeCancel.
        takePhoto.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by the TakePhoto proxy before each call. On WAIT, the call is kept until the
     * permission answer arrives.
     */
    @Override
    public TPermissionType invoke(InvokeParam invokeParam) {
        TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.pendingInvokeParam = invokeParam;
        }
        return type;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the stored pendingInvokeParam back to the library, so a call held for a permission
        // can go ahead once the permission is granted.
        PermissionManager.handlePermissionsResult(this, PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults), pendingInvokeParam, this);
    }

    /**
     * Removes "" entries, appends the new image paths, and puts the placeholder back at the end. A
     * new adapter is then set, so the grid shows the longer list.
     */
    @Override
    public void takeSuccess(TResult tResult) {
        for (int i = 0; i < imagePaths.size(); i++) {
            if (imagePaths.get(i).equals("")) {
                imagePaths.remove(i);
            }
        }
        for (TImage image : tResult.getImages()) {
            imagePaths.add(image.getPath());
        }
        imagePaths.add("");
        imageAdapter = new ImageGridAdapter();
        gridView.setAdapter(imageAdapter);
    }

    @Override
    public void takeFail(TResult tResult, String s) {
        Toast.makeText(this, "图片获取失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void takeCancel() {
    }

    /**
     * Renders imagePaths in three cases. The last position is the add button. An "http" entry
     * loads through the app image loader and can be deleted. A local path is decoded from disk and
     * can be deleted.
     */
    public class ImageGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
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
            // Views are reused, so every listener and image is set again on each bind; that keeps
            // the captured position matched to the row being shown.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.hrozontal_list_image_delect, null);
            }
            ImageView clickImageView = (ImageView) convertView.findViewById(R.id.image);
            ImageView delect = (ImageView) convertView.findViewById(R.id.delect);
            if (position == imagePaths.size() - 1 || imagePaths.get(position).contains("http")) {
                if (position == imagePaths.size() - 1) {
                    delect.setVisibility(View.GONE);
                    clickImageView.setImageResource(R.drawable.add_iamge);
                    clickImageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPictureChooser();
                        }
                    });
                } else {
                    delect.setVisibility(View.VISIBLE);
                    delect.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes by position and redraws. The placeholder stays last because
                            // only entries before it carry this delete button.
                            imagePaths.remove(position);
                            notifyDataSetChanged();
                        }
                    });
                    ExampleApplication.getImageLoader().display(imagePaths.get(position), clickImageView);
                    clickImageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showImagePreview(imagePaths, position);
                        }
                    });
                }
            } else {
                delect.setVisibility(View.VISIBLE);
                delect.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imagePaths.remove(position);
                        notifyDataSetChanged();
                    }
                });
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The decoder rounds the sample size down to a power of two, so 5 acts as 4: a
                // 4000x3000 photo decodes at 1000x750.
                opts.inSampleSize = 5;
                clickImageView.setImageBitmap(BitmapFactory.decodeFile(imagePaths.get(position), opts));
                clickImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImagePreview(imagePaths, position);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Builds one PhotoItem per path and opens them in a full-screen ImageShowView dialog. Tapping
     * an image closes the dialog.
     */
    public void showImagePreview(List<String> imagePaths, int position) {
        List<PhotoItem> photoItemList = new ArrayList<PhotoItem>();
        for (int i = 0; i < imagePaths.size(); i++) {
            PhotoItem photoItem = new PhotoItem();
            photoItem.setImgKey(imagePaths.get(i));
            photoItemList.add(photoItem);
        }
        dialog = new Dialog(this, R.style.FullWindowDialog);
        dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        previewView = getLayoutInflater().inflate(R.layout.activity_classround_pictureshow, null);
        imageShowView = (ImageShowView) previewView.findViewById(R.id.cycleView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageShowView.setLayoutParams(layoutParams);
        ImageShowView.ShowItemListener itemListener = new ImageShowView.ShowItemListener() {
            @Override
            public void onItemClick(int paramInt, View paramView) {
                dialog.dismiss();
                previewView = null;
            }

            @Override
            public void loadImage(String imgKey, ImageView imageView) {
                // Remote keys load through the helper loader, centred, with view bounds adjusted
                // to the image.
                if (imgKey.contains("http")) {
                    ExampleApplication.getHelper().display(imgKey, imageView);
                    imageView.setScaleType(ScaleType.CENTER);
                    imageView.setAdjustViewBounds(true);
                } else {
                    // Local files are decoded scaled down to about the screen size here, unlike
                    // the sampled grid thumbnails.
                    Bitmap localBitmap = EmojiFilter.decodeForScreen(Homework_CopyAgin_Activity.this, imgKey);
                    imageView.setImageBitmap(localBitmap);
                }
            }
        };
        imageShowView.setImageResources(photoItemList, itemListener);
        dialog.setContentView(previewView);
        dialog.show();
        // Called after show, so the pager opens at the tapped image.
        imageShowView.setCurrent(position);
    }

    /**
     * Chooses the layout by rank, and later checks override earlier ones. For sequence 5 of total
     * 12: 5 <= 10 first picks homefinish_dialogbg, then 12 - 5 = 7 <= 10 replaces it with the nuli
     * layout. For 15 of 40, only the third check holds and the jiayou layout is used.
     */
    public void showFinishDialog(int sequence, int totalCount) {
        // Created on the calling thread, so finish() runs there rather than on the Timer thread.
        final Handler timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                finish();
            }
        };

        View view = null;
        if (sequence <= 10) {
            view = getLayoutInflater().inflate(R.layout.homefinish_dialogbg, null);
        }
        if ((totalCount - sequence) <= 10) {
            view = getLayoutInflater().inflate(R.layout.homefinish_dialogbg_nuli, null);
        }
        if (sequence > 10 && sequence < totalCount - 10) {
            view = getLayoutInflater().inflate(R.layout.homefinish_dialogbg_jiayou, null);
        }
        TextView tv = (TextView) view.findViewById(R.id.ann_body);
        tv.setText("" + sequence);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timeHandler.sendEmptyMessage(1);
                timer.cancel();
            }
        };
        // The task runs once, 800 ms after the dialog is shown, and then stops the timer.
        timer.schedule(task, 800);
    }


    /**
     * Shows the "timing runs until upload" text for flagOne and the "not started" text for any
     * other code.
     */
    final Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == flagOne) {
                inputTimeView.setText("上传作业后自动完成计时");
            } else {
                inputTimeView.setText("还未开始计时");
            }
        }
    };
    /**
     * Used by showStartDialog to format the stored start time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

    /**
     * Runs on the main thread, so the background upload threads post failures here instead of
     * touching the views. It clears every chosen image, the collected URLs and the index, closes
     * the current dialog, and puts back a lone add placeholder, leaving the user to choose images
     * again.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            imagePaths.clear();
            uploadedUrls.clear();
            uploadIndex = 0;
            imageAdapter.notifyDataSetChanged();
            Toast.makeText(Homework_CopyAgin_Activity.this, "图片上传出错,请重新选择的图片", Toast.LENGTH_SHORT).show();
            if (dialog != null) {
                dialog.dismiss();
            }
            imagePaths.add("");
            imageAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Runs on a new thread because HttpUtils.request blocks. A success status stores "info" for
     * the upload calls and starts with the image at uploadIndex, which is 0 on a fresh attempt. A
     * failure status or bad JSON goes to errorHandler.
     */
    public void fetchUploadInfo() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Called with an empty parameter map.
                String innerUrl = "/uploadFile.html";
                HashMap<String, String> param = new HashMap<String, String>();
                String tempString = HttpUtils.request(innerUrl, param);
                // An empty response ends the upload through the error handler.
                if (tempString.equals("")) {
                    errorHandler.sendEmptyMessage(flagOne);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(tempString);
                    String status = jsonObject.getString("status");
                    if (status.equals(AppConstants.successCode)) {//请求成功
                        uploadedInfo = jsonObject.getString("info");
                        uploadImage(imagePaths.get(uploadIndex));
                        //拿到info去上传图片
                    } else {
                        errorHandler.sendEmptyMessage(flagOne);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorHandler.sendEmptyMessage(flagOne);
                }
            }
        }.start();
    }

    @Override
    public boolean deleteFile(String imagePath) {
        try {
            File file = new File(imagePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Uploads imagePaths in order, one at a time: each success calls this method again with the
     * next index, so only one upload is in progress at a time. Local files are compressed and
     * uploaded; "http" entries are reused as they are. After the last one, the URLs are joined and
     * SubmitHomeworkTask is started.
     */
    private void uploadImage(String imagePath) {
        if (!imagePath.contains("http")) {//网络地址和本地地址的区分
            try {
                // The compressed copy, not the original, is what gets uploaded and later deleted.
                final String compressedPath = EmojiFilter.compressImage(imagePath);
                h uploadManager = new h();
                String key = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                // The key joins the user id, a one-second timestamp and the index, so photos
                // uploaded within the same second still get distinct keys.
                uploadManager.a(new File(compressedPath), userId + key + uploadIndex, uploadedInfo, new f() {
                    @Override
                    public void a(String s, j rp, JSONObject jsonObject) {
                        int statusCode = rp.i;
                        try {
                            if (statusCode == 200) {
                                // The stored URL is ServerUrls.h5BaseUrl followed by the key
                                // returned in the response.
                                String finalUrl = ServerUrls.h5BaseUrl + jsonObject.getString("key");
                                uploadedUrls.add(finalUrl);
                                // One URL is added per index in order, so equal sizes mean every
                                // image now has a URL.
                                if (imagePaths.size() != uploadedUrls.size()) {
                                    uploadIndex++;
                                    uploadImage(imagePaths.get(uploadIndex));
                                } else {
                                    // Joins the URLs with commas: for u1, u2, u3 the result is
                                    // "u1,u2,u3". Index 0 overwrites any earlier value.
                                    for (int i = 0; i < uploadedUrls.size(); i++) {
                                        if (i != 0) {
                                            imageDataList = imageDataList + "," + uploadedUrls.get(i);
                                        } else {
                                            imageDataList = "" + uploadedUrls.get(i);
                                        }
                                    }
                                    new SubmitHomeworkTask().execute(new Integer[0]);
                                }
                                // The compressed copy is deleted after every response.
                                deleteFile(compressedPath);
                            } else {
                                deleteFile(compressedPath);
                                // A non-200 response resets everything through errorHandler.
                                errorHandler.sendEmptyMessage(flagOne);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            deleteFile(compressedPath);
                        }
                    }
                }, null);
            } catch (Exception e) {
                // A failure while compressing or starting the upload also goes to errorHandler.
                errorHandler.sendEmptyMessage(flagOne);
            }
        } else {//如果是上传过的网络地址,
            // Remote entries need no upload, so the chain moves straight on to the next index.
            uploadedUrls.add(imagePath);
            if (imagePaths.size() != uploadedUrls.size()) {
                uploadIndex++;
                uploadImage(imagePaths.get(uploadIndex));
            } else {
                for (int i = 0; i < uploadedUrls.size(); i++) {//循环将所有的图片的http地址连接起来
                    if (i != 0) {
                        imageDataList = imageDataList + "," + uploadedUrls.get(i);
                    } else {
                        imageDataList = "" + uploadedUrls.get(i);
                    }
                }
                new SubmitHomeworkTask().execute(new Integer[0]);
            }
        }
    }

    /**
     * A raw AsyncTask: postHomework runs in the background, and handleSubmitResult runs on the
     * main thread in onPostExecute.
     */
    public class SubmitHomeworkTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // execute is called with an Integer[], so params is that array and the cast holds.
            return postHomework((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleSubmitResult((String) o);
        }

        /**
         * Sends the user id, token, homework id, trimmed comment, score, joined image URLs and the
         * finish time taken from homeShow, and returns the raw response text.
         */
        protected String postHomework(Integer... integers) {
            String urlString = "/parent/submitHomework.html";
            Map<String, String> param = new HashMap<String, String>();
            param.put("userId", userId + "");
            param.put("token", token);
            param.put("homeworkId", homeId + "");
            param.put("comment", speakEditText.getText().toString().trim());//作业的点评
            param.put("score", score);
            param.put("imageData", imageDataList);
            param.put("finishTime", finishTime);
            String result = HttpUtils.request(urlString, param);
            return result;
        }

        protected void handleSubmitResult(String result) {
            try {
                JSONObject jsobj = new JSONObject(result);
                String status = jsobj.getString("status");
                // Status "0" shows the server's message and keeps the screen open. Status "200"
                // returns RESULT_OK and closes it. Any other status closes the dialog for a retry.
                if (status.equals("0")) {
                    Toast.makeText(Homework_CopyAgin_Activity.this, (String) jsobj.get("info"), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // Puts back the add placeholder and starts the uploads afresh, so a retry works.
                    imagePaths.add("");
                    uploadedUrls.clear();
                    uploadIndex = 0;
                } else if (status.equals("200")) {
                    dialog.dismiss();
                    // Throws if "info" is not a JSON object; the catch below then resets the state
                    // for a retry instead of closing the screen.
                    jsobj.getJSONObject("info");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    dialog.dismiss();
                    imagePaths.add("");
                    uploadedUrls.clear();
                    uploadIndex = 0;
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
                dialog.dismiss();
                imagePaths.add("");
                uploadedUrls.clear();
                uploadIndex = 0;
            }
            super.onPostExecute(result);
        }
    }
}
