/*
 * Lets a teacher edit their name, sex and avatar and send them to the server. onCreate reads token
 * and userId from the "news" preferences and starts loadUserInfo, which fetches the current
 * profile on a worker thread and fills the views through a Handler. Saving goes one of two ways:
 * it calls submitInfo straight away, or, when a gallery picture was chosen, it runs
 * fetchUploadToken, then uploadImage, then submitInfo, so the avatar URL exists before the profile
 * request is built. The progress dialog shown on save is dismissed wherever that chain ends, and
 * the "name" and "headimage" preferences are rewritten after a successful load or save.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.b.j;
import com.b.a.c.f;
import com.b.a.c.h;
import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.UserProfile;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师填写个人信息
 */
public class FillTeacherDateActivity extends Activity implements View.OnClickListener {
    private LinearLayout personLayout;
    private TextView goBackButton, saveButton, sexText, nameText;
    private ImageView avatarImage;
    /**
     * sex and name are filled on the save click and read again inside submitInfo; headerImgUrl
     * stays null until an avatar upload succeeds, which keeps the headerImg parameter out of the
     * profile request.
     */
    private String headerImgUrl,sex,name;
    private LinearLayout sexLayout;//选择性别

    /**
     * Read once in onCreate from the "news" preferences and sent with the load and save requests;
     * userId falls back to 0 when nothing is stored.
     */
    private String token;
    private int userId;
    /**
     * Shared across threads: it is shown on save and dismissed by whichever step of the token,
     * upload or submit chain finishes the attempt.
     */
    private ProgressDialog progressDialog;

    /**
     * An empty value means no picture was picked, so save skips the upload; it is set only when
     * the gallery yields a file path.
     */
    private String localImagePath = "";
    private boolean imageUploaded = false;//图片是否已上传到七牛云
    /**
     * Holds the most recently created Handler, first from loadUserInfo and then replaced by
     * submitInfo, so onDestroy can drop its pending messages.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_teacherdate);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在提交信息！");
        progressDialog.setCanceledOnTouchOutside(false);
        SharedPreferences preferences = getSharedPreferences("news", MODE_PRIVATE);
        token = preferences.getString("token", "");
        userId = preferences.getInt("userId", 0);
        // Token and userId must be read before this call, because its thread sends them. The views
        // are looked up afterwards, which works because the result is posted to the main thread
        // and handled only after onCreate returns.
        loadUserInfo();
        initViews();
        bindListeners();

    }


    /**
     * Must run after initViews, since it attaches this activity as listener to the views found
     * there.
     */
    private void bindListeners() {
        sexLayout.setOnClickListener(this);
        goBackButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
    }

    private void initViews() {
        saveButton = (TextView) findViewById(R.id.fill_persondate_save);
        nameText = (TextView) findViewById(R.id.fill_persondate_name);

        sexText = (TextView) findViewById(R.id.sex);//性别
        sexLayout = (LinearLayout) findViewById(R.id.fill_persondate_sex);
        personLayout = (LinearLayout) findViewById(R.id.fill_persondate);
        goBackButton = (TextView) findViewById(R.id.fill_persondate_goback);
        avatarImage = (ImageView) findViewById(R.id.fill_persondate_image);
        sexLayout.setOnClickListener(this);

    }

