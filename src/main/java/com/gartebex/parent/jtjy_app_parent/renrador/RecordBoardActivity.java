/*
 * Runs a pen recording board screen. It picks one of four layouts and an orientation from Intent
 * extras. Once both storage permissions are granted, it starts RenraDorServiceImpl, sets up
 * recordBoardView and opens a device picker that scans for Bluetooth LE devices. Strokes reach the
 * board from touch or from pen positions in onPenPositionChanged, and the prev/next buttons move
 * between board blocks, snapshotting each page left into a per-session folder. In video mode the
 * record button drives start, pause and resume with a one-second Timer; onFileSaved uploads the
 * finished file and submitMicroClass posts it, while in note mode startUploadFiles uploads each
 * page's latest snapshot in a chain that ends in the same submit. These steps share uploadToken,
 * pageSnapshots, recordTimestamps, uploadedUrls and the isNoteMode flag that the save buttons set.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.jph.takephoto.model.TException;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.TimeFormatter;
import com.gartebex.parent.jtjy_app_parent.MyView.PictureCropView;
import com.gartebex.parent.jtjy_app_parent.R;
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
 * Acts as the callback target for RecordBoardView, WhiteBoardView and TakePhoto. The getters near
 * the end hand the fields below (pen weight, color, eraser size, device type) to whoever calls
 * them, and the on... methods receive board, pen and photo events and update the same fields and
 * views.
 */
