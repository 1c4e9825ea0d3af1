/*
 * Runs a recording whiteboard screen: RecordBoardView takes strokes by touch or from a Bluetooth
 * pen found by a BLE scan, and this activity supplies pen settings, page turns, pictures from the
 * gallery or camera, and recording controls. The intent extras choose the mode. With isNote set,
 * the recording controls are hidden and every page the user leaves is snapshotted; otherwise each
 * new page stores its record second in recordTimes. Saving snapshots the current page, uploads the
 * snapshots one after another in page order with uploadToken, which is fetched in the background
 * at start, and then posts the note through submitNote. When the board reports a saved file
 * through onFileSaved, the video is uploaded instead and submitNote follows its callback, while
 * pen state reaches the board through the getter callbacks and connection changes run
 * refreshConnectionState.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.entity.SettingEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.model.symbol.RecordState;
import cn.renrador.pen.RenraDorServiceImpl;
import cn.renrador.pen.callback.RenraDorActivity;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.scan.RobotScanCallback;
import cn.renrador.record.widget.RecordBoardView;
import cn.renrador.utils.FileUtils;
import cn.renrador.views.module.NoteManageModule;
import cn.renrador.views.widget.WhiteBoardView;

import com.b.a.b.j;
import com.b.a.c.f;
import com.b.a.c.g;
import com.b.a.c.h;
import com.b.a.c.i;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.TimeFormatter;
import com.gartebex.parent.jtjy_app_parent.MyView.PictureCropView;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  机器人笔录界面
 */
public class  RecordBoardNoteActivity extends RenraDorActivity implements View.OnClickListener, RecordBoardView.RecordBoardListener, WhiteBoardView.WhiteBoardInterface, TakePhoto.TakeResultListener, InvokeListener {


    /**
     * Name of the preferences file that showDeviceList opens into lastPairedPrefs each time it
     * builds the device dialog.
     */
    public final static String LAST_PAIRED_DEVICE_PREFS = "last_paired_device";
    /**
     * Name of the preferences file that showDeviceList opens into pairedPrefs alongside the one
     * above.
     */
    public final static String PAIRED_PREFS = "sp_paird";
    /**
     * Reported to the board through getDeviceType. refreshConnectionState replaces it with the
     * type of the connected device.
     */
    DeviceType deviceType = DeviceType.P1;
    /**
     * Returned by getIsRubber. The eraser size dialog sets 10, 20 or 30, and onPenPositionChanged
     * drops every pen point while the value is not 0.
     */
    float rubberWidth = 0;//0笔  大于0是橡皮
    /**
     * Returned by getPenWeight. The pen size dialog sets 1, 9 or 18.
     */
    float penWeight = 2;
    /**
     * Returned by getPenColor; the colour dialog sets it to black, blue, green, red or yellow.
     */
    int penColor = Color.BLACK;
    /**
     * Handed unchanged to the board through getNoteKey.
     */
    String noteKey = "android_tmp";
    private String userName;//用户名
    private String userToken;//用户唯一标识
    /**
     * Read from the "news" preferences in onCreate and used as the prefix of each snapshot upload
     * key in uploadFile; submitNote reads its own copy again.
     */
    private int userId;//用户Id
    /**
     * The start button moves -1 to 1 only when startRecording returns START, then toggles between
     * 1 and 0; onDestroy sets it back to -1.
     */
    int recordState = -1;  //-1没开始状态 0录制暂停状态 1录制开始状态

    /**
     * Set in onCreate to the yjxy/video folder on external storage. Recordings, board data and the
     * note folder recordDir all live under it.
     */
    String videoDir = "";
    /**
     * Built in onCreate only when both storage permissions are granted at that moment.
     */
    private TakePhoto takePhoto;
    /**
     * Kept by invoke() when the permission check answers WAIT, and handed back to
     * PermissionManager in onRequestPermissionsResult.
     */
    private InvokeParam invokeParam;
    Handler mainHandler;

    /**
     * Starts as the "name" extra, is replaced by the text typed in the save dialog, and is sent as
     * the note title.
     */
    private String noteTitle = "";
    /**
     * File name reported by onFileSaved; showUploadProgress appends it to videoDir to get the
     * upload path.
     */
    private String videoFileName;
    private int saveStep = 1;
    /**
     * Written by the background thread of fetchUploadToken and read by both upload methods; it
     * stays null until a successful reply has been parsed.
     */
    private String uploadToken;//上传token
    private String noteName;//笔记名称

