/*
 * Shows one student's submitted homework to a teacher, lets the teacher grade it, comment on it
 * and submit the evaluation, and also handles collecting, sharing, audio playback and paging
 * between students. On creation, LoadDetailTask fetches the detail in the background and posts the
 * parsed HomeShow through showHandler to showHomeInfo. showHomeInfo fills the views, prepares the
 * audio to read its length, and attaches the score, collect and share listeners. The comment comes
 * back from TeacherHomeEvalateActivity through onActivityResult into teaComment. submitEvaluate
 * sends teaComment together with the shared score field, and a success reloads the detail.
 * Playback state (player, position, seekTarget, timer) is shared by the play, pause, seek and skip
 * methods, and onDestroy releases it.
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.MediaPlayerController;
import com.gartebex.parent.jtjy_app_parent.MyTool.TimeFormatter;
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
 * Acts as the click listener for every view registered in initViews and as the seek listener for
 * the progress bar. The launching intent must carry a "data" list, a "current" index into it and a
 * "homeid" value.
 */
public class TeacherReadHomeworkEvaluateActivtity extends Activity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener {

    private TextView backText,toEvaluateText,speakNoWordText,finishText;//返回
    public TextView homeTypeText,homeTimeText,homeUseTimeText,studentNameText;//依次是 作业名，时间，用时 学生名
    private TextView speakWordText;//点评内容
    public TextView allTimeText,homeBodyText,pagerText,seekTimeText,lastText,nextText;//作业总时间
    public ImageView collectImage,shareImage,playImage,stopImage,forwardImage,pauseImage,homeTypeImage;//收藏 分享 播放 停止 快进 快退
    private Dialog popupDialog;
    public TextView speakText,teacherSpeakText;
    private SeekBar progressSeekBar;
    private AudioManager audioManager;
    /**
     * Set by showHomeInfo from the detail's voice data and handed to playHomework on every play
     * tap.
     */
    private String voiceUrl = "";
    /**
     * Taken from the list entry at currentIndex, and sent as homeworkInfoId or noticeId in the
     * submit and collection requests.
     */
    private String homeworkInfoId;
    public ImageView scoreImage;
    /**
     * currentIndex picks the entry of homeList shown on this screen, and pageCount is the list
     * size used for the page label and paging.
     */
    public int currentIndex , pageCount;
    public ArrayList<TeacherSHome> homeList;

