/*
 * Builds and sends a class notice: it loads the teacher's classes from /getTeatherClass.html, lets
 * the user pick classes in a drop-down popup, and takes either typed text (emoji are rejected) or
 * a hold-to-record MP3 clip that can be previewed and played back. onCreate starts the class
 * loading and a background lookup of the upload address before the views are wired. Sending goes
 * through sendNotice, which either runs PublishNoticeTask at once for text or first passes the
 * recording to uploadVoice, whose callback sets voiceUrl and then runs PublishNoticeTask. The
 * fields classIds, audioPath, mediaPlayer, handler and tipDialog are shared between these paths,
 * and the handler field is replaced by whichever of recording or playback started last.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.b.j;
import com.b.a.c.f;
import com.b.a.c.h;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.ClassSelectPopup;
import com.gartebex.parent.jtjy_app_parent.MyView.HorizontalListView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.gartebex.parent.jtjy_app_parent.utils.Mp3Recorder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教师班级公告
 */
public class TeacherClassAnnounceActivity extends Activity implements View.OnClickListener {
    /**
     * Filled by LoadClassesTask and passed by reference to ClassSelectPopup when the popup is
     * first built, so both work on the same ClassInfo objects; refreshSelectedClasses reads each
     * item's isSelected flag from this list.
     */
    private List<ClassInfo> classList = new ArrayList<ClassInfo>();
    private TextView backButton;
    private TextView finishButton;
    private HorizontalListView classListView;
    private TextView chooseClassText;
    private LinearLayout chooseClassLayout;
    private ImageView recordButton;
    private ImageView recordAnimView;
    private EditText contentEdit;
    private LinearLayout previewLayout;
    private TextView videoTimeText;
    private SeekBar progressBar;
    private ImageView playButton;
    private ImageView stopButton;
    private ImageView deleteButton;
    private ImageView chooseArrow;
    private ClassSelectPopup classPopup;
    /**
     * Holds the comma-joined ids of the selected classes. It is rebuilt by refreshSelectedClasses
     * and may begin with a comma, which sendNotice strips before sending.
     */
    private String classIds = ""; //选择的班级id
    private String token;
    private Timer progressTimer;
    private TimerTask progressTask;
    private Handler handler;
    private Timer animTimer;
    private TimerTask animTask;
    /**
     * Index into recordFrames for the next animation frame, reset to 0 when a recording starts.
     */
    private int frameIndex;
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    private File audioFile;
    private Mp3Recorder audioRecorder;
    private Dialog tipDialog;
    /**
     * Path of the latest recording. It is read by playback and sendNotice, and set to null by the
     * delete button so that sending then needs text.
     */
    private String audioPath;
    private int selectionPos;
    /**
     * The animation handler only reaches indexes 0 to 4 of this array.
     */
    private int[] recordFrames = {R.drawable.report_video_1, R.drawable.report_video_2,
            R.drawable.report_video_3, R.drawable.report_video_4, R.drawable.report_video_5, R.drawable.report_video_6,
            R.drawable.report_video_7, R.drawable.report_video_8, R.drawable.report_video_9, R.drawable.report_video_10,
            R.drawable.report_video_11, R.drawable.report_video_12, R.drawable.report_video_13, R.drawable.report_video_14,
            R.drawable.report_video_15 };
    /**
     * Trimmed editor text captured by sendNotice on the main thread and read later by
     * PublishNoticeTask's background thread.
     */
    private String text;
    private String prevText = "";
    /**
     * Set just before the watcher restores the old text, so that the nested watcher calls caused
     * by that setText neither take a new snapshot nor check for emoji again.
     */
    private boolean ignoreTextChange = false;
    private String imageUrl;
    /**
     * Set only in the upload callback from the server's returned key. PublishNoticeTask sends it
     * as voiceData.
     */
    private String voiceUrl;
    /**
     * Written from the fetchUploadUrl thread. It stays null until that response arrives with the
     * success status, and uploadVoice passes whatever value it has at that moment.
     */
    private String uploadUrl;

