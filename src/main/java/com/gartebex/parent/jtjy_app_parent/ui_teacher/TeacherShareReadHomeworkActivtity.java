/*
 * Shows a teacher one student's reading homework, plays back its voice recording, and lets the
 * teacher collect or uncollect the homework and submit an evaluation. onCreate reads the ids and
 * starts HomeworkDetailTask, whose parsed result reaches bindHomeShow through messageHandler;
 * bindHomeShow fills the views and prepares the recording in the shared MediaPlayer. The first tap
 * on play wraps that same MediaPlayer in a MediaPlayerController, and later taps resume from
 * savedPosition while a Timer refreshes the elapsed time once a second. Each network call runs on
 * its own thread and reports back through a Handler created on the main thread, and onDestroy
 * stops and releases the playback objects.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.MediaPlayerController;
import com.gartebex.parent.jtjy_app_parent.MyTool.TimeFormatter;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.HomeShow;
import com.gartebex.parent.jtjy_app_parent.model.TeacherSHome;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick and a single set of seek-bar callbacks serve several views, each choosing its
 * branch by view id.
 */
public class TeacherShareReadHomeworkActivtity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private Dialog loadingDialog;

    /**
     * Created anew by each call to showTipDialog and stays open while an evaluation request is
     * running.
     */
    private Dialog tipDialog;
    private TextView teacherSpeakView;
    private TextView titleView;
    private ImageView homeworkPlayView, homeworkStopView, collectImageView;
    private TextView speakView;
    private MediaPlayer mediaPlayer;
    private TextView allTimeView, seekBarTimeView, homeTimeView,
            homeTypeView, homeUseTimeView, homeBodyView, speakWordView, speakNoWordView, scoreAView, scoreAPlusView, scoreAMinusView, lastView, nextView, pagerView;
    private TextView noteView, goBackView, finishView;
    private ImageView scoreImage, shareImageView;
    private RelativeLayout scoreLayout;
    private SeekBar homeworkSeekBar;
    private AudioManager audioManager;
    private int volume;
    /**
     * URL of the student's recording, filled in by bindHomeShow; it stays empty until the detail
     * request succeeds.
     */
    private String voiceData = "";
    /**
     * Null until the first play tap; once set, play resumes the existing playback instead of
     * starting a new one.
     */
    private MediaPlayerController player;
    private TimeFormatter formatter;
    private Timer timer;
    /**
     * Millisecond position worked out while the seek bar is dragged and applied only when the drag
     * ends.
     */
    private int seekTarget;
    /**
     * Millisecond position that the next play tap resumes from; pause and the 10-second skips
     * update it, and completion resets it to 0.
     */
    private int savedPosition;
    private HomeShow homeShow;
    private TextView toEvaluateView;
    private TextView studentNameView;
    /**
     * Empty until the detail is bound; submitEvaluate refuses to send while it is empty or the
     * text "null".
     */
    private String score = "";
    private String homeInfoId;
    private int homeId, studentId;
    private String studentName;
    private LinearLayout toEvaluateLayout;
    private String token;
    private int userId;
    private ImageView placeholderImage, emptyImage;
    /**
     * Neither field is assigned in this class, so both stay 0.
     */
    private int pageIndex, pageCount;
    /**
     * Created as a field while the activity is constructed on the main thread, so it delivers to
     * the main Looper, and bindHomeShow may touch views.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == AppConstants.activeFlag) {
                homeShow = (HomeShow) msg.obj;
                bindHomeShow((HomeShow) msg.obj);


            }
        }
    };
    private List<TeacherSHome> teacherHomes = new ArrayList<>();
    /**
     * Holds the comment text returned through onActivityResult.
     */
    private String wordCommentText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_readhomework_evaluate_anot);
        Intent intent = getIntent();
        studentId = intent.getIntExtra("studentId", 0);

        // String.valueOf accepts the extra whatever its type is; if the key is absent, the id
        // becomes the text "null" and is sent that way in requests.
        homeInfoId = String.valueOf(intent.getExtras().get("homeInfoId"));
        studentName = intent.getStringExtra("studentName");

        homeId = intent.getIntExtra("homeId", 0);


        //获取sharepreferences
        SharedPreferences shared = getSharedPreferences(
                "news", Context.MODE_PRIVATE);
        // The same two values are read again from preferences inside each background request
        // rather than taken from these fields.
        userId = shared.getInt("userId", 0);
        token = shared.getString("token", "");


        // The task is started before the views are looked up, but its onPostExecute is queued on
        // the main thread and cannot run until onCreate returns, so initViews has always finished
        // first.
        new HomeworkDetailTask().execute(new Integer[0]);
        initViews();
    }

    private void initViews() {

        toEvaluateView = (TextView) findViewById(R.id.to_evalaute);
        toEvaluateView.setOnClickListener(this);
        speakWordView = (TextView) findViewById(R.id.speak_word);
        speakView = (TextView) findViewById(R.id.speak);
        speakNoWordView = (TextView) findViewById(R.id.speak_noword);
        allTimeView = (TextView) findViewById(R.id.all_time);
        seekBarTimeView = (TextView) findViewById(R.id.seekbar_time);
        homeworkSeekBar = (SeekBar) findViewById(R.id.homework_seekbar);
        homeworkSeekBar.setOnSeekBarChangeListener(this);
        homeBodyView = (TextView) findViewById(R.id.home_body);
        homeTimeView = (TextView) findViewById(R.id.home_time);
        homeUseTimeView = (TextView) findViewById(R.id.home_usetime);
        homeTypeView = (TextView) findViewById(R.id.home_type);
        goBackView = (TextView) findViewById(R.id.go_back);
        goBackView.setOnClickListener(this);
        teacherSpeakView = (TextView) findViewById(R.id.teacher_speak);
        homeworkPlayView = (ImageView) findViewById(R.id.homework_play);
        speakView = (TextView) findViewById(R.id.speak);
        studentNameView = (TextView) findViewById(R.id.student_name);
        collectImageView = (ImageView) findViewById(R.id.collect_image);
        collectImageView.setOnClickListener(this);
        homeworkPlayView.setOnClickListener(this);
        homeworkStopView = (ImageView) findViewById(R.id.homework_stop_iv);
        homeworkStopView.setOnClickListener(this);
        findViewById(R.id.homework_fast).setOnClickListener(this);
        findViewById(R.id.homework_slow).setOnClickListener(this);
        finishView = (TextView) findViewById(R.id.finish);
        finishView.setOnClickListener(this);
        pagerView = (TextView) findViewById(R.id.pager_id);
        // With both counts still 0 this reads page 1 of 0; the view is hidden a few lines below in
        // any case.
        pagerView.setText("当前第" + (pageIndex + 1) + "页，" + "共" + pageCount + "页");
        scoreLayout = (RelativeLayout) findViewById(R.id.home_score);
        scoreAView = (TextView) findViewById(R.id.home_score_a);
        scoreAPlusView = (TextView) findViewById(R.id.home_score_ajia);
        scoreAMinusView = (TextView) findViewById(R.id.home_score_ajian);
        speakWordView = (TextView) findViewById(R.id.speak_word);
        speakView = (TextView) findViewById(R.id.speak);
        speakNoWordView = (TextView) findViewById(R.id.speak_noword);
        shareImageView = (ImageView) findViewById(R.id.share);
        toEvaluateLayout = (LinearLayout) findViewById(R.id.to_evaluate_ll);
        lastView = (TextView) findViewById(R.id.last);
        nextView = (TextView) findViewById(R.id.next);

        // Paging, evaluation, finish and share controls start hidden; only the success branch of
        // submitEvaluate makes finishView visible again.
        lastView.setVisibility(View.GONE);
        nextView.setVisibility(View.GONE);
        pagerView.setVisibility(View.GONE);
        toEvaluateLayout.setVisibility(View.GONE);
        finishView.setVisibility(View.GONE);
        shareImageView.setVisibility(View.GONE);
    }

    private void bindHomeShow(final HomeShow show) {
        String time = show.getCreateTime();
        // Keeps at most the first 10 characters of the creation time, so a 19-character timestamp
        // is cut to 10 and a shorter one is shown whole.
        homeTimeView.setText(time.length() > 10 ? time.substring(0, 10) : time);
        homeTypeView.setText(show.getName());
        // A null or empty finish time is shown as 0, giving a text such as 用时：0分钟.
        homeUseTimeView.setText("用时：" + (show.getFinishTime() == null || show.getFinishTime().equals("") ? "0" : show.getFinishTime()) + "分钟");
        speakView.setText(show.getEvaluate());
        homeBodyView.setText(show.getBody());
        teacherSpeakView.setText(show.getTeaComment());
        studentNameView.setText(studentName);
        // Looked up on every bind; the image is only used inside this method.
        scoreImage = (ImageView) findViewById(R.id.score_image);
        voiceData = show.getVoiceData();
        loadVoice(show.getVoiceData(), allTimeView);
        // The collect and share icons show their state through the selected flag, which the
        // drawables are expected to style.
        if (show.getIsConllect() == AppConstants.moduleOne) {
            collectImageView.setSelected(true);
        } else {
            collectImageView.setSelected(false);
        }
        if (show.getIsShare() == AppConstants.enumOneAlt) {
            shareImageView.setSelected(true);
        } else {
            shareImageView.setSelected(false);
        }

        score = show.getScore();

        // The grades A, A+ and A- each show a fixed image and hide the score picker; any other
        // value, including an empty one, shows the picker instead.
        if (show.getScore().equals("A")) {
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_a);
        } else if (show.getScore().equals("A+")) {
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_ajia);
        } else if (show.getScore().equals("A-")) {
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_ajian);
        } else {
            scoreImage.setVisibility(View.GONE);
            scoreLayout.setVisibility(View.VISIBLE);
        }
        // Replaces the listener that initViews set on this view. Because show is captured, each
        // tap reads its current collect flag, which collectHomework and cancelCollect update on
        // success.
        collectImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (show.getIsConllect() == AppConstants.moduleOne) {
                    cancelCollect(show);
                } else {
                    collectHomework(show);

                }
            }
        });
        // The teacher comment fills the worded view, and the no-comment view is hidden.
        speakNoWordView.setVisibility(View.GONE);
        speakWordView.setVisibility(View.VISIBLE);
        speakWordView.setText(show.getTeaComment());
    }

    public void loadVoice(final String url, final TextView textView) {
        // reset returns the existing player to its idle state so a new data source can be set.
        // Rebinding after a successful submit therefore reuses the same instance that the
        // controller already wraps.
        if (mediaPlayer != null) {
            mediaPlayer.reset();

        } else {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.setDataSource(url);
            // prepareAsync() returns at once; the duration is read once the player is prepared.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Milliseconds become whole seconds, then mm:ss with zero padding; for
                    // example, 125000 ms is 125 s, giving second "05" and minute "02", so the text
                    // is 02:05. Minutes are taken modulo 60.
                    int duration = mp.getDuration() / 1000;
                    String second = duration % 60 < 10 ? "0" + duration % 60 : "" + duration % 60;
                    String minite = duration / 60 == 0 ? "00" : duration / 60 % 60 < 10 ? "0" + duration / 60 % 60 : "" + duration / 60 % 60;
                    textView.setText(minite + ":"
                            + second);
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Registered outside the try, so it is attached even when setting the data source throws.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {


            @Override
            public void onCompletion(MediaPlayer mp) {
                homeworkStopView.setVisibility(View.GONE);
                homeworkPlayView.setVisibility(View.VISIBLE);
                savedPosition = 0;
            }
        });


    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.homework_seekbar:
                if (player != null) {
                    // Maps the bar position onto the track length; for example, a 120000 ms track
                    // with progress 50 of max 100 gives 60000 ms. Nothing is computed before the
                    // controller exists.
                    seekTarget = ((player.mediaPlayer.getDuration() * progress / seekBar.getMax()));
                }
                // Reaching the end of the bar swaps the pause button back to play.
                if (seekBar.getProgress() == seekBar.getMax()) {
                    homeworkPlayView.setVisibility(View.VISIBLE);
                    homeworkStopView.setVisibility(View.GONE);
                }
                Log.d("seekbar", seekBar.getProgress() + "---" + seekBar.getMax());
                break;
            case R.id.vol_seekbar:
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, progress, 0);
                break;
        }

    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("tracking", "tracking");
        switch (seekBar.getId()) {
            case R.id.homework_seekbar:

                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.homework_seekbar:
                if (player != null) {
                    // Seeking only on release matters because onProgressChanged also fires for
                    // programmatic progress updates, and seeking there would make playback jump.
                    player.mediaPlayer.seekTo(seekTarget);
                }
                break;
        }
    }

    public void fastForward() {
        if (player != null && player.mediaPlayer.isPlaying()) {
            savedPosition = player.mediaPlayer.getCurrentPosition();

            // Skips 10 s ahead but not past the end; at 55000 ms of a 60000 ms track it seeks to
            // 60000. It does nothing while paused.
            player.mediaPlayer.seekTo(savedPosition + 1000 * 10 > player.mediaPlayer.getDuration() ? player.mediaPlayer.getDuration() : savedPosition + 1000 * 10);
        }
    }

    public void rewind() {
        if (player != null && player.mediaPlayer.isPlaying()) {
            savedPosition = player.mediaPlayer.getCurrentPosition();

            // Skips back 10 s from the current position, so 30000 ms becomes 20000 ms; like
            // fastForward, it acts only while playing.
            player.mediaPlayer.seekTo(savedPosition - 1000 * 10);
        }
    }

    public void startPlayback(final String url) {
        formatter = new TimeFormatter();
        // Created on the main thread, so the timer thread's messages update the time label on the
        // main thread, where views must be changed.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        seekBarTimeView.setText(formatter.formatTime(player.mediaPlayer.getCurrentPosition()));
                        break;
                }
            }
        };
        // A single Timer is kept for the activity and cancelled in onDestroy.
        if (timer == null) timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Posts only while audio is actually playing, so the one task scheduled on the
                // first play keeps running through pauses and needs no rescheduling on resume.
                if (player != null && player.mediaPlayer.isPlaying()) {
                    handler.sendEmptyMessage(1);
                }
            }
        };

        homeworkStopView.setVisibility(View.VISIBLE);
        homeworkPlayView.setVisibility(View.GONE);
        // An existing controller means playback already started, so this resumes from the saved
        // position; otherwise the first play builds the controller.
        if (player != null) {
            player.mediaPlayer.seekTo(savedPosition);
            player.mediaPlayer.start();

        } else {
            // The controller is given the same MediaPlayer that loadVoice prepared.
            player = new MediaPlayerController(homeworkSeekBar, this, mediaPlayer);
            // play(url) runs off the main thread, and a failure is reported as a toast posted back
            // to the UI thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        player.play(url);
                    } catch (Exception e) {
                        // Toast 只能在主线程显示
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TeacherShareReadHomeworkActivtity.this, "网络异常！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
            thread.start();
            // One immediate label update, then a refresh every 1000 ms starting after 1 ms.
            handler.sendEmptyMessage(1);
            timer.schedule(timerTask, 1, 1000);


        }


    }


    public void pausePlayback() {
        if (player != null) {
            if (player.mediaPlayer.isPlaying()) {
                homeworkPlayView.setVisibility(View.VISIBLE);
                homeworkStopView.setVisibility(View.GONE);
                // The position is stored before pausing so the next play tap can seek back to it.
                savedPosition = player.mediaPlayer.getCurrentPosition();
                player.pause();


            }

        }
    }

    @Override
    public void onClick(View v) {
        // Ids registered in initViews but not listed here fall through and do nothing.
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.homework_slow:
                rewind();
                break;
            case R.id.homework_play:
                startPlayback(voiceData);
                break;
            case R.id.homework_stop_iv:
                pausePlayback();
                break;
            case R.id.homework_fast:
                fastForward();
                break;
        }
    }

    /**
     * Shows a centred, full-width dialog that stays up while an evaluation is submitted; a touch
     * outside it closes it.
     */
    public void showTipDialog() {

        final View view = getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        tipDialog = new Dialog(this, R.style.MyDialogStyle);
        tipDialog.setContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tipDialog.setCanceledOnTouchOutside(true);
        //获得dialog的window窗口
        Window window = tipDialog.getWindow();
        //设置dialog在屏幕居中
        window.setGravity(Gravity.CENTER);
        //获得window窗口的属性
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        //设置窗口宽度为充满全屏
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        //设置窗口高度为包裹内容
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //将属性设置给窗口
        tipDialog.onWindowAttributesChanged(lp);
        tipDialog.show();//显示对话框
        TextView dialogTextView = (TextView) view.findViewById(R.id.dialog_body);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 carries the comment text in the data extra, which replaces the shown
        // comment and is also kept in wordCommentText.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            speakNoWordView.setVisibility(View.GONE);
            speakWordView.setVisibility(View.VISIBLE);
            speakWordView.setText(data.getStringExtra("data"));
            wordCommentText = speakWordView.getText().toString();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller wraps the same MediaPlayer, so it is stopped first and the timer
        // cancelled before that player is released and cleared.
        if (player != null) {
            player.stop();
            player = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    public void submitEvaluate(final String homeworkId, final int studentId, final String teaComment) {
        // Checks the score that bindHomeShow stored; an empty score, or the literal text null,
        // only shows a toast, and nothing is sent.
        if (score.equals("") || score.equals("null")) {
            Toast.makeText(TeacherShareReadHomeworkActivtity.this, "作业评分不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("score", score);
            showTipDialog();

            // Must be built on the main thread, since it binds to the calling thread's Looper and
            // changes views. It reacts to what 0 by showing the server text and to what 1 by
            // showing finish and reloading the detail.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 0) {
                        Toast.makeText(TeacherShareReadHomeworkActivtity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    } else if (msg.what == 1) {
                        finishView.setVisibility(View.VISIBLE);
                        new HomeworkDetailTask().execute(new Integer[0]);
                    }
                }
            };
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Token and user id are re-read from preferences here instead of using the
                    // fields.
                    SharedPreferences shared = getSharedPreferences(
                            "news", Context.MODE_PRIVATE);//获取sharepreferecne
                    String token2 = shared.getString("token", "");//获取token
                    int userId = shared.getInt("userId", 0);

                    Map<String, String> map = new HashMap<>();

                    // The record id comes from the field, while studentId is the parameter, which
                    // hides the field of the same name.
                    map.put("homeworkInfoId", "" + homeInfoId);
                    map.put("teaComment", teaComment);
                    map.put("studentId", "" + studentId);
                    map.put("score", score);
                    map.put("homeworkId", homeworkId);
                    map.put("userId", "" + userId);
                    map.put("token", token2);

                    // Status "200" sends AppConstants.activeFlag, and any other status sends
                    // inactiveFlag; both carry the server's info text.
                    String json = HttpUtils.request("/teacher/addTeaComment.html", map);
                    Log.d("json,evaluate", json + "--" + homeworkId + "--" + teaComment + "--" + homeInfoId + "0-0" + userId + "--" + TeacherShareReadHomeworkActivtity.this.studentId);
                    try {
                        // An empty reply sends no message, and the dialog is still dismissed.
                        if (!json.equals("")) {
                            JSONObject jsonObject1 = new JSONObject(json);
                            if (((String) jsonObject1.get("status")).equals("200")) {
                                Message msg = new Message();

                                msg.what = AppConstants.activeFlag;
                                msg.obj = jsonObject1.getString("info");
                                handler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = AppConstants.inactiveFlag;
                                msg.obj = jsonObject1.getString("info");
                                handler.sendMessage(msg);
                            }
                        }
                        // Dismissed on both the success and the parse-failure path, so the dialog
                        // does not stay open after a reply.
                        tipDialog.dismiss();

                    } catch (JSONException e) {
                        tipDialog.dismiss();
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
    }


    //收藏作业
    public void collectHomework(final HomeShow show) {

        // Built on the main thread by the click listener; success marks show as collected, so the
        // next tap goes to cancelCollect.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == AppConstants.inactiveFlag) {
                    Toast.makeText(TeacherShareReadHomeworkActivtity.this, "收藏失败", Toast.LENGTH_SHORT).show();
                } else if (msg.what == AppConstants.activeFlag) {
                    show.setIsConllect(AppConstants.moduleOne);
                    collectImageView.setSelected(true);
                }
            }
        };

        // The request runs on this thread; an empty reply or a JSON error only logs and leaves the
        // icon unchanged.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                SharedPreferences shared = getSharedPreferences(
                        "news", Context.MODE_PRIVATE);//获取sharepreferecne
                int userId = shared.getInt("userId", 0);//获取userId
                String token = shared.getString("token", "");//获取token

                //通过解析返回的json，得到data数据
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("userId", userId + "");
                // The collected item is keyed by the homework record id and titled with the
                // homework body.
                params.put("noticeId", homeInfoId + "");
                params.put("title", show.getBody());
                params.put("noticeType", AppConstants.levelTwo + "");
                params.put("type", AppConstants.visibleFlag + "");
                String json = HttpUtils.request("/user/addConllection.html", params);
                Log.d("json,readhome", json + homeInfoId + "--" + show.getId());

                if (!json.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // Success is judged by comparing status with AppConstants.successCode.
                        if (((String) jsonObject.get("status")).equals(AppConstants.successCode)) {
                            Message msg = new Message();
                            msg.what = AppConstants.activeFlag;

                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = AppConstants.inactiveFlag;
                            msg.obj = jsonObject.getString("info");
                            handler.sendMessage(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Mirrors collectHomework against the cancel endpoint; on success the flag returns to
     * moduleZero and the icon is deselected.
     */
    public void cancelCollect(final HomeShow show) {

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == AppConstants.inactiveFlag) {
                    Toast.makeText(TeacherShareReadHomeworkActivtity.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
                } else if (msg.what == AppConstants.activeFlag) {

                    show.setIsConllect(AppConstants.moduleZero);

                    collectImageView.setSelected(false);

                }
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                SharedPreferences shared = getSharedPreferences(
                        "news", Context.MODE_PRIVATE);//获取sharepreferecne
                int userId = shared.getInt("userId", 0);//获取userId
                String token = shared.getString("token", "");//获取token

                //通过解析返回的json，得到data数据
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("userId", userId + "");
                params.put("noticeId", homeInfoId + "");
                // Only token, user, record id and type are sent; no title or notice type is needed
                // to remove the entry.
                params.put("type", "" + 1);
                String json = HttpUtils.request("/user/canelConllection.html", params);
                Log.d("json,readhome", json);
                if (!json.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (((String) jsonObject.get("status")).equals(AppConstants.successCode)) {
                            Message msg = new Message();
                            msg.what = AppConstants.activeFlag;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = AppConstants.inactiveFlag;
                            msg.obj = jsonObject.getString("info");
                            handler.sendMessage(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }


    /**
     * Raw AsyncTask: onCreate and submitEvaluate pass an Integer[], which becomes the varargs
     * array itself, so the cast in doInBackground succeeds; the values are not used.
     */
    public class HomeworkDetailTask extends AsyncTask {
        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread with the body returned by fetchDetail.
            parseDetail((String) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return fetchDetail((Integer[]) params);
        }

        /**
         * Runs on the AsyncTask worker thread and returns the raw response body for parseDetail.
         */
        protected String fetchDetail(Integer... params) {

            SharedPreferences shared = getSharedPreferences(
                    "news", Context.MODE_PRIVATE);
            String token = shared.getString("token", "");
            int userId = shared.getInt("userId", 0);
            Map<String, String> params1 = new HashMap<>();
            params1.put("userId", userId + "");
            params1.put("token", token);
            // The detail is looked up by homework id and student id; homeInfoId appears only in
            // the log.
            params1.put("homeworkId", homeId + "");
            params1.put("studentId", studentId + "");
            String json = HttpUtils.request("/teacher/getHomeworkDetailForTea.html", params1);
            Log.d("jsonfinishhome", json + "====" + homeInfoId + "==" + studentId + "--" + homeId);
            return json;
        }

        protected void parseDetail(String value) {
            try {
                // Any exception, such as a body that is not JSON, is swallowed and leaves the
                // screen as it was.
                JSONObject jsonObject = new JSONObject(value);
                String status = jsonObject.getString("status");
                // Status "0" shows the server message; "200" converts info into a HomeShow; any
                // other status is ignored.
                if (status.equals("0")) {
                    Toast.makeText(TeacherShareReadHomeworkActivtity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {

                    HomeShow show = HomeShow.ToProject(jsonObject.getJSONObject("info"));
                    Message msg = new Message();
                    msg.what = AppConstants.activeFlag;
                    msg.obj = show;
                    // Although this already runs on the main thread, binding goes through
                    // messageHandler, so it happens on a later pass of the message loop.
                    messageHandler.sendMessage(msg);

                }
            } catch (Exception e) {
            }
            // Calls the default AsyncTask onPostExecute, which has no effect.
            super.onPostExecute(value);
        }

    }

}
