/*
 * Shows one student's homework to a teacher for review and grading. The launching Intent supplies
 * a list of submissions and an index into it. LoadHomeworkTask fetches the detail, and showHandler
 * passes the result to showHomeInfo, which fills the views and attaches the grade, favorite and
 * share listeners. Audio has two stages: playVoice prepares the activity's MediaPlayer only to
 * show the total length, and the first playHomework call hands that player to a
 * MediaPlayerController. The grade in score and the comment in teaComment are sent by
 * submitEvaluate. Network work runs on AsyncTasks or plain threads and returns results to the main
 * thread through Handlers.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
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
 * The activity is its own click and seek-bar listener, so onClick and the three SeekBar callbacks
 * branch on the view id of whatever fired them.
 */
public class copyTeacherReadHomeworkEvaluateActivtity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private Dialog dialog;

    private MediaPlayer mediaPlayer;

    private TextView toEvaluateText;//去评价
    private TextView speakWordText;//点评内容
    private TextView speakNoWordText;
    private TextView backText;
    private TextView finishText;
    private TextView pagerText;
    private TextView speakText;
    private TextView studentNameText;
    private TextView teacherSpeakText;
    private TextView homeBodyText;
    private TextView homeTimeText;
    private TextView subtitleText;
    private TextView homeUseTimeText;
    private TextView homeTypeText;
    private TextView seekTimeText;
    private TextView extraText;
    private TextView allTimeText;//总时长
    private TextView scoreAText;
    private TextView scoreAPlusText;
    private TextView scoreAMinusText;
    private TextView nextText;
    private TextView lastText;

    private ImageView playImage;
    private ImageView scoreImage;//评分图片
    private ImageView pauseImage;
    private ImageView forwardImage;
    private ImageView collectImage;
    private ImageView stopImage;
    private ImageView shareImage;

    private RelativeLayout scoreLayout;//评分布局

    private LinearLayout toEvaluateLayout;//去评价布局

    private SeekBar progressSeekBar;
    /**
     * Empty until a detail loads; showHomeInfo copies the detail's voice address here, and the
     * play button passes it to playHomework.
     */
    private String voiceUrl = "";
    private int userId;
    private String token;
    private int userType;

    private List<TeacherSHome> homeItems = new ArrayList<>();
    /**
     * The Parcelable list read from the "data" extra; the previous/next buttons pass it on
     * unchanged to the next screen.
     */
    private ArrayList<TeacherSHome> homeList;
    /**
     * Index into homeList from the "current" extra (default 0); it selects which entry's student
     * id, detail id and student name this screen uses.
     */
    private int currentIndex;//当前位置
    private int pageCount;//总页数

    private Dialog popupDialog;
    private String studentName;
    private String homeworkInfoId;
    private int homeworkId;

    /**
     * Last detail received by showHandler; it is stored before showHomeInfo runs so later
     * listeners can read its flags.
     */
    private HomeShow homeShow;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * Messages whose what is not AppConstants.activeFlag are ignored.
     */
    private Handler showHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == AppConstants.activeFlag) {
                homeShow = (HomeShow) msg.obj;
                showHomeInfo((HomeShow) msg.obj);//展示详情

            }

        }
    };


    /**
     * Comment text to submit; empty until onActivityResult stores the text returned by the
     * evaluation screen.
     */
    private String teaComment = "";
    private int studentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_readhomework_evaluate_anot);

        // The caller must pass a non-empty "data" list and a "current" index inside it; otherwise
        // the get calls below throw before any view is bound.
        homeList = getIntent().getParcelableArrayListExtra("data");
        currentIndex = getIntent().getIntExtra("current", 0);//当前的试题

        studentId = homeList.get(currentIndex).getStudentId();
        homeworkInfoId = homeList.get(currentIndex).getHomeworkInfoId();//作业详情id


        studentName = homeList.get(currentIndex).getStudentName();
        // The "homeid" extra identifies the homework for the detail and share requests; it
        // defaults to 0 when absent.
        homeworkId = getIntent().getIntExtra("homeid", 0);

        pageCount = homeList.size();

        // Session values from the "news" preferences. userType later decides whether the grading,
        // comment and share controls are hidden.
        SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
        userType = sp.getInt("userType", 0);
        userId = sp.getInt("userId", 0);
        token = sp.getString("token", "");

        // The task delivers its result through main-thread callbacks, and those cannot run until
        // onCreate returns. The views bound by initViews therefore exist by the time showHomeInfo
        // uses them.
        new LoadHomeworkTask().execute(new Integer[0]);//加载一些基础数据

        initViews();
    }


    /**
     * 加载试题的详细情况
     */
    public class LoadHomeworkTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // The empty Integer array carries nothing; requestDetail takes the user, homework and
            // student ids from preferences and fields.
            return requestDetail((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread with the raw response string produced by doInBackground.
            handleDetail((String) o);
        }

        /**
         * 加载一些信息
         *
         * @param params
         * @return
         */
        protected String requestDetail(Integer... params) {

            // Reads the token and user id again from preferences instead of using the fields
            // filled in onCreate.
            SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
            //获取token
            String token = sp.getString("token", "");

            //获取用户id
            int userId = sp.getInt("userId", 0);

            Map<String, String> map = new HashMap<>();
            map.put("userId", userId + "");
            map.put("token", token);
            map.put("homeworkId", homeworkId + "");//homeworkId
            map.put("studentId", studentId + "");//studentId
            // Blocking call on the task's worker thread; it returns the response body as a string
            // that handleDetail parses.
            String json = HttpUtils.request("/teacher/getHomeworkDetailForTea.html", map);
            Log.d("jsonfinishhome", json + "====" + homeworkInfoId + "==" + studentId + "--" + homeworkId);
            return json;
        }

        /**
         * 处理试题详情的Json
         *
         * @param json
         */
        protected void handleDetail(String json) {

            try {
                // A response that is not JSON, or has no status, throws into the empty catch
                // below, so the screen stays unfilled and no message appears.
                JSONObject object = new JSONObject(json);
                String status = object.getString("status");

                //操作失败
                if (status.equals("0")) {
                    String info = (String) object.get("info");
                    Toast.makeText(copyTeacherReadHomeworkEvaluateActivtity.this, info, Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {


                    HomeShow homeshow = HomeShow.ToProject(object.getJSONObject("info"));

                    // Already on the main thread here, but the detail still goes through
                    // showHandler, so showHomeInfo runs on a later turn of the main loop.
                    Message msg1 = new Message();
                    msg1.what = AppConstants.activeFlag;
                    msg1.obj = homeshow;
                    showHandler.sendMessage(msg1);

                }
            } catch (Exception e) {

            }
            super.onPostExecute(json);
        }
    }


    /**
     * Binds the layout's views and routes the clicks to onClick. The grade, favorite and share
     * listeners are attached in showHomeInfo because they need the loaded detail.
     */
    private void initViews() {
        //去评价
        toEvaluateText = (TextView) findViewById(R.id.to_evalaute);
        toEvaluateText.setOnClickListener(this);

        //点评内容
        speakWordText = (TextView) findViewById(R.id.speak_word);

        speakText = (TextView) findViewById(R.id.speak);
        speakNoWordText = (TextView) findViewById(R.id.speak_noword);
        allTimeText = (TextView) findViewById(R.id.all_time);

        //当前进度
        seekTimeText = (TextView) findViewById(R.id.seekbar_time);
        //播放进度
        progressSeekBar = (SeekBar) findViewById(R.id.homework_seekbar);
        progressSeekBar.setOnSeekBarChangeListener(this);

        //作业内容
        homeBodyText = (TextView) findViewById(R.id.home_body);
        homeTimeText = (TextView) findViewById(R.id.home_time);//作业时间
        homeUseTimeText = (TextView) findViewById(R.id.home_usetime);
        homeTypeText = (TextView) findViewById(R.id.home_type);//作业类型

        //返回
        backText = (TextView) findViewById(R.id.go_back);
        backText.setOnClickListener(this);


        teacherSpeakText = (TextView) findViewById(R.id.teacher_speak);

        playImage = (ImageView) findViewById(R.id.homework_play);
        speakText = (TextView) findViewById(R.id.speak);

        studentNameText = (TextView) findViewById(R.id.student_name);
        collectImage = (ImageView) findViewById(R.id.collect_image);
        // This listener is replaced when showHomeInfo sets its own click listener on collectImage,
        // so favorite clicks never reach onClick.
        collectImage.setOnClickListener(this);
        playImage.setOnClickListener(this);
        stopImage = (ImageView) findViewById(R.id.homework_stop_iv);
        stopImage.setOnClickListener(this);

        this.findViewById(R.id.homework_fast).setOnClickListener(this);
        this.findViewById(R.id.homework_slow).setOnClickListener(this);

        finishText = (TextView) findViewById(R.id.finish);
        finishText.setOnClickListener(this);

        pagerText = (TextView) findViewById(R.id.pager_id);

        // One-based page label; for example, currentIndex 2 with five entries reads page 3 of 5.
        pagerText.setText("当前第" + (currentIndex + 1) + "页，共" + pageCount + "页");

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
     * Runs each time a detail arrives, including the reload after a successful submission, so
     * every listener below is installed again each time.
     */
    private void showHomeInfo(final HomeShow homeShow) {
        String homeTime = homeShow.getCreateTime();
        //作业详情
        homeTimeText.setText(homeTime.length() > 10 ? homeTime.substring(0, 10) : homeTime);
        homeTypeText.setText(homeShow.getName());
        // An empty finish time is shown as "0" minutes.
        homeUseTimeText.setText("用时：" + (homeShow.getFinishTime().equals("") || homeShow.getFinishTime() == null ? "0" : homeShow.getFinishTime()) + "分钟");

        speakText.setText(homeShow.getEvaluate());
        homeBodyText.setText(homeShow.getBody());
        teacherSpeakText.setText(homeShow.getTeaComment());
        studentNameText.setText(studentName);
        // The badge view is bound here rather than in initViews; it is first needed by the grade
        // branches below.
        scoreImage = (ImageView) findViewById(R.id.score_image);

        voiceUrl = homeShow.getVoiceData();
        // Prepares the player only to write the total length into allTimeText; playback itself
        // starts from playHomework.
        playVoice(homeShow.getVoiceData(), allTimeText);//提前获取文件的时长

        // The favorite icon is selected exactly when the detail's flag equals
        // AppConstants.moduleOne, the same test the click listener uses below.
        if (homeShow.getIsConllect() == AppConstants.moduleOne) {//收藏
            collectImage.setSelected(true);
        } else {
            collectImage.setSelected(false);
        }

        if (homeShow.getIsShare() == AppConstants.enumOneAlt) {//分享
            shareImage.setSelected(true);
        } else {
            shareImage.setSelected(false);
        }

        // Seeds score with the saved grade, so submitting an already graded item passes the
        // empty-grade check in submitEvaluate.
        score = homeShow.getScore();

        // "A", "A+" and "A-" hide the grading row and show the matching badge. Any other value,
        // such as an empty string or "null", shows the grading row and the finish button.
        if (homeShow.getScore().equals("A")) {
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_a);

        } else if (homeShow.getScore().equals("A+")) {
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_ajia);
        } else if (homeShow.getScore().equals("A-")) {
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_ajian);
        } else {
            scoreImage.setVisibility(View.GONE);
            finishText.setVisibility(View.VISIBLE);
            scoreLayout.setVisibility(View.VISIBLE);

        }

        // The three grade views act as radio buttons that can also be cleared. A click resets the
        // other two and toggles this one. For example, with A chosen, tapping A- sets score to
        // A-'s label, and tapping A- again sets score back to "".
        scoreAMinusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                scoreAText.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                scoreAText.setTextColor(getResources().getColor(R.color.bluck_bg));

                scoreAPlusText.setTextColor(getResources().getColor(R.color.bluck_bg));
                scoreAPlusText.setBackgroundResource(R.drawable.teacher_home_evalute_normal);

                // isSelected still holds the state from the previous click, because the selected
                // flags are only updated at the end of this listener.
                if (scoreAMinusText.isSelected()) {
                    scoreAMinusText.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                    score = "";
                    scoreAMinusText.setTextColor(getResources().getColor(R.color.bluck_bg));


                } else {
                    scoreAMinusText.setBackgroundResource(R.drawable.teacher_home_evalute_foucs);
                    // The grade sent to the server is the label text shown in the layout, not a
                    // fixed constant.
                    score = scoreAMinusText.getText().toString();
                    scoreAMinusText.setTextColor(getResources().getColor(R.color.writer));

                }
                scoreAText.setSelected(false);
                scoreAPlusText.setSelected(false);
                // The selected flag follows score, so the next tap on this view knows whether to
                // clear it.
                scoreAMinusText.setSelected(!score.equals(""));
            }
        });


        // Same toggle as the A- listener, applied to the plain A grade.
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

        // Same toggle as the A- listener, applied to the A+ grade.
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

        // Chooses between removing and adding a favorite from the detail's current flag. Both
        // paths update that flag on success, so the next tap does the opposite.
        collectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (homeShow.getIsConllect() == AppConstants.moduleOne) {
                    cancelCollect(homeShow);
                } else {
                    collectHomework(homeShow);
                }
            }
        });

        // For the user type AppConstants.enumZeroBis, share, finish and comment controls are
        // hidden. Otherwise the comment area shows the placeholder when the stored comment is the
        // literal string "null", and shows the comment text when it is anything else.
        if (userType == AppConstants.enumZeroBis) {
            shareImage.setVisibility(View.GONE);
            finishText.setVisibility(View.GONE);
            toEvaluateLayout.setVisibility(View.GONE);

            toEvaluateText.setVisibility(View.GONE);
            speakNoWordText.setVisibility(View.GONE);
        } else if (homeShow.getTeaComment().equals("null")) {
            speakNoWordText.setVisibility(View.VISIBLE);
            speakWordText.setVisibility(View.GONE);
        } else {
            speakNoWordText.setVisibility(View.GONE);
            speakWordText.setVisibility(View.VISIBLE);
            speakWordText.setText(homeShow.getTeaComment());
        }

        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The teacher's comment becomes the shared post's content, and the detail's name
                // becomes its course name.
                showShareDialog(homeShow.getTeaComment(), homeShow.getName());
            }
        });

    }

    /**
     * 弹出一个对话框，提示老师分享
     */
    public void showShareDialog(final String comment, final String courseName) {

        // Asks for confirmation before posting. Cancel dismisses the dialog, and a successful
        // post dismisses it and finishes the whole activity.
        View view2 = getLayoutInflater().inflate(R.layout.home_share_dialog, null);
        // popupDialog is shared with showTipDialog, so the field refers to whichever dialog was
        // opened last.
        popupDialog = new Dialog(this, R.style.MyDialogStyle);
        popupDialog.setContentView(view2, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        popupDialog.setCanceledOnTouchOutside(false); // 点击屏幕Dialog不消失
        WindowManager.LayoutParams windowparams = popupDialog.getWindow().getAttributes();
        popupDialog.getWindow().setGravity(Gravity.CENTER);
        windowparams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowparams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Applies the full-width, content-height size set on the attributes above; the window is
        // centered by setGravity.
        popupDialog.onWindowAttributesChanged(windowparams);
        popupDialog.show();

        final TextView cancelText = (TextView) view2.findViewById(R.id.cancel);
        final TextView shareText = (TextView) view2.findViewById(R.id.toshare);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the comment and the course name in that order; requestShare reads them
                // back as params[0] and params[1].
                new ShareTask().execute(new String[]{comment, courseName});
            }
        });

    }


    //分享homework,发布到学习圈
    private class ShareTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The varargs array from execute arrives as Object[] and is cast back to String[] for
            // requestShare.
            return requestShare((String[]) params);

        }

        @Override
        protected void onPostExecute(Object o) {
            handleShare((String) o);
        }

        /**
         * 请求分享接口
         *
         * @param params
         * @return
         */
        protected String requestShare(String... params) {
            String comment = params[0];
            String courseName = params[1];
            // Posts the shared homework as a class-circle entry: isClassRing is "1", the image key
            // and video address are empty, and workType comes from AppConstants.levelTwo.
            Map<String, String> map = new HashMap();
            map.put("userId", userId + "");
            map.put("token", token);
            map.put("content", comment);
            map.put("imgKey", "");
            map.put("homeworkId", homeworkId + "");
            map.put("workType", "" + AppConstants.levelTwo);
            map.put("studentName", studentName);
            map.put("studentId", studentId + "");
            map.put("courseName", courseName);
            map.put("isClassRing", "1");
            map.put("videoUrl", "");


            // Blocking request on the task's worker thread; its response string goes to
            // handleShare on the main thread.
            return HttpUtils.request("/writeClassRingForTeacher.html", map);
        }

        /**
         * 处理Json
         */

        protected void handleShare(String json) {
            try {
                JSONObject object = new JSONObject(json);
                Log.d("json,classround", object.toString() + "--");
                String status = object.getString("status");
                // On status "0" the info text is shown and the dialog stays open for another try.
                // On "200" the dialog closes and the activity finishes. Other statuses do nothing.
                if (status.equals("0")) {//失败
                    Toast.makeText(copyTeacherReadHomeworkEvaluateActivtity.this, (String) object.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {//成功

                    Toast.makeText(copyTeacherReadHomeworkEvaluateActivtity.this, (String) object.get("info"), Toast.LENGTH_SHORT).show();
                    popupDialog.dismiss();
                    finish();
                    //退出activity
                }
            } catch (Exception e) {
                // Parse errors are only logged; the dialog stays open.
                Log.d("eeeeee", e.toString());
            }

            super.onPostExecute(json);
        }
    }


    /**
     * 播放文件
     *
     * @param voicePath 文件路径
     * @param timeText  时长所在的textview
     */
    public void playVoice(String voicePath, final TextView timeText) {

        // Resetting returns an existing player to its idle state, which setDataSource requires
        // before a new source can be set.
        if (mediaPlayer != null) {
            mediaPlayer.reset();//重置
        } else {
            mediaPlayer = new MediaPlayer();

        }

        // Only IOException is caught. Other exceptions from setDataSource or prepareAsync propagate out
        // of playVoice.
        try {

            mediaPlayer.setDataSource(voicePath);//设置资源路径
            // prepareAsync() returns at once; the duration is read once the player is prepared.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Duration is in milliseconds. For example, 125000 ms gives dSecond 125, so
                    // the seconds are 5, shown as "05".
                    int duration = mp.getDuration();
                    //格式化显示播放的时间
                    int dSecond = duration / 1000;
                    int dM = dSecond % 60;

                    String dS = dSecond % 60 < 10 ? 0 + "" + dM : "" + dM;
                    // Minutes are padded to two digits and taken modulo 60. 125 s shows "02:05",
                    // while 3725 s also shows "02:05" because whole hours are not displayed.
                    String dMs = dSecond / 60 == 0 ? "00" : (dSecond / 60) % 60 < 10 ? 0 + "" + (dSecond / 60) % 60 : "" + (dSecond / 60) % 60;


                    timeText.setText(dMs + ":" + dS);
                }
            });
            mediaPlayer.prepareAsync();//进行预加载

        } catch (IOException e) {
            e.printStackTrace();
        }

        // When playback ends, the play button comes back and position returns to 0, so the next
        // playHomework seeks to the start.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                //显示播放按钮
                stopImage.setVisibility(View.GONE);
                playImage.setVisibility(View.VISIBLE);
                position = 0;

            }
        });

    }

    /**
     * Null until the first playHomework call creates it; onDestroy stops it and clears it.
     */
    private MediaPlayerController player;
    /**
     * 滚动条发生变化
     * 拖动音量控制以及进度调节
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.homework_seekbar:
                if (player != null) {
                    // Maps bar progress to milliseconds. For example, a 60000 ms track at progress
                    // 25 of max 100 gives a seekTarget of 15000.
                    seekTarget = player.mediaPlayer.getDuration() * progress / seekBar.getMax();
                }
                // A bar at its maximum is treated as the end of playback, so the buttons switch
                // back to play.
                if (seekBar.getProgress() == seekBar.getMax()) {

                    playImage.setVisibility(View.VISIBLE);
                    stopImage.setVisibility(View.GONE);
                }

                Log.d("seekbar", seekBar.getProgress() + "---" + seekBar.getMax());
                break;

            case R.id.vol_seekbar:
                // Sets the system stream volume directly to the bar's progress, with no flags, so
                // no volume UI is shown.
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, progress, 0);
                break;
            default:
                break;

        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // Only logs; neither bar does anything when a drag starts.
        Log.d("tracking", "tracking");
        switch (seekBar.getId()) {
            case R.id.homework_seekbar:

                break;

            case R.id.vol_seekbar:
                break;
            default:
                break;

        }
    }

    /**
     * Written by fastForward and rewind, reset to 0 on completion, and read when playback resumes.
     */
    private int position;
    private AudioManager audioManager;
    /**
     * Recomputed on every progress change but applied only in onStopTrackingTouch, so a drag seeks
     * once, on release.
     */
    private int seekTarget;

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        switch (seekBar.getId()) {
            case R.id.homework_seekbar:
                if (player != null) {
                    // Seeks to the position last computed in onProgressChanged; nothing happens
                    // before the first play, while player is still null.
                    player.mediaPlayer.seekTo(seekTarget);
                }
                break;
            default:
                break;

        }
    }

    /**
     * 快进
     */

    public void fastForward() {
        // Works only while audio is playing. The target is clamped to the duration; for example,
        // 55000 ms in a 60000 ms track seeks to 60000.
        if (player != null && player.mediaPlayer.isPlaying()) {

            position = player.mediaPlayer.getCurrentPosition();//记录播放的位置

            player.mediaPlayer.seekTo(position + 10 * 1000 > player.mediaPlayer.getDuration() ? player.mediaPlayer.getDuration() : position + 10 * 1000);
        }
    }

    /**
     * 快退
     */

    public void rewind() {

        if (player != null && player.mediaPlayer.isPlaying()) {
            position = player.mediaPlayer.getCurrentPosition();//记录播放的位置

            // Moves back ten seconds from the current position; like fastForward, this does
            // nothing while paused.
            player.mediaPlayer.seekTo(position - 10 * 1000);
        }
    }

    /**
     * Recreated on each play call; the progress handler uses it to turn the current position into
     * display text.
     */
    private TimeFormatter timeFormatter;
    /**
     * Created once and reused by later plays; onDestroy cancels it so no more ticks are posted.
     */
    private Timer timer;

    /**
     * 播放作业
     *
     * @param url
     */
    public void playHomework(final String url) {
        timeFormatter = new TimeFormatter();
        // Built on the main thread, so the timer's messages are handled there. what 1 writes the
        // current playback position into seekTimeText.
        Handler progressHandler = new Handler() {

            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        seekTimeText.setText(timeFormatter.formatTime(player.mediaPlayer.getCurrentPosition()));
                        break;

                    default:
                        break;
                }
            }
        };
        if (timer == null) timer = new Timer();

        // Runs on the Timer thread, which cannot touch views, so it only posts to progressHandler,
        // and only while audio is playing.
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                if (player != null && player.mediaPlayer.isPlaying()) {
                    progressHandler.sendEmptyMessage(1);
                }
            }

        };

        stopImage.setVisibility(View.VISIBLE);
        playImage.setVisibility(View.GONE);
        // Resume path: seek back to the position saved by pause or a skip, then start. The ticking
        // task scheduled on the first play keeps running.
        if (player != null) {
            player.mediaPlayer.seekTo(position);
            player.mediaPlayer.start();
        } else {
            // First play: the controller wraps the progress bar and the MediaPlayer that playVoice
            // has already set up.
            player = new MediaPlayerController(progressSeekBar, copyTeacherReadHomeworkEvaluateActivtity.this, mediaPlayer);
            // play(url) runs on its own thread. Any exception is reported by a toast, posted
            // through runOnUiThread because toasts must be shown from the UI thread.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        player.play(url);

                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(copyTeacherReadHomeworkEvaluateActivtity.this, "网络异常！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }) {
            };
            thread.start();
            // One immediate update, then the task ticks every 1000 ms after a 1 ms delay; it is
            // scheduled only here, on the first play.
            progressHandler.sendEmptyMessage(1);
            timer.schedule(task, 1, 1000);
        }
    }

    /**
     * 暂停播放
     */
    public void pausePlayback() {

        // The position is saved before pausing, so the next playHomework resumes from the same
        // spot.
        if (player != null && player.mediaPlayer.isPlaying()) {
            playImage.setVisibility(View.VISIBLE);
            stopImage.setVisibility(View.GONE);
            position = player.mediaPlayer.getCurrentPosition();
            player.pause();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;

            case R.id.finish:
                // Sends the grade and whatever comment is stored so far; teaComment may still be
                // empty.
                submitEvaluate(homeworkInfoId, studentId, teaComment);

                break;
            case R.id.to_evalaute:
                Intent intent1 = new Intent(this, TeacherHomeEvalateActivity.class);
                // Request code 2 is the one onActivityResult checks to pick up the returned
                // comment.
                startActivityForResult(intent1, 2);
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
                // Goes back one entry by starting TeacherReadHomeworkEvaluateActivtity with the
                // same list, homework id and index minus one, then finishes this screen. On the
                // first entry it only shows a toast.
                if (currentIndex > 0) {
                    Intent intent2 = new Intent(this, TeacherReadHomeworkEvaluateActivtity.class);
                    intent2.putExtra("homeid", homeworkId);
                    intent2.putParcelableArrayListExtra("data", homeList);
                    intent2.putExtra("current", currentIndex - 1);//跳转到上一页
                    startActivity(intent2);
                    finish();
                } else {
                    Toast.makeText(this, "当前已经是第一页", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.next:
                // Mirror of the previous case: moves on to index plus one while one remains,
                // otherwise shows a toast.
                if (currentIndex < homeList.size() - 1) {

                    Intent intent2 = new Intent(this, TeacherReadHomeworkEvaluateActivtity.class);
                    intent2.putExtra("homeid", homeworkId);
                    intent2.putParcelableArrayListExtra("data", homeList);
                    intent2.putExtra("current", currentIndex + 1);//跳转到下一页
                    startActivity(intent2);
                    finish();
                } else {
                    Toast.makeText(this, "当前已经是最后一页", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.to_evaluate_ll:
                Intent intent = new Intent(this, TeacherHomeEvalateActivity.class);
                // Same launch as the to_evalaute text, so both routes return to onActivityResult
                // with request code 2.
                startActivityForResult(intent, 2);
                break;
            default:
                break;

        }

    }


    /**
     * 弹出一个对话框，提示老师需要给批改分数
     */
    public void showTipDialog() {
        // Shown while the grade is being submitted; the submitEvaluate thread dismisses it through
        // the shared popupDialog field.
        View view = getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        popupDialog = new Dialog(this, R.style.MyDialogStyle);
        popupDialog.setContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Unlike the share dialog, this one also closes on a touch outside it.
        popupDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams windowparams = popupDialog.getWindow().getAttributes();
        TextView dialogBody = (TextView) view.findViewById(R.id.dialog_body);
        popupDialog.getWindow().setGravity(Gravity.CENTER);
        windowparams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowparams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        popupDialog.onWindowAttributesChanged(windowparams);
        popupDialog.show();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results with request code 2 and RESULT_OK are used. The returned "data" text
        // replaces the placeholder and becomes teaComment.
        if (requestCode == 2) {//显示评语
            if (resultCode == RESULT_OK) {
                speakNoWordText.setVisibility(View.GONE);
                speakWordText.setVisibility(View.VISIBLE);
                speakWordText.setText(data.getStringExtra("data"));
                teaComment = speakWordText.getText().toString();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The controller is stopped first, then the timer is cancelled so no tick posts to a
        // closed screen, and finally the MediaPlayer is released.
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

    /**
     * Current grade label: "" means none chosen. It is set from the loaded detail and changed by
     * the three grade views.
     */
    private String score = "";


    /**
     * 提交批改结果
     *
     * @param homeworkInfoId 作业详情id
     * @param studentId      学生id
     * @param teaComment     评语
     */
    public void submitEvaluate(final String homeworkInfoId, final int studentId, final String teaComment) {


        // Rejects an empty grade, or the literal string "null", before any dialog or request is
        // started.
        if (score.equals("") || score.equals("null")) {
            Toast.makeText(copyTeacherReadHomeworkEvaluateActivtity.this, "作业评分不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("score", score);


        showTipDialog();

        // what 0 shows the server's info text. what 1 shows the finish button and reloads the
        // detail, so showHomeInfo redraws with the saved grade.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    Toast.makeText(copyTeacherReadHomeworkEvaluateActivtity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                } else if (msg.what == 1) {

                    finishText.setVisibility(View.VISIBLE);
                    new LoadHomeworkTask().execute(new Integer[0]);//加载一些基础数据
                }
            }
        };

        Thread t = new Thread() {

            @Override
            public void run() {
                super.run();
                // Reads the session again inside the worker thread; score is also read here, when
                // the request is made, not when the button was tapped.
                SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);

                String userToken = sp.getString("token", "");
                int userId = sp.getInt("userId", 0);
                Map<String, String> map = new HashMap<>();

                map.put("homeworkInfoId", homeworkInfoId + "");
                map.put("teaComment", teaComment);
                map.put("studentId", studentId + "");
                map.put("score", score);
                map.put("homeworkId", homeworkInfoId);
                map.put("userId", userId + "");
                map.put("token", userToken);
                String json = HttpUtils.request("/teacher/addTeaComment.html", map);
                Log.d("json,evaluate", json + "--" + homeworkInfoId + "--" + teaComment + "--" + homeworkInfoId + "0-0" + userId + "--" + studentId);
                // An empty response posts nothing and only closes the tip dialog.
                if (!json.equals("")) {
                    try {
                        JSONObject object = new JSONObject(json);
                        // Status "200" posts AppConstants.activeFlag, and any other status posts
                        // AppConstants.inactiveFlag; both carry the server's info text.
                        if (((String) object.get("status")).equals("200")) {
                            Message msg = new Message();
                            msg.what = AppConstants.activeFlag;
                            msg.obj = object.getString("info");
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = AppConstants.inactiveFlag;
                            msg.obj = object.getString("info");
                            handler.sendMessage(msg);
                        }
                        // The tip dialog closes in every case: after a result, after a parse
                        // error, or on an empty response.
                        popupDialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        popupDialog.dismiss();
                    }
                } else {
                    popupDialog.dismiss();
                }
            }
        };
        t.start();


    }

    /**
     * 收藏
     *
     * @param homeshow
     */

    public void collectHomework(final HomeShow homeshow) {
        // Runs on the main thread. Success marks the passed detail as a favorite and selects the
        // icon, so the next tap calls cancelCollect.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == AppConstants.inactiveFlag) {//失败
                    Toast.makeText(copyTeacherReadHomeworkEvaluateActivtity.this, "收藏失败", Toast.LENGTH_SHORT).show();
                } else if (msg.what == AppConstants.activeFlag) {
                    homeshow.setIsConllect(AppConstants.moduleOne);
                    collectImage.setSelected(true);
                }
            }
        };
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
                int userId = sp.getInt("userId", 0);
                String token = sp.getString("token", "");
                Map<String, String> map = new HashMap<>();
                map.put("token", token);
                map.put("userId", userId + "");
                // The favorite is keyed by the submission's detail id, the same key cancelCollect
                // sends.
                map.put("noticeId", homeworkInfoId + "");
                map.put("title", homeshow.getBody());
                map.put("noticeType", AppConstants.levelTwo + "");
                // Kind and type codes come from AppConstants, and the homework body is used as the
                // favorite's title.
                map.put("type", AppConstants.visibleFlag + "");

                String json = HttpUtils.request("/user/addConllection.html", map);
                Log.d("json,readhome", json + homeworkInfoId + "--" + homeshow.getId());
                // An empty response or a parse error posts nothing, so neither the icon nor the
                // flag changes and no toast appears.
                if (!json.equals("")) {
                    try {
                        JSONObject object = new JSONObject(json);
                        if (((String) object.get("status")).equals(AppConstants.successCode)) {
                            Message msg1 = new Message();
                            msg1.what = AppConstants.activeFlag;
                            handler.sendMessage(msg1);
                        } else {
                            Message msg1 = new Message();
                            msg1.what = AppConstants.inactiveFlag;
                            // The info text is attached, but the failure branch of the handler
                            // shows a fixed message instead.
                            msg1.obj = object.getString("info");
                            handler.sendMessage(msg1);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    /**
     * 取消收藏
     *
     * @param homeshow
     */

    public void cancelCollect(final HomeShow homeshow) {
        // Mirror of collectHomework: success sets the flag to AppConstants.moduleZero and clears
        // the icon, so the next tap adds the favorite again.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == AppConstants.inactiveFlag) {//失败
                    Toast.makeText(copyTeacherReadHomeworkEvaluateActivtity.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
                } else if (msg.what == AppConstants.activeFlag) {
                    homeshow.setIsConllect(AppConstants.moduleZero);//取消
                    collectImage.setSelected(false);//取消收藏
                }
            }
        };
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
                int userId = sp.getInt("userId", 0);
                String token = sp.getString("token", "");
                Map<String, String> map = new HashMap<>();
                map.put("token", token);
                map.put("userId", userId + "");
                map.put("noticeId", homeworkInfoId + "");

                // Uses a literal type of "1" where collectHomework uses AppConstants.visibleFlag.
                map.put("type", "1");
                String json = HttpUtils.request("/user/canelConllection.html", map);
                Log.d("json,readhome", json);
                // As in collectHomework, an empty response or a parse error leaves the icon and
                // flag as they were.
                if (!json.equals("")) {
                    try {
                        JSONObject object = new JSONObject(json);
                        if (((String) object.get("status")).equals(AppConstants.successCode)) {
                            Message msg1 = new Message();
                            msg1.what = AppConstants.activeFlag;
                            handler.sendMessage(msg1);
                        } else {
                            Message msg1 = new Message();
                            msg1.what = AppConstants.inactiveFlag;
                            msg1.obj = object.getString("info");
                            handler.sendMessage(msg1);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }


}