    private NoteManageModule noteManageModule;
    /**
     * The only ScanFilter used by startBleScan on API 21 and above, so only devices advertising
     * this service UUID are reported there.
     */
    private final UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Counted up once a second by the timer and never reset; submitNote sends it, times 1000, as
     * the formatted duration.
     */
    private int recordSeconds = 1;
    /**
     * Replaced by startTimer on each start, because a cancelled Timer cannot be scheduled again.
     */
    private Timer recordTimer;
    private TimerTask recordTimerTask;
    /**
     * Folder from the "path" extra; refreshConnectionState inserts its files into the board once.
     */
    private String picturePath;
    /** Set once the files of picturePath are on the board, so a later refresh adds none. */
    private boolean picturesInserted;
    /**
     * Pages are counted from 1, and currentPage never goes past totalPages, so the label always
     * reads current/total, e.g. "2/3".
     */
    private int totalPages = 1;
    private int currentPage = 1;
    /**
     * Created when the activity is built, so it runs on the main thread. msg.what carries a whole
     * percent from uploadVideo, and the views it writes exist only after showUploadProgress has
     * inflated them.
     */
    final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            uploadProgressText.setText(msg.what + "%");
            uploadSeekBar.setProgress(msg.what);
        }
    };
    /**
     * Set by refreshConnectionState; the touch-write button refuses to switch while this is false.
     */
    private boolean isPenConnected = false;
    /**
     * One record second per page boundary. buildImageKeys adds the finishing second for its join
     * only.
     */
    private List<Long> recordTimes = new ArrayList<>();
    private List<String> localFiles = new ArrayList<>();//转出的图片本地路径
    private List<String> uploadedUrls = new ArrayList<>();//图片上传到七牛后的链接
    /**
     * put replaces the entry for a page, so only the newest snapshot of each page is kept.
     */
    private Map<Integer, String> pageSnapshots = new TreeMap<>();//每页最新截图的本地路径,按页码排序
    /**
     * From the "isNote" extra. It chooses between snapshotting pages and recording page seconds,
     * and how submitNote builds the image list.
     */
    private boolean isSavedMode;
    /**
     * Filled by submitNote and sent as noteImg.
     */
    private String noteImages;
    private String noteDesc;
    /**
     * Position in localFiles of the file uploadFile is sending; showSaveNoteDialog resets it to 0.
     */
    private int uploadIndex;
    /**
     * videoDir/noteName, created in onCreate; snapshots go under it and onDestroy deletes it.
     */
    private File recordDir;
    /**
     * Set by shoot and read by takeSuccess when photoSource is 2.
     */
    private File captureFile;
    private int pageIndex;
    private int pageCount;
    private boolean hasPendingScan;
    /**
     * Replaced by a new SettingEntity on every getMaxDuration call.
     */
    SettingEntity settingEntity;//设置选项类
    RecordBoardView recordBoardView;
    RelativeLayout viewWindow;
    /**
     * uploadDialog is created by showUploadProgress and closed by the uploadVideo callback.
     */
    private Dialog deviceDialog, connectingDialog, uploadDialog;//设备搜索对话框、正在连接设备对话框
    ListView deviceListView;
    SharedPreferences lastPairedPrefs;
    SharedPreferences pairedPrefs;
    /**
     * Created in onCreate and filled by scanCallback; the device dialog lists it.
     */
    private DeviceListAdapter deviceAdapter;

    private ImageView changePenButton;//画笔设置按钮
    private ImageView changePenColorButton;//画笔颜色按钮
    private ImageView recordStartButton;//录音开始
    private ImageView recordStopButton;//录音结束
    private TextView recordLengthText;//录音时长
    private TextView blockNumText;//页码显示
    private ImageView eraserButton;//橡皮开关
    private ImageView bluetoothButton;//蓝牙按钮
    private ImageView cleanScreenButton;//清屏按钮
    private ImageView innerBgButton;//背景按钮
    private ImageView gotoPrevButton;//页码前翻按钮
    private ImageView gotoNextButton;//页码后翻按钮
    private ImageView toolbarButton, finishButton;//结束录制按钮
    private Button saveNoteButton;//保存笔记按钮
    private ImageView touchWriteButton;//切换画板书写
    private TextView uploadProgressText;
    private SeekBar uploadSeekBar;
    private RelativeLayout pictureCropPanel;
    private RelativeLayout pictureCropTitleBar;
    private TextView pictureCropFinishText;
    private ImageView pictureCropBackButton;
    private ImageView pictureRotateRightButton;
    private ImageView pictureRotateLeftButton;
    private LinearLayout controlButtonLayout;
    private LinearLayout controlTableLayout;
    private LinearLayout noDataLayout;
    private int photoSource = 0;//1来源于相册2来源于摄像头
    private LinearLayout controlLayout;

    /**
     * Each scan result is wrapped in a DeviceEntity and appended to the list, and the empty view
     * is hidden; a failed scan shows the empty view again. noDataLayout exists only once
     * showDeviceList has inflated the dialog.
     */
    RobotScanCallback scanCallback = new RobotScanCallback() {
        @Override
        public void onResult(BluetoothDevice device, int rssi, boolean isPaired) {
            DeviceEntity btd = new DeviceEntity(device);
            deviceAdapter.addDevice(btd);
            deviceAdapter.notifyDataSetChanged();
            noDataLayout.setVisibility(View.GONE);

        }

        @Override
        public void onFailed(int errorCode) {
            noDataLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Taken from getDefaultAdapter in onCreate, which gives null on hardware without Bluetooth;
     * startBleScan asks again when it is still null.
     */
    BluetoothAdapter bluetoothAdapter;
    /**
     * Created in onCreate before the permission check; onServiceConnected reacts once it binds.
     */
    public RenraDorServiceImpl penService;

    @TargetApi(5)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read before initViews3 because that method hides the recording controls
        // according to isSavedMode.
        picturePath = getIntent().getStringExtra("path");//路径
        noteDesc = getIntent().getStringExtra("info");//描述
        noteName = getIntent().getStringExtra("name"); //标题
        noteTitle = noteName;
        isSavedMode = getIntent().getBooleanExtra("isNote", false);
        // The layout must be set before initViews3, since every findViewById there looks in it.
        setContentView(R.layout.activity_robot_record_a5_v);
        initViews3();
        // User name, token and id come from the "news" preferences; missing entries give "", ""
        // and 0.
        SharedPreferences userInfo = getSharedPreferences("news", MODE_PRIVATE);
        userName = userInfo.getString("name", "");
        userToken = userInfo.getString("token", "");
        userId = userInfo.getInt("userId", 0);
        videoDir = Environment.getExternalStorageDirectory() + "/yjxy/video";
        penService = new RenraDorServiceImpl(getBaseContext());
        boolean isReadPermise = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean isWritePermise = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Everything below needs both storage permissions. Without them takePhoto, the device
        // adapter, the Bluetooth adapter, recordDir and the token fetch are not set up in this
        // call.
        if (isReadPermise && isWritePermise) {
            penService.startRenraDorService(getBaseContext(), true); //提前启动服务
            takePhoto = createTakePhoto();
            mainHandler = new Handler();

            recordBoardView.setIsTouchWrite(true);//默认使用手写
            recordBoardView.setDaoSession(ExampleApplication.getInstance().getDatabase());//设置数据库操作类
            recordBoardView.setBackgroundColor(Color.parseColor("#FFFFFF"));//设置板面颜色
            recordBoardView.setBgColor(Color.parseColor("#FFFFFF"));//设置底色
            recordBoardView.setPenIcon(R.drawable.add);
            deviceAdapter = new DeviceListAdapter(this);
            // getDefaultAdapter returns null on devices without Bluetooth; checkBluetoothAndScan
            // handles that case later.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Board data is written under videoDir; the picture button sets the same folder again
            // before picking.
            recordBoardView.setDataSaveDir(videoDir + "/");
            recordBoardView.setIsTouchSmooth(false);
            // Runs on its own thread, so the token can arrive after this method returns.
            fetchUploadToken();
            // The same path that onDestroy deletes, so the note folder lives only as long as this
            // activity.
            recordDir = new File(videoDir + "/" + noteName);
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }
        }
    }


    /**
     * Wraps a new TakePhotoImpl, with this activity as both context and result listener, in the
     * library's invocation handler bound to this InvokeListener, so calls on it pass through
     * invoke() first.
     */
    public TakePhoto createTakePhoto() {
        TakePhoto takePhoto = null;
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    /**
     * Stops the scan started by startBleScan with the same callback object. API 21 and above use
     * the LE scanner, 18 to 20 the older adapter call, and below 18 nothing happens.
     */
    public void stopScan2() {
        Object scanCallback = this.scanCallback.getScanCallback();
        if (scanCallback != null) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan((ScanCallback) scanCallback);
            } else if (android.os.Build.VERSION.SDK_INT >= 18) {
                bluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
            }
        }
    }

    //从服务器获取上传的token
    public void fetchUploadToken() {
        // The request runs off the main thread. An empty reply is skipped, a status other than
        // AppConstants.successCode leaves the token as it was, and JSON errors are only logged.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Asks the server at the path /thumToken.html with an empty parameter map; the
                // reply is JSON text.
                String info = HttpUtils.request("/thumToken.html", new HashMap());
                if (!info.equals("")) {
                    try {
                        JSONObject object = new JSONObject(info);
                        if (object.getString("status").equals(AppConstants.successCode)) {
                            uploadToken = object.getString("info");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Uploads videoDir/videoFileName under the key "android" plus a 14 digit stamp plus ".mp4".
     * Progress fractions become whole percents for progressHandler, e.g. 0.437 becomes 43. Any
     * exception is swallowed, and the upload dialog then stays open.
     */
    private void uploadVideo(String path) {
        try {
            // The upload key is "android", the 14 digit stamp and ".mp4", so two uploads in the
            // same second share a key.
            h um = new h();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String time = dateFormat.format(new Date());
            Log.d("jsontoken", uploadToken);
            um.a(path, "android" + time + ".mp4", uploadToken, new f() {
                @Override
                public void a(String key, j info, JSONObject response) {
                    // A null info, an info.i other than 200 or a null key all count as failure:
                    // the dialog closes, a toast shows and submitNote is not called.
                    if (info == null || info.i != 200 || key == null) {
                        uploadDialog.dismiss();
                        Toast.makeText(RecordBoardNoteActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.d("jsonqiniu", key.toString() + recordBoardView.getRecordTime() + "--" + recordSeconds);
                    uploadDialog.dismiss();
                    // Both URLs start from ServerUrls.h5BaseUrl plus the key. With key "K" the
                    // second is base + "K?vframe/jpg/offset/", which submitNote finishes with a
                    // second count in unsaved mode.
                    submitNote(ServerUrls.h5BaseUrl + key, ServerUrls.h5BaseUrl + key.toString() + "?vframe/jpg/offset/");
                }
            }, new i(null, null, false, new g() {
                @Override
                public void a(String key, double percent) {
                    Log.d("qiniu", key + ": " + percent);
                    // The fraction is truncated to a whole percent: 0.999 becomes 99, and only 1.0
                    // gives 100.
                    progressHandler.sendEmptyMessage((int) (percent * 100));
                }
            }, null));
        } catch (Exception ex) {
            ex.printStackTrace();
            uploadDialog.dismiss();
            Toast.makeText(RecordBoardNoteActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For the join only, this appends the current record time divided by 1000 to recordTimes. When
     * it is called with recordTimes itself, the finishing second therefore becomes the last key.
     * Example: pages turned at 5 and 12, finish at 20, imgKey "K" gives "K5,K12,K20". A null or
     * empty list gives "".
     */
    public String buildImageKeys(List<Long> ft, String imgKey) {
        String result = "";
        // recordTimes grows by one here whatever list is passed, so a call with another list still
        // leaves the extra second out of that list.
        recordTimes.add(recordBoardView.getRecordTime() / 1000L);
        if (ft != null && ft.size() > 0) {
            for (int i = 0; i < ft.size(); i++) {
                if (i == 0)
                    result += imgKey + String.valueOf(ft.get(i));
                else
                    result += "," + imgKey + String.valueOf(ft.get(i));
            }
        }
        // Removing the last element restores recordTimes, so repeated calls do not make it grow.
        recordTimes.remove(recordTimes.size() - 1);
        return result;
    }

    /**
     * Joins the list with commas, e.g. ["a", "b"] gives "a,b"; a null or empty list gives "".
     */
    public String joinUrls(List<String> urls) {
        String result = "";
        if (urls != null && urls.size() > 0) {
            for (int i = 0; i < urls.size(); i++) {
                if (i == 0)
                    result += urls.get(i);
                else
                    result += "," + urls.get(i);
            }
        }
        return result;
    }

    /**
     * In unsaved mode the image list is built from recordTimes plus the current second, and
     * firstImg gets that second appended, e.g. ".../offset/" plus 20. In saved mode
     * the list is the comma-joined uploadedUrls and firstImg is sent as given.
     */
    public void submitNote(String audioUrl, String firstImg) {
        long ft = 0;
        if (!isSavedMode) {
            // With recordTimes [5, 12] and 20 seconds recorded, firstImg F gives noteImages
            // "F5,F12,F20" and imgKey "F20".
            noteImages = buildImageKeys(recordTimes, firstImg);
            ft = recordBoardView.getRecordTime() / 1000L;
            firstImg = firstImg + ft;
        } else {
            noteImages = joinUrls(uploadedUrls);
        }
        Log.d("jsonnoteimg", noteImages);
        // The userId and userToken here are locals read again from the "news" preferences,
        // shadowing the fields.
        SharedPreferences userInfo = getSharedPreferences("news", MODE_PRIVATE);
        int userId = userInfo.getInt("userId", 0);
        String userToken = userInfo.getString("token", "");
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        // The multipart body carries user id, token, title, image list, description, the saved
        // flag, board orientation, first image, duration and content URL.
        params.addBodyParameter("userId", userId + "");
        params.addBodyParameter("token", userToken);
        params.addBodyParameter("title", noteTitle);
        params.addBodyParameter("noteImg", noteImages);
        params.addBodyParameter("desc", noteDesc);
        if (isSavedMode) {
            params.addBodyParameter("isNoteSaved", "1");
        } else {
            params.addBodyParameter("isNoteSaved", "0");
        }
        // noteType is "0" for a landscape board and "1" for a portrait one.
        params.addBodyParameter("noteType", getIsHorizontal() ? "0" : "1");
        params.addBodyParameter("imgKey", firstImg);
        // recordSeconds is turned into milliseconds before formatting, e.g. 20 seconds gives
        // 20000.
        params.addBodyParameter("duration", TimeFormatter.formatTime(recordSeconds * 1000));
        params.addBodyParameter("content", audioUrl);
        // POSTs to ServerUrls.baseUrl plus /addMyMicroClass.html through xUtils, whose callbacks
        // run on the main thread, so the toasts and finish below are allowed there.
        new com.lidroid.xutils.HttpUtils().send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/addMyMicroClass.html", params, new com.lidroid.xutils.http.callback.RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // On a parseable reply the server's "info" text is shown, RESULT_OK is set and the
                // activity finishes. A reply that fails to parse is swallowed and leaves the
                // activity open.
                try {
                    JSONObject object = new JSONObject(responseInfo.result);
                    Log.d("jsonuplopad", object.toString());
                    Toast.makeText(RecordBoardNoteActivity.this, (String) object.get("info"), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {

                }
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A failed request is only logged; the save dialog has already closed and nothing
                // is retried.
                Log.d("jsonuplopadfaild", msg);

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void initViews3() {
        // Looks up each control and wires its listener. It runs before the permission block of
        // onCreate, which relies on recordBoardView found here.
        recordBoardView = (RecordBoardView) findViewById(R.id.recordBoardView);
        noteManageModule = new NoteManageModule(this, ExampleApplication.getInstance().getDatabase());
        viewWindow = (RelativeLayout) findViewById(R.id.viewWindow);
        // Clicks on viewWindow and on the buttons using this listener go to onClick; unmatched ids
        // fall to its default case.
        viewWindow.setOnClickListener(this);

        changePenButton = (ImageView) findViewById(R.id.changePenBut);//画笔
        changePenButton.setOnClickListener(this);
        changePenColorButton = (ImageView) findViewById(R.id.changePenColorBut);//画笔颜色
        changePenColorButton.setOnClickListener(this);
        recordStartButton = (ImageView) findViewById(R.id.record_start_bt);//录音开关
        recordStartButton.setOnClickListener(this);
        recordStopButton = (ImageView) findViewById(R.id.record_startting_stop_bt);//录音开关
        recordStopButton.setOnClickListener(this);
        recordLengthText = (TextView) findViewById(R.id.record_upload_length_tv);//录音时长
        blockNumText = (TextView) findViewById(R.id.blocknum);//当前页数
        eraserButton = (ImageView) findViewById(R.id.eraser);//橡皮
        eraserButton.setOnClickListener(this);
        bluetoothButton = (ImageView) findViewById(R.id.blueteeth);//蓝牙
        // The Bluetooth button opens the device list directly, not through onClick.
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceList();
            }
        });
        cleanScreenButton = (ImageView) findViewById(R.id.cleanScreenBut);//清屏
        cleanScreenButton.setOnClickListener(this);
        innerBgButton = (ImageView) findViewById(R.id.innerbgBut);//内置背景
        innerBgButton.setOnClickListener(this);
        gotoPrevButton = (ImageView) findViewById(R.id.gotoProBut);//前翻页
        gotoPrevButton.setOnClickListener(this);
        gotoNextButton = (ImageView) findViewById(R.id.gotoNextBut);//后翻页
        gotoNextButton.setOnClickListener(this);
        finishButton = (ImageView) findViewById(R.id.finish);
        // While recording, a press only stops recording and the timer; when not recording, it
        // opens the save dialog.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordBoardView.getIsRecording()) {
                    recordBoardView.stopRecording();
                    stopTimer();
                } else {
                    showSaveNoteDialog();

                }
            }
        });//完成操作
        saveNoteButton = (Button) findViewById(R.id.savenote);
        saveNoteButton.setOnClickListener(this);
        controlButtonLayout = (LinearLayout) findViewById(R.id.control_button);
        controlTableLayout = (LinearLayout) findViewById(R.id.control_table);

        // Tapping the board brings back both control layouts.
        recordBoardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlButtonLayout.setVisibility(View.VISIBLE);
                controlTableLayout.setVisibility(View.VISIBLE);
            }
        });
        saveNoteButton.setVisibility(View.VISIBLE);
        touchWriteButton = (ImageView) findViewById(R.id.change);
        // Switching is refused until a pen is connected. The button's selected state mirrors touch
        // writing: selected means touch input is on.
        touchWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPenConnected) {
                    Toast.makeText(RecordBoardNoteActivity.this, "您还没有连接设备", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!recordBoardView.isTouchWrite()) {

                    recordBoardView.setIsTouchWrite(true);
                    touchWriteButton.setSelected(true);
                } else {

                    recordBoardView.setIsTouchWrite(false);
                    touchWriteButton.setSelected(false);
                }
            }
        });

        recordBoardView.setIsTouchSmooth(false);
        pictureCropPanel = (RelativeLayout) findViewById(R.id.picturecorp_button);
        pictureCropTitleBar = (RelativeLayout) findViewById(R.id.picturecorp_tital);
        pictureCropBackButton = (ImageView) findViewById(R.id.picturecorp_goback);
        pictureCropFinishText = (TextView) findViewById(R.id.picturecorp_finish);
        pictureRotateRightButton = (ImageView) findViewById(R.id.picturecorp_right);
        pictureRotateLeftButton = (ImageView) findViewById(R.id.picturecorp_left);

        // One call turns the photo being edited by 90 degrees.
        pictureRotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordBoardView.currPhotoRotate90();
            }
        });

        // Three 90 degree turns make 270 degrees, which equals one turn of 90 degrees the other
        // way.
        pictureRotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordBoardView.currPhotoRotate90();
                recordBoardView.currPhotoRotate90();
                recordBoardView.currPhotoRotate90();
            }
        });

        // Finishing leaves photo edit mode and keeps the photo, then hides the crop controls.
        pictureCropFinishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordBoardView.startPhotoEdit(false);
                pictureCropPanel.setVisibility(View.GONE);
                pictureCropTitleBar.setVisibility(View.GONE);
            }
        });
        // Going back leaves edit mode and also deletes the photo that was being edited.
        pictureCropBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordBoardView.startPhotoEdit(false);
                recordBoardView.delCurrEditPhoto();
                pictureCropPanel.setVisibility(View.GONE);
                pictureCropTitleBar.setVisibility(View.GONE);
            }
        });
        controlLayout = (LinearLayout) findViewById(R.id.control_ll);
        // Saved mode hides the record button and the control_ll layout; the save button stays
        // visible in both modes.
        if (isSavedMode) {
            recordStartButton.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
        } else {
            recordStartButton.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The draw area is set up again on every resume; refreshView then runs, and its body is
        // empty.
        recordBoardView.initDrawArea();
        refreshView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is stopped first so no tick posts to a finished screen.
        stopTimer();
        // Scanning is stopped only when the adapter exists and is on, since stopScan2 uses it
        // directly.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            stopScan2();
        }
        recordState = -1;
        // The note folder videoDir/noteName is removed, and the page snapshots with it.
        File fileDelete = new File(videoDir + "/" + noteName);
        if (fileDelete.exists()) {
            if (fileDelete.exists()) {
                if (fileDelete.isFile()) {
                    fileDelete.delete();
                } else if (fileDelete.isDirectory()) {
                    // The files are deleted first because File.delete fails on a directory that
                    // still has entries.
                    File files[] = fileDelete.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        files[i].delete();
                    }
                }
                fileDelete.delete();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to takePhoto, including request 11 from the Bluetooth enable
        // prompt.
        takePhoto.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Once the pen service binds, the connection state and the device list are refreshed.
        super.onServiceConnected(componentName, iBinder);
        refreshConnectionState();
        Log.d("jsonconnect", "start");

    }

    /**
     * With a device: touch writing is turned off, the device and connecting dialogs are closed,
     * and isPenConnected is set. Without a device, or with no service: the device list opens and
     * touch writing is turned on. In every case the draw area and the 1/1 page label are reset.
     * The files in picturePath are inserted by the first call that finds them.
     */
    public void refreshConnectionState() {
        if (h() != null) {
            try {
                // The device is taken from h().e(); a non-null device counts as connected.
                RobotDevice device = h().e();
                if (device != null) {
                    recordBoardView.setIsTouchWrite(false);
                    // The board's device type follows the connected device.
                    deviceType = DeviceType.toDeviceType(device.j());
                    // noteManageModule is rebuilt with the one-argument constructor, replacing the
                    // one made with the database in initViews3.
                    noteManageModule = new NoteManageModule(this);
                    if (deviceDialog != null && deviceDialog.isShowing()) {
                        deviceDialog.dismiss();
                    }
                    if (connectingDialog != null && connectingDialog.isShowing()) {
                        connectingDialog.dismiss();
                    }
                    bluetoothButton.setSelected(true);
                    touchWriteButton.setSelected(false);
                    isPenConnected = true;
                } else {
                    openDeviceList();
                    Log.d("jsonconnect", "false");
                    bluetoothButton.setSelected(false);
                    recordBoardView.setIsTouchWrite(true);
                    touchWriteButton.setSelected(true);
                    isPenConnected = false;

                }
            } catch (RemoteException e) {
                // On a RemoteException the connection flags and dialogs stay as they were, but the
                // draw area and page label below are still reset.
                e.printStackTrace();
            }
        } else {
            Log.d("jsonconnect", "false");
            openDeviceList();
            bluetoothButton.setSelected(false);
            recordBoardView.setIsTouchWrite(true);
            touchWriteButton.setSelected(true);
            isPenConnected = false;

        }
        // Resetting the draw area also resets the label to 1/1, while currentPage and totalPages
        // keep their values.
        recordBoardView.initDrawArea();
        blockNumText.setText("1" + "/" + "1");

        //批量添加图片
        File pictureFiles = new File(picturePath == null ? "" : picturePath);
        // listFiles is asked only once the folder exists. The file path has no scheme, so
        // getPathFromUri returns it as given, e.g. "/sdcard/p/1.jpg" stays "/sdcard/p/1.jpg".
        if (!picturesInserted && pictureFiles.exists() && pictureFiles.listFiles().length > 0) {
            picturesInserted = true;
            // FileUtils.listSorted decides the order in which pictures are inserted.
            for (File f : FileUtils.listSorted(pictureFiles)) {
                recordBoardView.insertPhoto(getPathFromUri(this, Uri.parse(f.getPath())));
            }
        }

    }


    public void refreshView() {

    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    // 权限申请完毕后调用
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant result goes to PermissionManager, which decides whether to run the stored
        // invokeParam.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    /**
     * Gives a file path for a Uri. No scheme or a file scheme returns the path part; a content Uri
     * is looked up in the MediaStore DATA column of its first row. A null Uri, another scheme, an
     * empty cursor or a missing column gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String filePath = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null)
                filePath = uri.getPath();
            else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                filePath = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            filePath = cursor.getString(index);
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close();
                }
            }
        }
        return filePath;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changePenBut://画笔大小
                // Choosing the pen sets the width to 0, so pen points are drawn again and the
                // eraser button is cleared.
                rubberWidth = 0;//等于0可以画笔
                showPenSizeDialog();
                eraserButton.setSelected(false);
                changePenButton.setSelected(true);
                break;
            case R.id.changePenColorBut://画笔颜色
                showColorDialog();
                break;
            case R.id.eraser://橡皮

                // The first press selects the eraser with width 10 and shows the size dialog. A
                // press while it is selected opens the dialog that clears the screen or the trail
                // instead.
                if (!eraserButton.isSelected()) {
                    rubberWidth = 10;//默认橡皮大小
                    showEraserSizeDialog();
                    eraserButton.setSelected(true);
                    changePenButton.setSelected(false);
                } else {
                    showEraserDialog();
                }
                break;
            case R.id.gotoProBut://前翻页
                // Nothing happens on page 1. Saved mode snapshots the page before leaving it.
                if (currentPage > 1) {
                    if (isSavedMode) snapshotPage();
                    currentPage--;
                    recordBoardView.frontBlock();
                    blockNumText.setText("" + currentPage + "/" + totalPages);//总页数
                }
                break;
            case R.id.gotoNextBut://后翻页
                // A new page is created only when on the last page. Before moving on, unsaved mode
                // stores the current record second as that page's boundary. Saved mode snapshots
                // every page it leaves, in either direction. Example: on 3/3 this gives 4/4; on
                // 2/3 it only gives 3/3.
                if (totalPages == currentPage) {
                    if(!isSavedMode){
                          // Example: pages turned at 5 s and 12 s give recordTimes [5, 12];
                          // submitNote later adds the finishing second.
                          recordTimes.add(recordBoardView.getRecordTime() / 1000L);
                    }else{
                          snapshotPage();
                    }
                    totalPages++;
                    currentPage++;
                } else {
                    if (isSavedMode) snapshotPage();
                    currentPage++;
                }
                recordBoardView.nextBlock();
                blockNumText.setText("" + currentPage + "/" + totalPages);//总页数
                break;
            case R.id.record_start_bt://开始录制
                // A paused recording resumes and the timer restarts; recordSeconds keeps its
                // count.
                if (recordState == 0) {//暂停状态点击--->录制状态
                    recordState = 1;
                    recordBoardView.setPaused(false);
                    recordStartButton.setSelected(true);
                    startTimer();
                } else if (recordState == 1) {// 录制状态点击--->暂停录制
                    // Pausing stops the timer, and startTimer builds a new one on resume.
                    recordState = 0;
                    recordBoardView.setPaused(true);
                    recordStartButton.setSelected(false);
                    stopTimer();
                } else if (recordState == -1) {//未录制状态点击--->开始录制
                    // The video folder is set before startRecording so the recording goes under
                    // videoDir.
                    recordBoardView.setSaveVideoDir(videoDir);

                    // If recording did not start, the state stays -1 and no button changes.
                    if (recordBoardView.startRecording() != RecordState.START) break;
                    recordStartButton.setSelected(true);
                    startTimer();
                    recordState = 1;
                    recordStopButton.setSelected(true);
                }
                break;
            case R.id.savenote:
                showSaveNoteDialog();
                break;
            case R.id.record_startting_stop_bt:
                // Stopping only acts while the board reports it is recording; the timer stops with
                // it.
                if (recordBoardView.getIsRecording()) {
                    recordBoardView.stopRecording();
                    stopTimer();
                }
                break;
            case R.id.innerbgBut://背景图片
                // The data folder is set again before picking a picture, matching the value from
                // onCreate.
                recordBoardView.setDataSaveDir(videoDir + "/");
                showPictureDialog();
                break;
            case R.id.cleanScreenBut://清除画板
                showClearDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops an active recording, or else opens the save dialog; other keys go to the
        // default handling.
        boolean isKeyHandle = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (recordBoardView.getIsRecording()) {
                    recordBoardView.setDataSaveDir(videoDir);
                    recordBoardView.stopRecording();
                    stopTimer();
                } else {
                    showSaveNoteDialog();

                }
                // For the back key the method reports false in both branches.
                isKeyHandle = false;
                break;
            default:
                isKeyHandle = super.onKeyDown(keyCode, event);
                break;
        }
        return isKeyHandle;
    }

    /*
     * --------------------辅助的方法--------------------
     * */
    public void showSaveNoteDialog() {
        // Full screen dialog that ignores touches outside, so only its two buttons close it.
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View v = getLayoutInflater().inflate(R.layout.robot_savenote, null);
        dialog.setContentView(v, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(lp);
        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel finishes the activity without uploading; onDestroy then deletes the note
                // folder.
                finish();
                dialog.dismiss();
            }
        });
        final EditText text = (EditText) v.findViewById(R.id.et_name);
        v.findViewById(R.id.trues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed title replaces noteTitle even when empty.
                noteTitle = text.getText().toString();
                // The page still on screen is saved as a snapshot first. The latest snapshot of
                // each page goes up, in page order. If there is none, the dialog stays open and
                // nothing is uploaded.
                snapshotPage();
                // Both lists are cleared so a second save starts from an empty chain.
                localFiles.clear();
                uploadedUrls.clear();
                localFiles.addAll(pageSnapshots.values());
                // uploadFile reads uploadIndex to reach the next file, so it must be 0 before the
                // first one.
                uploadIndex = 0;
                if (localFiles.size() > 0) {
                    uploadFile(localFiles.get(0));
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Snapshots the page on screen into recordDir, named noteName plus the page number. A page
     * snapshotted again replaces its earlier picture in the upload.
     */
    private void snapshotPage() {
        // The snapshot target is recordDir/noteName plus the page number, e.g. noteName "N" on
        // page 2 gives ".../N/N2".
        recordBoardView.setSaveSnapshotDir(recordDir.getPath()+"/"+noteName + currentPage);
        String path = recordBoardView.saveSnapshot();
        // A null path stores nothing, so the page keeps any earlier snapshot.
        if (path != null) pageSnapshots.put(currentPage, path);
    }

    /**
     * Uploads localFiles one at a time. The next file starts only from the callback of the
     * previous one, and uploadIndex tracks the position. The key is userId, a 14 digit
     * yyyyMMddHHmmss stamp and the index, so files sent within the same second still differ by
     * index.
     */
    private void uploadFile(final String url) {
        h um = new h();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = dateFormat.format(new Date());
        File file = new File(url);
        // With userId 7 and index 2 the key is "7", the 14 digit stamp and "2".
        um.a(file, userId + time + uploadIndex, uploadToken, new f() {
            @Override
            public void a(String key, j info, JSONObject response) {
                int sta = info.i;
                try {
                    // Only status 200 moves the chain on. Any other status ends it with an error and
                    // without calling submitNote.
                    if (sta == 200) {
                        // The uploaded file's URL is h5BaseUrl plus the key from the response.
                        String curUrl = ServerUrls.h5BaseUrl + response.getString("key");
                        uploadedUrls.add(curUrl);
                        // The chain goes on while fewer URLs than files exist; after the last
                        // file, submitNote gets an empty audio URL and the last file's URL.
                        if (uploadedUrls.size() != localFiles.size()) {
                            uploadIndex++;
                            uploadFile(localFiles.get(uploadIndex));
                        } else {
                            submitNote("", curUrl);
                        }
                        Log.d("jsonitem", uploadedUrls.size() + "----" + localFiles.size() + "--" + uploadIndex);
                    } else {
                        Toast.makeText(RecordBoardNoteActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSON error the chain stops without calling submitNote.
                    new File(videoDir).delete();
                    Toast.makeText(RecordBoardNoteActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                }

            }
        }, new i(null, null, false, new g() {
            @Override
            public void a(String key, double percent) {
                Log.d("qiniu", key + ": " + percent);
            }
        }, null));
    }

    public void showEraserDialog() {
        // Two choices: delete clears the whole screen, goback clears only the trail.
        View v = getLayoutInflater().inflate(R.layout.dialog_chose_rubber, null);//橡皮切换功能
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
        //第一个按钮对于删除
        TextView tv1 = (TextView) v.findViewById(R.id.delete);
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordBoardView.cleanScreen();
                dialog.dismiss();
            }
        });
        //第二个按钮
        TextView tv2 = (TextView) v.findViewById(R.id.goback);
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordBoardView.cleanTrail();
                dialog.dismiss();
            }
        });
    }

    public void showPictureDialog() {
        // Bottom sheet offering gallery, camera or cancel.
        View v = getLayoutInflater().inflate(R.layout.dialog_chose_picture, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
        //第一个按钮
        TextView tv1 = (TextView) v.findViewById(R.id.pictures);
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropOptions options = new CropOptions.Builder()
                        .setWithOwnCrop(false).create();
                // The limit of 1 lets the gallery return a single image. photoSource is set so
                // takeSuccess knows where the image came from.
                takePhoto.onPickMultipleWithCrop(1,options);
                photoSource = 1;
                dialog.dismiss();
            }
        });
        //第二个按钮
        TextView tv2 = (TextView) v.findViewById(R.id.crnema);
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photoSource is 2 only once shoot has been called, so takeSuccess uses
                // captureFile.
                shoot(null);
                photoSource = 2;
                dialog.dismiss();
            }
        });
        //第三个按钮
        TextView tv3 = (TextView) v.findViewById(R.id.cancel);
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    public void shoot(View view) {
        // Does nothing unless external storage is mounted. mkdirs also creates /yjxy if it is
        // missing. Two captures in the same second get the same file name.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            // Pictures go under the yjxy/picture folder on external storage.
            File path = new File(Environment.getExternalStorageDirectory() + "/yjxy/picture/");
            if (!path.exists()) {
                path.mkdirs();
            }
            // takeSuccess reads the capture file back when photoSource is 2.
            captureFile = new File(path,new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg");
            CropOptions options = new CropOptions.Builder()
                    .setWithOwnCrop(false).create();
            // The camera writes to captureFile's Uri, and TakePhoto crops it without its own crop
            // screen.
            takePhoto.onPickFromCaptureWithCrop(Uri.fromFile(captureFile), options);
        }
    }

    /**
     * The Handler binds to the calling thread, the main thread for these click handlers, so the
     * text update runs there. The TimerTask runs on the Timer's own thread. The first tick comes
     * after 1000 ms, then every 1000 ms. recordSeconds starts at 1, so the first tick shows 2 seconds
     * (2000 ms).
     */
    public void startTimer() {
        // recordSeconds is changed on the Timer thread but shown through this Handler on the
        // thread that called startTimer.
        final Handler timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d("jsontime", recordSeconds + "---" + TimeFormatter.formatTime(recordSeconds));
                recordLengthText.setText(TimeFormatter.formatTime(recordSeconds * 1000));
            }
        };
        recordTimer = new Timer();
        recordTimerTask = new TimerTask() {
            @Override
            public void run() {
                recordSeconds += 1;
                timeHandler.sendEmptyMessage(1);
            }
        };
        // Example: after three ticks recordSeconds is 4 and the label shows 4000 ms.
        recordTimer.schedule(recordTimerTask, 1000, 1000);
    }

    /**
     * Cancelling stops future ticks. recordSeconds is kept, so a later startTimer continues the
     * count.
     */
    public void stopTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
        }
    }

    //显示颜色对话框
    public void showColorDialog() {
        // Each swatch sets penColor and marks only itself selected. The dialog stays open until a
        // touch outside closes it, and no swatch is marked when it opens.
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View v = getLayoutInflater().inflate(R.layout.robot_color_libg, null);
        dialog.setContentView(v, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        final ImageView color1 = (ImageView) v.findViewById(R.id.color_black);
        final ImageView color2 = (ImageView) v.findViewById(R.id.color_blue);
        final ImageView color3 = (ImageView) v.findViewById(R.id.color_green);
        final ImageView color4 = (ImageView) v.findViewById(R.id.color_red);
        final ImageView color5 = (ImageView) v.findViewById(R.id.color_yellow);
        v.findViewById(R.id.color_black).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penColor = Color.BLACK;
                color1.setSelected(true);
                color2.setSelected(false);
                color3.setSelected(false);
                color4.setSelected(false);
                color5.setSelected(false);
            }
        });
        v.findViewById(R.id.color_blue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penColor = Color.BLUE;
                color1.setSelected(false);
                color2.setSelected(true);
                color3.setSelected(false);
                color4.setSelected(false);
                color5.setSelected(false);
            }
        });
        v.findViewById(R.id.color_green).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penColor = Color.GREEN;
                color1.setSelected(false);
                color2.setSelected(false);
                color3.setSelected(true);
                color4.setSelected(false);
                color5.setSelected(false);
            }
        });
        v.findViewById(R.id.color_red).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penColor = Color.RED;
                color1.setSelected(false);
                color2.setSelected(false);
                color3.setSelected(false);
                color4.setSelected(true);
                color5.setSelected(false);
            }
        });
        v.findViewById(R.id.color_yellow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penColor = Color.YELLOW;
                color1.setSelected(false);
                color2.setSelected(false);
                color3.setSelected(false);
                color4.setSelected(false);
                color5.setSelected(true);
            }
        });
        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
    }


    //显示画笔控制
    public void showPenSizeDialog() {
        // The three sizes set penWeight to 1, 9 or 18 and mark their own button; the dialog closes
        // on an outside touch.
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View v = getLayoutInflater().inflate(R.layout.robot_pensize_libg, null);
        dialog.setContentView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        final ImageView pensize1 = (ImageView) v.findViewById(R.id.pensize1);
        final ImageView pensize2 = (ImageView) v.findViewById(R.id.pensize2);
        final ImageView pensize3 = (ImageView) v.findViewById(R.id.pensize3);
        v.findViewById(R.id.pensize1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penWeight = 1.0f;
                pensize1.setSelected(true);
                pensize2.setSelected(false);
                pensize3.setSelected(false);
            }
        });
        v.findViewById(R.id.pensize2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penWeight = 9.0f;
                pensize2.setSelected(true);
                pensize1.setSelected(false);
                pensize3.setSelected(false);
            }
        });
        v.findViewById(R.id.pensize3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penWeight = 18.0f;
                pensize3.setSelected(true);
                pensize1.setSelected(false);
                pensize2.setSelected(false);
            }
        });
        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
    }
    public void showEraserSizeDialog() {
        // Reuses the pen size layout; its three buttons set the eraser width to 10, 20 or 30 and
        // close the dialog.
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View v = getLayoutInflater().inflate(R.layout.robot_pensize_libg, null);
        dialog.setContentView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        v.findViewById(R.id.pensize1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rubberWidth = 10.0f;
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.pensize2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rubberWidth = 20.0f;
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.pensize3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rubberWidth = 30.0f;
                dialog.dismiss();
            }
        });
        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
    }
    public void showClearDialog() {
        // Confirmation before clearing the screen; cancel only closes it.
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View v = getLayoutInflater().inflate(R.layout.robot_delete, null);
        dialog.setContentView(v, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.trues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordBoardView.cleanScreen();
                dialog.dismiss();
            }
        });
        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
    }



    /**
     * Opens the same device dialog as the Bluetooth button.
     */
    public void openDeviceList() {
        showDeviceList();

    }

    public void showDeviceList() {
        // A list that is already showing is kept. Otherwise a new dialog is built and replaces
        // deviceDialog.
        if (deviceDialog != null && deviceDialog.isShowing()) {
            return;
        }
        deviceDialog = new Dialog(this, R.style.MyDialogStyle);
        View v = getLayoutInflater().inflate(R.layout.robot_chose_blueteeth, null);
        deviceDialog.setContentView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        deviceDialog.setCanceledOnTouchOutside(false);
        deviceListView = (ListView) v.findViewById(R.id.listview);
        noDataLayout = (LinearLayout) v.findViewById(R.id.nodata);
        // Both preference files are opened on every new dialog.
        lastPairedPrefs = getSharedPreferences(LAST_PAIRED_DEVICE_PREFS, MODE_PRIVATE);
        pairedPrefs = getSharedPreferences(PAIRED_PREFS, MODE_PRIVATE);
        deviceListView.setAdapter(deviceAdapter);
        // A scan starts with each new dialog. Results are added to the existing adapter;
        // checkBluetoothAndScan is what clears it.
        startBleScan();
        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing stops the scan only when the adapter exists and is on.
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    stopScan2();
                }
                deviceDialog.dismiss();
            }
        });
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a device stops the scan first. The address is passed to h().a only when
                // h().e() returns null; otherwise a toast asks to disconnect the current device.
                stopScan2();
                DeviceEntity btd = deviceAdapter.getDevice(i);
                String address = btd.c();
                TextView deviceNameText = (TextView) view.findViewById(R.id.connect);
                try {
                    //检测是否在连接中
                    if (h().e() == null) {//没有连接
                        h().a(address);
                        // The row label changes right after the call, before any state callback
                        // arrives.
                        deviceNameText.setText("已连接");
                    } else {
                        Toast.makeText(RecordBoardNoteActivity.this, "先断开当前设备", Toast.LENGTH_SHORT).show();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The Bluetooth button is marked selected after any item click.
                bluetoothButton.setSelected(true);//蓝牙按钮设为选中
            }
        });

        Window dialogWindow = deviceDialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        deviceDialog.onWindowAttributesChanged(lp);
        deviceDialog.show();

    }

    @TargetApi(5)
    public void checkBluetoothAndScan() {
        // Without an adapter a toast shows and the activity finishes. A disabled adapter triggers
        // the enable prompt with request code 11, which onActivityResult hands to takePhoto.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "对不起，您的设备不支持蓝牙,即将退出", Toast.LENGTH_SHORT).show();
            finish();
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 11);
            return;
        }
        // With both permissions the device list is emptied for new results; otherwise they are
        // requested with request code 0. No scan is started here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            deviceAdapter.clear();
            deviceAdapter.notifyDataSetChanged();
        } else {
            String[] strings = new String[2];
            strings[0] = Manifest.permission.BLUETOOTH_ADMIN;
            strings[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
            ActivityCompat.requestPermissions(this, strings, 0);
        }

    }

    public void startBleScan() {
        // On API 21 and above the scan runs in low-latency mode with the service UUID filter. When
        // the adapter is missing or off, checkBluetoothAndScan runs and nothing is scanned.
        final Object scanCallback = this.scanCallback.getScanCallback();
        if (scanCallback != null) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                List<ScanFilter> filters = new ArrayList<>();
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build());
                if (bluetoothAdapter == null) {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    checkBluetoothAndScan();
                    return;
                }
                bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, (ScanCallback) scanCallback);
            } else if (android.os.Build.VERSION.SDK_INT >= 18) {
                // On API 18 to 20 the scan has no filter, so every LE device found is listed.
                bluetoothAdapter.startLeScan(null, (BluetoothAdapter.LeScanCallback) scanCallback);
            }
        }
    }

    public void showUploadProgress() {
        // The progress views must be bound before uploadVideo starts, because progressHandler
        // writes to them.
        uploadDialog = new Dialog(this, R.style.MyDialogStyle);
        View v = getLayoutInflater().inflate(R.layout.robot_uploadprogress, null);
        uploadDialog.setContentView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        uploadDialog.setCanceledOnTouchOutside(false);
        uploadProgressText = (TextView) v.findViewById(R.id.upload_progess);
        uploadSeekBar = (SeekBar) v.findViewById(R.id.upload_seekbar);
        Window dialogWindow = uploadDialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        uploadDialog.onWindowAttributesChanged(lp);
        uploadDialog.show();
        // The video path is videoDir plus the file name from onFileSaved.
        uploadVideo(videoDir + "/" + videoFileName);

    }

    /**
     * Keeps the file name for the upload. saveStep only ever moves from 1 to 2, so both checks pass
     * on the first call, and every call opens the upload dialog and starts the video upload.
     */
    @Override
    public void onFileSaved(String fileName) {
        // The name is kept before the upload begins, since showUploadProgress reads it.
        videoFileName = fileName;
        if (saveStep == 1) {
            saveStep = 2;
        }
        if (saveStep == 2) {
            showUploadProgress();
        }
    }

    public void showDeleteDialog() {
        // Both buttons only close the dialog.
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View v = getLayoutInflater().inflate(R.layout.robot_delete, null);
        dialog.setContentView(v, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.trues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public float getPenWeight() {
        return penWeight;
    }

    @Override
    public int getPenColor() {
        return penColor;
    }

    @Override
    public float getIsRubber() {
        return rubberWidth;
    }

    @Override
    public boolean getIsPressure() {
        return false;
    }

    @Override
    public boolean getIsHorizontal() {
        return isLandscape();
    }

    public boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public long getCurrUserId() {
        return 0;
    }

    @Override
    public String getNoteKey() {
        Log.d("jsonnotekeystring", noteKey);
        return noteKey;
    }

    @Override
    public String getNewNoteName() {
        return null;
    }

    @Override
    public boolean onEvent(WhiteBoardView.BoardEvent event, Object object) {

        // BOARD_AREA_COMPLETE starts a block on the board, and ERROR_DEVICE_TYPE runs
        // refreshConnectionState again; every event is reported as handled.
        boolean ret = true;
        switch (event) {
            case BOARD_AREA_COMPLETE:
                recordBoardView.beginBlock();
                break;
            case ERROR_DEVICE_TYPE:
                refreshConnectionState();
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public boolean onMessage(String key, Object sender) {
        return false;
    }

    @Override
    public void onPageInfoUpdated(String xml) {
    }

    @Override
    public int getMaxDuration() {
        settingEntity = new SettingEntity(this);
        return settingEntity.a();
    }


    @Override
    public void onRecordTime(int time) {

    }

    @Override
    public void onRecordProgress(int progress) {

    }

    @Override
    public boolean onRecordStateChanged(RecordState state, String file) {
        // Every record state is reported as handled and none changes this screen.
        boolean ret = true;
        switch (state) {
            default:
                break;
        }

        return ret;
    }

    @Override
    public boolean onRecordDateChanged(Date date) {
        return false;
    }

    @Override
    public void onStateChanged(int flag, String deviceId) {

        // Flag 0 turns touch writing on, 2 turns it off, 6 refreshes the connection; other flags
        // are ignored.
        switch (flag) {
            case 0:
                recordBoardView.setIsTouchWrite(true);
                break;
            case 2:
                recordBoardView.setIsTouchWrite(false);
                break;
            case 6:
                refreshConnectionState(); //调用刷新连接状态
                break;
            default:
                break;
        }
    }

    @Override
    public void onPenServiceError(String error) {
    }

    @Override
    public void onPenPositionChanged(int deviceCode, int x, int y, int force, byte mode) {
        // The base class sees every point first; in eraser mode the point is not drawn.
        super.onPenPositionChanged(deviceCode, x, y, force, mode);
        //橡皮模式下不绘制笔点
        if (rubberWidth != 0) {
            return;
        }
        // The type comes from the point's device code, not from the deviceType field.
        DeviceType device_type = DeviceType.toDeviceType(deviceCode);
        recordBoardView.drawDevicePoint(device_type, x, y, force, mode);
    }

    @Override
    public void onPageInfo(int pageIndex, int pageCount) {
    }


    @Override
    public void takeSuccess(TResult iResult) {

        // Source 1 inserts the picked image's path; source 2 inserts the capture file. The crop
        // controls are shown in every case, including photoSource 0.
        if(photoSource==1){
            // The picked path goes through Uri.parse and getPathFromUri; a plain path without a
            // scheme comes back unchanged.
            recordBoardView.insertPhoto(getPathFromUri(this, Uri.parse(iResult.getImage().getPath())));
            recordBoardView.startPhotoEdit(false);
            Log.d("jsonpath", iResult.getImage().getPath());
        }
        if(photoSource==2&&captureFile!=null){
            recordBoardView.insertPhoto(getPathFromUri(this, Uri.fromFile(captureFile)));
            // captureFile gives a file Uri, so getPathFromUri returns its path.
            recordBoardView.startPhotoEdit(false);
        }
        // The rotate and finish controls appear so the inserted photo can be adjusted.
        pictureCropPanel.setVisibility(View.VISIBLE);
        pictureCropTitleBar.setVisibility(View.VISIBLE);
    }

    public void showPictureCropDialog(String path) {
        // Full screen dialog whose PictureCropView gets the path and this activity.
        final View v = getLayoutInflater().inflate(R.layout.robot_picturecorp_dialog, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dialog.setCanceledOnTouchOutside(false);
        PictureCropView padView = (PictureCropView) v.findViewById(R.id.picturecorp);
        padView.setPath(path, RecordBoardNoteActivity.this);
        Window dialogWindow = dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
        TextView bodyText = (TextView) v.findViewById(R.id.dialog_body);
    }


    /**
     * photoSource stays as the picture dialog set it, and the next takeSuccess still reads it.
     */
    @Override
    public void takeFail(TResult iResult, String s) {

    }

    @Override
    public void takeCancel() {

    }
}