public class RecordBoardActivity extends RenraDorActivity implements View.OnClickListener, RecordBoardView.RecordBoardListener, WhiteBoardView.WhiteBoardInterface, TakePhoto.TakeResultListener, InvokeListener {
    /**
     * Names of the two SharedPreferences files that showBluetoothDialog opens into lastPairedPrefs
     * and pairedPrefs each time the device picker is built.
     */
    public static final String LAST_PAIRED_DEVICE_PREF_NAME = "last_paired_device";
    public static final String PAIRED_PREF_NAME = "sp_paird";
    /**
     * Set by refreshDeviceState from whether a device is connected; the mode button in initViews2
     * only switches touch writing while this is true and otherwise shows a toast.
     */
    private boolean isConnected = false;
    private String tempText = null;
    /**
     * Content view of the device picker; showBluetoothDialog inflates a new one on every call, so
     * references to its children are only valid for the latest picker.
     */
    private View bluetoothDialogView;
    Handler handler;
    RecordBoardView recordBoardView;
    RelativeLayout viewWindowLayout;
    ListView deviceListView;
    SharedPreferences lastPairedPrefs;
    SharedPreferences pairedPrefs;
    private DeviceAdapter deviceAdapter;
    BluetoothAdapter bluetoothAdapter;
    public RenraDorServiceImpl penService;
    private ImageView eraserButton;
    private ImageView bluetoothButton;
    private ImageView backgroundButton;
    private ImageView prevPageButton;
    private ImageView nextPageButton;
    private ImageView toolButton;
    private ImageView penButton;
    private ImageView penColorButton;
    private ImageView cleanScreenButton;
    private RelativeLayout pictureCropPanel;
    private RelativeLayout pictureCropTitleBar;
    private TextView pictureCropFinishText;
    private ImageView pictureCropBackButton;
    private ImageView pictureRotateLeftButton;
    private ImageView pictureRotateRightButton;
    /*正在上传文字*/
    private TextView uploadProgressText;
    /*上传进度条*/
    private SeekBar uploadSeekBar;
    /*刷新上传进度*/
    final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            uploadProgressText.setText(msg.what + "%");
            uploadSeekBar.setProgress(msg.what);
        }
    };
    /**
     * Holds T8A until refreshDeviceState reads the type of the connected device; getDeviceType
     * hands this value out.
     */
    DeviceType deviceType = DeviceType.T8A;
    /**
     * Zero means pen mode and any other value is the eraser size. onPenPositionChanged draws pen
     * points only while this is zero, the pen button and every dismissal of the eraser dialog set
     * it back to zero, and the first eraser tap sets it to 60.
     */
    float eraserSize = 0;
    /**
     * Takes one of the values 1, 3, 6 or 8 from showPenSizeDialog; that dialog's switch casts it
     * to int to highlight the matching button, so any other value leaves no button highlighted.
     */
    float penWeight = 1;
    /*画笔颜色*/
    int penColor = Color.BLACK;
    /*录播纸名称*/
    String noteKey = "android_tmp";
    /*录播状态 -1为未开始 0为暂停 1为正在进行中*/
    int recordState = -1;
    private ImageView recordStartButton;
    private ImageView recordStopButton;
    private TextView uploadLengthText;
    private Button saveNoteButton;
    private ImageView changeModeButton;
    private LinearLayout controlButtonLayout;
    private LinearLayout controlTableLayout;
    private ImageView finishButton;
    /*视频存放在手机的地址*/
    String videoDir = "";
    private String videoFileName = "";
    /**
     * Starts at 1; onFileSaved moves it to 2 on the first call and from then on every saved file
     * starts an upload.
     */
    private int uploadStep = 1;
    /**
     * The only ScanFilter used by startBleScan on API 21 and above, so only devices advertising
     * this service UUID reach scanCallback there; the older API path scans with no filter.
     */
    private final UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private Dialog uploadProgressDialog;
    /**
     * Written by the background thread in fetchUploadToken when the server reports success, and
     * read when uploadVideo and uploadFile send files. It stays null until that request has
     * succeeded.
     */
    private String uploadToken;
    /**
     * Counts record time in seconds, starting from 1. Each timer tick adds one, pausing stops the
     * ticks without resetting it, and submitMicroClass sends it, times 1000, as the duration.
     */
    private int recordSeconds = 1;
    /**
     * A new Timer and TimerTask are made on every start or resume; stopRecordTimer cancels the
     * current Timer, which is how pausing stops the count.
     */
    private Timer recordTimer;
    private TimerTask recordTimerTask;
    private String noteTitle;
    private String description;
    private String course;
    /**
     * Built in initViews2 with the app database and replaced with a database-less instance when
     * refreshDeviceState finds a connected device.
     */
    private NoteManageModule noteManageModule;
    private String userToken;
    /**
     * Read from the "news" preferences in onCreate; uploadFile puts it at the start of every note
     * image key.
     */
    private int userId;
    /**
     * Set only from the layout type in onCreate (51 and 61 are horizontal) and sent by
     * submitMicroClass as noteType 0 for horizontal, 1 for vertical.
     */
    private boolean isHorizontal;
    /*微课视频截图后提交参数*/
    private List<Long> recordTimestamps = new ArrayList<Long>();
    /*保存上传前文件本地地址的数组*/
    private List<String> localFilePaths = new ArrayList<String>();
    /*空列表话框*/
    private LinearLayout noDataLayout;
    /*上传后文件的地址*/
    private List<String> uploadedUrls = new ArrayList<String>();
    /*每页最新截图的本地路径,按页码排序*/
    private Map<Integer, String> pageSnapshots = new TreeMap<Integer, String>();
    /**
     * Index into localFilePaths of the file being uploaded; startUploadFiles resets it to 0 and
     * each successful upload moves it on by one.
     */
    private int uploadFileIndex;
    /*保存录播笔记时的获取的图片keys,多个图片以","分割*/
    private String noteImageKeys;
    /**
     * Shared by several flows: connecting to a device, generating the video file and uploading
     * note images. Each showProgressDialog call replaces the reference, so a dismiss always
     * targets the dialog created most recently.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced by every showBluetoothDialog call and null before the first one; refreshDeviceState
     * dismisses it once a device is connected.
     */
    private Dialog bluetoothDialog;
    /*总页数和当前页号*/
    private int pageCount = 1;
    /**
     * One-based number of the page on screen. The prev button stops at 1, and the next button
     * raises pageCount first when leaving the last page, so the two stay in the range 1 to
     * pageCount.
     */
    private int currentPage = 1;
    /*是否是笔记模式,录制视频为false,录制笔记为true*/
    private boolean isNoteMode;
    /**
     * Shows "current/total", for example "2/3", after every page move and reset.
     */
    private TextView blockNumText;
    /*布局状态*/
    private int layoutType;
    /**
     * Created in onCreate only after the storage permissions are granted; every picture pick,
     * capture and crop goes through it, and onActivityResult forwards every result to it.
     */
    private TakePhoto takePhoto;
    /**
     * Stored by invoke when PermissionManager answers WAIT, so handlePermissionsResult in
     * onRequestPermissionsResult can resume that TakePhoto call once the user answers.
     */
    private InvokeParam invokeParam;
    /**
     * Sorted paths of the picture files found in the filePath directory; entry i belongs to page i
     * + 1, and the next button and insertFirstPhoto insert them into new pages.
     */
    private List<String> photoPaths;
    private boolean isExtraFlag = false;
    /**
     * The first device tapped in the picker; rows and picker clicks compare devices with it by the
     * value of c(), and the confirm button refuses to close the picker while it is null.
     */
    private DeviceEntity selectedDevice;
    /**
     * True between starting the crop of a camera shot and receiving its result, so takeSuccess can
     * tell the capture result from the crop result; takeFail and takeCancel clear it.
     */
    private boolean isCropping = false;
    SettingEntity settingEntity;
    private LinearLayout controlLayout;
    /**
     * Session folder that holds the page snapshots; created in onCreate and deleted with its
     * contents in onDestroy.
     */
    private File recordDir;
    /**
     * File the camera writes to, named by a 14-digit time stamp in shoot; takeSuccess later crops
     * it into cropFile.
     */
    private File captureFile;
    private File cropFile;
    /**
     * Keeps onCreate and the connected-but-no-device branch of refreshDeviceState from opening the
     * device picker more than once; the branch where h() is null opens it without this check.
     */
    private boolean isPenInitialized = false;
    private String filePath;
    /**
     * Zero until uploadVideo sets it to 1. After that the back key asks whether to keep uploading,
     * and a failed submit offers a retry.
     */
    private int uploadMode = 0;
    /**
     * Pages already reached with the next button. Only the first visit to a page records a time,
     * clears a fresh block and inserts its picture.
     */
    private List<Integer> visitedPages = new ArrayList<Integer>();
    /**
     * Becomes true on the first dismissal of the device picker. From then on refreshDeviceState no
     * longer reloads page pictures or resets the page counter, and insertFirstPhoto is not run
     * again.
     */
    private boolean hasShownDevicePicker = false;
    /*扫描到的蓝牙设备加入列表*/
    RobotScanCallback scanCallback = new RobotScanCallback() {
        @Override
        public void onResult(BluetoothDevice device, int rssi, boolean connected) {
            // addDevice drops a device whose c() value is already listed, so repeated scan results
            // for the same device leave a single row. Any result hides the empty-list view.
            DeviceEntity entity = new DeviceEntity(device);
            deviceAdapter.addDevice(entity);
            deviceAdapter.notifyDataSetChanged();
            noDataLayout.setVisibility(View.GONE);
        }

        @Override
        public void onFailed(int errorCode) {
            // A failed scan shows the empty-list view again, even if earlier results are still
            // listed.
            noDataLayout.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Set to 1 for an album pick and 2 for a camera shot before TakePhoto starts; takeSuccess
     * picks its branch from it, and 0 (never chosen) takes neither.
     */
    private int photoSource = 0;

    /**
     * Sets up the screen in two stages: layout, views and preferences first, then, only once
     * storage access is granted, the pen service, board, adapters, session folder and device
     * picker.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the values 50, 51, 60 and 61 select a layout and orientation in the switch below;
        // the default is 50.
        layoutType = getIntent().getIntExtra("type", 50);//默认是a5竖版
        description = getIntent().getStringExtra("info");
        noteTitle = getIntent().getStringExtra("name");
        isNoteMode = getIntent().getBooleanExtra("isNote", false);//默认为视频模式
        filePath = getIntent().getStringExtra("path");//图片所在目录
        course = getIntent().getStringExtra("course");
        // setRequestedOrientation is only called when the orientation differs, because changing it
        // makes the activity go through a configuration change.
        switch (layoutType) {
            case 50://a5竖版
                setContentView(R.layout.activity_robot_record_a5_v);
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                isHorizontal = false;
                break;
            case 51://a5横版
                setContentView(R.layout.activity_robot_record_a5_h);
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                isHorizontal = true;
                break;
            case 60://169竖版
                setContentView(R.layout.activity_robot_record_169_v);
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                isHorizontal = false;
                break;
            case 61://169横版
                setContentView(R.layout.activity_robot_record_169_h);
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                isHorizontal = true;
                break;
        }
        // Must run after setContentView, because every findViewById in it looks in the layout
        // chosen above.
        initViews2();
        // The "news" preferences hold the login token and user id; submitMicroClass reads the same
        // file again when it posts.
        SharedPreferences preferences = getSharedPreferences("news", MODE_PRIVATE);
        userToken = preferences.getString("token", "");
        userId = preferences.getInt("userId", 0);
        // Root folder on external storage for the board's data, the saved video and the session
        // folder; this is why both storage permissions are required first.
        videoDir = Environment.getExternalStorageDirectory() + "/" + "yjxy/video";
        // Created before the permission check so the field is set on both paths, but only started
        // below once storage access is granted.
        penService = new RenraDorServiceImpl(getBaseContext());
        // Everything after this return needs both storage permissions to be granted already.
        // Without them the pen service, takePhoto, handler, deviceAdapter, bluetoothAdapter and
        // recordDir all stay unset until the user grants the permissions asked for here (request
        // code 1), and onRequestPermissionsResult creates the screen again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED //在未获取权限之前，返回
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is matched in onRequestPermissionsResult, which calls recreate when
            // both permissions are granted, so onCreate runs again from the top.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }
        penService.startRenraDorService(getBaseContext(), true);
        takePhoto = createTakePhoto();
        handler = new Handler();
        // Touch writing is on until a pen connects; refreshDeviceState and onPenPositionChanged
        // turn it off when pen input arrives.
        recordBoardView.setIsTouchWrite(true);
        recordBoardView.setDaoSession(ExampleApplication.getInstance().getDatabase());
        recordBoardView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        recordBoardView.setBgColor(Color.parseColor("#FFFFFF"));
        recordBoardView.setPenIcon(R.drawable.pen_icon);
        deviceAdapter = new DeviceAdapter(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The trailing slash is kept here and in the background button handler;
        // showSaveVideoDialog sets the same folder without it before stopping the recording.
        recordBoardView.setDataSaveDir(videoDir + "/");
        // Runs on its own thread, so uploadToken may still be null when the user starts an upload.
        fetchUploadToken();
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // There is one folder per session, named noteTitle, a 14-digit stamp and "record". The
        // stamp uses HH, a 24-hour clock, like the upload names. Page snapshots are
        // saved here and uploaded in note mode, and onDestroy deletes the folder.
        recordDir = new File(videoDir + "/" + noteTitle + format.format(date) + "record");
        if (!recordDir.exists()) {
            recordDir.mkdirs();
        }
        // Opens the device picker once per creation; refreshDeviceState checks the same flag.
        if (!isPenInitialized) {
            initBluetooth();
            isPenInitialized = true;
        }
    }

    /**
     * Wraps a TakePhotoImpl in TakePhotoInvocationHandler bound to this activity, which as
     * InvokeListener is asked through invoke for permission before each TakePhoto call. The local
     * variable is null on entry, so each call returns a new instance; onCreate keeps one in
     * takePhoto.
     */
    public TakePhoto createTakePhoto() {
        TakePhoto takePhoto = null;
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    /**
     * 停止蓝牙扫描
     */
    public void stopBluetoothScan() {
        // getScanCallback yields an object of a different type by API level, which is why it is
        // cast to ScanCallback on API 21 and above and to LeScanCallback on 18 to 20. Nothing is
        // stopped when the adapter is missing or off, or on older API levels.
        Object scanCall = scanCallback.getScanCallback();
        if (scanCall != null && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= 21) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan((ScanCallback) scanCall);
            } else if (Build.VERSION.SDK_INT >= 18) {
                bluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCall);
            }
        }
    }

    /**
     * 获取上传的token
     */
    public void fetchUploadToken() {
        // Does the request off the main thread. An empty response, a non-success status or
        // malformed JSON leaves uploadToken as it was, and JSON errors are only printed.
        new Thread() {
            @Override
            public void run() {
                super.run();
                String resultStr = HttpUtils.request("/thumToken.html", new HashMap<>());
                if (!resultStr.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(resultStr);
                        String status = jsonObject.getString("status");
                        if (status.equals(AppConstants.successCode)) {
                            uploadToken = jsonObject.getString("info");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }

    /***
     * 文件上传
     *
     * @param filePath
     */
    private void uploadVideo(final String filePath) {
        // Set before the try, so even an upload that throws at once leaves the back key asking to
        // confirm and lets a failed submit offer a retry.
        uploadMode = 1;
        try {
            h uploadManager = new h();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = simpleDateFormat.format(new Date());
            Log.d("jsontoken", String.valueOf(uploadToken != null));
            // The remote name is "android", a 14-digit time stamp and ".mp4"; uploadToken is
            // passed as it stands at this moment.
            uploadManager.a(filePath, "android" + date + ".mp4", uploadToken, new f() {
                @Override
                public void a(String s, j responseInfo, JSONObject jsonObject) {
                    // When responseInfo.c() is true, content becomes h5BaseUrl plus the first
                    // callback argument, and imgKey is the same URL with "?vframe/jpg/offset/"
                    // appended, which submitMicroClass completes with a number of seconds.
                    // Otherwise the retry dialog opens.
                    if (responseInfo.c()) {
                        Log.d("upload", "isok");
                        submitMicroClass(ServerUrls.h5BaseUrl + s, ServerUrls.h5BaseUrl + s.toString() + "?vframe/jpg/offset/");
                    } else {
                        showUploadRetryDialog();
                        Log.d("upload", "isnotok");
                    }
                }
            }, new i(null, null, false, new g() {
                @Override
                public void a(String key, double percent) {
                    Log.d("qiniu", key + ": " + percent);
                    // The fraction becomes a whole percent by truncation: 0.999 is sent as 99, and
                    // only 1.0 gives 100.
                    progressHandler.sendEmptyMessage((int) (percent * 100));
                }
            }, null));

        } catch (Exception e) {
            // Any exception thrown while starting the upload also goes to the retry dialog.
            showUploadRetryDialog();
        }
    }

    /***
     * 显示上传重试的对话框
     */
    public void showUploadRetryDialog() {
        // Its confirm button calls startUpload, which builds a new progress dialog and uploads the
        // same videoDir/videoFileName file again; cancel only closes it.
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View contentView = getLayoutInflater().inflate(R.layout.robot_upload, null);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.trues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpload();
                dialog.dismiss();
            }
        });
        Window wm = dialog.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();
        wm.setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
    }

    /***
     * 显示是否继续上传的对话框
     */
    public void showExitConfirmDialog() {
        // Uses the same layout as the retry dialog with a new title, but here cancel finishes the
        // activity while confirm only closes the dialog and lets the upload go on.
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View contentView = getLayoutInflater().inflate(R.layout.robot_upload, null);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.trues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView titles = (TextView) contentView.findViewById(R.id.tital1);
        titles.setText("正在上传微课是否继续？");
        Window wm = dialog.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();
        wm.setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
    }

    /**
     * 用"，"把list中的参数拼接成一个字符串
     *
     * @param list
     * @return
     */
    public String joinTimestamps(List<Long> list, String url) {
        // Each entry is url followed by a number of seconds, joined by commas. A null or empty
        // list gives "" (with the temporary entry added first, the field itself is never empty
        // here).
        String results = "";
        // The current record time, in whole seconds, is added to the field for the join only. When
        // the field is also the list passed in, as in submitMicroClass, the end time becomes the
        // last entry. Example: field [35], end time 80 s, url "U" gives "U35,U80".
        recordTimestamps.add(recordBoardView.getRecordTime() / 1000L);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (i == 0) {
                    results = results + url + String.valueOf(list.get(i));
                } else {
                    results = results + "," + url + String.valueOf(list.get(i));
                }
            }
        }
        // Removes the temporary end-time entry again, so the field holds only page-turn times
        // after the call.
        recordTimestamps.remove(recordTimestamps.size() - 1);
        return results;
    }

    /**
     * Joins with commas and no spaces: ["a", "b"] gives "a,b"; a null or empty list gives "".
     */
    public String joinStrings(List<String> list) {
        String results = "";
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (i == 0) {
                    results = results + list.get(i);
                } else {
                    results = results + "," + list.get(i);
                }
            }
        }
        return results;
    }

    /**
     * 提交保存微课
     */
    public void submitMicroClass(String content, String imgKey) {
        // In video mode noteImg lists a frame URL for each page turn plus the end, and imgKey
        // becomes the frame URL at the end time. For example, with a prefix P and a record time of
        // 80000 ms, imgKey becomes P80.
        if (!isNoteMode) {//视频模式
            noteImageKeys = joinTimestamps(recordTimestamps, imgKey);
            imgKey = imgKey + recordBoardView.getRecordTime() / 1000;
        } else {//笔记模式
            // In note mode noteImg is every uploaded page URL, and imgKey is the URL of the last
            // page, passed in by uploadFile.
            noteImageKeys = joinStrings(uploadedUrls);
        }
        // Reads userId and token from the preferences again instead of using the fields loaded in
        // onCreate.
        SharedPreferences preferences = getSharedPreferences("news", MODE_PRIVATE);
        int userIds = preferences.getInt("userId", 0);
        String token = preferences.getString("token", "");
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("userId", userIds + "");
        params.addBodyParameter("token", token);
        params.addBodyParameter("title", noteTitle);
        params.addBodyParameter("noteImg", noteImageKeys);
        params.addBodyParameter("desc", description);
        params.addBodyParameter("classType", course);
        // isNoteSaved is only sent in note mode; video submissions omit it.
        if (isNoteMode) {
            params.addBodyParameter("isNoteSaved", "1");
        }
        if (isHorizontal) {
            //横拍
            params.addBodyParameter("noteType", "0");
        } else {
            //竖拍
            params.addBodyParameter("noteType", "1");
        }
        params.addBodyParameter("imgKey", imgKey);
        // Duration is recordSeconds in milliseconds formatted by TimeFormatter; it starts from 1
        // second and only grows while the timer runs.
        params.addBodyParameter("duration", TimeFormatter.formatTime(recordSeconds * 1000));
        params.addBodyParameter("content", content);
        com.lidroid.xutils.HttpUtils http = new com.lidroid.xutils.HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/addMyMicroClass.html", params, new com.lidroid.xutils.http.callback.RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.d("jsonuplopad", jsonObject.toString() + course + "---" + isNoteMode);
                    Toast.makeText(RecordBoardActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    if (uploadProgressDialog != null) {
                        uploadProgressDialog.dismiss();
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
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
                Toast.makeText(RecordBoardActivity.this, msg, Toast.LENGTH_SHORT).show();
                if (uploadProgressDialog != null) {
                    uploadProgressDialog.dismiss();
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (uploadMode == 1) {
                    showUploadRetryDialog();
                }
            }
        });
    }

    /**
     * 初始化view
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void initViews2() {
        // Looks up and wires every control; must run after setContentView, and it reads
        // isNoteMode, so the Intent extras must be read first.
        recordBoardView = (RecordBoardView) findViewById(R.id.recordBoardView);
        noteManageModule = new NoteManageModule(this, ExampleApplication.getInstance().getDatabase());
        viewWindowLayout = (RelativeLayout) findViewById(R.id.viewWindow);
        viewWindowLayout.setOnClickListener(this);
        penButton = (ImageView) findViewById(R.id.changePenBut);
        penButton.setOnClickListener(this);
        penColorButton = (ImageView) findViewById(R.id.changePenColorBut);
        penColorButton.setOnClickListener(this);
        recordStartButton = (ImageView) findViewById(R.id.record_start_bt);
        recordStartButton.setOnClickListener(this);
        recordStopButton = (ImageView) findViewById(R.id.record_startting_stop_bt);
        recordStopButton.setOnClickListener(this);
        uploadLengthText = (TextView) findViewById(R.id.record_upload_length_tv);
        blockNumText = (TextView) findViewById(R.id.blocknum);
        eraserButton = (ImageView) findViewById(R.id.eraser);
        eraserButton.setOnClickListener(this);
        bluetoothButton = (ImageView) findViewById(R.id.blueteeth);
        // Opens a new picker only when the current one is not showing.
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bluetoothDialog.isShowing()) {
                    showBluetoothDialog();
                }
            }
        });
        cleanScreenButton = (ImageView) findViewById(R.id.cleanScreenBut);
        cleanScreenButton.setOnClickListener(this);
        backgroundButton = (ImageView) findViewById(R.id.innerbgBut);
        backgroundButton.setOnClickListener(this);
        prevPageButton = (ImageView) findViewById(R.id.gotoProBut);
        prevPageButton.setOnClickListener(this);
        nextPageButton = (ImageView) findViewById(R.id.gotoNextBut);
        nextPageButton.setOnClickListener(this);
        finishButton = (ImageView) findViewById(R.id.finish);
        // Chooses the save path by whether the board is recording, and sets isNoteMode to match,
        // overriding the value from the Intent for the submit that follows.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordBoardView.getIsRecording()) {
                    RecordBoardActivity.this.isNoteMode = false;
                    showSaveVideoDialog();
                } else {
                    RecordBoardActivity.this.isNoteMode = true;
                    showSaveNoteDialog();
                }
            }
        });
        saveNoteButton = (Button) findViewById(R.id.savenote);
        saveNoteButton.setOnClickListener(this);
        controlButtonLayout = (LinearLayout) findViewById(R.id.control_button);
        controlTableLayout = (LinearLayout) findViewById(R.id.control_table);
        // A tap on the board shows the control bars again.
        recordBoardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlButtonLayout.setVisibility(View.VISIBLE);
                controlTableLayout.setVisibility(View.VISIBLE);
            }
        });
        saveNoteButton.setVisibility(View.VISIBLE);
        changeModeButton = (ImageView) findViewById(R.id.change);
        // Switches between touch writing and pen input only while a device is connected; the
        // button is selected exactly when touch writing is on.
        changeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected) {
                    if (!recordBoardView.isTouchWrite()) {
                        recordBoardView.setIsTouchWrite(true);
                        changeModeButton.setSelected(true);
                    } else {
                        recordBoardView.setIsTouchWrite(false);
                        changeModeButton.setSelected(false);
                    }
                } else {
                    Toast.makeText(RecordBoardActivity.this, "您还没有连接设备", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 裁剪
        pictureCropPanel = (RelativeLayout) findViewById(R.id.picturecorp_button);
        pictureCropTitleBar = (RelativeLayout) findViewById(R.id.picturecorp_tital);
        pictureCropBackButton = (ImageView) findViewById(R.id.picturecorp_goback);
        pictureCropFinishText = (TextView) findViewById(R.id.picturecorp_finish);
        pictureRotateRightButton = (ImageView) findViewById(R.id.picturecorp_right);
        pictureRotateLeftButton = (ImageView) findViewById(R.id.picturecorp_left);
        // Rotates the picture being edited by one 90-degree step.
        pictureRotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordBoardView.currPhotoRotate90();
            }
        });
        pictureRotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three 90-degree steps make 270 degrees, which turns the picture one step in the
                // other direction.
                recordBoardView.currPhotoRotate90();
                recordBoardView.currPhotoRotate90();
                recordBoardView.currPhotoRotate90();
            }
        });
        // Leaves photo edit and keeps the picture; the back button below also deletes the picture
        // being edited.
        pictureCropFinishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordBoardView.startPhotoEdit(false);
                pictureCropPanel.setVisibility(View.GONE);
                pictureCropTitleBar.setVisibility(View.GONE);
            }
        });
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
        // In note mode the record button and its control bar are hidden, so only note saving is
        // offered.
        if (isNoteMode) {
            recordStartButton.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
        } else {
            recordStartButton.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.VISIBLE);
        }
        recordBoardView.setShowRecordDialog(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, so the draw area is set up again after the screen returns.
        recordBoardView.initDrawArea();
        onPenStateRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecordTimer();
        stopBluetoothScan();
        recordState = -1;
        new Thread() {
            @Override
            public void run() {
                super.run();
                for (int i = recordBoardView.getBlockCount() - 1; i >= 0; i--) {
                    recordBoardView.toBlock(i);
                    recordBoardView.delCurrBlock();
                }
                recordBoardView.cleanScreen();
                NoteManageModule noteManageModule = new NoteManageModule(RecordBoardActivity.this, ExampleApplication.getInstance().getDatabase());
                noteManageModule.deleteNote(noteKey);
                if (recordDir != null) deleteRecursively(recordDir);
            }
        }.start();
        if (recordDir != null) recordDir.delete();
        try {
            // When h() is not null, calls e() and then a() on it; any exception is only printed.
            if (h() != null) {
                h().e();
                h().a();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除所有的文件和文件夹
     * @param file
     */
    public void deleteRecursively(File file) {
        // Depth first: children are deleted before their folder, so each folder is empty when its
        // own delete runs. A path that does not exist is ignored.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    this.deleteRecursively(files[i]);
                }
            }
            file.delete();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to takePhoto and super is not called. Bluetooth switched on from the
        // enable prompt (request code 11) resumes the scan.
        if (requestCode == 11 && resultCode == RESULT_OK) checkBluetoothPermission();
        // Every result, including the Bluetooth enable prompt, is passed to takePhoto, which
        // handles the album, camera and crop requests.
        takePhoto.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        refreshDeviceState();
        Log.d("jsonconnect", "start");
    }

    /**
     * Sets the controls to one of three states. If h() is null, or it reports no device, touch
     * writing is turned on and the picker is shown (unconditionally when h() is null, once via
     * isPenInitialized otherwise). If a RobotDevice is found, pen input takes over, the picker and
     * progress dialog close and deviceType follows the device.
     */
    public void refreshDeviceState() {
        if (h() != null) {
            try {
                RobotDevice currDevice = h().e();
                if (currDevice != null) {
                    recordBoardView.setIsTouchWrite(false);
                    // The device type is derived from the connected device's j() value.
                    deviceType = DeviceType.toDeviceType(currDevice.j());
                    noteManageModule = new NoteManageModule(RecordBoardActivity.this);
                    if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
                        bluetoothDialog.dismiss();
                    }
                    bluetoothButton.setSelected(true);
                    changeModeButton.setSelected(false);
                    isConnected = true;
                    deviceAdapter.notifyDataSetChanged();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    if (!isPenInitialized) {
                        initBluetooth();
                        isPenInitialized = true;
                    }
                    Log.d("jsonconnect", "false");
                    bluetoothButton.setSelected(false);
                    recordBoardView.setIsTouchWrite(true);
                    changeModeButton.setSelected(true);
                    isConnected = false;
                    deviceAdapter.notifyDataSetChanged();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("jsonconnect", "false");
            initBluetooth();
            bluetoothButton.setSelected(false);
            recordBoardView.setIsTouchWrite(true);
            changeModeButton.setSelected(true);
            isConnected = false;
        }
        recordBoardView.initDrawArea();
        // Until the picker has been dismissed once, the page images are reloaded from filePath;
        // after that the pages are left alone. Without a path there are no page images.
        if (!hasShownDevicePicker) {
            File file = new File(filePath == null ? "" : filePath);
            if (file.exists() && file.listFiles().length > 0) {
                photoPaths = new ArrayList<>();
                File files[] = FileUtils.listSorted(file);
                for (File f : files) {
                    photoPaths.add(f.getPath());
                    Log.d("jsonpath", f.getPath());
                }
                // pageCount only grows here: with pageCount 1 and five pictures it becomes 5, and
                // with pageCount 6 and five pictures it stays 6.
                pageCount = pageCount < photoPaths.size() ? photoPaths.size() : pageCount;
            }
            // Resets the counter to page 1 on each call until the picker has been dismissed once.
            currentPage = 1;
            blockNumText.setText(currentPage + "/" + pageCount);
        }
    }

    /**
     * Hook called from onResume; it does nothing.
     */
    public void onPenStateRefresh() {

    }

    /**
     * 附加的方法
     *
     * @param param
     * @return
     */
    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam param) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), param.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = param;
        }
        return type;
    }

    /**
     * 权限申请结果的处理
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // All permission results pass through here, including request code 0 from
        // checkBluetoothPermission and code 1 from onCreate's storage request.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
        // Each request code needs at least two results and both granted: code 0 (Bluetooth admin
        // and coarse location) starts the scan, code 1 (storage) rebuilds the activity.
        if (requestCode == 0 && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) startBleScan();
        if (requestCode == 1 && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) recreate();
        Log.d("jsonpermissions", permissions.toString() + "---" + requestCode);
    }

    /**
     * 图片路径的处理
     *
     * @param context
     * @param uri
     * @return
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // A null or "file" scheme gives the URI's path. A "content" URI is looked up for the
        // MediaStore DATA column and gives null when there is no row or column. Any other scheme,
        // or a null URI, gives null. The cursor is closed in every content case.
        if (uri != null) {
            String scheme = uri.getScheme();
            String data = null;
            if (scheme == null)
                data = uri.getPath();
            else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                data = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            data = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            }
            return data;
        }
        return null;
    }

    /**
     * 点击事件的监听
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Pen button: resets the eraser to pen mode and opens the size dialog.
        switch (view.getId()) {
            case R.id.changePenBut:
                eraserSize = 0;
                showPenSizeDialog();
                eraserButton.setSelected(false);
                penButton.setSelected(true);
                break;
            case R.id.changePenColorBut:
                showPenColorDialog();
                break;
            case R.id.eraser:
                // The first tap selects the eraser at size 60. A tap while it is selected opens
                // the eraser dialog, whose dismissal returns to pen mode.
                if (eraserButton.isSelected()) {
                    showEraserDialog();
                } else {
                    eraserSize = 60;
                    eraserButton.setSelected(true);
                    penButton.setSelected(false);
                }
                break;
            case R.id.gotoProBut:
                // Snapshots the page before leaving it, so pageSnapshots holds the latest drawing
                // of every page left; nothing happens on page 1.
                if (currentPage > 1) {
                    snapshotPage();
                    currentPage--;
                    recordBoardView.frontBlock();
                    blockNumText.setText(currentPage + "/" + pageCount);
                }
                break;
            case R.id.gotoNextBut:
                // Leaving the last page adds a page: at 3/3 a tap gives pageCount 4 and then page
                // 4, shown as "4/4".
                if (currentPage >= pageCount) {
                    pageCount++;
                }
                snapshotPage();
                currentPage++;
                // Every page left is snapshotted. Only the first visit to a page records a time,
                // moves to a fresh cleared block and inserts that page's image. Later visits only
                // move forward.
                if (!visitedPages.contains(currentPage)) {
                    // Times are only recorded in video mode while recording, as whole seconds of
                    // board record time; submitMicroClass turns each into a frame URL.
                    if (!isNoteMode && recordBoardView.getIsRecording()) {
                        recordTimestamps.add(recordBoardView.getRecordTime() / 1000L);
                    }
                    recordBoardView.nextBlock();
                    recordBoardView.cleanScreen();
                    visitedPages.add(currentPage);
                    // Page n shows picture n - 1 of photoPaths, if there is one, inserted into the
                    // trail block.
                    if (photoPaths != null && photoPaths.size() > currentPage - 1) {
                        recordBoardView.insertPhoto(RecordBoardActivity.getPathFromUri(this, Uri.parse(photoPaths.get(currentPage - 1))), recordBoardView.getTrailBlock(), false);
                    }
                } else {
                    recordBoardView.nextBlock();
                }
                blockNumText.setText(currentPage + "/" + pageCount);
                break;
            case R.id.record_start_bt:
                // A three-state cycle: -1 starts recording, but only if startRecording returns
                // START, and then starts the timer; 1 pauses the board and the timer; 0 resumes
                // both. recordSeconds carries over a pause.
                if (recordState == -1) {
                    recordBoardView.setSaveVideoDir(videoDir);
                    if (recordBoardView.startRecording() != RecordState.START) break;
                    recordStartButton.setSelected(true);
                    startRecordTimer();
                    recordState = 1;
                    recordStopButton.setSelected(true);
                } else if (recordState == 1) {
                    recordState = 0;
                    recordBoardView.setPaused(true);
                    recordStartButton.setSelected(false);
                    stopRecordTimer();
                    break;
                } else if (recordState == 0) {
                    recordState = 1;
                    recordBoardView.setPaused(false);
                    recordStartButton.setSelected(true);
                    startRecordTimer();
                    break;
                }
                break;
            case R.id.record_startting_stop_bt:
                // Only acts while the board is recording; it then treats the save as a video.
                if (recordBoardView.getIsRecording()) {
                    isNoteMode = false;
                    showSaveVideoDialog();
                }
                break;
            case R.id.savenote:
                isNoteMode = true;
                showSaveNoteDialog();
                break;
            case R.id.innerbgBut:
                // Resets the board's data folder before the picture chooser opens.
                recordBoardView.setDataSaveDir(videoDir + "/");
                showPictureDialog();
                break;
            case R.id.cleanScreenBut:
                showClearScreenDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 按键事件的监听，拦截返回按钮
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super is not called for the back key, so it only opens a dialog. During an upload it
        // asks whether to continue; otherwise it opens the video or note save dialog, by whether
        // the board is recording.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (uploadMode == 1) {
                showExitConfirmDialog();
            } else {
                if (recordBoardView.getIsRecording()) {
                    RecordBoardActivity.this.isNoteMode = false;
                    showSaveVideoDialog();
                } else {
                    RecordBoardActivity.this.isNoteMode = true;
                    showSaveNoteDialog();
                }
            }
            finishButton.setFocusable(false);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 笔记保存对话框,视频模式的保存dialog
     */
    public void showSaveVideoDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View contentView = getLayoutInflater().inflate(R.layout.robot_savemicro, null);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.setCanceledOnTouchOutside(false);
        Window wm = dialog.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();
        wm.setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(lp);
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.trues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordBoardView.setDataSaveDir(videoDir);
                recordBoardView.stopRecording();
                stopRecordTimer();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 笔记模式的保存dialog
     */
    public void showSaveNoteDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View contentView = getLayoutInflater().inflate(R.layout.robot_savenote, null);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.setCanceledOnTouchOutside(false);
        Window wm = dialog.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();
        wm.setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(lp);
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialog.dismiss();
            }
        });
        final EditText editText = (EditText) contentView.findViewById(R.id.et_name);
        contentView.findViewById(R.id.trues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteTitle = editText.getText().toString();
                startUploadFiles(dialog);
            }
        });
        dialog.show();
    }

    /**
     * 上传录播笔记的图片和笔记数据
     */
    public void startUploadFiles(Dialog dialog) {
        // The current page is snapshotted first. The latest snapshot of each page is uploaded,
        // in page order. If there is none, nothing happens and the save dialog stays open.
        snapshotPage();
        localFilePaths.clear();
        uploadedUrls.clear();
        // TreeMap values come in ascending page order, so snapshots taken on pages 3, 1 and 2 are
        // uploaded as pages 1, 2 and 3.
        localFilePaths.addAll(pageSnapshots.values());
        uploadFileIndex = 0;
        if (localFilePaths.size() > 0) {
            uploadFile(localFilePaths.get(0));
            // The save dialog closes only once the first upload has been started, and the progress
            // dialog replaces it.
            dialog.dismiss();
            progressDialog = new ProgressDialog(RecordBoardActivity.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("正在上传！");
            progressDialog.show();
        }
    }

    /**
     * Snapshots the page on screen into recordDir, named noteTitle plus the page number. A page
     * snapshotted again replaces its earlier picture in the upload.
     */
    private void snapshotPage() {
        // The snapshot name is noteTitle followed by the page number; for noteTitle "Lesson" on
        // page 2 it is recordDir/Lesson2.
        recordBoardView.setSaveSnapshotDir(recordDir.getPath() + "/" + noteTitle + currentPage);
        String path = recordBoardView.saveSnapshot();
        if (path != null) pageSnapshots.put(currentPage, path);
    }

    /**
     * 七牛上传文件
     *
     * @param filePath
     */
    private void uploadFile(String filePath) {
        h uploadManager = new h();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = simpleDateFormat.format(new Date());
        // The key is userId, a 14-digit stamp and the file index. The index keeps keys apart
        // when two files are sent within the same second.
        uploadManager.a(new File(filePath), userId + date + uploadFileIndex, uploadToken, new f() {
            @Override
            public void a(String s, j responseInfo, JSONObject jsonObject) {
                // The status is read from responseInfo.i.
                int statusCode = responseInfo.i;
                try {
                    // Only status 200 moves on. Any other status ends the chain, closes the progress
                    // dialog and shows an error.
                    if (statusCode == 200) {
                        String url = ServerUrls.h5BaseUrl + jsonObject.getString("key");
                        uploadedUrls.add(url);
                        // After each success the URL count is compared with the file count: with
                        // three files, the third URL makes the counts equal and the submit runs
                        // instead of another upload.
                        if (uploadedUrls.size() != localFilePaths.size()) {
                            uploadFileIndex++;
                            uploadFile(localFilePaths.get(uploadFileIndex));
                        } else {
                            submitMicroClass("", url);
                        }
                        Log.d("jsonitem", uploadedUrls.size() + "----" + localFilePaths.size() + "--" + uploadFileIndex);
                    } else {
                        if (progressDialog != null) progressDialog.dismiss();
                        Toast.makeText(RecordBoardActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On malformed JSON, delete is also called on videoDir before the progress
                    // dialog closes and the error toast shows.
                    new File(videoDir).delete();
                    if (progressDialog != null) progressDialog.dismiss();
                    Toast.makeText(RecordBoardActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new i(null, null, false, new g() {
            @Override
            public void a(String s, double v) {
                Log.d("qiniu", s + ": " + v);
            }
        }, null));
    }

    /**
     * 显示橡皮的弹出对话框
     */
    public void showEraserDialog() {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_chose_rubber, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp2 = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        lp2.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp2);
        dialog.show();
        TextView textView = (TextView) contentView.findViewById(R.id.delete);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordBoardView.cleanScreen();
                dialog.dismiss();
            }
        });
        textView = (TextView) contentView.findViewById(R.id.goback);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAllDialog();
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                eraserSize = 0;
                eraserButton.setSelected(false);
            }
        });
    }

    /**
     * 显示删除所有笔记的对话框
     */
    public void showDeleteAllDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View contentView = getLayoutInflater().inflate(R.layout.robot_delete_all, null);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.trues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (String sbName : recordBoardView.getBlockList()) {
                    recordBoardView.toBlock(sbName);
                    recordBoardView.cleanScreen();
                }
                currentPage = 1;
                pageCount = 1;
                blockNumText.setText("1/1");
                dialog.dismiss();
            }
        });
        Window wm = dialog.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();
        wm.setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
    }

    /**
     * 显示图片选择的dialog
     */
    public void showPictureDialog() {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_chose_picture, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp2 = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        lp2.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp2);
        dialog.show();
        TextView textView = (TextView) contentView.findViewById(R.id.pictures);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropOptions options = new CropOptions.Builder().setWithOwnCrop(false).create();
                takePhoto.onPickMultipleWithCrop(1, options);
                photoSource = 1;
                dialog.dismiss();
            }
        });
        textView = (TextView) contentView.findViewById(R.id.crnema);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoSource = 2;
                shoot(null);
                dialog.dismiss();
            }
        });
        textView = (TextView) contentView.findViewById(R.id.cancel);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Does nothing when external storage is not mounted. Otherwise captureFile is named by a
     * 14-digit stamp in the picture folder, and takeSuccess later crops it.
     */
    public void shoot(View view) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // 创建File对象，用于存储拍照后的图片
            File dir = new File(Environment.getExternalStorageDirectory() + "/yjxy/picture/");
            if (!dir.exists()) {
                // mkdirs also creates the yjxy folder if it does not exist yet.
                dir.mkdirs();
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = dateFormat.format(new Date());
            captureFile = new File(dir, date + ".jpg");
            Uri imageUri = Uri.fromFile(captureFile);
            takePhoto.onPickFromCapture(imageUri);
        }
    }

    /**
     * The Handler is made on the calling thread, so the label update runs there, while the
     * TimerTask runs on the Timer's own thread and only counts and posts.
     */
    public void startRecordTimer() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d("jsontime", recordSeconds + "---" + TimeFormatter.formatTime(recordSeconds));
                // Shows the count formatted from milliseconds: after three ticks recordSeconds is
                // 4 and the label shows 4000 ms formatted.
                uploadLengthText.setText(TimeFormatter.formatTime(recordSeconds * 1000));
            }
        };
        recordTimer = new Timer();
        recordTimerTask = new TimerTask() {
            @Override
            public void run() {
                recordSeconds++;
                handler.sendEmptyMessage(1);
            }
        };
        // The first tick comes after 1000 ms and then every 1000 ms. Each tick adds a second, so
        // recordSeconds goes from 1 to 2 and the label shows 2000 ms.
        recordTimer.schedule(recordTimerTask, 1000, 1000);
    }

    /**
     * Cancels the current Timer; a cancelled Timer cannot be scheduled again, so startRecordTimer
     * always makes a new one.
     */
    public void stopRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
        }
    }

    /**
     * Offers five colors with exactly one highlighted; the starting highlight is chosen from
     * penColor after showing. The color button stays selected while the dialog is open and is
     * cleared on dismiss.
     */
    public void showPenColorDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View contentView = getLayoutInflater().inflate(R.layout.robot_color_libg, null);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        final ImageView black = (ImageView) contentView.findViewById(R.id.color_black);
        final ImageView blue = (ImageView) contentView.findViewById(R.id.color_blue);
        final ImageView green = (ImageView) contentView.findViewById(R.id.color_green);
        final ImageView red = (ImageView) contentView.findViewById(R.id.color_red);
        final ImageView yellow = (ImageView) contentView.findViewById(R.id.color_yellow);
        contentView.findViewById(R.id.color_black).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penColor = Color.BLACK;
                black.setSelected(true);
                blue.setSelected(false);
                green.setSelected(false);
                red.setSelected(false);
                yellow.setSelected(false);
            }
        });
        contentView.findViewById(R.id.color_blue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penColor = Color.BLUE;
                black.setSelected(false);
                blue.setSelected(true);
                green.setSelected(false);
                red.setSelected(false);
                yellow.setSelected(false);
            }
        });
        contentView.findViewById(R.id.color_green).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penColor = Color.GREEN;
                black.setSelected(false);
                blue.setSelected(false);
                green.setSelected(true);
                red.setSelected(false);
                yellow.setSelected(false);
            }
        });
        contentView.findViewById(R.id.color_red).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penColor = Color.RED;
                black.setSelected(false);
                blue.setSelected(false);
                green.setSelected(false);
                red.setSelected(true);
                yellow.setSelected(false);
            }
        });
        contentView.findViewById(R.id.color_yellow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penColor = Color.YELLOW;
                black.setSelected(false);
                blue.setSelected(false);
                green.setSelected(false);
                red.setSelected(false);
                yellow.setSelected(true);
            }
        });
        Window wm = dialog.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();
        wm.setGravity(Gravity.BOTTOM);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
        penColorButton.setSelected(true);
        if (penColor == Color.RED) {
            contentView.findViewById(R.id.color_red).setSelected(true);
        }
        if (penColor == Color.BLACK) {
            contentView.findViewById(R.id.color_black).setSelected(true);
        }
        if (penColor == Color.BLUE) {
            contentView.findViewById(R.id.color_blue).setSelected(true);
        }
        if (penColor == Color.GREEN) {
            contentView.findViewById(R.id.color_green).setSelected(true);
        }
        if (penColor == Color.YELLOW) {
            contentView.findViewById(R.id.color_yellow).setSelected(true);
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                penColorButton.setSelected(false);
            }
        });
    }

    /**
     * The buttons map as pensize1 to 1, pensize4 to 3, pensize2 to 6 and pensize3 to 8; the switch
     * after show highlights the button for the current weight. The dialog stays open after a pick.
     */
    public void showPenSizeDialog() {
        Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View contentView = getLayoutInflater().inflate(R.layout.robot_pensize_libg, null);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);

        final ImageView size1 = (ImageView) contentView.findViewById(R.id.pensize1);
        final ImageView size2 = (ImageView) contentView.findViewById(R.id.pensize2);
        final ImageView size3 = (ImageView) contentView.findViewById(R.id.pensize3);
        final ImageView size4 = (ImageView) contentView.findViewById(R.id.pensize4);

        contentView.findViewById(R.id.pensize1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penWeight = 1;
                size1.setSelected(true);
                size2.setSelected(false);
                size3.setSelected(false);
                size4.setSelected(false);
            }
        });
        contentView.findViewById(R.id.pensize4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penWeight = 3;
                size4.setSelected(true);
                size1.setSelected(false);
                size2.setSelected(false);
                size3.setSelected(false);
            }
        });
        contentView.findViewById(R.id.pensize2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penWeight = 6;
                size2.setSelected(true);
                size4.setSelected(false);
                size1.setSelected(false);
                size3.setSelected(false);
            }
        });
        contentView.findViewById(R.id.pensize3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penWeight = 8;
                size3.setSelected(true);
                size1.setSelected(false);
                size4.setSelected(false);
                size2.setSelected(false);
            }
        });
        Window wm = dialog.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();
        wm.setGravity(Gravity.BOTTOM);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
        switch ((int) penWeight) {
            case 1:
                contentView.findViewById(R.id.pensize1).setSelected(true);
                break;
            case 3:
                contentView.findViewById(R.id.pensize4).setSelected(true);
                break;
            case 6:
                contentView.findViewById(R.id.pensize2).setSelected(true);
                break;
            case 8:
                contentView.findViewById(R.id.pensize3).setSelected(true);
                break;
        }
        penButton.setSelected(true);
    }

    /**
     * Uses the same layout as the pen size dialog; pensize1 sets 10, pensize2 30 and pensize3 60,
     * each closing the dialog, and pensize4 has no action here.
     */
    public void showEraserSizeDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View contentView = getLayoutInflater().inflate(R.layout.robot_pensize_libg, null);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);

        contentView.findViewById(R.id.pensize1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eraserSize = 10;
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.pensize2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eraserSize = 30;
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.pensize3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eraserSize = 60;
                dialog.dismiss();
            }
        });
        Window wm = dialog.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();
        wm.setGravity(Gravity.BOTTOM);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
    }

    /**
     * 清屏时显示的dialog
     */
    public void showClearScreenDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View contentView = getLayoutInflater().inflate(R.layout.robot_delete, null);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.trues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordBoardView.cleanScreen();
                dialog.dismiss();
            }
        });
        Window wm = dialog.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();
        wm.setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
    }

    /**
     * Only opens the device picker; the scan itself starts from the permission check inside it.
     */
    public void initBluetooth() {
        showBluetoothDialog();
    }

    /**
     * 一进入录播时就在录播纸插入第一张图片
     */
    public void insertFirstPhoto() {
        if (photoPaths != null && photoPaths.size() > 0) {
            recordBoardView.insertPhoto(RecordBoardActivity.getPathFromUri(this, Uri.parse(photoPaths.get(0))), recordBoardView.getTrailBlock(), false);
        }
    }

    /**
     * 显示蓝牙设备的Dialog
     */
    public void showBluetoothDialog() {
        bluetoothDialog = new Dialog(this, R.style.MyDialogStyle);
        bluetoothDialogView = getLayoutInflater().inflate(R.layout.robot_chose_blueteeth, null);

        bluetoothDialog.setContentView(bluetoothDialogView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        bluetoothDialog.setCanceledOnTouchOutside(false);
        deviceListView = (ListView) bluetoothDialogView.findViewById(R.id.listview);
        noDataLayout = (LinearLayout) bluetoothDialogView.findViewById(R.id.nodata);
        // deviceAdapter is still null when storage access has not been granted, and then the
        // empty-list view shows.
        if (deviceAdapter != null && deviceAdapter.getCount() > 0) {
            noDataLayout.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
        }
        lastPairedPrefs = getSharedPreferences(LAST_PAIRED_DEVICE_PREF_NAME, MODE_PRIVATE);
        pairedPrefs = getSharedPreferences(PAIRED_PREF_NAME, MODE_PRIVATE);
        deviceListView.setAdapter(deviceAdapter);
        checkBluetoothPermission();
        bluetoothDialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothDialog.dismiss();
            }
        });
        bluetoothDialogView.findViewById(R.id.to_true).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm closes the picker only after a device has been tapped.
                if (selectedDevice == null) {
                    Toast.makeText(RecordBoardActivity.this, "请选择一个设备", Toast.LENGTH_SHORT).show();
                } else {
                    bluetoothDialog.dismiss();
                }
            }
        });
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stops scanning, then handles three cases: no device selected yet (select it,
                // then call a(address) if h().e() is null); a different device (call a(address),
                // after a() when e() is not null); the same device again (call a()). Exceptions
                // are only printed.
                stopBluetoothScan();
                String address = deviceAdapter.getDeviceAt(position).c();
                if (selectedDevice == null) {
                    selectedDevice = deviceAdapter.getDeviceAt(position);
                    try {
                        if (h().e() == null) {
                            h().a(address);
                            showProgressDialog("正在连接设备");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!selectedDevice.c().equals(deviceAdapter.getDeviceAt(position).c())) {
                    try {
                        if (h().e() == null) {
                            h().a(address);
                            showProgressDialog("正在连接设备");
                        } else {
                            h().a();
                            h().a(address);
                            showProgressDialog("正在连接设备");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        h().a();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The button is marked selected right away; refreshDeviceState sets its real state
                // once the service reports.
                bluetoothButton.setSelected(true);
            }
        });
        Window wm = bluetoothDialog.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();
        wm.setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        bluetoothDialog.onWindowAttributesChanged(lp);
        bluetoothDialog.show();
        // Dismissal stops the scan; the first dismissal also marks the picker as shown and inserts
        // the picture for page 1.
        bluetoothDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopBluetoothScan();
                if (!hasShownDevicePicker) {
                    hasShownDevicePicker = true;
                    insertFirstPhoto();
                }
            }
        });
    }

    /**
     * 检查蓝牙权限
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void checkBluetoothPermission() {
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "对不起，您的设备不支持蓝牙,即将退出", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The scan starts from onActivityResult (request code 11) once Bluetooth is on.
            startActivityForResult(intent, 11);
            return; // 如果没有开启蓝牙，不继续获取权限
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startBleScan();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
    }

    /**
     * 修改设备名称
     *
     * @param name
     */
    public void showRenameDialog(String name) {
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View contentView = getLayoutInflater().inflate(R.layout.robot_rename_bleeth, null);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.setCanceledOnTouchOutside(false);
        Window wm = dialog.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();
        wm.setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(lp);
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView nameTexz = (TextView) contentView.findViewById(R.id.name);
        nameTexz.setText(name);
        final EditText editText = (EditText) contentView.findViewById(R.id.et_name);
        contentView.findViewById(R.id.trues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = editText.getText().toString();
                if (newName.equals("")) {
                    Toast.makeText(RecordBoardActivity.this, "设备名不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        if (h() != null) {
                            h().b(newName);
                        }
                        Toast.makeText(RecordBoardActivity.this, "修改成功,需要重启设备", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Toast.makeText(RecordBoardActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }
            }
        });
        dialog.show();

    }

    /**
     * 自定义设备列表的适配器
     */
    class DeviceAdapter extends BaseAdapter {
        private ArrayList<DeviceEntity> devices;
        private LayoutInflater inflater;
        HashMap<String, DeviceEntity> devicesByAddress = new HashMap<String, DeviceEntity>();
        HashMap<String, RemoveDeviceTask> pendingRemovals = new HashMap<String, RemoveDeviceTask>();
        Handler handler;

        @Override
        public Object getItem(int position) {
            return getDeviceAt(position);
        }

        public DeviceAdapter(Activity context) {
            super();
            inflater = context.getLayoutInflater();
            devices = new ArrayList<DeviceEntity>();
            handler = new Handler();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        public DeviceEntity getDeviceAt(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Linear search on c(): a device already listed is ignored, otherwise it is appended and
         * the list refreshed.
         */
        public void addDevice(DeviceEntity device) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).c().equals(device.c()))
                    return;
            }
            devices.add(device);
            notifyDataSetChanged();
        }

        public void clearDevices() {
            devices.clear();
        }

        /**
         * On API 21 and above it drops its address from pendingRemovals and removes the entity
         * found under that address from both devicesByAddress and devices; it expects that entity
         * to be present in both.
         */
        class RemoveDeviceTask implements Runnable {
            String address;

            public RemoveDeviceTask(String address) {
                this.address = address;
            }

            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pendingRemovals.remove(address);

                    DeviceEntity device = devicesByAddress.get(address);
                    int deviceIndex = devices.indexOf(device);
                    devices.remove(deviceIndex);
                    devicesByAddress.remove(address);
                    notifyDataSetChanged();

                }
            }
        }

        /**
         * Reuses the row's view holder through the tag. Only the row whose c() matches
         * selectedDevice shows the connected label and the rename button.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DeviceViewHolder viewHolder = null;
            if (convertView != null) {
                viewHolder = (DeviceViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.robot_pen_adapter_item, null);
                viewHolder = new DeviceViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            final DeviceEntity device = devices.get(position);
            viewHolder.nameText.setText(device.b());
            if (selectedDevice == null || !selectedDevice.c().equals(device.c())) {
                viewHolder.connectText.setText("");
                viewHolder.renameButton.setVisibility(View.GONE);
            } else {
                viewHolder.connectText.setText("已连接");
                viewHolder.renameButton.setVisibility(View.VISIBLE);
            }
            // The listener is set again on every call because recycled rows may have shown another
            // device.
            viewHolder.renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRenameDialog(device.b());
                }
            });
            return convertView;
        }

        /**
         * Removes everything posted to the adapter's handler and forgets the pending removals.
         */
        public void clearPendingRemovals() {
            handler.removeCallbacksAndMessages(null);
            pendingRemovals.clear();
        }

        /**
         * 设备列表项的控件
         */
        private class DeviceViewHolder {
            public TextView nameText;
            public TextView connectText;
            public ImageView renameButton;

            public DeviceViewHolder(View view) {
                nameText = (TextView) view.findViewById(R.id.deviceName);
                renameButton = (ImageView) view.findViewById(R.id.devicerename);
                connectText = (TextView) view.findViewById(R.id.connect);
            }
        }
    }

    /**
     * 蓝牙扫描开启
     */
    public void startBleScan() {
        final Object scanCall = scanCallback.getScanCallback();
        if (scanCall != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(this.serviceUuid)).build());
                if (bluetoothAdapter == null) {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, (ScanCallback) scanCall);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bluetoothAdapter.startLeScan(null, (BluetoothAdapter.LeScanCallback) scanCall);
            }
        }
    }

    /***
     * 开始上传文件，调用qiniu
     */
    public void startUpload() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        uploadProgressDialog = new Dialog(RecordBoardActivity.this, R.style.MyDialogStyle);
        View contentView = getLayoutInflater().inflate(R.layout.robot_uploadprogress, null);
        uploadProgressDialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        uploadProgressDialog.setCanceledOnTouchOutside(false);
        uploadProgressText = (TextView) contentView.findViewById(R.id.upload_progess);
        uploadSeekBar = (SeekBar) contentView.findViewById(R.id.upload_seekbar);
        Window wm = uploadProgressDialog.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();
        wm.setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        uploadProgressDialog.onWindowAttributesChanged(lp);
        uploadProgressDialog.show();
        uploadVideo(videoDir + "/" + videoFileName);
    }

    /**
     * 保存微课时在回调中上传文件
     *
     * @param path
     */
    @Override
    public void onFileSaved(String path) {
        videoFileName = path;
        if (uploadStep == 1) {
            uploadStep = 2;
        }
        if (uploadStep == 2) {
            startUpload();
        }
    }

    /**
     * 清屏的对话框
     */
    public void showDeleteConfirmDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        View contentView = getLayoutInflater().inflate(R.layout.robot_delete, null);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.trues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Window wm = dialog.getWindow();
        WindowManager.LayoutParams lp = wm.getAttributes();
        wm.setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
    }

    @Override
    public DeviceType getDeviceType() {
        // deviceType follows the connected pen, from refreshDeviceState.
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

    /**
     * Zero means pen mode; any other value is the eraser size chosen in this activity.
     */
    @Override
    public float getIsRubber() {
        return eraserSize;
    }

    @Override
    public boolean getIsPressure() {
        return false;
    }

    /**
     * Follows the current configuration, not the isHorizontal field set from the layout type.
     */
    @Override
    public boolean getIsHorizontal() {
        return isHorizontalOrientation();
    }

    /**
     * 判断屏幕的方向
     *
     * @return
     */
    public boolean isHorizontalOrientation() {
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return true;
            case Configuration.ORIENTATION_PORTRAIT:
                return false;
            case Configuration.ORIENTATION_SQUARE:
                return false;
            case Configuration.ORIENTATION_UNDEFINED:
                return false;
            default:
                return false;
        }
    }

    /**
     * Reports 0 to the board rather than the userId read from preferences.
     */
    @Override
    public long getCurrUserId() {
        return 0;
    }

    /**
     * The same key whose note onDestroy deletes.
     */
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
    public boolean onEvent(WhiteBoardView.BoardEvent e, Object dataObj) {
        switch (e) {
            case BOARD_AREA_COMPLETE:
                recordBoardView.beginBlock();
                break;
            case ERROR_DEVICE_TYPE:
                refreshDeviceState();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onMessage(String msg, Object data) {
        return false;
    }

    @Override
    public void onPageInfoUpdated(String note) {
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

    public void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public boolean onRecordStateChanged(RecordState recordState, String errorInfo) {
        switch (recordState) {
            case END:
                showProgressDialog("正在生成视频文件");
                Log.d("jsonrecord", "end");
                break;
            case COMPLETE:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.d("jsonrecord", "complete");
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onRecordDateChanged(Date date) {
        return false;
    }

    @Override
    public void onStateChanged(int state, String msg) {
        switch (state) {
            case 0:
                recordBoardView.setIsTouchWrite(true);
                break;
            case 2:
                recordBoardView.setIsTouchWrite(false);
                break;
            case 6:
                refreshDeviceState();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPenServiceError(String msg) {

    }

    @Override
    public void onPenPositionChanged(int block, int x, int y, int pressure, byte tiltSensor) {
        super.onPenPositionChanged(block, x, y, pressure, tiltSensor);
        if (eraserSize == 0) {
            DeviceType deviceType = DeviceType.toDeviceType(block);
            recordBoardView.drawDevicePoint(deviceType, x, y, pressure, tiltSensor);
            recordBoardView.setIsTouchWrite(false);
            changeModeButton.setSelected(false);
            eraserSize = 0;
        }
    }

    @Override
    public void onPageInfo(int type, int page) {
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
    public void takeSuccess(TResult result) {
        if (photoSource == 1) {
            recordBoardView.insertPhoto(RecordBoardActivity.getPathFromUri(this, Uri.parse(result.getImage().getPath())));
            recordBoardView.startPhotoEdit(false);
        }
        if (photoSource == 2) {
            if (isCropping) {
                recordBoardView.insertPhoto(RecordBoardActivity.getPathFromUri(this, Uri.fromFile(cropFile)));
                recordBoardView.startPhotoEdit(false);
                isCropping = false;
            } else {
                File dir = new File(Environment.getExternalStorageDirectory() + "/yjxy/picture/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String date = dateFormat.format(new Date());
                cropFile = new File(dir, date + ".jpg");
                CropOptions options = new CropOptions.Builder().setWithOwnCrop(false).create();
                try {
                    // If onCrop throws, isCropping stays false, so the next result is treated as a
                    // new capture.
                    takePhoto.onCrop(Uri.fromFile(captureFile), Uri.fromFile(cropFile), options);
                    isCropping = true;
                } catch (TException e) {
                    e.printStackTrace();
                }
            }
        }
        pictureCropPanel.setVisibility(View.VISIBLE);
        pictureCropTitleBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a full-screen dialog whose PictureCropView is given the path and this activity.
     */
    public void showPictureCropDialog(String result) {
        View contentView = getLayoutInflater().inflate(R.layout.robot_picturecorp_dialog, null);
        final Dialog dialog = new Dialog(RecordBoardActivity.this, R.style.MyDialogStyle);
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.setCanceledOnTouchOutside(false);
        PictureCropView pictureCropView = (PictureCropView) contentView.findViewById(R.id.picturecorp);
        pictureCropView.setPath(result, this);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
        TextView dialogBodyText = (TextView) contentView.findViewById(R.id.dialog_body);
    }

    @Override
    public void takeFail(TResult result, String msg) {
        isCropping = false;
    }

    @Override
    public void takeCancel() {
        isCropping = false;
    }
}
