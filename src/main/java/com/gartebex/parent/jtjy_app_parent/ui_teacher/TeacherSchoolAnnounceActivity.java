/*
 * Lets a teacher write a school notice with a title, body, sender name, chosen receivers and
 * attached pictures, then send it. submit checks the fields and shows a loading dialog. If
 * pictures are attached, uploadPictures fetches an upload token on a background thread, and
 * uploadImage then sends the pictures one at a time, each success callback starting the next, and
 * joins the returned URLs into imageKeys. SendNoticeTask finally posts every field and handles the
 * reply. picturePaths is shared by the picture grid, the result handler and the upload chain, with
 * an empty string as the trailing "+" entry. After a successful send, the sender name goes into a
 * local history table whose names fill the tappable grid.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.b.j;
import com.b.a.c.f;
import com.b.a.c.h;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.DatabaseHelper;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.UploadPictureActivity;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherSchoolAnnounceActivity extends Activity {
    /**
     * Local paths of the attached pictures in display order, followed by one empty string that the
     * grid draws as the "+" add tile; the empty entry is removed before uploading.
     */
    private List<String> picturePaths;
    private GridView receiverGrid;
    private ImageView pictureView;
    private MyGridView pictureGrid;
    private PictureAdapter pictureAdapter;
    /**
     * Request codes that tell the camera and picker results apart in onActivityResult; the
     * receiver chooser uses the literal 3.
     */
    private int cameraRequestCode = 1;
    private int pickRequestCode = 2;
    /**
     * File the camera was told to write to; onActivityResult reads, rotates and rewrites it, so it
     * must survive until the camera returns.
     */
    private File photoFile;
    /**
     * Shared by showLoading and showStorageWarning; the upload and send failure branches dismiss
     * whichever dialog it holds last.
     */
    private Dialog loadingDialog;

    private int userId;//老师的userId

    private String token;//登陆令牌

    // ***********************【数据相关】***********************

    private String noticeTitle;//通知标题

    private String content;//通知内容

    private String receives;//通知接收者

    private String senderName;//发送者的名字

    private String imageKeys;//上传后的图片地址，逗号分隔

    private TextView receiverText;//显示通知接收者
    private TextView hintView;
    private LinearLayout containerLayout;

    private ImageView arrowIcon;//指向性
    /**
     * Full picture URLs in upload order, built from ServerUrls.h5BaseUrl plus each returned key;
     * its size is compared with picturePaths to decide whether another upload is due.
     */
    private List<String> uploadedKeys;

    private EditText titleEditText;//通知标题
    private EditText bodyEditText;//通知正文
    private EditText senderEditText;//发送者名字
    /**
     * Filled once in initViews from the history table and not reloaded while this screen is open.
     */
    private List<String> receiverNames;//历史发送者名字的集合
    /**
     * Read from the "info" field of the token request and passed to every picture upload in the
     * same submission.
     */
    private String uploadToken;//上传时的token
    /**
     * Index into picturePaths of the picture currently uploading; incremented only after a
     * successful upload.
     */
    private int uploadIndex = 0;
    private DatabaseHelper dbHelper;
    private int bodySelectionEnd;
    private int titleSelectionEnd;
    private int senderSelectionEnd;
    /**
     * Text of each field just before the current edit, restored when an edit inserts an emoji.
     */
    private String bodyBackup="";
    private String titleBackup="";
    private String senderBackup="";
    /**
     * Set just before a field is restored with setText, which calls the same watcher again; the
     * nested onTextChanged sees the flag and clears it instead of checking, so a restore is never
     * filtered again.
     */
    private boolean bodyRestoring =false;
    private boolean titleRestoring =false;
    private boolean senderRestoring =false;








    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_schoolannounce);

        //通过从SharedPreferences取出我保存的teacherId和token
        SharedPreferences sp = getSharedPreferences("news",MODE_PRIVATE);
        // Defaults of 0 and "" are used when nothing was saved under these keys, and they are sent
        // as they are.
        userId = sp.getInt("userId", 0);
        token = sp.getString("token", "");
        // The camera may outlive this screen: the file it writes to comes back with the saved state.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null)
            photoFile = new File(savedInstanceState.getString("photoFile"));

        //初始化
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) outState.putString("photoFile", photoFile.getAbsolutePath());
    }

    /**
     * Finds the views, loads the sender history into its grid, adds emoji guards to the three text
     * fields, and wires the receiver chooser, the picture grid and the finish button.
     */
    private void initViews() {
        titleEditText = (EditText) findViewById(R.id.announce_tital);//标题
        bodyEditText = (EditText) findViewById(R.id.announce_body);//正文

        senderEditText = (EditText) findViewById(R.id.announce_sender);
        arrowIcon = (ImageView) findViewById(R.id.to_right);//跳转

        //自定义数据库的实例化

        dbHelper = new DatabaseHelper(this);
        //历史发送者名字的集合
        receiverNames = loadHistory(dbHelper);
        // Shows the stored sender names; a tap copies the name into the sender field.
        receiverGrid = (GridView) findViewById(R.id.gridview);

        receiverGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        receiverGrid.setAdapter(new ReceiverAdapter());

        //edittext得监听
        bodyEditText.addTextChangedListener(new TextWatcher() {
            // Captures the text before the edit so onTextChanged can put it back; skipped during a
            // restore so the backup stays the last emoji-free text.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!bodyRestoring) {
                    bodySelectionEnd = bodyEditText.getSelectionEnd();
                    bodyBackup = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!bodyRestoring){
                        // The inserted characters are taken from start, where the change
                        // begins, spanning count characters. When that range falls
                        // outside the new text, subSequence throws and the check is skipped for
                        // this edit.
                        CharSequence cs = s.subSequence(start, start+count);
                        if(EmojiFilter.containsEmoji(cs.toString())){
                            // The flag goes up before setText because setText fires
                            // beforeTextChanged and onTextChanged again on this same watcher.
                            bodyRestoring=true;
                            Toast.makeText(TeacherSchoolAnnounceActivity.this,
                                    "暂不支持表情符号输入",Toast.LENGTH_SHORT).show();
                            bodyEditText.setText(bodyBackup);
                            bodyEditText.getText().toString();
                            // Places the cursor at the end of the restored text rather than where
                            // the rejected edit was.
                            bodyEditText.setSelection(bodyBackup.length());
                        }
                    }else {
                        bodyRestoring = false;
                    }
                }catch (IndexOutOfBoundsException e){

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same emoji guard as the body field, with its own backup and flag so edits in one field
        // never restore another.
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!titleRestoring) {
                    titleSelectionEnd = titleEditText.getSelectionEnd();
                    titleBackup = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!titleRestoring){
                        // Only the newly inserted characters are checked; for example pasting "ab"
                        // at position 3 checks s.subSequence(3, 5).
                        CharSequence cs = s.subSequence(start, start+count);
                        if(EmojiFilter.containsEmoji(cs.toString())){
                            titleRestoring=true;
                            Toast.makeText(TeacherSchoolAnnounceActivity.this,
                                    "暂不支持表情符号输入",Toast.LENGTH_SHORT).show();
                            titleEditText.setText(titleBackup);
                            titleEditText.getText().toString();
                            titleEditText.setSelection(titleBackup.length());
                        }
                    }else {
                        titleRestoring = false;
                    }
                }catch (IndexOutOfBoundsException e){

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same emoji guard again, for the sender name field.
        senderEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!senderRestoring) {
                    senderSelectionEnd = senderEditText.getSelectionEnd();
                    senderBackup = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!senderRestoring){
                        CharSequence cs = s.subSequence(start, start+count);
                        if(EmojiFilter.containsEmoji(cs.toString())){
                            senderRestoring=true;
                            Toast.makeText(TeacherSchoolAnnounceActivity.this,
                                    "暂不支持表情符号输入",Toast.LENGTH_SHORT).show();
                            senderEditText.setText(senderBackup);
                            senderEditText.getText().toString();
                            senderEditText.setSelection(senderBackup.length());
                        }
                    }else {
                        senderRestoring = false;
                    }
                }catch (IndexOutOfBoundsException e){

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        receiverText = (TextView) findViewById(R.id.chose_true);

        pictureGrid = (MyGridView) findViewById(R.id.listview);


        // ***********************【初始化】*************************

        //设置通知接收者
        findViewById(R.id.announce_chose_person).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeacherSchoolAnnounceActivity.this, TeacherSchoolAnnounce_ChoseActivity.class);
                // The chooser's reply comes back in onActivityResult under request code 3 and
                // decides whether receiverText is shown.
                startActivityForResult(intent, 3);

            }
        });

        //已上传图片的地址

        uploadedKeys = new ArrayList<String>();

        //添加图片
        picturePaths = new ArrayList<String>();
        // Starts the list with only the "+" placeholder, so the grid first shows a single add
        // tile.
        picturePaths.add("");
        pictureAdapter = new PictureAdapter();
        pictureGrid.setAdapter(pictureAdapter);

        //完成编写
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    //自定义数据库得增加
    public static void insertHistory(DatabaseHelper dbHelper, String name) {
        // Reads the stored names first and inserts only when the name is absent, so each name is
        // stored once under id 6.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        List<String> nameList = loadHistory(dbHelper);
        if (!nameList.contains(name)) {
            db.execSQL("insert into history (id,content)values(?,?)", new Object[]{6, name});
        }
        db.close();
    }

    //自定义数据库的删除
    public static void deleteHistory(DatabaseHelper dbHelper, String strName) {
        // Removes every history row whose content equals the given name, whatever its id.
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        String[] strArray = new String[1];
        strArray[0] = strName;
        writableDatabase.delete("history", "content=?", strArray);
    }

    //自定义数据库得查询
    public static List<String> loadHistory(DatabaseHelper dbHelper) {
        // Returns the content column of every history row with id 6, in cursor order, or an empty
        // list when there are none.
        List<String> strings = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from history where id=6", null);
        while (cursor.moveToNext()) {
            Integer id = cursor.getInt(cursor.getColumnIndex("id"));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            strings.add(content);
        }
        cursor.close();
        return strings;
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with a toast: title, then
     * body or picture, then sender name, then receivers. Only when all pass does the loading
     * dialog appear and sending start.
     */
    public void submit() {
        // 标题不能为空
        noticeTitle = titleEditText.getText().toString().trim();
        if (noticeTitle.equals("")) {
            Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // 内容不能为空
        content = bodyEditText.getText().toString().trim();
        // Empty text is accepted only when at least one picture is attached. Pictures come before
        // the "+" placeholder, so an empty first entry means there is none.
        if (content.equals("")&&picturePaths.get(0).equals("")) {
            Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // 发送者不能为空
        senderName = senderEditText.getText().toString().trim();
        if(senderName.equals("")){
            Toast.makeText(this,"发送者不能为空",Toast.LENGTH_SHORT).show();
            return;
        }

        // 必须选择接受家长
        if(receiverText.getVisibility() == View.GONE){
            // receiverText is made visible only when the chooser returned a non-empty receiver
            // string, so GONE means nothing was chosen.
            Toast.makeText(this,"您还没有选择接受者",Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading();



        //有图片的情况下就先上传图片，没有图片就上传通知数据
        if(!picturePaths.get(0).equals("")){
            //最后一张图片是“+”，需要去掉
            if(picturePaths.get(picturePaths.size()-1).equals("")){
                // Dropping the placeholder leaves only real paths, so the upload chain's size
                // comparison with uploadedKeys counts pictures alone.
                picturePaths.remove(picturePaths.size()-1);
            }
            // A send that failed before may have uploaded some pictures: this one starts again.
            uploadIndex = 0;
            uploadedKeys.clear();
            uploadPictures();
        }else{
            // No picture is attached, so the notice is posted at once.
            new SendNoticeTask().execute();
        }

    }





    /**
     * Shows one picture full screen in a title-less dialog; tapping anywhere on the view closes
     * it.
     */
    public void showPicture(String path) {
        final Dialog dialog = new Dialog(this, R.style.FullWindowDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(R.layout.show_picture_dialog, null);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView imageView = (ImageView) view.findViewById(R.id.picture);
        // Decodes the file scaled down to about the screen size.
        Bitmap bitmap = EmojiFilter.decodeForScreen(this, path);
        imageView.setImageBitmap(bitmap);
        dialog.setContentView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens a bottom dialog with three choices: pick from the album, take a photo, or cancel.
     * Touching outside does not close it.
     */
    public void showPhotoChooser() {
        View view = getLayoutInflater().inflate(R.layout.dialog_chose_picture, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
        TextView tv_photos = (TextView) view.findViewById(R.id.pictures);
        tv_photos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    //图片不能超过9张
                    if(picturePaths.size()<10){
                        Intent intent = new Intent(TeacherSchoolAnnounceActivity.this, UploadPictureActivity.class);
                        intent.putExtra("num", 9 - picturePaths.size()+1);
                        startActivityForResult(intent, pickRequestCode);
                    }else{
                        Toast.makeText(TeacherSchoolAnnounceActivity.this, "最多只能上传九张", Toast.LENGTH_SHORT).show();

                    }
                    // The chooser closes after either outcome when storage is mounted; otherwise
                    // it stays open behind the warning.
                    dialog.dismiss();
                } else {
                    showStorageWarning();
                }
            }
        });

        TextView tv_cernma = (TextView) view.findViewById(R.id.crnema);
        tv_cernma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null because shoot does not use its View argument.
                shoot(null);
                dialog.dismiss();
            }
        });
        TextView tv_cancel = (TextView) view.findViewById(R.id.cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reuses the dialog_tishi layout to show a message about external storage or permissions;
     * unlike the loading dialog it closes on an outside touch.
     */
    public void showStorageWarning() {
        View view = getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        loadingDialog = new Dialog(this, R.style.MyDialogStyle);
        loadingDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        loadingDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
        loadingDialog.getWindow().setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        loadingDialog.onWindowAttributesChanged(lp);
        loadingDialog.show();
        TextView tv_body = (TextView) view.findViewById(R.id.dialog_body);
        tv_body.setText("未检测到外部存储设备，或者请检查您是否开启了访问权限");
    }


    /**
     * Starts the system camera with an output file under the external storage directory; when
     * storage is not mounted, nothing happens and no message is shown.
     */
    public void shoot(View v) {
        //判断存储设备是否正常并挂载
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            //图片保存目录
            File fileDir = new File(Environment.getExternalStorageDirectory() +
                    "/yjxy/picture/");
            //判读文件夹是否存在，不存在则创建文件夹
            if (!fileDir.exists())
                fileDir.mkdirs();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // Names the photo with the time to the second, yyyyMMddHHmmss, plus ".jpg".
            String filename = sdf.format(new Date()) + ".jpg";
            //创建Intent，调用系统照相机
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //设置拍照后图片保存位置为fileDir，文件名为filename
            photoFile = new File(fileDir,filename);
            // Stores the target in photoFile before launching, because the camera result carries
            // no path and the file is found again only through this field.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            //启动意图
            startActivityForResult(intent, cameraRequestCode);
        }

    }

    /**
     * Grid adapter over receiverNames, the stored sender names; each cell shows one name and fills
     * the sender field when tapped.
     */
    class ReceiverAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return receiverNames.size();
        }

        @Override
        public Object getItem(int position) {
            return receiverNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.teacherschool_announce_item, null);
            }

            final TextView nameText = (TextView) convertView.findViewById(R.id.name);
            nameText.setText(receiverNames.get(position));
            // Swaps background and text colour on press and release for a pressed look; returning
            // false lets the click listener below still fire.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setBackgroundResource(R.drawable.school_announce_yellow_bg);
                            nameText.setTextColor(getResources().getColor(R.color.writer));
                            Log.d("jsondown", "down");
                            break;
                        case MotionEvent.ACTION_UP:
                            nameText.setTextColor(getResources().getColor(R.color.bluck_bg));
                            v.setBackgroundResource(R.drawable.school_announce_bg);
                            Log.d("jsondown", "up");
                            break;
                    }
                    return false;
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    senderEditText.setText(receiverNames.get(position));
                }
            });
            return convertView;
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver lists, with their ticks, are static and outlive this screen. They are cleared
        // here so the next notice starts with none chosen.
        LoginState.parentClasses = null;
        LoginState.teacherClasses = null;
    }

    /**
     * Shows the centred progress dialog, which an outside touch cannot close; it stays up until a
     * failure branch dismisses it or a successful send finishes the screen.
     */
    public void showLoading() {
        View view = getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        loadingDialog = new Dialog(this, R.style.MyDialogStyle);
        loadingDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        loadingDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
        loadingDialog.getWindow().setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        loadingDialog.onWindowAttributesChanged(lp);
        loadingDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK reply changes the receiver state; a cancelled chooser leaves the earlier
        // choice as it was.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            //获取选择界面返回的通知接收者
            receives = data.getStringExtra("data");

            //若接收者不为空，则显示已选择并隐藏箭头，否则显示箭头
            if (receives == null || receives.isEmpty()) {
                receiverText.setVisibility(View.GONE);
                arrowIcon.setVisibility(View.VISIBLE);
            } else {
                arrowIcon.setVisibility(View.GONE);
                receiverText.setVisibility(View.VISIBLE);
            }
            return;
        }
        // Removing the placeholder here keeps it at the end, since both branches below append
        // their paths and then add it again.
        if (RESULT_OK == resultCode) {
            for (int i = 0; i < picturePaths.size(); i++) {
                if(picturePaths.get(i).equals(""))
                    picturePaths.remove(i);
            }
        }

        if (requestCode == pickRequestCode && resultCode == RESULT_OK) {
            // The picker returns its paths as a string list in the "data" extra; the placeholder
            // follows them, so the list is never empty and the grid is always shown.
            picturePaths.addAll(data.getStringArrayListExtra("data"));
            picturePaths.add("");
            if(picturePaths.size()>0){
                pictureGrid.setVisibility(View.VISIBLE);
                pictureAdapter.notifyDataSetChanged();
            }

        }
        // Camera branch: decodes the saved photo reduced in size, rotates it by the angle
        // readPictureDegree reads from the file, and writes it back over the same path, so later
        // thumbnails and uploads use the upright, smaller image.
        if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(photoFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // An inSampleSize above 1 makes BitmapFactory decode a subsampled, smaller bitmap,
            // which keeps memory use low before rotating.
            opts.inSampleSize = 10;
            Bitmap bitmapImage1 = BitmapFactory.decodeStream(is, null, opts);
            EmojiFilter.closeQuietly(is);
            int degree = EmojiFilter.readPictureDegree(photoFile.getAbsolutePath());
            Bitmap bitmapImage = EmojiFilter.rotateBitmap(bitmapImage1, degree);
            EmojiFilter.saveBitmap(bitmapImage, photoFile.getAbsolutePath());
            picturePaths.add(photoFile.getAbsolutePath());
            pictureGrid.setVisibility(View.VISIBLE);
            // The "+" is re-added after the photo. With 9 photos it sits at index 9, which the
            // adapter hides, and that ends further adding.
            if(picturePaths.size()<=9)
                picturePaths.add("");
            // A fresh adapter is set instead of notifying the old one, so the grid rebuilds from
            // the updated list.
            pictureAdapter = new PictureAdapter();
            pictureGrid.setAdapter(pictureAdapter);

        }
    }

    /**
     * Runs the token request on a new thread because HttpUtils.request blocks; on success it
     * starts the upload chain on that same thread, and any failure returns to the UI thread for
     * the toast and dialog.
     */
    public void uploadPictures() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                //取得上传token
                Map<String, String> params = new HashMap<String, String>();
                // Network calls run off the main thread. The upload token comes back in "info",
                // and uploading starts only when the status matches the success code. Otherwise
                // the user is told and the dialog closes.
                String jsonValue = HttpUtils.request("/uploadFile.html", params);

                if(!jsonValue.equals("")){
                    try {
                        JSONObject jsonObject = new JSONObject(jsonValue);
                        String status = jsonObject.getString("status");
                        if(status.equals(AppConstants.successCode)){
                            uploadToken = jsonObject.getString("info");
                            // Starts at uploadIndex, which submit reset to 0, so the chain begins
                            // with the first picture.
                            uploadImage(picturePaths.get(uploadIndex));
                            return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TeacherSchoolAnnounceActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }
                });
            }

        }.start();
    }

    /**
     * Uploads one picture and, from its completion callback, either starts the next picture or,
     * after the last one, builds imageKeys and posts the notice. The recursion through the
     * callback keeps uploads strictly one at a time.
     */
    private void uploadImage(String path) {
        // compressImage returns the path of the file that is actually uploaded, which may differ
        // from the picked path.
        String fName = EmojiFilter.compressImage(path);
        //上传图片  收到的返回值
        h uploadManager = new h();
        File data = new File(fName);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String filename = sdf.format(new Date());
        // The key joins the user id, a timestamp to the second and uploadIndex, so pictures
        // within one submission get distinct keys.
        uploadManager.a(data, userId + filename + uploadIndex, uploadToken,
                new f() {
                    @Override
                    public void a(String key, j info, JSONObject response) {
                        // status 为 200 时上传成功
                        int statusCode = info.i;
                        try {
                            if (statusCode == 200) {
                                // The stored URL is ServerUrls.h5BaseUrl followed by the key the
                                // response returns, not the key requested.
                                String url = ServerUrls.h5BaseUrl
                                        + response.getString("key");
                                uploadedKeys.add(url);
                                // With 3 pictures, after the first success the counts are 3 and 1,
                                // so index 1 uploads; after the third they are equal and the
                                // notice is sent.
                                if(picturePaths.size()!=uploadedKeys.size()){
                                    uploadIndex++;
                                    uploadImage(picturePaths.get(uploadIndex));
                                }else{
                                    // Joins URLs with commas and no trailing comma; for example u1
                                    // and u2 give "u1,u2". The first item overwrites any value
                                    // left from an earlier attempt.
                                    for(int i=0;i<uploadedKeys.size();i++){
                                        if(i!=0){
                                            imageKeys = imageKeys+","+uploadedKeys.get(i);
                                        }else{
                                            imageKeys = ""+uploadedKeys.get(i);
                                        }
                                    }
                                    new SendNoticeTask().execute();
                                }
                            } else {
                                Toast.makeText(TeacherSchoolAnnounceActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
                                loadingDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(TeacherSchoolAnnounceActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                        }
                    }
                }, null);
    }

    /**
     * Posts the notice on a background thread and handles the reply on the UI thread; both submit
     * and the last upload callback start a fresh instance.
     */
    public class SendNoticeTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... params) {
            return submitNotice(params);
        }

        @Override
        protected void onPostExecute(String jsonValue) {
            handleResult(jsonValue);
        }

        protected String submitNotice(Integer... params) {
            // Sends every field as a string, userId included; these values were set by submit and,
            // for imageKeys, by the upload chain.
            Map<String, String> data = new HashMap<String, String>();
            data.put("userId", userId + "");
            data.put("token", token);
            data.put("content", content);
            data.put("imgKey", imageKeys);
            data.put("receives",receives);
            data.put("senderName", senderName);
            data.put("noticeTitle", noticeTitle);
            //调用接口，进行数据交互
            String jsonValue = HttpUtils.request("/addSchoolNoticeForTea.html", data);
            return jsonValue;
        }

        //对执行结果进行处理
        protected void handleResult(String jsonValue) {
            // HttpUtils.request gives an empty string when it gets no reply, so that case is
            // reported as a network error and the user can try again.
            if (jsonValue.isEmpty()) {
                Toast.makeText(TeacherSchoolAnnounceActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            } else {
                // 网络访问来的jsonValue 转化成 json数据
                try {
                    JSONObject json1 = new JSONObject(jsonValue);
                    String jsonTag = json1.toString();
                    String values = content;
                    String valu = senderName;
                    String valus = noticeTitle;
                    int kkkkk = userId;
                    String token2 = receives;
                    String token3 = imageKeys;
                    Log.d("json,home", jsonTag + "--" + values + "--" + valu + "---" + valus + "-" +
                            kkkkk + "---" + token2+ "--" + token3);
                    String status = json1.getString("status");
                    // Status "0" shows the server's info message and keeps the screen open with
                    // its input, so the notice can be resent.
                    if (status.equals("0")) {
                        String info = (String) json1.get("info");
                        Toast.makeText(TeacherSchoolAnnounceActivity.this, info, Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    } else if (status.equals("200")) {
                        String info = (String) json1.get("info");
                        Toast.makeText(TeacherSchoolAnnounceActivity.this, info, Toast.LENGTH_SHORT).show();
                        finish();
                        insertHistory(dbHelper, senderName);
                    }
                } catch (Exception e) {
                    // Any parse or cast error is logged and the dialog is closed, leaving the form
                    // as it was.
                    Log.d("eeeeee", e.toString());
                    loadingDialog.dismiss();
                }
            }

            super.onPostExecute(jsonValue);
        }
    }

    /**
     * Grid adapter over picturePaths: each picture cell shows a thumbnail with a delete button,
     * and the last cell is the "+" tile unless it falls at position 9.
     */
    public class PictureAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return picturePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return picturePaths.get(position);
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
            ImageView iamge = (ImageView) convertView.findViewById(R.id.image);
            ImageView delect = (ImageView) convertView.findViewById(R.id.delect);
            // Every position except the last is a real picture, since the placeholder is always
            // kept at the end while the grid is shown.
            if(position!=picturePaths.size()-1){
                delect.setVisibility(View.VISIBLE);
                delect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes that picture and redraws; the placeholder stays last, so the "+"
                        // tile remains.
                        picturePaths.remove(position);
                        notifyDataSetChanged();
                    }
                });
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Thumbnails are decoded at an inSampleSize of 5, which keeps memory use low; the
                // full view uses decodeForScreen instead.
                options.inSampleSize=5;
                Bitmap bitmap = BitmapFactory.decodeFile(picturePaths.get(position),options);
                iamge.setImageBitmap(bitmap);
                iamge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPicture(picturePaths.get(position));
                    }
                });

            }else{
                // Position 9 holds the placeholder only when nine pictures come before it, so
                // hiding the cell there stops further additions.
                if(position==9){
                    convertView.setVisibility(View.GONE);
                }else{
                    delect.setVisibility(View.GONE);
                    iamge.setImageResource(R.drawable.add_iamge);
                    iamge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPhotoChooser();
                        }
                    });
                }


            }

            return convertView;
        }
    }
}
