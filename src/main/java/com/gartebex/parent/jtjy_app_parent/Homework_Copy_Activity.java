/*
 * Lets a parent hand in a homework assignment. It shows the assignment from the launching intent,
 * times how long the work took, collects photos and a comment, uploads the photos and posts the
 * submission. Timing starts when the start dialog writes the current time to the "news"
 * preferences under "home" plus the homework id, and submitHomework reads that value back to get
 * the elapsed minutes. Photos arrive from the TakePhoto library in imagePaths, whose last entry is
 * an empty string that ImageAdapter draws as the add button. On submit, the placeholder is
 * removed, uploadImages fetches an upload value on a background thread, uploadImage sends the
 * photos one after another, and SubmitTask posts the joined URLs with the comment.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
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
 * Picks reach this activity through takeSuccess. The TakePhoto wrapper checks permissions by
 * calling invoke before it runs a pick or capture.
 */
public class Homework_Copy_Activity extends Activity implements View.OnClickListener, TakePhoto.TakeResultListener, InvokeListener {

    private String score;
    /**
     * Read from preferences with the text "null" as its default, and sent unchanged with the
     * submission.
     */
    private String token;
    private int userId;
    /**
     * Taken from the intent extra, 0 when absent. It also forms the preferences key for the start
     * time, so homework 42 uses "home42".
     */
    private int homeId;
    private File photoFile;
    private String homeBody;
    private String homeType;
    private String startTime;
    /**
     * Shared by the start, tip and no-storage dialogs, so it holds whichever was shown last.
     * During a submission it is the tip dialog, which errorHandler and handleResult dismiss.
     */
    private Dialog dialog;
    /**
     * Holds the elapsed minutes as text. It stays null until a start time parses, and is then sent
     * as the string "null".
     */
    private String finishTimeText;
    private TakePhoto takePhoto;
    /**
     * Built only when the last upload finishes, as the uploaded URLs joined by commas.
     */
    private String imageData = "";
    private TextView backButton;
    private TextView finishButton;
    /**
     * Saved while a permission request is pending, so the waiting TakePhoto call can be resumed in
     * onRequestPermissionsResult.
     */
    private InvokeParam pendingInvokeParam;
    /**
     * Text as it stood before the latest edit. It is restored when an emoji is typed.
     */
    private String previousText = "";
    // 已上传图片的地址
    private List<String> uploadedUrls;
    /**
     * Index into imagePaths of the image now being uploaded. Every failure path resets it to 0.
     */
    private int uploadIndex = 0;
    private int uploadCount;
    /**
     * The "info" value from /uploadFile.html, passed to each per-image upload call.
     */
    private String uploadInfo;
    private EditText speakEdit;
    private ImageAdapter imageAdapter;
    private MyGridView imageGrid;
    private List<String> imagePaths; //选中图片的本地路径，末项为上传按钮占位
    private RelativeLayout timerLayout;
    private TextView homeworkTimeView;
    private TextView inputTimeView;
    private int selectionEnd;
    private Date finishDate;
    private String savedStartTime;
    /**
     * True only for the single watcher pass caused by restoring previousText. This keeps that pass
     * from being checked again.
     */
    private boolean suppressTextWatch = false;
    private int pickRequestCode = 1;
    private int captureRequestCode = 2;
    private TextView homeBodyView;
    private TextView homeTimeView;
    private TextView homeTypeView;
    private ImageView typeImage;
    private int[] hourOrder = {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private int[] minuteOrder = {30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29};
    private int retryCount;

    /**
     * Created with the activity on the main thread, so messages sent from upload threads are
     * handled on the UI thread. It drops the whole selection, not only the upload progress, so the
     * user has to pick the photos again.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            imagePaths.clear();
            uploadedUrls.clear();
            uploadIndex = 0;
            imageAdapter.notifyDataSetChanged();
            Toast.makeText(Homework_Copy_Activity.this, "图片上传出错,请重新选择的图片", Toast.LENGTH_SHORT).show();
            if (dialog != null) {
                dialog.dismiss();
            }
            // Putting the empty entry back restores the add button, which getView draws for the
            // last position.
            imagePaths.add("");
            imageAdapter.notifyDataSetChanged();
        }
    };
    private int maxImages;
    /**
     * Used both to store and to parse the start time. hh is the 12-hour field and there is no
     * AM/PM letter, so a 15:20 start is stored as 03:20:00.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    /**
     * Created on the main thread, so it can be messaged from anywhere to update the timer label.
     * Message 1 means timing has started.
     */
    final Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                inputTimeView.setText("上传作业后自动完成计时");
            } else {
                inputTimeView.setText("还未开始计时");
            }
        }
    };
    private EditText placeholderEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copy_homework);
        SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
        token = sp.getString("token", "null");
        userId = sp.getInt("userId", 0);
        uploadedUrls = new ArrayList<String>();
        homeId = getIntent().getIntExtra("homeId", 0);
        homeType = getIntent().getStringExtra("type");
        startTime = getIntent().getStringExtra("time");
        homeBody = getIntent().getStringExtra("body");
        takePhoto = createTakePhoto();
        // initViews reads homeBody, startTime and homeType, so they must be set before it runs. A
        // missing "time" or "type" extra, or a time shorter than 11 characters, throws inside it.
        initViews();
        bindListeners();
        // "null" means no start time has been stored for this homework, so the start dialog opens.
        // Any stored value only changes the label.
        String timerCount = sp.getString("home" + homeId, "null");
        if (timerCount.equals("null")) {
            showStartDialog();
        } else {
            timerHandler.sendEmptyMessage(1);
        }
    }

    /**
     * The local variable is null at the check, so a new TakePhotoImpl is built on each call. It is
     * bound through TakePhotoInvocationHandler with this activity as the InvokeListener.
     */
    public TakePhoto createTakePhoto() {
        TakePhoto takePhoto = null;
        if (null == takePhoto) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }


    /**
     * Cancelling leaves the preferences untouched, so a later submit finds "null" and no minutes
     * are computed.
     */
    public void showStartDialog() {
        View timerView = getLayoutInflater().inflate(R.layout.dialog_tostart, null);
        dialog = new Dialog(Homework_Copy_Activity.this, R.style.MyDialogStyle);
        dialog.setContentView(timerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        TextView cancelView = (TextView) timerView.findViewById(R.id.cancel);
        TextView tostart = (TextView) timerView.findViewById(R.id.tostart);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tostart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerHandler.sendEmptyMessage(1);
                // Here finishDate holds the moment timing starts. Pressing start again, which is
                // possible from timer_rl, overwrites the stored time and restarts the count.
                finishDate = new Date();
                saveSetting("home" + homeId, dateFormat.format(finishDate));
                dialog.dismiss();
            }
        });
        // Applies the full-width, wrap-height params that were changed above.
        dialog.onWindowAttributesChanged(params);
        dialog.show();
    }

    public void saveSetting(String key, String value) {
        SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the start time is already stored when submitHomework
        // reads it.
        editor.commit();
    }

    /**
     * Shown as the submission begins and kept in dialog until the upload chain or handleResult
     * closes it. Taps outside do not close it.
     */
    public void showTipDialog() {
        View tipView = getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(tipView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.show();
        TextView tvBody = (TextView) tipView.findViewById(R.id.dialog_body);
    }


    private void bindListeners() {
        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.go_back);
        finishButton = (TextView) findViewById(R.id.finish);
        speakEdit = (EditText) findViewById(R.id.homework_parent_speak);
        homeworkTimeView = (TextView) findViewById(R.id.homework_time);
        inputTimeView = (TextView) findViewById(R.id.homework_input_time);
        imageGrid = (MyGridView) findViewById(R.id.listview);
        timerLayout = (RelativeLayout) findViewById(R.id.timer_rl);
        homeBodyView = (TextView) findViewById(R.id.home_body);
        homeTimeView = (TextView) findViewById(R.id.home_time);
        homeTypeView = (TextView) findViewById(R.id.home_type);
        timerLayout.setOnClickListener(this);
        typeImage = (ImageView) findViewById(R.id.hometype_iamge);
        // The list starts with only the add placeholder. A size of 1 is what submitHomework treats
        // as "no photos".
        imagePaths = new ArrayList<>();
        imagePaths.add("");
        imageAdapter = new ImageAdapter();
        imageGrid.setAdapter(imageAdapter);

        homeBodyView.setText(homeBody);
        // Shows the first 11 characters of the time extra.
        homeTimeView.setText(startTime.substring(0, 11));
        homeTypeView.setText(homeType);
        // Chooses the icon by whether the type contains the word for Chinese, maths or English.
        // The first match wins, and any other type gets the generic icon.
        if (homeType.contains("语文")) {
            typeImage.setImageResource(R.drawable.home_parent_chinese);
        } else if (homeType.contains("数学")) {
            typeImage.setImageResource(R.drawable.home_parent_math);
        } else if (homeType.contains("英语")) {
            typeImage.setImageResource(R.drawable.home_parent_english);
        } else {
            typeImage.setImageResource(R.drawable.home_parent_another_normal);
        }
        speakEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence stringBefore, int start, int count, int after) {
                // Captures the text before the change so that an emoji insertion can be undone
                // exactly.
                if (!suppressTextWatch) {
                    selectionEnd = speakEdit.getSelectionEnd();
                    previousText = stringBefore.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!suppressTextWatch) {
                        // Takes the inserted text, which begins at the start of the change.
                        CharSequence sequence = s.subSequence(start, start + count);
                        if (EmojiFilter.containsEmoji(sequence.toString())) {
                            // Set before setText because setText fires this watcher again. That
                            // nested onTextChanged sees the flag and clears it instead of checking
                            // again.
                            suppressTextWatch = true;
                            Toast.makeText(Homework_Copy_Activity.this, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                            speakEdit.setText(previousText);
                            Editable edit = speakEdit.getText();
                            // The cursor goes to the end of the restored text, not back to the
                            // saved selection.
                            speakEdit.setSelection(previousText.length());
                        }
                    } else {
                        suppressTextWatch = false;
                    }
                } catch (IndexOutOfBoundsException e) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.finish:
                submitHomework();
                break;
            // Reopens the start dialog even after timing has begun.
            case R.id.timer_rl:
                showStartDialog();
                break;
        }
    }

    private void submitHomework() {
        // Checks run in order: at least one real photo beside the placeholder, then a non-blank
        // comment, then the elapsed time, then the network.
        if (imagePaths == null || imagePaths.size() == 1) {
            Toast.makeText(Homework_Copy_Activity.this, "您还没有上传照片!", Toast.LENGTH_SHORT).show();
        } else {
            if (speakEdit.getText().toString().trim().equals("")) {
                Toast.makeText(Homework_Copy_Activity.this, "对这次作业说点什么吧!", Toast.LENGTH_SHORT).show();
            } else {
                finishDate = new Date();
                // Returns "null" when timing was never started. The parse then throws, and
                // finishTimeText keeps its previous value.
                savedStartTime = getSharedPreferences("news", MODE_PRIVATE).getString("home" + homeId, "null");
                try {
                    Date date = dateFormat.parse(savedStartTime);
                    long diff = finishDate.getTime() - date.getTime();
                    DecimalFormat df = new DecimalFormat("#.0");
                    // diff is in milliseconds: /1000 gives seconds, %43200 drops the 12 hours that
                    // the hh pattern (no AM/PM) adds to an afternoon start, and /60 turns the
                    // rest into whole minutes. Example: 5,430,000 ms → 5430 s → 90, formatted as
                    // "90.0". A zero result formats as ".0".
                    finishTimeText = df.format(diff / 1000 % 43200 / 60);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The submission goes ahead even when the start time could not be parsed.
                checkNetworkAndSubmit(Homework_Copy_Activity.this);
            }

        }
    }

    public void checkNetworkAndSubmit(Activity activity) {
        int netType = EmojiFilter.getNetworkType(activity);
        // An optionOne network type asks for confirmation before uploading. optionZero shows a
        // "network unavailable" toast, and any other value uploads at once.
        if (netType == AppConstants.optionOne) {
            final Dialog netTypeDialog = new Dialog(activity, R.style.MyDialogStyle);
            View netTypeView = activity.getLayoutInflater().inflate(R.layout.network_type, null);
            netTypeDialog.setCanceledOnTouchOutside(false);
            netTypeDialog.setContentView(netTypeView);
            netTypeDialog.show();
            TextView cancel = (TextView) netTypeView.findViewById(R.id.cancel);
            TextView contentTv = (TextView) netTypeView.findViewById(R.id.content);
            contentTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTipDialog();
                    // Runs after showTipDialog so that dialog already refers to the tip dialog
                    // that the upload error paths dismiss.
                    removePlaceholder();
                    netTypeDialog.dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    netTypeDialog.dismiss();
                }
            });
            LoginState.loggedIn = true;
        } else if (netType == AppConstants.optionZero) {
            Toast.makeText(activity, "当前网络不可用", Toast.LENGTH_SHORT).show();
        } else {
            showTipDialog();
            removePlaceholder();
        }
    }

    /**
     * After the trailing "" is removed, imagePaths holds only real paths. uploadImage relies on
     * this when it compares imagePaths.size() with uploadedUrls.size(): with 3 photos, the chain
     * ends after the third URL.
     */
    public void removePlaceholder() {
        imagePaths.remove(imagePaths.size() - 1);
        uploadImages();
    }


    public void showPickDialog() {
        View pickView = getLayoutInflater().inflate(R.layout.dialog_chose_picture, null);
        final Dialog pickDialog = new Dialog(Homework_Copy_Activity.this, R.style.MyDialogStyle);
        pickDialog.setContentView(pickView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        pickDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = pickDialog.getWindow().getAttributes();
        pickDialog.getWindow().setGravity(Gravity.BOTTOM);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        pickDialog.onWindowAttributesChanged(params);
        pickDialog.show();
        TextView pictures = (TextView) pickView.findViewById(R.id.pictures);
        TextView crnema = (TextView) pickView.findViewById(R.id.crnema);
        TextView cancel = (TextView) pickView.findViewById(R.id.cancel);
        pictures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit of 9 applies to each pick. takeSuccess appends the results to photos
                // already chosen.
                takePhoto.onPickMultiple(9);
                pickDialog.dismiss();
            }
        });
        crnema.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shoot(null);
                pickDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDialog.dismiss();
            }
        });
    }


    public void shoot(View v) {
        String cardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(cardState)) {
            // mkdirs also creates missing parent directories. The capture is skipped without notice
            // when external storage is not mounted.
            File file = new File(Environment.getExternalStorageDirectory() + "/yjxy/picture/");
            if (!file.exists()) {
                file.mkdirs();
            }
            // The name has one-second resolution, for example 14 digits followed by ".jpg". Two
            // captures in the same second share a file name.
            String photoname = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
            photoFile = new File(file, photoname);
            // The shot comes back through onActivityResult and TakePhoto into takeSuccess.
            takePhoto.onPickFromCapture(Uri.fromFile(photoFile));
        }

    }

    public void showNoStorageDialog() {
        View noStorageView = getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(noStorageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Unlike the other dialogs, this one closes on an outside tap. It also replaces the shared
        // dialog field.
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.show();
        TextView tvBody = (TextView) noStorageView.findViewById(R.id.dialog_body);
        String tip = "未检测到外部存储设备，或者请检查您是否开启了访问权限";
        tvBody.setText(tip);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to TakePhoto, which turns album and camera results into the
        // takeSuccess, takeFail and takeCancel callbacks.
        takePhoto.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        // WAIT means a permission request is under way, so the call is saved for replay once the
        // user answers.
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.pendingInvokeParam = invokeParam;
        }
        return type;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the outcome and the saved call back to the library to resume or drop.
        PermissionManager.handlePermissionsResult(this, type, pendingInvokeParam, this);
    }

    @Override
    public void takeSuccess(TResult result) {
        // Takes out the placeholder so that new paths go before the add button, which is added
        // back at the end.
        for (int i = 0; i < imagePaths.size(); i++) {
            if (imagePaths.get(i).equals("")) {
                imagePaths.remove(i);
            }
        }
        for (TImage image : result.getImages()) {
            imagePaths.add(image.getPath());
        }
        imagePaths.add("");
        // A fresh adapter is set. It reads the same imagePaths list.
        imageAdapter = new ImageAdapter();
        imageGrid.setAdapter(imageAdapter);
    }

    @Override
    public void takeFail(TResult result, String msg) {

    }

    @Override
    public void takeCancel() {

    }

    /**
     * Draws imagePaths in the grid and treats the last position as the add button. This holds only
     * while the list ends with the "" placeholder.
     */
    public class ImageAdapter extends BaseAdapter {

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
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.hrozontal_list_image_delect, null);
            }
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            ImageView delectView = (ImageView) convertView.findViewById(R.id.delect);
            // Visibility and listeners are set in both branches because convertView may be a
            // recycled view from the other kind of item.
            if (position != imagePaths.size() - 1) {
                delectView.setVisibility(View.VISIBLE);
                delectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured when the view was bound. notifyDataSetChanged
                        // rebinds every view, so later positions get fresh listeners.
                        imagePaths.remove(position);
                        notifyDataSetChanged();
                    }
                });
                BitmapFactory.Options options = new BitmapFactory.Options();
                // BitmapFactory rounds a sample size down to a power of two, so 5 acts as 4: a
                // 4000×3000 photo decodes to 1000×750.
                options.inSampleSize = 5;
                Bitmap bm = BitmapFactory.decodeFile(imagePaths.get(position), options);
                imageView.setImageBitmap(bm);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFullImage(imagePaths.get(position));
                    }
                });
            } else {
                // 最后一项是添加图片的按钮
                delectView.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.home_parent_upload);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPickDialog();
                    }
                });
            }

            return convertView;
        }
    }

    public void showFullImage(String imagePath) {
        // A local dialog, so opening a preview does not replace the shared dialog used by the
        // submission flow.
        final Dialog dialog = new Dialog(this, R.style.FullWindowDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View imageView = getLayoutInflater().inflate(R.layout.show_picture_dialog, null);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ImageView touchImage = (ImageView) imageView.findViewById(R.id.picture);
        // Decodes the file scaled down to about the screen size, unlike the grid thumbnails.
        touchImage.setImageBitmap(EmojiFilter.decodeForScreen(this, imagePath));
        dialog.setContentView(imageView);

        // A tap anywhere on the preview closes it.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    public void showResultDialog(int rank, int requestCount) {
        // Created on the main thread, since this runs from onPostExecute. The Timer thread's
        // message therefore calls finish() on the UI thread.
        final Handler finishHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                finish();
            }
        };
        View rankView = null;
        // Ranks in the top 10 and ranks within 10 of the class size each pick a layout. When both
        // hold, as with rank 8 of 15, the top-10 layout is kept. Every rank matches at least one
        // branch, so rankView is never null. Of 30, rank 20 gives the second layout (30 - 20 = 10)
        // and rank 19 the third.
        if (rank <= 10) {
            rankView = getLayoutInflater().inflate(R.layout.homefinish_dialogbg, null);
        } else if ((requestCount - rank) <= 10) {
            rankView = getLayoutInflater().inflate(R.layout.homefinish_dialogbg_nuli, null);
        }
        if (rank > 10 && (rank < (requestCount - 10))) {
            rankView = getLayoutInflater().inflate(R.layout.homefinish_dialogbg_jiayou, null);
        }
        TextView tvNew = (TextView) rankView.findViewById(R.id.ann_body);
        tvNew.setText((rank + ""));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        // Zero spacing lets the rank layout fill the alert dialog.
        dialog.setView(rankView, 0, 0, 0, 0);
        dialog.show();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                finishHandler.sendEmptyMessage(1);
            }
        };
        Timer timer = new Timer();
        // The activity closes 800 ms after the rank dialog appears.
        timer.schedule(task, 800);
    }

    /**
     * Runs HttpUtils.post on a new thread rather than the main thread. The "info" value from a
     * success reply is passed to every upload in uploadImage. An empty, malformed or other-status
     * reply ends the submission here through errorHandler, which closes the tip dialog.
     */
    public void uploadImages() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> params = new HashMap<>();
                // The request carries no parameters. Only a success status lets the chain go on.
                String result = HttpUtils.request("/uploadFile.html", params);
                if (!result.equals("")) {
                    try {
                        JSONObject object = new JSONObject(result);
                        String status = object.getString("status");
                        if (status.equals(AppConstants.successCode)) {
                            uploadInfo = object.getString("info");
                            // Starts the sequential chain on this background thread at
                            // uploadIndex, which is 0 after any reset.
                            uploadImage(imagePaths.get(uploadIndex));
                        } else {
                            errorHandler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorHandler.sendEmptyMessage(1);
                    }
                } else {
                    errorHandler.sendEmptyMessage(1);
                }

            }
        }.start();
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

    // 逐张上传图片，全部上传完成后提交作业
    private void uploadImage(String imagePath) {
        try {
            // Works on a compressed copy. Each response branch below deletes that copy.
            final String buffPath = EmojiFilter.compressImage(imagePath);
            h uploadManager = new h();
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // userId, then a 14-digit timestamp, then the index. For example, user 7 and index 2
            // give "7", the timestamp and "2", so names within one submission differ even in the
            // same second.
            String picName = userId + timeStamp + uploadIndex;
            // The callback's a method receives a j whose i field is compared with 200. On 200, the
            // response's "key" is appended to ServerUrls.h5BaseUrl to form the stored URL.
            uploadManager.a(new File(buffPath), picName, uploadInfo, new f() {
                @Override
                public void a(String key, j jsonRes, JSONObject response) {
                    int i = jsonRes.i;
                    try {
                        if (i == 200) {
                            String code = response.getString("key");
                            String resultUrl = ServerUrls.h5BaseUrl + code;
                            uploadedUrls.add(resultUrl);
                            // Each success starts the next upload from inside the callback, so
                            // images go one at a time in list order. With 3 paths, the sizes are 3
                            // against 1 after the first URL, so index 1 is sent next.
                            if (imagePaths.size() != uploadedUrls.size()) {
                                uploadIndex++;
                                uploadImage(imagePaths.get(uploadIndex));
                            } else {
                                for (int j = 0; j < uploadedUrls.size(); j++) {
                                    if (j != 0) {
                                        imageData = imageData + "," + uploadedUrls.get(j);
                                    } else {
                                        // The first URL overwrites imageData rather than
                                        // appending, so text from an earlier attempt is not
                                        // carried into this one.
                                        imageData = "" + uploadedUrls.get(j);
                                    }
                                }
                                new SubmitTask().execute();
                            }
                            // The compressed copy is removed after every response. Any other
                            // response code stops the chain and goes through errorHandler, which
                            // closes the tip dialog.
                            deleteFile(buffPath);
                        } else {
                            deleteFile(buffPath);
                            errorHandler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        deleteFile(buffPath);
                    }
                }
            }, null);
        } catch (Exception e) {
            // Any exception before the callback is set up, such as a compression failure, resets
            // the selection through errorHandler.
            errorHandler.sendEmptyMessage(1);
        }
    }

    /**
     * The homework is posted in doInBackground, and the server's reply is handled on the main
     * thread in onPostExecute.
     */
    public class SubmitTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return postHomework(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            String s = (String) o;
            handleResult(s);
        }

        protected String postHomework(Object... params) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("userId", userId + "");
            parameters.put("token", token);
            parameters.put("homeworkId", homeId + "");
            parameters.put("comment", speakEdit.getText().toString().trim());
            parameters.put("score", score);
            parameters.put("imageData", imageData);
            // Concatenating with "" turns a null finishTimeText into the text "null".
            parameters.put("finishTime", finishTimeText + "");
            String result = HttpUtils.request("/parent/submitHomework.html", parameters);
            return result;
        }

        /**
         * Runs on the main thread from onPostExecute. Status "0" shows the server's info text, and
         * "200" reads the rank and class size for the result dialog. Any other status, and a null
         * or malformed result in the catch, closes the dialog and resets the upload state as
         * status "0" does.
         */
        protected void handleResult(String result) {
            try {
                JSONObject object = new JSONObject(result);
                String status = object.getString("status");
                if (status.equals("0")) {
                    // Shows the server's "info" text as the message.
                    Toast.makeText(Homework_Copy_Activity.this, (String) object.get("info"), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // Puts back the add placeholder and starts the uploads afresh, so a retry works.
                    imagePaths.add("");
                    uploadedUrls.clear();
                    uploadIndex = 0;
                } else if (status.equals("200")) {
                    dialog.dismiss();
                    JSONObject objectinfo = object.getJSONObject("info");
                    // The rank and class size choose which result layout showResultDialog
                    // inflates.
                    int rank = objectinfo.getInt("scoreRank");
                    int requestCount = objectinfo.getInt("studentCount");
                    showResultDialog(rank, requestCount);
                } else {
                    dialog.dismiss();
                    // imagePaths still holds the real paths, so only the add placeholder needs to
                    // come back. errorHandler, by contrast, clears the whole selection.
                    imagePaths.add("");
                    uploadedUrls.clear();
                    uploadIndex = 0;
                }
            } catch (Exception e) {
                // A null or malformed result also lands here, with the same reset as a failure
                // status.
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
