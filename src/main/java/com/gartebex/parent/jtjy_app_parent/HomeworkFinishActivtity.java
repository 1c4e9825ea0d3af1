/*
 * Shows one completed homework item with its recorded voice answer and lets the parent play it,
 * collect or uncollect it, redo it, or open its count screen. Creation reads the homework id and
 * session values, binds views, then starts LoadDetailTask, which fetches the detail over HTTP and
 * hands the parsed HomeShow to messageHandler, which fills the views through showHomework.
 * showHomework also starts a separate MediaPlayer only to read the recording's length, while
 * playback itself goes through a MediaPlayerController created on first play. The shared position
 * field carries the resume point between pause, seek and play, and onDestroy stops the controller,
 * cancels the timer and releases the duration player.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.MediaPlayerController;
import com.gartebex.parent.jtjy_app_parent.MyTool.TimeFormatter;
import com.gartebex.parent.jtjy_app_parent.model.HomeShow;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeCountActivity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkFinishActivtity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Homework id from the launching intent, 0 when absent; sent to the detail request and passed
     * on to the redo and count screens.
     */
    private int homeId ;
    private int userId;
    /**
     * Session token read from the "news" preferences, the string "null" when never stored; sent
     * with each request together with userId.
     */
    private String token;

    private TextView  timeText,typeText,bodyText, useTimeText,allTimeText,seekTimeText,studentNameText,
            speakText,teacherSpeakText,nospeakTeacherText,goBackButton,finishButton,collectText;
    private SeekBar progressBar;
    private MediaPlayer mediaPlayer;
    private ImageView playButton,stopButton,scoreImage,typeImage,finishedImage;
    private MediaPlayerController player;
    /**
     * Playback offset in milliseconds: written by pause, fast forward and rewind, reset to 0 on
     * completion, and read by playVoice when resuming an existing controller.
     */
    private int position ;
    /**
     * Seek destination in milliseconds, computed while the bar is dragged and applied only when
     * the drag ends.
     */
    private int seekTarget;
    private LinearLayout anotherLayout;

    private String  title;
    private AudioManager audioManager;
    /**
     * Voice recording location set by showHomework; the play button passes it to playVoice.
     */
    private String voiceData = "";

    private TimeFormatter timeFormatter;
    /**
     * One timer shared by every playVoice call; it is created on first use and cancelled in
     * onDestroy.
     */
    private Timer timer;

    /**
     * Order matters: the extras and preferences must be read before loadDetail, because the
     * request built in the background uses homeId, userId and token.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_homework);
        homeId = getIntent().getIntExtra("homeId",0);

        SharedPreferences prefers = getSharedPreferences("news", MODE_PRIVATE);
        token = prefers.getString("token","null");

        userId = prefers.getInt("userId",0);
        initViews();
        loadDetail();
    }

    /**
     * Binds views and registers this activity as click and seek listener; the collect and finish
     * buttons get their listeners later in showHomework, because their actions need the loaded
     * HomeShow.
     */
    private void initViews(){
        allTimeText = ((TextView)findViewById(R.id.all_time));
        seekTimeText = ((TextView)findViewById(R.id.seekbar_time));
        progressBar = ((SeekBar) findViewById(R.id.homework_seekbar));
        progressBar.setOnSeekBarChangeListener(this);


        bodyText = ((TextView) findViewById(R.id.home_body));
        timeText = ((TextView) findViewById(R.id.home_time));
        useTimeText = ((TextView) findViewById(R.id.home_usetime));
        typeText = ((TextView) findViewById(R.id.home_type));
        goBackButton = ((TextView)this.findViewById(R.id.go_back));
        goBackButton.setOnClickListener(this);

        studentNameText = (TextView) findViewById(R.id.student_name);

        playButton =  ((ImageView) findViewById(R.id.homework_play));
        playButton.setOnClickListener(this);

        stopButton = ((ImageView) findViewById(R.id.homework_stop_iv));
        stopButton.setOnClickListener(this);

        typeImage = ((ImageView) findViewById(R.id.hometype_iamge));
        this.findViewById(R.id.homework_fast).setOnClickListener(this);
        this.findViewById(R.id.homework_slow).setOnClickListener(this);
        finishButton = (TextView) findViewById(R.id.finish);

        speakText = ((TextView) findViewById(R.id.speak));
        scoreImage = ((ImageView) findViewById(R.id.score_image));

        nospeakTeacherText = ((TextView) findViewById(R.id.homework_teacher_nospeak));
        teacherSpeakText = ((TextView) findViewById(R.id.homework_teacher_speak));
        collectText = (TextView) findViewById(R.id.collect_tv);

        finishedImage = (ImageView) findViewById(R.id.home_isfinish);
        studentNameText.setText(title);
        anotherLayout = (LinearLayout) findViewById(R.id.home_another);
    }

    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * touch views; only messages tagged AppConstants.activeFlag carrying a HomeShow are acted on.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == AppConstants.activeFlag){
                HomeShow data = (HomeShow) msg.obj;
                showHomework(data);
            }
        }
    };

    /**
     * Runs on the main thread each time a detail load succeeds, so after a redo it fills every
     * view again and replaces the click listeners with ones bound to the new data.
     */
    private void showHomework(final HomeShow data){
        // Only the first ten characters of the creation time are shown; shorter strings are shown
        // whole.
        String timeStr=data.getCreateTime();
        if (timeStr.length()>10)
        timeStr = timeStr.substring(0,10);

        timeText.setText(timeStr);
        typeText.setText(data.getName());
        // A null or empty finish time is shown as 0 minutes, so the label never prints null.
        useTimeText.setText("用时："+(data.getFinishTime()==null||data.getFinishTime().equals("")?"0":data.getFinishTime())+"分钟");
        speakText.setText(data.getEvaluate());
        bodyText.setText(data.getBody());
        voiceData = data.getVoiceData();
        teacherSpeakText.setText(data.getTeaComment());
        studentNameText.setText(data.getStudentName());
        showDuration(data.getVoiceData(),allTimeText);

        // A teacher comment that is null or the literal text "null" counts as missing: the comment
        // view is hidden and the placeholder view is shown instead.
        if (data.getTeaComment() == null || data.getTeaComment().equals("null")){
            teacherSpeakText.setVisibility(View.GONE);
            nospeakTeacherText.setVisibility(View.VISIBLE);
        }else{
            teacherSpeakText.setVisibility(View.VISIBLE);
            nospeakTeacherText.setVisibility(View.GONE);
            teacherSpeakText.setText(data.getTeaComment());
        }

        if (data.getIsConllect() == AppConstants.moduleOne){
            collectText.setText("已收藏");
        }else {
            collectText.setText("收藏");
        }

        collectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch reads the flag on the same HomeShow that the handlers of
                // collectHomework and cancelCollect update, so successive clicks alternate between
                // collecting and cancelling.
                if (data.getIsConllect()==AppConstants.moduleOne){
                    //取消收藏
                    cancelCollect(data);

                }else {
                    //收藏
                    collectHomework(data);
                }
            }
        });

        // Scores A, A+ and A- each show their own image and hide the redo button; any other score
        // hides the image and shows the redo button.
        if (data.getScore().equals("A")){
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_a);
            finishButton.setVisibility(View.GONE);
        }else if(data.getScore().equals("A+")){
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_ajia);
            finishButton.setVisibility(View.GONE);
        }else if (data.getScore().equals("A-")){
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_ajian);
            finishButton.setVisibility(View.GONE);
        }else{
            scoreImage.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
        }

        // Opens the redo screen for result with request code 6; onActivityResult reloads the
        // detail when that screen returns RESULT_OK.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeworkFinishActivtity.this,Homework_Unfinish_AgainActivity.class);
                intent.putExtra("home",data);
                intent.putExtra("homeId",homeId);
                startActivityForResult(intent,6);
            }
        });

        // Subject keywords are tested in order and the first one found in the name picks the icon,
        // so a name holding two of them gets the first one's icon; with none, the generic icon is
        // used.
        if (data.getName().contains("语文")){
            typeImage.setImageResource(R.drawable.home_parent_chinese);
        }else  if (data.getName().contains("数学")){
            typeImage.setImageResource(R.drawable.home_parent_math);
        }else if (data.getName().contains("英语")){
            typeImage.setImageResource(R.drawable.home_parent_english);
        }else{
            typeImage.setImageResource(R.drawable.home_parent_another_normal);
        }

        anotherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(HomeworkFinishActivtity.this, TeacherHomeCountActivity.class);
                intent.putExtra("id",homeId);
                intent.putExtra("hometype",data.getName());
                intent.putExtra("hometime",data.getCreateTime());
                intent.putExtra("homebody",data.getBody());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and RESULT_OK must match; a cancelled redo leaves the shown detail
        // as it is.
        if ( resultCode == Activity.RESULT_OK&&requestCode==6){
            LoadDetailTask loadDetailTask = new LoadDetailTask();
            loadDetailTask.execute(new Integer[0]);
        }
    }

    //加载详情界面
    public class LoadDetailTask extends AsyncTask{
        /**
         * Runs off the main thread and returns the raw response text, which AsyncTask then passes
         * to onPostExecute on the main thread.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            String result="";
            result  = requestDetail((Integer[]) params);
            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            parseDetail((String) o);
        }

        /**
         * Posts userId, token and homeworkId to the homework detail path and returns whatever
         * HttpUtils.request gives back.
         */
        protected String requestDetail(Integer...params) {
            String path = "/parent/homeworkDetail.html";
            String result = "";
            Map<String,String> requestParams = new HashMap<>();
            requestParams.put("userId",""+userId);
            requestParams.put("token",token);
            requestParams.put("homeworkId",""+homeId);
            result = HttpUtils.request(path, requestParams);
            return result;
        }

        /**
         * Status "0" shows the server's info text as a toast, "200" builds a HomeShow, and any
         * other status does nothing; JSON and other exceptions are only logged, so a bad response
         * leaves the screen unchanged.
         */
        protected void parseDetail(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                Log.d("jsonfinishhome",jsonObject.toString()+"===="+homeId);

                String status = jsonObject.getString("status");

                if (status.equals("0")){
                    Toast.makeText(HomeworkFinishActivtity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                }else if (status.equals("200")){
                    // The student name is copied from the info object separately after
                    // HomeShow.ToProject has built the rest.
                    HomeShow data = HomeShow.ToProject(jsonObject.getJSONObject("info"));
                    data.setStudentName(jsonObject.getJSONObject("info").getString("studentName"));
                    // Handing the result to messageHandler instead of calling showHomework
                    // directly queues the view update as a later message on the main thread.
                    Message message = new Message();
                    message.what = AppConstants.activeFlag;
                    message.obj = data;
                    messageHandler.sendMessage(message);
                }

            } catch (Exception e) {
                Log.d("eeeeee",e.toString());
            }
            super.onPostExecute(result);
        }
    }

    /**
     * The handler is created on the thread that calls this method, which is the main thread when
     * the collect view is clicked, so its message handling may change the label.
     */
    private void collectHomework(final HomeShow data){
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what ==1){
                    collectText.setText("已收藏");
                    data.setIsConllect(AppConstants.moduleOne);
                }else {
                    Toast.makeText(HomeworkFinishActivtity.this, "收藏失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The network call runs on a plain thread; status "200" reports success, while status "0"
        // or an empty response reports failure, and any other status or a JSON error sends no
        // message, so no feedback is shown.
        new Thread(){
            @Override
            public void run() {
                super.run();
                String result="";
                String path = "/user/addConllection.html";
                Map<String,String> params = new HashMap<>();
                params.put("userId",""+userId);
                params.put("token",token);
                params.put("noticeId",""+data.getId());
                params.put("noticeType",""+AppConstants.levelTwo);
                params.put("title",data.getBody());
                params.put("type",""+AppConstants.visibleFlag);
                result =  HttpUtils.request(path,params);
                Log.d("json,get system ", result);
                // On success the label changes and the HomeShow flag is set to
                // AppConstants.moduleOne, so the next click on the collect view cancels instead.
                if (!result.equals("")){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");

                        if (status.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if (status.equals("200")){
                            handler.sendEmptyMessage(1);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * Mirrors collectHomework against the cancel path; on success the flag becomes
     * AppConstants.moduleZero so the next click collects again, and the same status rules decide
     * success, failure or silence.
     */
    private void cancelCollect(final HomeShow data){
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what ==1){
                    collectText.setText("收藏");
                    data.setIsConllect(AppConstants.moduleZero);
                }else {
                    Toast.makeText(HomeworkFinishActivtity.this, "取消收藏失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                String result="";
                String path = "/user/canelConllection.html";
                Map<String,String> params = new HashMap<>();
                params.put("userId",""+userId);
                params.put("token",token);
                params.put("noticeId",""+data.getId());
                params.put("title","4");
                params.put("type","1");
                result =  HttpUtils.request(path,params);
                Log.d("json,get system ", result);
                if (!result.equals("")){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");

                        if (status.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if (status.equals("200")){
                            handler.sendEmptyMessage(1);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * Fires for every step of a drag as well as for programmatic progress changes, so it only
     * records where to seek.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()){
            case R.id.homework_seekbar :
                // Only the seekTarget assignment depends on the null check. Example: duration
                // 60000 ms, progress 25, max 100 gives 60000 * 25 / 100 = 15000 ms.
                if(player!=null)
                //progress为拖动seekBar时所到达的位置
                seekTarget = (player.mediaPlayer.getDuration())*progress/(seekBar.getMax());
                if(seekBar.getProgress()==seekBar.getMax())
                    ;
                Log.d("seekbar",seekBar.getProgress()+"---"+seekBar.getMax());
                break;
            // The volume bar's progress is used directly as the system stream volume index.
            case R.id.vol_seekbar:
                this.audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, progress, 0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("tracking","tracking");
        switch (seekBar.getId()) {
            case R.id.homework_seekbar:

                break;
        }
    }


    /**
     * Seeking once when the drag ends means the player is not repositioned for each intermediate
     * step of the drag.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()){
            case R.id.homework_seekbar :
                if( player!=null)
                player.mediaPlayer.seekTo(seekTarget);
                break;
            case R.id.vol_seekbar:
                break;
        }
    }


    /**
     * Acts only while playing and jumps 10 seconds ahead, capped at the duration. Example:
     * position 55000 ms, duration 60000 ms gives 65000, which exceeds 60000, so it seeks to 60000.
     */
    public void fastForward(){
        if (player!=null&&player.mediaPlayer.isPlaying()){
            position =  player.mediaPlayer.getCurrentPosition();
            player.mediaPlayer.seekTo(position + 10000 > player.mediaPlayer.getDuration()?player.mediaPlayer.getDuration():position+10000 );
        }
    }

    /**
     * Acts only while playing and seeks 10 seconds back from the current position.
     */
    public void rewind(){
        if (player!=null&&player.mediaPlayer.isPlaying()){
            position =  player.mediaPlayer.getCurrentPosition();
            player.mediaPlayer.seekTo(position - 10000 );
        }
    }

    //播放远程网络音频
    public void playVoice(final String uri){
        // A new formatter and handler are made on every call, while the timer field is reused.
        timeFormatter = new TimeFormatter();

        final Handler timeHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case  1:
                        seekTimeText.setText( timeFormatter.formatTime( player.mediaPlayer.getCurrentPosition()));
                        break;
                }
            }
        };

        // The timer task posts a tick only while the controller is playing, and the handler shows
        // the current position as elapsed text.
        if (timer == null) timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if(player!=null&&player.mediaPlayer.isPlaying())
                timeHandler.sendEmptyMessage(1);
            }
        };

        stopButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);

        // An existing controller resumes from the saved position; otherwise a controller is built
        // around the progress bar and the duration player and loads the source on a background
        // thread.
        if (player!=null){//控制器已存在
            player.mediaPlayer.seekTo(position);
            player.mediaPlayer.start();
        }else {//控制器不存在，则实例化控制器
            player = new MediaPlayerController(progressBar,this,mediaPlayer);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        player.play(uri);
                    } catch (Exception e) {
                        // Toasts must be shown on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HomeworkFinishActivtity.this, "网络异常！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }){}.start();

            // On completion the bar is filled, the buttons swap back, the elapsed text is set to
            // the total length, and position returns to 0, so the next play starts from the
            // beginning.
            player.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    progressBar.setProgress(progressBar.getMax());
                    stopButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    seekTimeText.setText(allTimeText.getText().toString());
                    position = 0;
                }
            });
            // One tick is sent at once, then the task runs after 1 ms and every 1000 ms after
            // that; it is scheduled only when the controller is created, so later resumes reuse
            // the same running task.
            timeHandler.sendEmptyMessage(1);
            timer.schedule(timerTask,1,1000);
        }
    }

    //获取音频的总时长
    public  void showDuration(String uri,final TextView textView){

        // The one duration player is reset and reused on later loads, for example after a redo,
        // instead of creating another MediaPlayer.
        if (mediaPlayer!=null){
            mediaPlayer.reset();
        }else {
            mediaPlayer = new MediaPlayer();
        }

        try {

            mediaPlayer.setDataSource(uri);
            // prepareAsync() returns at once; the duration is read once the player is prepared.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Milliseconds become whole seconds, then mm:ss with zero padding. Example:
                    // 125000 ms gives 125 s, seconds 125 % 60 = 5 shown as "05" and minutes 125 /
                    // 60 = 2 shown as "02", so the label reads 02:05.
                    int duration = mp.getDuration()/1000;

                    String secondTimeStr =  duration%60<10?"0"+(duration%60):""+(duration%60);
                    String minTimeStr =  (duration/60)==0?"00":(duration/60%60<10?"0"+(duration/60%60):""+(duration/60%60));
                    textView.setText(minTimeStr+":"+secondTimeStr);
                }
            });
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    //暂停播放
    public void pausePlayback(){
        // Does nothing unless the controller exists and is playing; it swaps the stop button back
        // to the play button before pausing.
        if (player!=null&&player.mediaPlayer.isPlaying()){
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            // Kept so that the next play resumes here.
            position = player.mediaPlayer.getCurrentPosition();
            player.pause();
        }
    }

    /**
     * Dispatches the playback buttons and the back button; the collect, finish and layout views
     * have their own listeners set in showHomework.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.homework_play:
                playVoice(voiceData);
                break;
            case R.id.homework_stop_iv:
                pausePlayback();
                break;
            case R.id.homework_fast:
                fastForward();
                break;
            case R.id.homework_slow:
                rewind();
                break;
            case R.id.go_back:
                finish();
                break;
        }
    }

    /**
     * Also reached by onActivityResult after a successful redo, which builds another
     * LoadDetailTask the same way.
     */
    public void loadDetail(){
        new LoadDetailTask().execute(new Integer[0]);
    }

    /**
     * Stops the controller, cancels the timer so no ticks reach the handler after the screen
     * closes, and releases the duration player; each field is set to null after cleanup.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player!=null ){
            player.stop();
            player = null;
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

}