    /**
     * Null until the first play tap builds it. Each playback method checks it so that it does
     * nothing before playback has started or after onDestroy.
     */
    private MediaPlayerController player;
    /**
     * Created or reset by playVoice to read the audio length. The same instance is then passed to
     * the MediaPlayerController constructor.
     */
    private MediaPlayer mediaPlayer;
    /**
     * position is the resume point in milliseconds. It is saved by pause and by the skip methods,
     * and set to 0 on completion. seekTarget holds the millisecond target computed while the bar
     * is dragged, and it is applied only when the drag ends.
     */
    private int position,seekTarget;
    private TimeFormatter timeFormatter;
    /**
     * Created once and reused. It only receives its progress task in the first-play branch of
     * playHomework.
     */
    private Timer timer;
    private String token;
    private HomeShow homeShow;
    /**
     * Read from the "news" preferences in onCreate. userType decides in showHomeInfo whether the
     * evaluation controls are hidden.
     */
    private int homeworkId,studentId,userType,userId;
    private String studentName;
    public RelativeLayout scoreLayout;
    public TextView scoreAText;//分数
    public TextView scoreAPlusText;
    public TextView scoreAMinusText;
    public List<TeacherSHome> homeworkList = new ArrayList<TeacherSHome>();
    /**
     * Built in a field initializer, so it is bound to the main thread. It keeps the latest
     * HomeShow in homeShow and renders it.
     */
    private Handler showHandler  = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == AppConstants.activeFlag) {
                homeShow = (HomeShow)msg.obj;
                showHomeInfo((HomeShow)msg.obj);
            }
        }
    };
    /**
     * Empty until the evaluation screen returns a result. submitEvaluate sends whatever it holds
     * at that moment.
     */
    private String teaComment="";

   private TextView extraText;
    private LinearLayout toEvaluateLayout;

    /**
     * Reads the student list and index from the intent, takes the student id, homework info id and
     * name from the selected entry, loads the login values, and starts the detail request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_readhomework_evaluate);
        homeList = getIntent().getParcelableArrayListExtra("data");
        currentIndex = getIntent().getIntExtra("current",0);
        // homeList must be present and currentIndex must lie inside it, otherwise these lookups
        // throw before the screen is built.
        studentId = homeList.get(currentIndex).getStudentId();
        homeworkInfoId = homeList.get(currentIndex).getHomeworkInfoId();
        studentName = homeList.get(currentIndex).getStudentName();
        // Defaults to 0 when the extra is absent. LoadDetailTask and the share request send this
        // id as homeworkId.
        homeworkId = getIntent().getIntExtra("homeid", 0);
        pageCount = homeList.size();
        SharedPreferences sp = this.getSharedPreferences("news", this.MODE_PRIVATE);
        userType = sp.getInt("userType", 0);
        userId = sp.getInt("userId", 0);
        token = sp.getString("token", "");
        // Starting the task before initViews still works, because onPostExecute and the handler
        // message run on the main thread only after onCreate has returned and the views have been
        // bound.
        new LoadDetailTask().execute();
        initViews();
    }

    /**
     * The grade sent on submit. It is copied from the server in showHomeInfo and overwritten or
     * cleared by the three score buttons. An empty value or the text "null" makes submitEvaluate
     * refuse.
     */
    private String score="";

    /**
     * Binds the layout views and registers this activity as the click listener for back, evaluate,
     * play, pause, skip, finish, paging and collect. It must run before any detail result is
     * rendered.
     */
    private void initViews() {
        toEvaluateText = (TextView) findViewById(R.id.to_evalaute);
        toEvaluateText.setOnClickListener(this);
        speakWordText = (TextView) findViewById(R.id.speak_word);
        speakText = (TextView) findViewById(R.id.speak);
        speakNoWordText = (TextView) findViewById(R.id.speak_noword);
        allTimeText = (TextView) findViewById(R.id.all_time);
        seekTimeText = (TextView) findViewById(R.id.seekbar_time);
        progressSeekBar = (SeekBar) findViewById(R.id.homework_seekbar);
        progressSeekBar.setOnSeekBarChangeListener(this);
        homeBodyText = (TextView) findViewById(R.id.home_body);
        homeTimeText = (TextView) findViewById(R.id.home_time);
        homeUseTimeText = (TextView) findViewById(R.id.home_usetime);
        homeTypeText = (TextView) findViewById(R.id.home_type);
        backText = (TextView) findViewById(R.id.go_back);
        backText.setOnClickListener(this);
        teacherSpeakText = (TextView) findViewById(R.id.teacher_speak);
        playImage = (ImageView) findViewById(R.id.homework_play);
        speakText = (TextView) findViewById(R.id.speak);

        studentNameText = (TextView) findViewById(R.id.student_name);

        collectImage = (ImageView) findViewById(R.id.collect_image);
        collectImage.setOnClickListener(this);
        playImage.setOnClickListener(this);
        homeTypeImage = (ImageView) findViewById(R.id.hometype_iamge);
        stopImage = (ImageView) findViewById(R.id.homework_stop_iv);
        stopImage.setOnClickListener(this);
        findViewById(R.id.homework_fast).setOnClickListener(this);
        findViewById(R.id.homework_slow).setOnClickListener(this);
        finishText = (TextView) findViewById(R.id.finish);
        finishText.setOnClickListener(this);
        pagerText = (TextView) findViewById(R.id.pager_id);
        // The page label is one-based. For example, index 0 in a list of 5 shows "当前第1页，共5页".
        pagerText.setText("当前第" + (currentIndex + 1) + "页，共" + pageCount + "页");

        //entry ScoreButton
        scoreLayout = (RelativeLayout) findViewById(R.id.home_score);
        scoreAText = (TextView) findViewById(R.id.home_score_a);
        scoreAPlusText = (TextView) findViewById(R.id.home_score_ajia);
        scoreAMinusText = (TextView) findViewById(R.id.home_score_ajian);
        speakWordText = (TextView) findViewById(R.id.speak_word);
        speakText = (TextView) findViewById(R.id.speak);
        speakNoWordText = (TextView) findViewById(R.id.speak_noword);
        shareImage = (ImageView) findViewById(R.id.share);
        toEvaluateLayout = (LinearLayout) findViewById(R.id.to_evaluate_ll);
        toEvaluateLayout.setOnClickListener(this);
        lastText = (TextView) findViewById(R.id.last);
        nextText = (TextView) findViewById(R.id.next);
        lastText.setOnClickListener(this);
        nextText.setOnClickListener(this);
    }

    /**
     * 显示作业信息
     * @param homeworkInfo
     */
    private void showHomeInfo(final HomeShow homeworkInfo) {//显示完整信息
        // Fills the screen from a loaded detail. It runs again after every successful submit, so
        // each listener set here is replaced with one bound to the newest HomeShow.
        String s = homeworkInfo.getCreateTime();
        // Keeps only the first ten characters of the creation time. Shorter strings are shown
        // whole.
        homeTimeText.setText(s.length() > 10 ? s.substring(0, 10) : s);

        homeTypeText.setText(homeworkInfo.getName());
        // An empty finish time is shown as 0, so the label reads "用时：0分钟". Any other value is
        // shown as is, followed by 分钟.
        homeUseTimeText.setText("用时：" + (homeworkInfo.getFinishTime().equals("") ? 0 : (homeworkInfo.getFinishTime() == null ? "0" : homeworkInfo.getFinishTime())) + "分钟");

        speakText.setText(homeworkInfo.getEvaluate());
        homeBodyText.setText(homeworkInfo.getBody());
        teacherSpeakText.setText(homeworkInfo.getTeaComment());
        studentNameText.setText(studentName);

        // The score image is looked up here rather than in initViews. It is only touched after a
        // detail has arrived.
        scoreImage = (ImageView) findViewById(R.id.score_image);
        voiceUrl = homeworkInfo.getVoiceData();
        // Each render reloads the audio into mediaPlayer (reset if it already exists) so that the
        // total length label matches the current detail.
        playVoice(homeworkInfo.getVoiceData(), allTimeText);

        // The collect icon is selected only when the collection flag equals
        // AppConstants.moduleOne. The same flag later decides whether a tap collects or cancels.
        if (homeworkInfo.getIsConllect() == AppConstants.moduleOne) {
            collectImage.setSelected(true);
        } else {
            collectImage.setSelected(false);
        }
        // The share icon is marked selected only when the share flag equals
        // AppConstants.enumOneAlt.
        if (homeworkInfo.getIsShare() == AppConstants.enumOneAlt) {
            shareImage.setSelected(true);
        } else {
            shareImage.setSelected(false);
        }
        // Copying the server grade into score lets a submit without touching the buttons resend
        // the existing grade.
        score = homeworkInfo.getScore();
        // Only the exact grades "A", "A+" and "A-" show a fixed grade image and hide the selector.
        // Any other value, such as an empty grade, hides the image and shows the selector and the
        // finish button.
        if (homeworkInfo.getScore().equals("A")) {
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_a);
        } else if (homeworkInfo.getScore().equals("A+")) {
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_ajia);
        } else if (homeworkInfo.getScore().equals("A-")) {
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_ajian);
        } else {
            scoreImage.setVisibility(View.GONE);
            finishText.setVisibility(View.VISIBLE);
            scoreLayout.setVisibility(View.VISIBLE);
        }
        // All three score buttons follow one pattern. The other two are drawn unselected, and this
        // one toggles. Selecting it sets score to its own label text; tapping it again while
        // selected clears score to "" and restores the normal look.
        scoreAMinusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scoreAText.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                scoreAText.setTextColor(getResources().getColor(R.color.bluck_bg));
                scoreAPlusText.setTextColor(getResources().getColor(R.color.bluck_bg));
                scoreAPlusText.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                if (scoreAMinusText.isSelected()) {
                    scoreAMinusText.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                    score = "";
                    scoreAMinusText.setTextColor(getResources().getColor(R.color.bluck_bg));
                } else {
                    scoreAMinusText.setBackgroundResource(R.drawable.teacher_home_evalute_foucs);
                    score = scoreAMinusText.getText().toString();
                    scoreAMinusText.setTextColor(getResources().getColor(R.color.writer));
                }
                scoreAText.setSelected(false);
                scoreAPlusText.setSelected(false);
                // The selected flag is written after score changes, so the next tap on the same
                // button sees it as selected and clears it.
                scoreAMinusText.setSelected(!score.equals(""));
            }
        });
        // Same toggle as the minus button, with the A button as the active one.
        scoreAText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scoreAMinusText.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                scoreAMinusText.setTextColor(getResources().getColor(R.color.bluck_bg));
                scoreAPlusText.setTextColor(getResources().getColor(R.color.bluck_bg));
                scoreAPlusText.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                if (scoreAText.isSelected()) {
                    scoreAText.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                    score = "";
                    scoreAText.setTextColor(getResources().getColor(R.color.bluck_bg));
                } else {
                    scoreAText.setBackgroundResource(R.drawable.teacher_home_evalute_foucs);
                    score = scoreAText.getText().toString();
                    scoreAText.setTextColor(getResources().getColor(R.color.writer));
                }
                scoreAPlusText.setSelected(false);
                scoreAMinusText.setSelected(false);
                scoreAText.setSelected(!score.equals(""));
            }
        });
        // Same toggle as the minus button, with the plus button as the active one.
        scoreAPlusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scoreAMinusText.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                scoreAMinusText.setTextColor(getResources().getColor(R.color.bluck_bg));
                scoreAText.setTextColor(getResources().getColor(R.color.bluck_bg));
                scoreAText.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                if (scoreAPlusText.isSelected()) {
                    scoreAPlusText.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                    score = "";
                    scoreAPlusText.setTextColor(getResources().getColor(R.color.bluck_bg));
                } else {
                    scoreAPlusText.setBackgroundResource(R.drawable.teacher_home_evalute_foucs);
                    score = scoreAPlusText.getText().toString();
                    scoreAPlusText.setTextColor(getResources().getColor(R.color.writer));
                }
                scoreAText.setSelected(false);
                scoreAMinusText.setSelected(false);
                scoreAPlusText.setSelected(!score.equals(""));
            }
        });
        // Replaces the activity-level listener set in initViews. Each tap checks the current flag,
        // and the request handlers update that flag on success so the next tap does the opposite
        // action.
        collectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (homeworkInfo.getIsConllect() == AppConstants.moduleOne) {
                    cancelCollect(homeworkInfo);
                } else {
                    collectHomework(homeworkInfo);
                }
            }
        });
        // When userType equals AppConstants.enumZeroBis, share, the evaluate entry, finish and the
        // no-comment hint are hidden. Otherwise the comment area is switched by the teacher
        // comment.
        if (userType == AppConstants.enumZeroBis) {
            shareImage.setVisibility(View.GONE);
            toEvaluateLayout.setVisibility(View.GONE);
            toEvaluateText.setVisibility(View.GONE);
            finishText.setVisibility(View.GONE);
            speakNoWordText.setVisibility(View.GONE);
        } else {
            // The literal text "null" counts as no comment and shows the hint instead of the
            // comment text.
            if (homeworkInfo.getTeaComment().equals("null") ) {
                speakNoWordText.setVisibility(View.VISIBLE);
                speakWordText.setVisibility(View.GONE);
            } else {
                speakNoWordText.setVisibility(View.GONE);
                speakWordText.setVisibility(View.VISIBLE);
                speakWordText.setText(homeworkInfo.getTeaComment());
            }
        }
        // Sharing posts the teacher comment as content and the homework name as the course name.
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog(homeworkInfo.getTeaComment(), homeworkInfo.getName());
            }
        });
        // The subject icon is chosen by a substring of the name, checked in order 语文, 数学, 英语, with
        // a generic icon as fallback. A name containing more than one subject gets the first
        // match.
        if (homeworkInfo.getName().contains("语文")) {
            homeTypeImage.setImageResource(R.drawable.home_parent_chinese);
        } else if (homeworkInfo.getName().contains("数学")) {
            homeTypeImage.setImageResource(R.drawable.home_parent_math);
        } else if (homeworkInfo.getName().contains("英语")) {
            homeTypeImage.setImageResource(R.drawable.home_parent_english);
        } else {
            homeTypeImage.setImageResource(R.drawable.home_parent_another_normal);
        }

    }

    /**
     * 显示分享dialog
     */
    public void showShareDialog(final String content, final String courseName) {
        // Builds the share confirmation dialog into popupDialog. ShareHomeworkTask later dismisses
        // that same field, so another dialog assigned in between would be the one closed.
        View shareView;
        shareView = this.getLayoutInflater().inflate(R.layout.home_share_dialog, null);
        popupDialog = new Dialog(this, R.style.MyDialogStyle);
        // The content fills the width and wraps its height. Outside taps are ignored, so only
        // cancel or a successful share closes it.
        popupDialog.setContentView(shareView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        popupDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams layoutParams = popupDialog.getWindow().getAttributes();

        popupDialog.getWindow().setGravity(Gravity.CENTER);
        layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width and height are written into the window attributes and pushed to the dialog before
        // it is shown.
        popupDialog.onWindowAttributesChanged(layoutParams);
        popupDialog.show();

        TextView cancelText = (TextView) shareView.findViewById(R.id.cancel);
        TextView toShareText = (TextView) shareView.findViewById(R.id.toshare);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });
        toShareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap starts a new share request. The dialog stays open until the request
                // returns success.
                new ShareHomeworkTask().execute(content, courseName);
            }
        });
    }


    /**
     * 加载音频并显示总时长
     */
    public void playVoice(String path, final TextView timeText) {
        // Reuses an existing player through reset, which returns it to the state where a new data
        // source may be set. Otherwise it creates one.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        } else {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.setDataSource(path);
            // prepareAsync() returns at once; the duration is read once the player is prepared. If
            // loading fails, the total-time label keeps its previous text.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    int minute, second;
                    // Integer math on the duration in milliseconds. For example, 125000 ms gives
                    // minute 2 and second 5, which is shown as "02:05". Single-digit parts get a
                    // leading zero.
                    minute = mp.getDuration() / 1000 / 60;
                    second = mp.getDuration() / 1000 % 60;
                    String secondStr = second < 10 ? "0" + second : "" + second;
                    String minuteStr = minute == 0 ? "00" : (minute % 60 < 10 ? "0" + (minute % 60) : "" + (minute % 60));
                    timeText.setText(minuteStr + ":" + secondStr);
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Registered outside the try, so it is set even when setDataSource throws. On completion
        // it shows the play icon and sets position to 0, so the next play starts from the
        // beginning.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopImage.setVisibility(View.GONE);
                playImage.setVisibility(View.VISIBLE);
                position = 0;
            }
        });

    }

    /**
     * 进度条、音量条拖动变化
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int seekBarPosition, boolean b) {

        /**
         * 如果是进度条
         */
        switch (seekBar.getId()) {
            // Converts the bar position into milliseconds. For example, a 200000 ms track at
            // progress 25 of max 100 gives 50000. The fromUser flag is not checked, so every
            // progress change recomputes the target, but only onStopTrackingTouch seeks.
            case R.id.homework_seekbar:
                if (player != null) {
                    seekTarget = (player.mediaPlayer.getDuration() * seekBarPosition) / seekBar.getMax();
                }
                // A bar at its maximum counts as finished playback, and the icons switch back to
                // play.
                if (seekBar.getProgress() == seekBar.getMax()) {//声音播放完毕
                    playImage.setVisibility(View.VISIBLE);
                    stopImage.setVisibility(View.GONE);
                }
                Log.d("seekbar", seekBar.getProgress() + "---" + seekBar.getMax());
                break;

            /**
             * 如果是音量条
             */
            case R.id.vol_seekbar:
                // Sets the system stream volume directly from the bar value, with flags 0 so no
                // system volume UI is shown.
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, seekBarPosition, 0);
                break;
        }

    }

    /**
     * Only logs. The empty switch does nothing for any bar.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("tracking", "tracking");
        switch (seekBar.getId()) {


        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            // The seek happens once, when the finger lifts, using the target from the last
            // progress change rather than one seek per drag step.
            case R.id.homework_seekbar://进度条
                if (player != null) {
                    player.mediaPlayer.seekTo(seekTarget);
                }
                break;

        }
    }

    /**
     * 快进10秒
     */
    public void fastForward() {
        // Acts only while playing. It jumps 10 s ahead and clamps at the end. For example, at
        // 95000 ms of a 100000 ms track it seeks to 100000.
        if (player != null) {
            if (player.mediaPlayer.isPlaying()) {
                position = player.mediaPlayer.getCurrentPosition();
                player.mediaPlayer.seekTo(position + 10000 > player.mediaPlayer.getDuration() ? player.mediaPlayer.getDuration() : position + 10000);
            }
        }
    }

    /**
     * 快退10秒
     */
    public void rewind() {
        // Acts only while playing. It seeks 10 s back from the current position and stores that
        // position.
        if (player != null) {
            if (player.mediaPlayer.isPlaying()) {
                position = player.mediaPlayer.getCurrentPosition();
                player.mediaPlayer.seekTo(position - 10000);
            }
        }
    }

    /**
     * 播放作业音频
     */
    public void playHomework(final String path) {
        // A fresh formatter is made on each play tap and is used by the handler below to format
        // the current position.
        timeFormatter = new TimeFormatter();
        // Created on the main thread by the click, so the label can be updated safely from timer
        // ticks that arrive on the Timer thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        seekTimeText.setText(timeFormatter.formatTime(player.mediaPlayer.getCurrentPosition()));
                        break;
                }
            }
        };
        if (timer == null) timer = new Timer();
        // Posts an update only while the controller is playing, so the label stops changing during
        // a pause even though the timer keeps running.
        TimerTask progressTask = new TimerTask() {
            @Override
            public void run() {
                if (player != null) {
                    if (player.mediaPlayer.isPlaying()) {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        };
        stopImage.setVisibility(View.VISIBLE);
        playImage.setVisibility(View.GONE);
        // Resume path: seek to the saved position, then start. The controller is never rebuilt, so
        // the path is only read on the first play.
        if (player != null) {
            player.mediaPlayer.seekTo(position);
            player.mediaPlayer.start();
        } else {
            // First play: the controller is built from the progress bar, this activity and the
            // prepared mediaPlayer. play runs on a separate thread, and a failure is reported as a
            // toast on the UI thread.
            player = new MediaPlayerController(progressSeekBar, TeacherReadHomeworkEvaluateActivtity.this,mediaPlayer);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        player.play(path);
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TeacherReadHomeworkEvaluateActivtity.this, "网络异常！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }) {
            }.start();
            // Shows the starting position at once, then schedules label updates every 1000 ms
            // after a 1 ms delay. The task is only scheduled on this first play.
            handler.sendEmptyMessage(1);
            timer.schedule(progressTask, 1, 1000);
        }
    }

    /**
     * 暂停播放
     */
    public void pausePlayback() {
        // Acts only while playing. The position is saved before pausing so that the next play tap
        // seeks back to it.
        if (player != null) {
            if (player.mediaPlayer.isPlaying()) {
                playImage.setVisibility(View.VISIBLE);
                stopImage.setVisibility(View.GONE);
                position = player.mediaPlayer.getCurrentPosition();
                player.pause();
            }
        }
    }


    @Override
    public void onClick(View view) {
        // Routes clicks from the views registered in initViews. The collect icon has no case here
        // because showHomeInfo replaces its listener.
        switch (view.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.finish:
                // Submits the current teaComment. The grade is read from the score field inside
                // submitEvaluate.
                submitEvaluate(homeworkInfoId, studentId, teaComment);
                break;
            case R.id.to_evalaute:
                Intent toEvaluateIntent = new Intent(this, TeacherHomeEvalateActivity.class);
                // Request code 2 is the only case onActivityResult handles. The returned text
                // becomes the comment.
                startActivityForResult(toEvaluateIntent, 2);
                break;
            case R.id.homework_slow:
                rewind();
                break;
            case R.id.homework_play:
                playHomework(voiceUrl);
                break;
            case R.id.homework_stop_iv:
                pausePlayback();
                break;
            case R.id.homework_fast:
                fastForward();
                break;
            case R.id.last:
                // Paging starts a fresh copy screen with the same list and homework id and the
                // neighbouring index, then finishes this one. For example, index 2 opens index 1,
                // and at index 0 only a toast is shown.
                if (currentIndex > 0) {
                    Intent lastIntent = new Intent(this,copyTeacherReadHomeworkEvaluateActivtity.class);
                    lastIntent.putExtra("homeid",homeworkId);
                    lastIntent.putParcelableArrayListExtra("data", homeList);
                    lastIntent.putExtra("current", currentIndex - 1);
                    startActivity(lastIntent);
                    finish();
                } else {
                    Toast.makeText(this, "当前已经是第一页", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.next:
                // The last valid index is size minus one. In a list of 5, index 4 only shows the
                // last-page toast.
                if (currentIndex < homeList.size() - 1) {
                    Intent nextIntent = new Intent(this,copyTeacherReadHomeworkEvaluateActivtity.class);
                    nextIntent.putExtra("homeid",homeworkId);
                    nextIntent.putParcelableArrayListExtra("data", homeList);
                    nextIntent.putExtra("current", currentIndex + 1);
                    startActivity(nextIntent);
                    finish();
                } else {
                    Toast.makeText(this, "当前已经是最后一页", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.to_evaluate_ll:
                // Same action as the evaluate text, so the whole row opens the comment editor with
                // request code 2.
                Intent toevaluateIntent = new Intent(this, TeacherHomeEvalateActivity.class);
                startActivityForResult(toevaluateIntent, 2);
                break;
        }
    }

    /**
     * 显示提示dialog
     */
    public void showTipDialog() {
        // Shows the waiting dialog and stores it in popupDialog. submitEvaluate's worker dismisses
        // that field once the request ends.
        View shareView;
        shareView = this.getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        popupDialog = new Dialog(this, R.style.MyDialogStyle);
        popupDialog.setContentView(shareView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Unlike the share dialog, this one closes on an outside touch.
        popupDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams layoutParams = popupDialog.getWindow().getAttributes();
        popupDialog.getWindow().setGravity(Gravity.CENTER);
        layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        popupDialog.onWindowAttributesChanged(layoutParams);
        popupDialog.show();

        TextView bodyText = (TextView) shareView.findViewById(R.id.dialog_body);//dialog正文
    }

    /**
     * 跳转activity时返回数据的显示
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 2 with RESULT_OK, the returned "data" text replaces the comment and is
        // stored in teaComment. A cancelled result leaves both the comment and teaComment
        // unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2://输入点评
                if (resultCode == RESULT_OK) {
                    speakNoWordText.setVisibility(View.GONE);
                    speakWordText.setVisibility(View.VISIBLE);
                    speakWordText.setText(data.getStringExtra("data"));
                    /**
                     * 将点评值赋值为变量
                     */
                    teaComment = speakWordText.getText().toString();
                }
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // Stops the controller, cancels the timer and releases mediaPlayer. Nulling each field
        // makes the later null checks in the playback methods skip them.
        super.onDestroy();
        if (player != null) {
            player.stop();//释放资源
            player=null;
        }
        if (timer!=null){
            timer.cancel();
            timer = null;
        }
        if (mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /**
     * Refuses an empty or "null" grade with a toast. Otherwise it shows the tip dialog and posts
     * the evaluation from a worker thread. From onClick, both homeworkInfoId and homeworkId in the
     * request carry the same field value.
     */
    public void submitEvaluate(final String homeworkInfoId, final int studentId, final String teaComment) {
        if (score.equals("") || score.equals("null")) {
            Toast.makeText(this, "作业评分不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            showTipDialog();
            // Created on the main thread. what 0 shows the server text as a toast. what 1 shows
            // the finish button again and reloads the detail, which re-renders the grade.
            final Handler evaluateHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 0) {
                        Toast.makeText(TeacherReadHomeworkEvaluateActivtity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    } else if (msg.what == 1) {
                        finishText.setVisibility(View.VISIBLE);
                        new LoadDetailTask().execute();
                    }
                }
            };
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The token and user id are read fresh from preferences on the worker thread
                    // rather than taken from the fields.
                    SharedPreferences sp = getSharedPreferences("news", Context.MODE_PRIVATE);
                    String token = sp.getString("token", "");
                    int userId = sp.getInt("userId", 0);
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("homeworkInfoId", TeacherReadHomeworkEvaluateActivtity.this.homeworkInfoId + "");
                    param.put("teaComment", teaComment);
                    param.put("studentId", "" + studentId);

                    param.put("score", score);
                    param.put("homeworkId", homeworkInfoId);

                    param.put("userId", "" + userId);
                    param.put("token", token);

                    // A blocking network call, so it stays on this worker thread. The reply is
                    // expected to be JSON with "status" and "info".
                    String json = HttpUtils.request("/teacher/addTeaComment.html", param);
                    Log.d("json,evaluate", json + "--" + homeworkInfoId + "--" + teaComment + "--" + TeacherReadHomeworkEvaluateActivtity.this.homeworkInfoId + "0-0" + userId + "--" + TeacherReadHomeworkEvaluateActivtity.this.studentId);
                    // An empty reply sends no message to the handler and only closes the tip.
                    if (!json.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // Status "200" sends AppConstants.activeFlag with the info text; any
                            // other status sends AppConstants.inactiveFlag with it.
                            if (((String) jsonObject.get("status")).equals("200")) {
                                Message message = new Message();
                                message.what = AppConstants.activeFlag;
                                message.obj = jsonObject.getString("info");
                                evaluateHandler.sendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = AppConstants.inactiveFlag;
                                message.obj = jsonObject.getString("info");
                                evaluateHandler.sendMessage(message);
                            }
                            // The tip dialog is closed on every outcome: a handled reply, a JSON
                            // parse failure or an empty reply.
                            popupDialog.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            popupDialog.dismiss();
                        }
                    } else {
                        popupDialog.dismiss();
                    }
                }
            }.

                    start();
        }

    }

    /**
     * 收藏作业
     */
    public void collectHomework(final HomeShow homeworkInfo) {
        // Collects this homework. The handler updates the flag and the icon only on success, and
        // shows "收藏失败" on failure.
        final Handler collectHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == AppConstants.inactiveFlag) {
                    Toast.makeText(TeacherReadHomeworkEvaluateActivtity.this, "收藏失败", Toast.LENGTH_SHORT).show();
                } else if (msg.what == AppConstants.activeFlag) {
                    // Updating the shared HomeShow flag makes the next tap on the icon call
                    // cancelCollect.
                    homeworkInfo.setIsConllect(AppConstants.moduleOne);
                    collectImage.setSelected(true);
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                SharedPreferences sp = getSharedPreferences("news", Context.MODE_PRIVATE);
                int userId = sp.getInt("userId", 0);
                String token = sp.getString("token", "");
                Map<String, String> param = new HashMap<String, String>();
                param.put("token", token);
                param.put("userId", userId + "");
                // The collection is keyed by homeworkInfoId, with the homework body as title and
                // AppConstants values as notice type and type.
                param.put("noticeId", homeworkInfoId + "");
                param.put("title", homeworkInfo.getBody());
                param.put("noticeType", AppConstants.levelTwo + "");
                param.put("type", AppConstants.visibleFlag + "");
                String json = HttpUtils.request("/user/addConllection.html", param);
                Log.d("json,readhome", json + homeworkInfoId + "--" + homeworkInfo.getId());
                // An empty reply or a JSON error sends no message, so the icon stays as it was and
                // nothing is shown.
                if (!json.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if ((((String) jsonObject.get("status")).equals(AppConstants.successCode))) {
                            Message message = new Message();
                            message.what = AppConstants.activeFlag;
                            collectHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = AppConstants.inactiveFlag;
                            message.obj = jsonObject.getString("info");
                            collectHandler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }

    /**
     * 取消收藏作业
     */
    public void cancelCollect(final HomeShow homeworkInfo) {
        // Reverses collectHomework with the same handler shape. On success the flag becomes
        // AppConstants.moduleZero and the icon is deselected.
        final Handler collectHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == AppConstants.inactiveFlag) {
                    Toast.makeText(TeacherReadHomeworkEvaluateActivtity.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
                } else if (msg.what == AppConstants.activeFlag) {
                    homeworkInfo.setIsConllect(AppConstants.moduleZero);
                    collectImage.setSelected(false);
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                SharedPreferences sp = getSharedPreferences("news", Context.MODE_PRIVATE);
                int userId = sp.getInt("userId", 0);
                String token = sp.getString("token", "");
                Map<String, String> param = new HashMap<String, String>();
                param.put("token", token);
                param.put("userId", userId + "");
                param.put("noticeId", homeworkInfoId + "");
                // The cancel request sends type "1" and the same noticeId used when collecting.
                param.put("type", "1");
                String json = HttpUtils.request("/user/canelConllection.html", param);
                Log.d("json,readhome", json);
                // As in collecting, an empty reply or a parse error leaves the flag and the icon
                // unchanged.
                if (!json.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if ((((String) jsonObject.get("status")).equals(AppConstants.successCode))) {
                            Message message = new Message();
                            message.what = AppConstants.activeFlag;
                            collectHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = AppConstants.inactiveFlag;
                            message.obj = jsonObject.getString("info");
                            collectHandler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }

    /**
     * 加载作业详情及老师点评
     */
    public class LoadDetailTask extends AsyncTask<Integer, Integer, String> {
        /**
         * 后台请求作业详情
         *
         * @param params
         */

        @Override
        protected String doInBackground(Integer... params) {
            // Runs off the main thread and asks for the detail by homeworkId and studentId, with
            // the login values from preferences.
            SharedPreferences sp = TeacherReadHomeworkEvaluateActivtity.this.getSharedPreferences("news", Context.MODE_PRIVATE);
            String token = sp.getString("token", "");
            int userId = sp.getInt("userId", 0);
            Map<String, String> param = new HashMap<String, String>();
            param.put("userId", userId + "");
            param.put("token", token);
            param.put("homeworkId", homeworkId + "");
            param.put("studentId", TeacherReadHomeworkEvaluateActivtity.this.studentId + "");
            String json = HttpUtils.request("/teacher/getHomeworkDetailForTea.html", param);
            Log.d("jsonfinishhome", json + "====" + homeworkInfoId + "==" + studentId + "--" + homeworkId);
            return json;
        }

        /**
         * 加载完成时
         *
         * @param s 后台返回数据
         */
        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread once the request returns and passes the raw reply to
            // handleDetail.
            handleDetail(s);
            super.onPostExecute(s);
        }

        /**
         * 处理作业详情
         *
         * @param s
         */
        protected void handleDetail(String s) {
            // Status "0" shows the server info as a toast. Status "200" converts "info" into a
            // HomeShow and posts it to showHandler. Other statuses are ignored, and any exception,
            // such as an empty or malformed reply, is swallowed, so the screen stays unfilled.
            try {
                JSONObject jsonObject = new JSONObject(s);
                String status = jsonObject.getString("status");
                if (status.equals("0")) {
                    //出错
                    Toast.makeText(TeacherReadHomeworkEvaluateActivtity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    // Conversion goes through HomeShow.ToProject. A failure there falls into the
                    // catch, and nothing is rendered.
                    HomeShow result = HomeShow.ToProject(jsonObject.getJSONObject("info"));

                    Message message = new Message();
                    message.what = AppConstants.activeFlag;
                    message.obj = result;
                    showHandler.sendMessage(message);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Posts the shared homework to the class feed. params[0] is the content and params[1] is the
     * course name, matching the order in showShareDialog.
     */
    private class ShareHomeworkTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            return shareHomework(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleShareHomework(result);
        }

        /**
         * Builds the share request from the login fields read in onCreate, the student and
         * homework ids, the AppConstants work type and isClassRing "1", with imgKey and videoUrl
         * sent empty.
         */
        protected String shareHomework(String... params) {
            String content = params[0];
            String shareUrl = "";
            String courseName = params[1];
            Map<String, String> param = new HashMap<String, String>();
            param.put("userId", userId + "");
            param.put("token", token);
            param.put("content", content);
            param.put("imgKey", "");
            param.put("homeworkId", homeworkId + "");
            param.put("workType", AppConstants.levelTwo + "");
            param.put("studentName", studentName);
            param.put("studentId", studentId + "");
            param.put("courseName", courseName);
            param.put("isClassRing", "1");
            param.put("videoUrl", shareUrl);
            return HttpUtils.request("/writeClassRingForTeacher.html", param);
        }

        /**
         * Status "0" only shows the info text. Status "200" shows it, closes the share dialog and
         * finishes the activity. Other statuses leave the dialog open, and parse errors are only
         * logged.
         */
        protected void handleShareHomework(String s) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                Log.d("json,classround", jsonObject.toString() + "--");
                String status = jsonObject.getString("status");
                if (status.equals("0")) {
                    Toast.makeText(TeacherReadHomeworkEvaluateActivtity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    Toast.makeText(TeacherReadHomeworkEvaluateActivtity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                    popupDialog.dismiss();
                    finish();
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
            // The superclass onPostExecute is called from here, after the reply has been handled.
            super.onPostExecute(s);
        }

    }


}