    // 点击事件
    @Override
    public void onClick(View v) {
        // Back, save, avatar and sex views all route here because each uses this activity as its
        // click listener.
        switch (v.getId()) {
            case R.id.fill_persondate_goback:
                finish();
                break;
            case R.id.fill_persondate_save:
                sex= sexText.getText().toString().trim();
                name = nameText.getText().toString().trim();
                if (sex.equals("")) {
                }
                // An empty name stops the save with a toast before the dialog is shown; break
                // leaves the switch so nothing is sent.
                if (name.equals("")) {
                    Toast.makeText(this, "姓名不能为空！", Toast.LENGTH_SHORT).show();
                    break;
                }
                progressDialog.show();
                // With a picked picture the save runs token, then upload, then submitInfo, each
                // started from the previous step's callback; otherwise the profile goes out at
                // once with whatever headerImgUrl already holds.
                if (!localImagePath.equals("")) {
                    fetchUploadToken(localImagePath);
                } else {
                    submitInfo();
                }

                break;
            case R.id.fill_persondate_image://从相册选择头像
                // Request code 1 is the one onActivityResult checks before accepting the picked
                // picture.
                Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoIntent, 1);
                break;
            case R.id.fill_persondate_sex: {
                showSexDialog();
            }
            break;

            default:
                break;
        }
    }


    /**
     * Shows a full-width dialog anchored at the bottom whose choices write a gender label into
     * sexText; submitInfo later maps that label back to a code.
     */
    public void showSexDialog() {
        View inflate = getLayoutInflater().inflate(R.layout.dialog_chose_sex, null);
        final Dialog sexDialog = new Dialog(this, R.style.MyDialogStyle);
        sexDialog.setContentView(inflate, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sexDialog.setCanceledOnTouchOutside(false);

        // Width and height are set on the window's attribute object and applied through
        // onWindowAttributesChanged so the dialog spans the screen width.
        WindowManager.LayoutParams p = sexDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        sexDialog.getWindow().setGravity(Gravity.BOTTOM);
        p.width = WindowManager.LayoutParams.MATCH_PARENT;    //宽度设置为屏幕
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;    //高度自适应
        sexDialog.onWindowAttributesChanged(p);
        sexDialog.show();


        TextView man = (TextView) inflate.findViewById(R.id.man);
        TextView women = (TextView) inflate.findViewById(R.id.women);
        TextView cancel = (TextView) inflate.findViewById(R.id.cancel);
        man.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Index 1 of genderNames pairs with AppConstants.genderMale and index 0 with
                    // genderFemale; submitInfo and loadUserInfo use the same pairing, so all three
                    // must stay in step.
                    sexText.setText(AppConstants.genderNames[1]);
                sexDialog.dismiss();
            }
        });
        women.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    sexText.setText(AppConstants.genderNames[0]);
                sexDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexDialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick from request 1 that carries data is handled; a cancelled pick
        // keeps the previous choice.
        if (requestCode == 1 && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            // Queries the content URI for the DATA column to turn it into a file path that File
            // and BitmapFactory can read.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String path = cursor.getString(columnIndex);//文件路径
            cursor.close();
            // A picture the device gives no file path for can't be uploaded: the earlier choice stays.
            if (path == null) return;
            localImagePath = path;

            // The bitmap is only a preview; the file itself is uploaded later from localImagePath.
            Bitmap bitmap = BitmapFactory.decodeFile(localImagePath);

            avatarImage.setImageBitmap(bitmap);
        }
    }

    /**
     * 七牛上传图片操作
     *
     * @param filePath 图片文件路径
     */
    private void uploadImage(final String filePath) {
        h uploadManager = new h();
        // The upload key is userId followed by a yyyyMMddHHmmss timestamp, e.g. user 42 gives "42"
        // followed by 14 digits, so two saves by the same user in different seconds get different
        // keys.
        String param = "" + userId;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String str = formatter.format(curDate);
        param += str;
        // Passes the file, the key, the uploadToken set by fetchUploadToken and a callback;
        // uploadToken must already be assigned when this runs.
        uploadManager.a(new File(filePath), param, uploadToken, new f() {
            @Override
            public void a(String s, j responseInfo, JSONObject jsonObject) {
                // When the checked result field equals 200, the JSON "key" is appended to
                // ServerUrls.h5BaseUrl to form the avatar URL and submitInfo takes over. Any other
                // result, or a response without "key", falls through to the failure toast and
                // closes the dialog.
                if (responseInfo.i == 200) {
                    // 上传到七牛云成功
                    try {
                        headerImgUrl = ServerUrls.h5BaseUrl + jsonObject.getString("key");//头像地址
                        imageUploaded = true;
                        // 上传信息
                        submitInfo();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Toast.makeText(FillTeacherDateActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

        }, null);
    }

    /**
     * Written by the token thread and read by uploadImage, which that same thread calls right
     * after assigning it.
     */
    private String uploadToken;


    /**
     * 获取七牛上传图片的token
     *
     * @param localPath 图片文件路径
     */
    public void fetchUploadToken(final String localPath) {
        // Fetches the upload token on a worker thread with an empty parameter map. A success
        // status calls uploadImage directly from this thread; any other outcome posts the failure
        // toast and dialog dismissal to the UI thread.
        new Thread() {
            public void run() {
                super.run();
                String url = "/uploadFile.html";
                Map<String, String> paramsMap = new HashMap<String, String>();
                String json = HttpUtils.request(url, paramsMap);
                Log.d("qiniutoken", "response length: " + json.length());
                // An empty response skips parsing and falls to the failure path, as does malformed
                // JSON or a status other than AppConstants.successCode.
                if (!json.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.getString("status").equals(AppConstants.successCode)) {
                            uploadToken = jsonObject.getString("info");
                            uploadImage(localPath);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FillTeacherDateActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
            }
        }.start();
    }

    /**
     * 获取个人信息提交给服务器
     */
    public void submitInfo() {
        // Replaces the Handler that loadUserInfo created. what 1 shows the server message, caches
        // the name and any avatar URL, then closes the screen; what 0 only shows the message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int tip = msg.what;
                String info = (String) msg.obj;
                if (tip == 0) {
                    Toast.makeText(FillTeacherDateActivity.this, info, Toast.LENGTH_SHORT).show();
                } else if (tip == 1) {
                    Toast.makeText(FillTeacherDateActivity.this, info, Toast.LENGTH_SHORT).show();
                    saveSharedPreference("name", name);
                    if (headerImgUrl != null) saveSharedPreference("headimage", headerImgUrl);
                    finish();
                }
            }

        };

        new Thread() {
            public void run() {
                super.run();
                Map<String, String> keyValues = new HashMap<String, String>();

                 // View texts are read again on the worker thread, so the values sent are the ones
                 // shown when the thread runs.
                 sex=sexText.getText().toString().trim();
                 name=nameText.getText().toString().trim();

                keyValues.put("userId", "" + userId);// 用户id
                keyValues.put("token", token);
                keyValues.put("name", name);// 姓名
                // headerImg is sent only when an upload produced a non-empty URL; otherwise the
                // parameter is left out.
                if (headerImgUrl != null) {
                if (!headerImgUrl.equals("")){
                    keyValues.put("headerImg", headerImgUrl);
                }}
                // The label is mapped back to a gender code; a label matching neither genderNames
                // entry sends no sex parameter.
                if (sex.equals(AppConstants.genderNames[1])) {
                    keyValues.put("sex", "" + AppConstants.genderMale);
                }
                if (sex.equals(AppConstants.genderNames[0])) {
                    keyValues.put("sex", "" + AppConstants.genderFemale);
                }
                String json = HttpUtils.request("/user/editUserInfo.html", keyValues);
                Log.d("json,personinfo", json+"--"+userId+"--"+sex+"--"+keyValues.get("sex"));
                // Status "200" maps to what 1 and any other status to what 0, both carrying the
                // server's info text; an empty response sends the network-error text as what 0.
                if (!json.equals("")) {

                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (((String) jsonObject.get("status")).equals("200")) {
                            // 发送handler
                            Message msgs = new Message();
                            msgs.what = 1;
                            msgs.obj = (String) jsonObject.get("info");
                            handler.sendMessage(msgs);
                        } else {// 发送handler
                            Message msgs = new Message();
                            msgs.what = 0;
                            msgs.obj = (String) jsonObject.get("info");
                            handler.sendMessage(msgs);
                        }
                        progressDialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                } else {
                    handler.obtainMessage(0, "网络异常！").sendToTarget();
                    progressDialog.dismiss();
                }
            }
        }.start();
    }

    /**
     * 保存信息
     *
     * @param key 键
     * @param value 值
     */
    public void saveSharedPreference(String key, String value) {
        // Writes one string into the same "news" file that onCreate reads from; commit writes it
        // before returning.
        SharedPreferences preferences = getSharedPreferences("news",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 得到个人信息
     *
     */
    public void loadUserInfo() {
        // Stored both locally and in the field: the worker thread posts to this exact instance
        // even if submitInfo later replaces the field, and until then onDestroy can clear it.
        final Handler loadHandler = handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int tip = msg.what;

                if (tip == 0) {
                    String info = (String) msg.obj;
                    Toast.makeText(FillTeacherDateActivity.this, info, Toast.LENGTH_SHORT).show();
                } else if (tip == 1) {
                    UserProfile info = (UserProfile) msg.obj;
                    nameText.setText(info.getName());
                    // Any sex code other than genderMale shows the female label.
                    sexText.setText(info.getSex() == AppConstants.genderMale? AppConstants.genderNames[1]:AppConstants.genderNames[0]);
                    ExampleApplication.getImageLoader().display(info.getHeadImg(), avatarImage);
                    // Values from the server overwrite the cached name and headimage preferences.
                    saveSharedPreference("name", info.getName());//保存信息
                    saveSharedPreference("headimage", info.getHeadImg());
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> paramsMap = new HashMap<String, String>();
                String url = "/user/getUserInfo.html";
                paramsMap.put("userId", "" + userId);
                paramsMap.put("token", token);
                String json = HttpUtils.request(url, paramsMap);
                Log.d("json,personinfo", json+"--"+userId);
                // Only status "200" yields a profile. Other statuses post the info text as what 0,
                // while an empty response or bad JSON posts nothing and leaves the views as laid
                // out.
                if (!json.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (((String) jsonObject.get("status")).equals("200")) {
                            JSONObject jsonObject2 = jsonObject.getJSONObject("info");
                            UserProfile info = new UserProfile();
                            // The id is stored, but the handler reads only name, sex and headImg.
                            info.setId(jsonObject2.getInt("id"));

                            info.setHeadImg(jsonObject2.getString("headImg"));
                            info.setSex(jsonObject2.getInt("sex"));
                            info.setName(jsonObject2.getString("name"));
                            //发送数据到ui线程
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = info;
                            loadHandler.sendMessage(msg);

                        } else {
                            // 发送handler
                            Message msgs = new Message();
                            msgs.what = 0;
                            msgs.obj = (String) jsonObject.get("info");
                            loadHandler.sendMessage(msgs);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending messages stops a late network result from touching views or calling
        // finish after the screen is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
