package com.gartebex.parent.jtjy_app_parent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader2;
import com.gartebex.parent.jtjy_app_parent.fragment.class_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.found_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.news_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.person_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.study_fragment;
import com.gartebex.parent.jtjy_app_parent.model.DetailInfo;
import com.gartebex.parent.jtjy_app_parent.MyTool.ApkInstaller;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends Activity implements View.OnClickListener {

    private LinearLayout newsTab, personTab, homeworkTab, schoolTab, foundTab;
    private ImageView newsIcon, personIcon, homeworkIcon, schoolIcon, foundIcon;
    private TextView newsLabel, personLabel, homeworkLabel, schoolLabel, foundLabel, newsNumber;
    private news_fragment newsFragment;
    private person_fragment personFragment;
    private class_fragment classFragment;
    private found_fragment foundFragment;
    private study_fragment studyFragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private int currentTab = 1;
    private int finishFlag = 0; //作业布置返回的完成状态
    private File apkFile;
    private int entryPoint;
    private Dialog storageDialog;
    private String pushTime;
    //下载apk档的进度条
    private ProgressBar downloadProgress;
    //版本更新标志
    private boolean updateChecking = false;
    private InputStream versionStream;
    //获取更新里面的信息
    private DetailInfo versionInfo = new DetailInfo();
    //获取最新的版本号，去更新
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            updateChecking = false;
            switch (msg.what) {
                case 2:
                    DetailInfo info = (DetailInfo) msg.obj;
                    Integer pastVersion = (Integer) getVersionInfo().get("appVersionCode");       //过去的版本
                    Integer lastVersion = Integer.parseInt(info.getSubtitle());  //最新的版本
                    Integer updateStatus = Integer.parseInt(info.getDate());    //更新的状况  0是不强制更新  1是强制更新
                    Log.d("jsonversion",pastVersion + "old===new" +  lastVersion + "---name" + getVersionInfo().get("appVersionName"));
                    if (updateStatus == 0 && lastVersion > pastVersion) {
                        showUpdateDialog(info);
                    }
                    if (updateStatus == 1 && lastVersion > pastVersion) {
                        showMustUpdateDialog();
                    }
                    break;
            }
        }
    };

    /**
     * 提示用户开启外部存储设备支持
     */
    public void showStorageDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.phone_state_dialog, null);
        storageDialog = new Dialog(this, R.style.MyDialogStyle);
        storageDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        storageDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = storageDialog.getWindow()
                .getAttributes();
        storageDialog.getWindow().setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        storageDialog.onWindowAttributesChanged(lp);
        storageDialog.show();
        TextView contentView = (TextView) layout.findViewById(R.id.dialog_body);
        contentView.setText("应用数据加载过程需要存储设备支持，否则将不能正常运行，是否前去设置?");
        TextView cancel = (TextView) layout.findViewById(R.id.cancel);
        TextView sureTo = (TextView) layout.findViewById(R.id.to_true);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.finish();
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
            }
        });
        sureTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        entryPoint = getIntent().getIntExtra("come", 0);
        initJPush();
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            showStorageDialog();
        }
        //加载七牛的token，保存token到本地
        fetchQiniuToken();
        initViews();
        fragmentManager = getFragmentManager();
        transaction = fragmentManager.beginTransaction();
        //自动去更新apk
        checkVersion(ServerUrls.versionXmlUrl);
        if (entryPoint == 3) {
            pushTime = getIntent().getStringExtra("time");
            studyFragment = new study_fragment();
            transaction.replace(R.id.main_fraglayout, studyFragment);
            homeworkLabel.setTextColor(getResources().getColor(R.color.total_bg));
            homeworkIcon.setImageResource(R.drawable.table_home_foucs);
            currentTab = 2;
            transaction.commitAllowingStateLoss();
        } else if (entryPoint == 4) {
            classFragment = new class_fragment();
            transaction.replace(R.id.main_fraglayout, classFragment);
            schoolLabel.setTextColor(getResources().getColor(R.color.total_bg));
            schoolIcon.setImageResource(R.drawable.table_class_foucs);
            currentTab = 3;
            transaction.commitAllowingStateLoss();
        } else {
            newsFragment = new news_fragment();
            transaction.replace(R.id.main_fraglayout, newsFragment);
            newsLabel.setTextColor(getResources().getColor(R.color.total_bg));
            newsIcon.setImageResource(R.drawable.table_news_foucs);
            transaction.commitAllowingStateLoss();
        }
        createAppDirs();
    }

    /**
     * 创建APP文件夹
     */
    public void createAppDirs() {
        File cacheFile = new File(Environment.getExternalStorageDirectory()
                + "/yjxy/cache");
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        File audioFile = new File(Environment.getExternalStorageDirectory()
                + "/yjxy/audio");
        audioFile.deleteOnExit();
        if (!audioFile.exists()) {
            audioFile.mkdirs();
        }
        File pictureFile = new File(Environment.getExternalStorageDirectory()
                + "/yjxy/picture");
        if (!pictureFile.exists()) {
            pictureFile.mkdirs();
        }
        File ebookFile = new File(Environment.getExternalStorageDirectory()
                + "/yjxy/ebook");
        if (!ebookFile.exists()) {
            ebookFile.mkdirs();
        }
        File logFile = new File(Environment.getExternalStorageDirectory()
                + "/yjxy/logfile");
        if (!logFile.exists()) {
            logFile.mkdirs();
        }
        File videoFile = new File(Environment.getExternalStorageDirectory()
                + "/yjxy/video");
        if (!videoFile.exists()) {
            videoFile.mkdirs();
        }
    }

    private void initJPush() {
        SharedPreferences pre = getSharedPreferences("news",
                Context.MODE_PRIVATE);
        int userId = pre.getInt("userId", 0);
        String className = "";
        try {
            className = pre.getString("classId", "");
        } catch (Exception e) {
            int i = pre.getInt("classId", 0);
            className = i + "";
        }
        JPushInterface.setDebugMode(true); // 设置开启日志
        JPushInterface.init(this); // 初始化 JPush

        Set<String> tag = new HashSet<>();
        tag.add(className);

        JPushInterface.setAliasAndTags(this, userId + "", tag, new TagAliasCallback() {

            @Override
            public void gotResult(int code, String s, Set<String> set) {
                switch (code) {
                    default:
                        break;
                }
            }

        });
    }

    /**
     * 获取应用的版本名和版本号
     *
     * @return 包含appVersionName和appVersionCode的Map
     */
    public Map getVersionInfo() {
        Map map = new HashMap<>();
        PackageManager manager = this.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            int androidVersion = info.versionCode;
            map.put("appVersionName", version);
            map.put("appVersionCode", androidVersion);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * 自定义的对话框
     */
    public void showUpdateDialog(DetailInfo info) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_version_upload, null);
        TextView version = (TextView) layout.findViewById(R.id.version);
        String str = info.getAuthor();
        StringBuffer sb = new StringBuffer();
        sb.append(str);
        int n = 2;
        for (int i = 1; i < sb.length(); i++) {
            if ((sb.charAt(i) + "").equals(n + "")) {
                sb.insert(i, "\n");
                n++;
            }
            Log.d("stringbuffer", sb.charAt(i) + "");
        }
        version.setText(sb);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
        layout.findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                downloadApk(ServerUrls.apkUrl);
            }
        });
        layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void showMustUpdateDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_version_upload_must, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
        layout.findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                downloadApk(ServerUrls.apkUrl);
            }
        });
        layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitToHome();
                dialog.dismiss();
            }
        });

    }

    /**
     * 检查版本信息，是否需要更新
     *
     * @param versionUrl 版本信息xml的地址
     * @return 总是返回true
     */
    public boolean checkVersion(final String versionUrl) {
        new Thread() {
            @Override
            public void run() {
                URL url;
                HttpURLConnection httpConn = null;
                try {
                    url = new URL(versionUrl);
                    httpConn = (HttpURLConnection) url
                            .openConnection();
                    versionStream = httpConn.getInputStream();
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(versionStream, "utf-8");
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                if (name.equals("version")) {
                                }
                                if (name.equals("versionStatus")) {
                                    versionInfo.setDate(parser.nextText());
                                }
                                if (name.equals("versionName")) {
                                    versionInfo.setTitle(parser.nextText());
                                }
                                if (name.equals("versionNews")) {
                                    versionInfo.setAuthor(parser.nextText());
                                }
                                if (name.equals("versionCode")) {
                                    versionInfo.setSubtitle(parser.nextText());
                                }
                                if (name.equals("updateTime")) {
                                    versionInfo.setContent(parser.nextText());
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                Message msg = new Message();
                                if (name.equals("version")) {
                                    msg.what = 2;
                                    msg.obj = versionInfo;

                                    // 发送消息到前台
                                    updateHandler.sendMessage(msg);
                                }
                                break;
                        }
                        event = parser.next();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } finally {
                    EmojiFilter.closeQuietly(versionStream);
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }
            }
        }.start();
        return true;
    }

    /**
     * 自定义的下载对话框
     */
    private void downloadApk(final String url) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_upload_apk, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
        downloadProgress = (ProgressBar) layout.findViewById(R.id.bar);
        new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response;
                InputStream is = null;
                FileOutputStream fileOutputStream = null;
                try {
                    response = client.execute(get);
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException("Server returned HTTP " + response.getStatusLine().getStatusCode());
                    }
                    HttpEntity entity = response.getEntity();
                    long length = entity.getContentLength();
                    downloadProgress.setMax(100);
                    is = entity.getContent();
                    if (is != null) {
                        apkFile = new File(getCacheDir(), "yjxy.apk");
                        fileOutputStream = new FileOutputStream(apkFile);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                            if (length > 0) {
                                downloadProgress.setProgress((int) ((long) count * 100 / length));
                            }
                        }
                    }
                    // 确保内容输出完毕
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                        MainActivity.this.finish();
                    }
                    installApk(dialog);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    MainActivity.this.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    MainActivity.this.finish();
                } finally {
                    EmojiFilter.closeQuietly(fileOutputStream);
                    EmojiFilter.closeQuietly(is);
                }
            }
        }.start();
    }

    /**
     * 根据下载的apk位置， 安装应用
     *
     * @param dia 下载对话框
     */
    private void installApk(Dialog dia) {
        dia.cancel();
        ApkInstaller.setApkPath(apkFile.getPath());
        ApkInstaller.install(this);
    }

    private void initViews() {
        newsTab = (LinearLayout) findViewById(R.id.main_news);
        personTab = (LinearLayout) findViewById(R.id.main_person);
        homeworkTab = (LinearLayout) findViewById(R.id.main_homeword);
        schoolTab = (LinearLayout) findViewById(R.id.main_school);
        foundTab = (LinearLayout) findViewById(R.id.main_found);
        newsIcon = (ImageView) findViewById(R.id.main_news_rl);
        personIcon = (ImageView) findViewById(R.id.main_person_rl);
        homeworkIcon = (ImageView) findViewById(R.id.main_homework_rl);
        schoolIcon = (ImageView) findViewById(R.id.main_school_rl);
        foundIcon = (ImageView) findViewById(R.id.main_found_rl);
        personLabel = (TextView) findViewById(R.id.main_person_tv);
        newsLabel = (TextView) findViewById(R.id.main_news_tv);
        homeworkLabel = (TextView) findViewById(R.id.main_homework_tv);
        schoolLabel = (TextView) findViewById(R.id.main_school_tv);
        foundLabel = (TextView) findViewById(R.id.main_found_tv);
        newsNumber = (TextView) findViewById(R.id.news_number);
        newsTab.setOnClickListener(this);
        personTab.setOnClickListener(this);
        homeworkTab.setOnClickListener(this);
        schoolTab.setOnClickListener(this);
        foundTab.setOnClickListener(this);

        newsTab.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        newsTab.setBackgroundResource(R.drawable.button_foucs_bg);
                        break;
                    case MotionEvent.ACTION_UP:
                        newsTab.setBackgroundColor(getResources().getColor(R.color.writer));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        homeworkTab.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        homeworkTab.setBackgroundResource(R.drawable.button_foucs_bg);
                        break;
                    case MotionEvent.ACTION_UP:
                        homeworkTab.setBackgroundColor(getResources().getColor(R.color.writer));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        personTab.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        personTab.setBackgroundResource(R.drawable.button_foucs_bg);
                        break;
                    case MotionEvent.ACTION_UP:
                        personTab.setBackgroundColor(getResources().getColor(R.color.writer));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        schoolTab.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        schoolTab.setBackgroundResource(R.drawable.button_foucs_bg);
                        break;
                    case MotionEvent.ACTION_UP:
                        schoolTab.setBackgroundColor(getResources().getColor(R.color.writer));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        foundTab.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        foundTab.setBackgroundResource(R.drawable.button_foucs_bg);
                        break;
                    case MotionEvent.ACTION_UP:
                        foundTab.setBackgroundColor(getResources().getColor(R.color.writer));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //更新新消息
        refreshNewsBadge();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_news:
                switchTab(1);
                break;
            case R.id.main_homeword:
                switchTab(2);
                break;
            case R.id.main_school:
                switchTab(3);
                break;
            case R.id.main_found:
                switchTab(4);
                break;
            case R.id.main_person:
                switchTab(5);
                break;
        }
    }

    @TargetApi(13)
    public void switchTab(int num) {
        transaction = fragmentManager.beginTransaction();
        hideAllFragments(transaction);
        switch (num) {
            //定位到新闻
            case 1:
                newsLabel.setTextColor(getResources().getColor(R.color.total_bg));
                newsIcon.setImageResource(R.drawable.table_news_foucs);
                if (newsFragment == null) {
                    newsFragment = new news_fragment();
                    transaction.add(R.id.main_fraglayout, newsFragment);
                } else {
                    transaction.show(newsFragment);
                }
                currentTab = 1;
                break;

            //学生管理
            case 2:
                homeworkLabel.setTextColor(getResources().getColor(R.color.total_bg));
                homeworkIcon.setImageResource(R.drawable.table_home_foucs);
                currentTab = 2;
                if (studyFragment == null) {
                    studyFragment = new study_fragment();
                    transaction.add(R.id.main_fraglayout, studyFragment);
                } else {
                    transaction.show(studyFragment);
                }
                finishFlag = 0;
                break;

            //家校互动
            case 3:
                schoolLabel.setTextColor(getResources().getColor(R.color.total_bg));
                schoolIcon.setImageResource(R.drawable.table_class_foucs);
                currentTab = 3;
                if (classFragment == null) {
                    classFragment = new class_fragment();
                    transaction.add(R.id.main_fraglayout, classFragment);
                } else {
                    transaction.show(classFragment);
                }
                break;

            //找找看
            case 4:
                foundLabel.setTextColor(getResources().getColor(R.color.total_bg));
                foundIcon.setImageResource(R.drawable.table_found_foucs);
                if (foundFragment == null) {
                    foundFragment = new found_fragment();
                    transaction.add(R.id.main_fraglayout, foundFragment);
                } else {
                    transaction.show(foundFragment);
                }
                currentTab = 4;
                break;
            case 5:
                personLabel.setTextColor(getResources().getColor(R.color.total_bg));
                personIcon.setImageResource(R.drawable.table_person_foucs);
                if (personFragment == null) {
                    personFragment = new person_fragment();
                    transaction.add(R.id.main_fraglayout, personFragment);
                } else {
                    transaction.show(personFragment);
                }
                currentTab = 5;
                break;
        }
        newsNumber.setVisibility(View.GONE);
        refreshNewsBadge();
        transaction.commitAllowingStateLoss();
    }

    public void saveIntPref(String key, int value) {
        SharedPreferences preferences = getSharedPreferences("news", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void refreshNewsBadge() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        newsNumber.setVisibility(View.VISIBLE);
                        break;
                    case 0:
                        newsNumber.setVisibility(View.GONE);
                        break;
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                SharedPreferences preferences = getSharedPreferences("news",
                        MODE_PRIVATE);
                int classNum;
                int userId = preferences.getInt("userId", 0);
                String token = preferences.getString("token", "");
                String jsonResult;
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId + "");
                map.put("token", token);
                jsonResult = HttpUtils.request(
                        "/getIsReadClassRingNum.html", map);
                if (!jsonResult.equals("")) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(jsonResult);
                        Log.d("jsonClassRingNum", jsonObject.toString() + "user");
                        String status = (String) jsonObject.get("status");
                        if (status.equals("200")) {
                            classNum = jsonObject.getInt("info");
                            int oldclassNum = preferences.getInt("parentclassNum" + userId, 0);
                            if (classNum > oldclassNum) {
                                handler.sendEmptyMessage(1);
                            } else {
                                handler.sendEmptyMessage(0);
                            }
                            saveIntPref("parentclassNum" + userId, classNum);

                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        handler.sendEmptyMessage(0);
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * 隐藏所有的碎片
     *
     * @param transaction
     */
    @TargetApi(11)
    public void hideAllFragments(FragmentTransaction transaction) {
        if (foundFragment != null) {
            transaction.hide(foundFragment);
        }
        if (newsFragment != null) {
            transaction.hide(newsFragment);
        }
        if (classFragment != null) {
            transaction.hide(classFragment);
        }
        if (studyFragment != null) {
            transaction.hide(studyFragment);
        }
        if (personFragment != null) {
            transaction.hide(personFragment);
        }
        personIcon.setImageResource(R.drawable.table_person);
        homeworkIcon.setImageResource(R.drawable.table_home);
        schoolIcon.setImageResource(R.drawable.table_school);
        foundIcon.setImageResource(R.drawable.table_found);
        newsIcon.setImageResource(R.drawable.table_news);
        personLabel.setTextColor(getResources().getColor(R.color.bluck_bg));
        homeworkLabel.setTextColor(getResources().getColor(R.color.bluck_bg));
        newsLabel.setTextColor(getResources().getColor(R.color.bluck_bg));
        foundLabel.setTextColor(getResources().getColor(R.color.bluck_bg));
        schoolLabel.setTextColor(getResources().getColor(R.color.bluck_bg));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isForceExist = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentTab != 1) {
                switchTab(1);
                isForceExist = false;
            } else {
                exitToHome();
                isForceExist = true;
            }
        } else {
            isForceExist = super.onKeyDown(keyCode, event);
        }

        return isForceExist;
    }

    public void exitToHome() {
        ImageLoader2 imageLoader2 = new ImageLoader2(MainActivity.this);
        imageLoader2.clearCache();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * 作业布置返回值
     */
    @Override
    @TargetApi(11)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 2 || resultCode == 3) {
            finishFlag = data.getIntExtra("isfinish", 0);
            switchTab(2);
        }
    }

    /**
     * 请求七牛上的token
     */
    public void fetchQiniuToken() {
        new Thread() {
            public void run() {
                super.run();
                // 请求上传的token
                Map<String, String> map = new HashMap<>();
                String jsonResult = HttpUtils.request("/uploadFile.html", map);
                if (!jsonResult.equals("")) {
                    JSONObject jo;
                    try {
                        jo = new JSONObject(jsonResult);
                        String token = jo.getString("info");
                        //七牛云每次都去请求七牛的Token然后再保存
                        saveStringPref("qiniutoken", token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    public void saveStringPref(String key, String value) {
        SharedPreferences pre = getSharedPreferences("news", MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