    /**
     * Stops both timers, releases the player and drops pending messages, so that no timer tick or
     * queued message touches views or the player after the activity is gone. Only the handler
     * assigned most recently is cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (animTimer != null)
            animTimer.cancel();
        if (animTask != null)
            animTask = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (progressTimer != null)
            progressTimer.cancel();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token here defaults to "", while both tasks read it again with a default of "null".
        SharedPreferences shared = getSharedPreferences("news", MODE_PRIVATE);
        token = shared.getString("token", "");
        setContentView(R.layout.activity_teacher_classannocunce);
        // Both network calls are started before the views are bound. Their results arrive later on
        // other threads or in onPostExecute, and by then initViews has already run.
        LoadClassesTask task = new LoadClassesTask();
        task.execute();
        fetchUploadUrl();  //获取服务器文件上传地址
        initViews();    //初始化UI
    }

    private void initViews() {
        //背景动画
        recordAnimView = (ImageView)findViewById(R.id.recover_iv);
        //预览
        playButton = (ImageView)findViewById(R.id.report_play);
        stopButton = (ImageView)findViewById(R.id.report_stop);
        deleteButton = (ImageView)findViewById(R.id.report_delect);
        videoTimeText = (TextView)findViewById(R.id.report_video_time);
        progressBar = (SeekBar)findViewById(R.id.report_seekbar);
        contentEdit = (EditText)findViewById(R.id.report_content);
        finishButton = (TextView)findViewById(R.id.finish);
        finishButton.setOnClickListener(this);

        //班级列表
        classListView = (HorizontalListView)findViewById(R.id.class_lv);
        recordButton = (ImageView)findViewById(R.id.recover_image);
        chooseClassLayout = (LinearLayout)findViewById(R.id.chose_class);
        chooseArrow = (ImageView)findViewById(R.id.chose_image);
        previewLayout = (LinearLayout) findViewById(R.id.recover_ll);
        chooseClassText = (TextView)findViewById(R.id.chose_class_tv);
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        backButton = (TextView)findViewById(R.id.go_back);
        backButton.setOnClickListener(this);

        deleteButton.setOnClickListener(this);

        // 拦截表情符号输入，恢复为输入前的内容
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Saves the text before each edit so that it can be put back if the edit inserts
                // an emoji.
                if (!ignoreTextChange) {
                    selectionPos = contentEdit.getSelectionEnd();
                    prevText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!ignoreTextChange) {
                        // The inserted characters are taken from start, where the change begins,
                        // over count characters. If that range falls outside the text,
                        // the exception is caught below and the text stays as typed.
                        if (EmojiFilter.containsEmoji(s.subSequence(start, start + count).toString())) {
                            // The flag must be set before setText, because setText fires this
                            // watcher again and that nested call would otherwise check the
                            // restored text.
                            ignoreTextChange = true;
                            Toast.makeText(TeacherClassAnnounceActivity.this, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                            contentEdit.setText(prevText);
                            contentEdit.getText().toString();
                            // The cursor is put at the end of the restored text.
                            contentEdit.setSelection(prevText.length());
                        }
                    } else {
                        // The nested call triggered by the restoring setText arrives here and
                        // clears the flag, so the next real edit is checked again.
                        ignoreTextChange = false;
                    }
                } catch (Exception e) {
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //点击班级
        chooseClassLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleClassPopup(chooseClassLayout, chooseArrow);
            }
        });

        // 设置触摸监听事件
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing down starts the frame animation and a new recording. Each recording
                // gets a new timestamped file under the audio directory on external storage.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    try{
                    startRecordAnimation();
                    File dir = new File(Environment.getExternalStorageDirectory() + "/yjxy/audio");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // SimpleDateFormat prints the full year for three y letters, so the name is a
                    // year followed by month, day, hour, minute and second.
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyMMddHHmmss");
                    String time = sDateFormat.format(new Date(System.currentTimeMillis()));
                    audioPath = Environment.getExternalStorageDirectory() + "/yjxy/audio/" + time + ".mp3";
                    // The recorder is created for each press with the new path and the number
                    // 8000. Any exception while starting only shows a permission hint.
                    audioRecorder = new Mp3Recorder(audioPath, 8000);
                    audioRecorder.start2();

                    }catch (Exception e){
                        Toast.makeText(getApplicationContext(), "请检查您的录音权限是否开启", Toast.LENGTH_SHORT).show();
                    }
                    // The pressed image is shown even when starting failed.
                    recordButton.setImageResource(R.drawable.report_recover_foucs);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Releasing the button stops the animation timer and the recorder, then loads
                    // the new file into the preview panel, which hides the text editor.
                    animTimer.cancel();
                    audioRecorder.stop();
                    showRecordedPreview(new File(audioPath));
                    recordButton.setImageResource(R.drawable.report_recover_normal);
                    recordAnimView.setVisibility(View.GONE);
                }
                // Returning true consumes ACTION_DOWN, which is what lets this view go on
                // receiving ACTION_UP for the same gesture.
                return true;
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
                sendNotice();
                break;

            // The play control is swapped for stop, and the clip is prepared again from audioPath
            // on each press.
            case R.id.report_play:
                playButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                playRecording(new File(audioPath));
                break;

            case R.id.report_stop:
                playButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                // Stopping leaves the player in its stopped state. The next play press calls reset
                // in playRecording before setting the source again.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                break;

            // Deleting forgets the path, stops progress updates, frees the player and brings the
            // text editor back in place of the preview.
            case R.id.report_delect:
                audioPath = null;
                if (progressTimer != null)
                    progressTimer.cancel();
                mediaPlayer.release();
                mediaPlayer = null;
                previewLayout.setVisibility(View.GONE);
                contentEdit.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows a centred, full-width dialog that a touch outside cannot close. tipDialog keeps the
     * instance so that the upload callback and PublishNoticeTask can dismiss it when sending ends.
     */
    public void showTipDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        tipDialog = new Dialog(this, R.style.MyDialogStyle);
        tipDialog.setContentView(dialogView, new LinearLayout.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT));
        tipDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = tipDialog.getWindow().getAttributes();
        tipDialog.getWindow().setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width and height in lp only take effect once they are applied to the dialog window
        // here.
        tipDialog.onWindowAttributesChanged(lp);
        tipDialog.show();
        TextView body = (TextView)dialogView.findViewById(R.id.dialog_body);
    }

    public void startRecordAnimation() {
        recordAnimView.setVisibility(View.VISIBLE);
        frameIndex = 0;
        // The Handler is created on the main thread inside the touch listener, so frame changes
        // run on the UI thread even though the Timer ticks on its own thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                recordAnimView.setImageResource(recordFrames[frameIndex]);
                // Frames cycle 0,1,2,3,4,0,… so one loop of five frames takes about one second at
                // the 200 ms tick.
                if (frameIndex < 4) {
                    frameIndex++;
                } else {
                    frameIndex = 0;
                }
            }
        };
        animTimer = new Timer();
        animTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        };
        // Ticks start after 1 ms and repeat every 200 ms until ACTION_UP or onDestroy cancels
        // animTimer.
        animTimer.schedule(animTask, 1, 200);
    }

    //发送班级通知
    public void sendNotice() {
        // Sending needs at least one class. After that, non-empty text is sent on its own without
        // any recording. Only when the text is empty is the recording uploaded and sent.
        if (classIds.equals("")) {
            Toast.makeText(this, "请先选择班级", Toast.LENGTH_SHORT).show();
        }else{
            // For example, if only the items at positions 1 and 3 (ids 7 and 9) are selected,
            // classIds is ",7,9", and this step turns it into "7,9".
            if(classIds.substring(0,1).equals(",")){
                classIds = classIds.substring(1);
            }
            text = contentEdit.getText().toString().trim();
            if (!text.equals("")) {
                showTipDialog();
                PublishNoticeTask publishTask = new PublishNoticeTask();
                publishTask.execute();
            } else {
                if ((audioPath != null) && (!audioPath.equals(""))) {
                    showTipDialog();
                    // The notice is published from the upload callback, after voiceUrl is set. The
                    // tip dialog stays open until PublishNoticeTask finishes or the upload fails.
                    uploadVoice(new File(audioPath));
                } else {
                    Toast.makeText(this, "消息内容不能为空！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    //获取文件上传地址
    public void fetchUploadUrl() {
        // Runs the request off the main thread. Only the uploadUrl field carries its result, and a
        // failed or non-success reply leaves that field unchanged.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map requestMap = new HashMap<String, String>();
                String jsonString = HttpUtils.request("/uploadFile.html", requestMap);
                // An empty reply string is skipped without parsing.
                if (!jsonString.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        String status = jsonObject.getString("status");
                        if (status.equals(AppConstants.successCode)) {
                            uploadUrl = jsonObject.getString("info");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    //上传音频文件
    private void uploadVoice(File audioFile) {
        // Passes the file, a generated name and uploadUrl to h.a together with a callback. The
        // last argument is passed as null.
        h uploadManager = new h();
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = sDateFormat.format(new Date());
        // The file name is the user id followed by a yyyyMMddHHmmss timestamp and ".MP3". Two
        // uploads in the same second by the same user get the same name.
        String fileName = getSharedPreferences("news", MODE_PRIVATE).getInt("userId", 0) + time + ".MP3";
        uploadManager.a(audioFile, fileName, uploadUrl, new f() {
            @Override
            public void a(String key, j info, JSONObject response) {
                // The notice is published only when info.i is 200. Otherwise the tip dialog shown
                // by sendNotice is dismissed here.
                if(info.i==200){
                    try {
                        voiceUrl = ServerUrls.h5BaseUrl + response.getString("key");
                        PublishNoticeTask publishTask = new PublishNoticeTask();
                        publishTask.execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        tipDialog.dismiss();
                    }
                } else {
                    tipDialog.dismiss();
                }
            }
        }, null);
    }

    /**
     * Loads the file into a new MediaPlayer only to read its length for the mm:ss label. The
     * editor is cleared and hidden, so a later send has empty text and goes the voice route.
     */
    public void showRecordedPreview(File audioFile) {
        contentEdit.setText("");
        previewLayout.setVisibility(View.VISIBLE);
        contentEdit.setVisibility(View.GONE);
        // Any earlier player is released first, so that only one player holds a file at a time.
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioFile.getAbsolutePath());
            mediaPlayer.prepare();
            // For example, a duration of 75 000 ms gives 75 s, which is shown as "01:15". Minutes
            // are taken mod 60, so hours are dropped and 3 700 s is shown as "01:40".
            int recordTime = mediaPlayer.getDuration() / 1000; //录音时长
            String timeSecond, timeMinute;
            if (recordTime % 60 < 10) {
                timeSecond = "0" + recordTime % 60;
            } else {
                timeSecond = "" + recordTime % 60;
            }
            if (recordTime / 60 == 0) {
                timeMinute = "00";
            } else if (recordTime / 60 % 60 < 10) {
                timeMinute = "0" + recordTime / 60 % 60;
            } else {
                timeMinute = "" + recordTime / 60 % 60;
            }
            videoTimeText.setText(timeMinute + ":" + timeSecond);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //播放录音
    public void playRecording(File audioFile) {
        // An existing player is reset rather than released, which clears its old source so that
        // setDataSource can be called again.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        } else {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.setDataSource(audioFile.getPath());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Replaces the shared handler with one that handles only message 2 and only while a player
        // exists.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                //更新进度条
                if (msg.what == 2 && mediaPlayer != null) {
                    // The progress is max·position/duration rounded up. For example, with max 100,
                    // position 1 500 ms and duration 4 000 ms, 150 000 % 4 000 is 2 000, so the
                    // result is 37 + 1 = 38. It hits max exactly only when the position reaches
                    // the duration.
                    progressBar.setProgress(progressBar.getMax() * mediaPlayer.getCurrentPosition() % mediaPlayer.getDuration() == 0 ? progressBar.getMax() * mediaPlayer.getCurrentPosition()
                            / mediaPlayer.getDuration() : progressBar.getMax() * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration() + 1);
                    // The elapsed time is formatted with the same mm:ss rules as in
                    // showRecordedPreview.
                    int recordTime = mediaPlayer.getCurrentPosition() / 1000; //播放时长
                    String timeSecond, timeMinute;
                    if (recordTime % 60 < 10) {
                        timeSecond = "0" + recordTime % 60;
                    } else {
                        timeSecond = "" + recordTime % 60;
                    }
                    if (recordTime / 60 == 0) {
                        timeMinute = "00";
                    } else if (recordTime / 60 % 60 < 10) {
                        timeMinute = "0" + recordTime / 60 % 60;
                    } else {
                        timeMinute = "" + recordTime / 60 % 60;
                    }
                    videoTimeText.setText(timeMinute + ":" + timeSecond);
                    //播放结束
                    if (progressBar.getProgress() == progressBar.getMax()) {
                        playButton.setVisibility(View.VISIBLE);
                        stopButton.setVisibility(View.GONE);
                    }
                }
            }
        };
        // A timer from an earlier playback is cancelled first, so that only one timer posts
        // updates.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    handler.sendEmptyMessage(2);
                }
            }
        };
        // Posts every 10 ms, but the task sends nothing while the player is not playing, so a
        // stopped or finished clip stops the updates without cancelling the timer.
        progressTimer.schedule(progressTask, 1, 10);

        // Forces the bar to full and restores the play control when the clip ends.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                progressBar.setProgress(progressBar.getMax());
                stopButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });
    }

    //点击选择班级
    public void toggleClassPopup(LinearLayout belowLayout, final ImageView arrowImg) {
        // The popup is built once and keeps classList, so classes that load after the first open
        // only appear if they are already in that list.
        if (classPopup == null) {
            classPopup = new ClassSelectPopup(TeacherClassAnnounceActivity.this, classList);
        }
        // A PopupWindow needs a background drawable for touches outside it to dismiss it. Both
        // settings are applied again on each call.
        classPopup.setBackgroundDrawable(new BitmapDrawable());
        classPopup.setOutsideTouchable(true);
        // Clicking while the popup is open closes it, and clicking while it is closed opens it
        // below the layout with the arrow marked selected.
        if (classPopup.isShowing()) {
            classPopup.dismiss();
            refreshSelectedClasses();
        } else {
            arrowImg.setSelected(true);
            classPopup.showAsDropDown(belowLayout);
        }
        // The dismiss listener is set again on every call. Because refreshSelectedClasses rebuilds
        // its result from scratch, running it both here and in the branch above gives the same
        // outcome.
        classPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrowImg.setSelected(false);
                refreshSelectedClasses();
            }
        });
    }

    //刷新选择内容
    public void refreshSelectedClasses() {
        // Rebuilds classIds and the chip strip from the selection flags. A comma goes before every
        // selected id except the one at position 0: positions 0 and 2 with ids 5 and 8 give "5,8",
        // while positions 1 and 3 give ",7,9".
        classIds = "";
        List<ClassInfo> selectedClasses = new ArrayList<ClassInfo>();
        for (int i = 0; i < classList.size(); i++) {
            if (classList.get(i).isSelected()) {
                selectedClasses.add(classList.get(i));
                if (i != 0) {
                    classIds = classIds + "," + classList.get(i).getClassId();
                } else {
                    classIds = "" + classList.get(i).getClassId();
                }
            }
        }
        // With no class selected, the strip is hidden and the prompt text comes back. Otherwise a
        // new adapter is built over the selected classes only.
        if (selectedClasses.size() > 0) {
            classListView.setVisibility(View.VISIBLE);
            chooseClassText.setVisibility(View.GONE);
            ClassAdapter classAdapter = new ClassAdapter(selectedClasses);
            classListView.setAdapter(classAdapter);
        } else {
            classListView.setVisibility(View.GONE);
            chooseClassText.setVisibility(View.VISIBLE);
        }
    }

    //获取班级列表异步任务
    private class LoadClassesTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // Sends the stored user id (0 if absent) and token, and returns the raw reply for
            // onPostExecute on the main thread.
            SharedPreferences shared = getSharedPreferences("news", MODE_PRIVATE);
            String token = shared.getString("token", "null");
            int userId = shared.getInt("userId", 0);
            Map request = new HashMap();
            request.put("userId", "" + userId);
            request.put("token", token);
            String jsonString = HttpUtils.request("/getTeatherClass.html", request);
            Log.d("jsonclasslist", jsonString);
            return jsonString;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                String status = jsonObject.getString("status");
                // A "0" status shows the server's info message, and "200" appends each entry of
                // the info array to classList. Any other status is ignored, and parse errors are
                // only logged.
                if (status.equals("0")) {
                    Toast.makeText(TeacherClassAnnounceActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    JSONArray array = jsonObject.getJSONArray("info");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject oj = array.getJSONObject(i);
                        ClassInfo classInfo = ClassInfo.fromJson(oj);
                        classList.add(classInfo);
                    }
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(s);
        }
    }

    //发送消息异步任务
    private class PublishNoticeTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // Posts the captured text, a fixed title, imageUrl, voiceUrl and the comma-joined
            // classIds in a single request.
            SharedPreferences shared = getSharedPreferences("news", MODE_PRIVATE);
            String token = shared.getString("token", "null");
            int userId = shared.getInt("userId", 0);
            Map request = new HashMap();
            request.put("userId", "" + userId);
            request.put("token", token);
            request.put("text", text);
            request.put("title", "班级通知");
            request.put("imageData", imageUrl);
            request.put("voiceData", voiceUrl);
            request.put("classId", classIds);
            String jsonString = HttpUtils.request("/addClassNotice.html", request);
            Log.d("jsonpublic", jsonString + text + "--" + voiceUrl + "--" + imageUrl + "-" + classIds);
            return jsonString;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                String status = jsonObject.getString("status");
                // Both "0" and "200" show the server's info message, and only "200" closes the
                // activity.
                if (status.equals("0")) {
                    Toast.makeText(TeacherClassAnnounceActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    Toast.makeText(TeacherClassAnnounceActivity.this, (String)jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                    finish();
                }
                // The tip dialog is dismissed whatever the status, and also when parsing fails,
                // which ends the sending state that showTipDialog started.
                tipDialog.dismiss();
            } catch (Exception e) {
                tipDialog.dismiss();
            }
            super.onPostExecute(s);
        }
    }


    /**
     * Feeds the selected ClassInfo items to the horizontal strip, one view per class showing its
     * display name. The item id is just the position.
     */
    public class ClassAdapter extends BaseAdapter {
        private List<ClassInfo> classes;

        public ClassAdapter(List<ClassInfo> classes) {
            this.classes = classes;
        }

        @Override
        public int getCount() {
            return classes.size();
        }

        @Override
        public Object getItem(int i) {
            return classes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view passed in is not reused.
            view = getLayoutInflater().inflate(R.layout.addhome_class_bg, null);
            TextView classNameText = (TextView)view.findViewById(R.id.class_name);
            classNameText.setText(classes.get(i).getDisplayName());
            return view;
        }
    }
}
