/*
 * Lets a parent record a spoken answer to one homework item, play it back, add a written comment
 * and submit both. Recording runs in segments: each start writes a new MP3 file to the cache
 * folder and adds its path to recordedSegments, each pause stops that recorder, and stop joins the
 * segments into one file in the audio folder, held as recordedFile. Playback works on recordedFile
 * through a MediaPlayer, and a Timer posts ticks to a main-thread Handler that moves the seek bar.
 * Submitting runs fetchUploadUrl, then uploadVoiceFile, then SubmitHomeworkTask, then
 * showScoreDialog, which share uploadInfo, voiceKey, finishTime and the progress dialog
 * submitDialog.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.b.j;
import com.b.a.c.f;
import com.b.a.c.h;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.ElapsedTimer;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.MyTimerView;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.gartebex.parent.jtjy_app_parent.utils.Mp3Recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks and seek bar changes, switching on the view id, so every control
 * on the screen is routed through onClick and the three seek bar callbacks.
 */
public class Homework_UnfinishActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Read from the "news" preferences; it holds the literal string "null" when no token is
     * stored, and is sent as it is with the submission.
     */
    private String token;
    /**
     * 0 when not stored; used both in the remote file name and in the submit request.
     */
    private int userId;
    /**
     * Taken from the intent, 0 if absent, and sent as homeworkId.
     */
    private int homeId;

    private ImageView pauseButton;
    private ImageView startButton;
    private TextView stopRecordButton;
    private TextView dialogTimeView;
    private TextView seekTimeView;
    private ImageView playButton;
    private ImageView fastButton;
    private ImageView slowButton;
    private ImageView stopPlayButton;
    private TextView backButton;
    private TextView finishButton;
    private TextView allTimeView;
    private SeekBar progressSeekBar;
    private EditText commentEdit;
    private LinearLayout controlLayout;
    private LinearLayout startLayout;
    private LinearLayout runningLayout;

    private AudioManager audioManager;
    /**
     * The recorder for the current segment only; a new one is made on each start.
     */
    private Mp3Recorder recorder;
    /**
     * Replaced on each playRecording call; null until the first play, and set back to null when
     * startRecording stops it mid-play or onDestroy runs.
     */
    private MediaPlayer player;
    /**
     * Prepared only so loadDuration can read the merged file's length.
     */
    private MediaPlayer durationPlayer;
    /**
     * Created only when null, so segments after a pause reuse the same ElapsedTimer; the re-record
     * path sets it to null to get a new one.
     */
    private ElapsedTimer recordTimer;

    private MyTimerView timerView;

    /**
     * The merged recording; null until the first successful stop, and again after a failed merge
     * or a confirmed re-record. Playing, seeking and submitting all need it.
     */
    private File recordedFile;

    /**
     * progressTimer drives the playback ticks; playRecording cancels the previous one before
     * making another, and both stop and onDestroy cancel it.
     */
    private TimerTask progressTask;
    private Timer progressTimer;

    /**
     * ServerUrls.h5BaseUrl followed by the key from the transfer callback's response; sent as
     * voiceData.
     */
    private String voiceKey;
    /**
     * The info string from a successful /uploadFile.html reply, passed on to the file transfer
     * call.
     */
    private String uploadInfo;
    /**
     * Recording length in minutes with one decimal, set by loadDuration and sent as finishTime.
     */
    private double finishTime;

    /**
     * Intent extras shown in the header; type also picks the subject icon.
     */
    private String type;
    private String time;
    private String body;

    /**
     * Millisecond position where the next playRecording starts; saved by the stop button, and
     * reset to 0 on completion and after each merge.
     */
    private int playPosition;
    /**
     * Seek target in milliseconds, worked out from the seek bar and applied only when the drag
     * ends.
     */
    private int seekPosition;
    private int[] shiftTable12 = {13,14,15,16,17,18,19,20,21,22,23,24,0,1,2,3,4,5,6,7,8,9,10,11,12};
    private int[] shiftTable60 = {30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29};

    /**
     * Cache paths of the segments recorded since the last stop, in recording order, which is also
     * the order they are joined in.
     */
    private List<String> recordedSegments;
    /**
     * Deleted in onDestroy together with any segments not yet merged.
     */
    private List<String> pendingDeleteFiles;

    private ImageView typeImageView;
    private TextView bodyView;
    private TextView timeView;
    private TextView typeView;
    /**
     * The "提交中..." dialog; every success and failure path of the submit chain dismisses it, so it
     * has to be shown before the chain starts.
     */
    private Dialog submitDialog;

    private ScrollView scrollView;

    /**
     * Reads the stored login and the homework extras before findViews, which needs them: the
     * intent must carry type and time, and time must be at least 11 characters long, or filling
     * the header throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unfinish_homework);
        SharedPreferences preferences=getSharedPreferences("news", Context.MODE_PRIVATE);
        token=preferences.getString("token", "null");
        userId = preferences.getInt("userId", 0);
        homeId = getIntent().getIntExtra("homeId", 0);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        type=getIntent().getStringExtra("type");
        time=getIntent().getStringExtra("time");
        body=getIntent().getStringExtra("body");

        // Both folders are made here because createNewFile and FileOutputStream in mergeRecordings
        // do not create missing parent folders.
        File cachePath=new File(Environment.getExternalStorageDirectory() + "/yjxy/cache");
        if(!cachePath.exists())cachePath.mkdirs();

        File audioPath=new File(Environment.getExternalStorageDirectory()+"/yjxy/audio");
        if(!audioPath.exists())audioPath.mkdirs();

        findViews();
        bindClickListeners();
    }

    /**
     * Shows a full-width, centred message dialog that outside touches don't close, and keeps it in
     * submitDialog so the upload and submit steps can dismiss it later.
     */
    public void showMessageDialog(String msg) {
        View view = getLayoutInflater().inflate(R.layout.dialog_tishi, null);


        submitDialog = new Dialog(this, R.style.MyDialogStyle);
        submitDialog.setContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        submitDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams windowManager=submitDialog.getWindow().getAttributes();
        submitDialog.getWindow().setGravity(Gravity.CENTER);
        windowManager.width=LinearLayout.LayoutParams.MATCH_PARENT;
        windowManager.height=LinearLayout.LayoutParams.WRAP_CONTENT;
        submitDialog.onWindowAttributesChanged(windowManager);
        ((TextView)view.findViewById(R.id.dialog_body)).setText(msg);
        submitDialog.show();
    }

    /**
     * Every control goes to this activity's onClick or seek bar callbacks, which pick the action
     * by view id.
     */
    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        fastButton.setOnClickListener(this);
        slowButton.setOnClickListener(this);
        stopPlayButton.setOnClickListener(this);
        progressSeekBar.setOnSeekBarChangeListener(this);
        pauseButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        stopRecordButton.setOnClickListener(this);
    }

    /**
     * Binds the views, creates the two path lists and fills the header from the intent extras.
     */
    private void findViews() {
        startButton=(ImageView)findViewById(R.id.dialog_start);
        stopRecordButton=(TextView)findViewById(R.id.dialog_stop);
        pauseButton= (ImageView) findViewById(R.id.dialog_pause);
        dialogTimeView=(TextView)findViewById(R.id.dialog_time);
        seekTimeView=(TextView)findViewById(R.id.seekbar_time);
        backButton=(TextView)findViewById(R.id.go_back);
        finishButton=(TextView)findViewById(R.id.finish);
        playButton=(ImageView)findViewById(R.id.homework_play);
        fastButton=(ImageView)findViewById(R.id.homework_fast);
        slowButton=(ImageView)findViewById(R.id.homework_slow);
        typeImageView=(ImageView)findViewById(R.id.hometype_iamge);
        progressSeekBar=(SeekBar)findViewById(R.id.homework_seekbar);
        commentEdit=(EditText)findViewById(R.id.homework_parent_speak);
        typeView=(TextView)findViewById(R.id.homework_type);
        stopPlayButton=(ImageView)findViewById(R.id.homework_stop_iv);
        timerView=(MyTimerView)findViewById(R.id.homework_timer);
        allTimeView=(TextView)findViewById(R.id.all_time);
        controlLayout=(LinearLayout)findViewById(R.id.homework_control);
        runningLayout=(LinearLayout)findViewById(R.id.home_video_running);
        startLayout=(LinearLayout)findViewById(R.id.home_video_start);
        // The lists are created here rather than where they are declared, so findViews has to run
        // before any start, stop or onDestroy uses them.
        recordedSegments=new ArrayList<>();
        pendingDeleteFiles=new ArrayList<>();
        bodyView=(TextView)findViewById(R.id.home_body);
        timeView=(TextView)findViewById(R.id.home_time);
        // typeView is bound a second time here; the home_type view is the one that ends up holding
        // the subject text.
        typeView=(TextView)findViewById(R.id.home_type);
        bodyView.setText(body);
        // Shows only the first 11 characters of the time extra.
        timeView.setText(time.substring(0, 11));
        typeView.setText(type);
        // The icon comes from the first subject name that type contains, checked in this order,
        // with a general icon for anything else.
        if(type.contains("语文")){
            typeImageView.setImageResource(R.drawable.home_parent_chinese);
        }else if(type.contains("数学")){
            typeImageView.setImageResource(R.drawable.home_parent_math);
        }else if(type.contains("英语")){
            typeImageView.setImageResource(R.drawable.home_parent_english);
        }else{
            typeImageView.setImageResource(R.drawable.home_parent_another_normal);
        }
        scrollView=(ScrollView)findViewById(R.id.myscrollView);
        scrollView.smoothScrollTo(0, 20);
        // Rejects emoji typed or pasted into the comment by putting back the text from before the
        // change.
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // While suppressEmojiCheck is set the snapshot is skipped, so the restoring
                // setText cannot overwrite previousText with the text that held the emoji.
                if(!suppressEmojiCheck){
                    selectionEnd = commentEdit.getSelectionEnd();
                    previousText = s.toString();
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try{
                    if(!suppressEmojiCheck){
                        // Takes only the characters just inserted, starting at the start of the
                        // change.
                        CharSequence acurrentEmoji = s.subSequence(start, start+count);
                        // setText fires this watcher again; the flag sends that nested call to the
                        // else branch, which clears the flag instead of checking the restored
                        // text. For example, "ab" plus a pasted emoji goes back to "ab" with the
                        // cursor at 2.
                        if(EmojiFilter.containsEmoji(acurrentEmoji.toString())){
                            suppressEmojiCheck=true;
                            Toast.makeText(Homework_UnfinishActivity.this, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                            commentEdit.setText(previousText);
                            Editable editable = commentEdit.getText();
                            // The cursor goes to the end of the restored text, not to the saved
                            // selectionEnd.
                            Homework_UnfinishActivity.this.commentEdit.setSelection(previousText.length());
                        }
                    }else{
                        suppressEmojiCheck = false;
                    }
                }catch(IndexOutOfBoundsException ex){
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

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
                checkAndSubmit();
                break;
            case R.id.homework_slow:
                // Seeking and playing need a merged recording; before the first stop these buttons
                // do nothing.
                if (recordedFile!=null) {
                    rewind();
                }

                break;
            case R.id.homework_play:
                if (recordedFile!=null) {
                    playRecording(recordedFile);
                }

                break;
            case R.id.homework_stop_iv:
                if (player != null) {
                    // Keeps the position and pauses, so the next play resumes there.
                    playPosition = player.getCurrentPosition();
                    player.pause();
                }
                stopPlayButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                break;
            case R.id.homework_fast:
                if (recordedFile!=null) {
                    fastForward();
                }


                break;
            case R.id.dialog_pause:
                // Pausing ends the current segment: the timer stops and the recorder closes its
                // file, and the next start opens a new segment file.
                startButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                pauseRecording();
                if (recorder!=null) {
                    recorder.stop();
                }

                break;
            case R.id.dialog_start:
                // Before any merge, start just opens the next segment; after a merge it first asks
                // whether to discard the finished recording.
                if (recordedFile==null) {
                    try {
                        startRecording();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure while starting a segment is reported with a toast instead of
                        // being thrown on.
                        Toast.makeText(Homework_UnfinishActivity.this,"设备录音功能异常！" , Toast.LENGTH_SHORT).show();
                    }
                }else{
                    try {
                        if (hasRecording) {
                            showRecoverDialog();
                        }else {
                            startRecording();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(Homework_UnfinishActivity.this,"设备录音功能异常！" , Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case R.id.dialog_stop:
                // Stop needs at least one segment recorded since the last stop.
                if (recordedSegments.size()==0) {
                    Toast.makeText(Homework_UnfinishActivity.this, "您还没有录制音频！", Toast.LENGTH_SHORT).show();
                    return;
                }

                    // A running recorder is stopped first so its segment file is closed before the
                    // files are joined.
                    if (recorder!=null&&recorder.isRecording()) recorder.stop();
                    mergeRecordings(recordedSegments);
                    if (recordTimer!=null) recordTimer.stop();
                    // Cancelling the ticks here keeps an older playback from moving the seek bar
                    // once the new recording is in place.
                    if (progressTimer!=null) { progressTimer.cancel(); progressTimer = null; }
                    if (progressTask != null) progressTask = null;
                    
                
                break;
            case R.id.homework_upload:
                if (recordedFile==null) {
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Stops any playback, then checks in order that a merged recording exists and that the trimmed
     * comment is not empty, showing a toast on the first check that fails.
     */
    private void checkAndSubmit() {
        if (player!=null&& player.isPlaying()) {
            player.stop();
        }
        if (recordedFile == null) {
            Toast.makeText(this, "您还没有完成录音!", Toast.LENGTH_SHORT).show();
        } else {
            if (commentEdit.getText().toString().trim().equals("")) {
                Toast.makeText(this, "对这次作业说点什么吧!", Toast.LENGTH_SHORT).show();
            } else
                checkNetworkAndSubmit(this);
        }
    }

    /**
     * Branches on EmojiFilter.getNetworkType: for optionOne the user confirms in a dialog first,
     * for optionZero a toast ends it, and any other value submits at once.
     */
    public void checkNetworkAndSubmit(final Activity act) {
        int type = EmojiFilter.getNetworkType(act);
        if (type == AppConstants.optionOne) {

            final Dialog dialog = new Dialog(act, R.style.MyDialogStyle);
            View diaView = act.getLayoutInflater().inflate(R.layout.network_type, null);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(diaView);
            dialog.show();

            TextView cancel = (TextView) diaView.findViewById(R.id.cancel);
            TextView content = (TextView) diaView.findViewById(R.id.content);
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showMessageDialog has to run before fetchUploadUrl, because every outcome of
                    // the chain dismisses submitDialog.
                    showMessageDialog("提交中...");
                    fetchUploadUrl();
                    dialog.dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // The flag is set as soon as the confirm dialog opens, whichever button is pressed
            // afterwards.
            LoginState.pendingSubmit = true;
        } else if (type == AppConstants.optionZero) {
            Toast.makeText(act, "当前网络不可用", Toast.LENGTH_SHORT).show();
        } else {
            showMessageDialog("提交中...");
            fetchUploadUrl();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        switch (seekBar.getId()) {
            case R.id.homework_seekbar:
                if (player!=null) {
                    // Maps the bar to milliseconds: a duration of 60000 with progress 25 of max
                    // 100 gives 15000. fromUser is not checked, so the playback ticks that call
                    // setProgress also update seekPosition.
                    this.seekPosition=((player.getDuration() * progress) / seekBar.getMax());
                }

                break;
            case R.id.vol_seekbar:
                // Sets the music stream volume directly from progress.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                break;
            default:
                break;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        switch (seekBar.getId()) {
            case R.id.homework_seekbar:

                break;
            case R.id.vol_seekbar:

                break;
            default:
                break;
        }

    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        switch (seekBar.getId()) {
            case R.id.homework_seekbar:
                if (player!=null) {
                    // The seek waits until the drag is released and uses the last value from
                    // onProgressChanged.
                    player.seekTo(seekPosition);
                }

                break;
            case R.id.vol_seekbar:

                break;
            default:
                break;
        }

    }

    /**
     * Jumps 10 seconds ahead while playing, stopping at the end: at 55000 of 60000 ms it seeks to
     * 60000. Nothing happens while paused.
     */
    public void fastForward() {

        if (player != null && player.isPlaying()) {
            playPosition = player.getCurrentPosition();

            if(playPosition+10000>player.getDuration()){
                player.seekTo(player.getDuration());
            }
            else{
                player.seekTo(playPosition+10000);
            }

        }
    }

    /**
     * Seeks to 10 seconds before the current position, and only while playing.
     */
    public void rewind() {
        if (player != null && player.isPlaying()) {

            playPosition = player.getCurrentPosition();

            player.seekTo(playPosition - 10000);

        }
    }

    /**
     * Starts playback of file from playPosition, plus a tick once a second that updates the seek
     * bar and the elapsed time label.
     */
    public void playRecording(File file) {

        // Created on the calling thread, which is the main thread when reached from onClick, so
        // ticks from the Timer's background thread can update views through it.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        break;
                    case 2:
                        // A tick posted just before onDestroy arrives after the player is gone.
                        if (player == null) break;
                        // Rounds the fraction up: with max 100, position 3550 and duration 10000,
                        // 355000 leaves a remainder of 5000, so the progress is 35 + 1 = 36;
                        // position 3500 gives exactly 35.
                        progressSeekBar.setProgress(progressSeekBar.getMax()*player.getCurrentPosition()%player.getDuration() == 0 ?
                                (progressSeekBar.getMax()* player.getCurrentPosition())/player.getDuration() :
                                (progressSeekBar.getMax()* player.getCurrentPosition())/player.getDuration() + 1);
                        // Formats the whole seconds as hh:mm:ss with zero padding; 3725 s becomes
                        // 01:02:05.
                        int s = player.getCurrentPosition()/1000;
                        String sec,min,hour;
                        sec = s%60<10 ? "0"+s%60 : ""+s%60;
                        min = (s/60)%60 <10 ? "0"+(s/60)%60 : ""+(s/60)%60;
                        hour = (s/3600)%3600 <10 ? "0"+(s/3600)%3600 : ""+(s/3600)%3600;
                        seekTimeView.setText(hour+":"+min+":"+sec);
                        // Once the bar reaches max, the play button comes back.
                        if ( progressSeekBar.getProgress() == progressSeekBar.getMax()) {
                            playButton.setVisibility(View.VISIBLE);
                            stopPlayButton.setVisibility(View.GONE);
                        }

                        break;

                    default:
                        break;
                }
            }
        };
        // Cancelling the previous Timer leaves only one ticking task at a time.
        if (progressTimer != null) progressTimer.cancel();
        final Timer timer = progressTimer = new Timer();
        final TimerTask task = new TimerTask() {

            @Override
            public void run() {

                if (player!=null&&player.isPlaying()) {

                    handler.sendEmptyMessage(2);
                }

            }
        };

        // The guard tests recordedFile, while the path actually played is the one passed in.
        if (recordedFile!=null) {
            stopPlayButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            // The old player is released, and the new one's prepare runs synchronously on the
            // calling thread before playback starts.
            if (player != null) player.release();
            player = new MediaPlayer();
            try {
                player.setDataSource(file.getPath());
                player.prepare();
                // Resumes at the position saved by the stop button, or at 0 after completion or a
                // new merge.
                player.seekTo(playPosition);
                player.start();

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playButton.setVisibility(View.VISIBLE);
                        // On completion the elapsed label copies the recorded total from
                        // dialogTimeView, and the next play starts from 0.
                        seekTimeView.setText(dialogTimeView.getText().toString());
                        progressSeekBar.setProgress(progressSeekBar.getMax());
                        playPosition=0;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Polls once a second after a 1 ms delay. Each call to playRecording makes its own
            // MediaPlayer and Timer, and cancels the Timer of the call before.
            timer.schedule(task, 1, 1000);
            handler.sendEmptyMessage(1);
        }
    }


    /**
     * Stops playback and any running recorder, switches the panel to the recording state and
     * starts a new segment.
     */
    public void startRecording() throws Exception {

        if (player!=null&&player.isPlaying()) {
            player.stop();
            // player is set to null so the tick handler and the seek callbacks ignore the stopped
            // player.
            player=null;
        }

        if (recorder!=null&&recorder.isRecording()) {
            recorder.stop();
            recorder=null;
        }
        // With hasRecording cleared, start won't ask to discard anything until the next merge.
        hasRecording = false;
        startButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);

        startLayout.setVisibility(View.GONE);

        runningLayout.setVisibility(View.VISIBLE);

        controlLayout.setVisibility(View.GONE);


        if ( recordTimer == null ) recordTimer = new ElapsedTimer();
        recordTimer.start(dialogTimeView);

        controlLayout.setVisibility(View.GONE);

        // Each recording segment goes to its own cache file, named to the millisecond
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyMMddHHmmssSSS");
        Date curDate = new Date(System.currentTimeMillis());
        String date = dateFormat.format(curDate);
        String  fileSavePath = Environment.getExternalStorageDirectory()+"/yjxy/cache/"+ date + ".mp3";
        recorder = new Mp3Recorder(fileSavePath,8000);
        // The handler only logs the recorder's status and error messages; none of them changes the
        // screen.
        recorder.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Mp3Recorder.MSG_ENCODE_ERROR:
                        Log.d("recover", "MSG_ERROR_AUDIO_ENCODE");
                        break;
                    case Mp3Recorder.MSG_READ_ERROR:
                        Log.d("recover", "MSG_ERROR_AUDIO_RECORD");
                        break;
                    case Mp3Recorder.MSG_CLOSE_ERROR:
                        Log.d("recover", "MSG_ERROR_CLOSE_FILE");
                        break;
                    case Mp3Recorder.MSG_FILE_ERROR:
                        Log.d("recover", "MSG_ERROR_CREATE_FILE");
                        break;
                    case Mp3Recorder.MSG_BUFFER_ERROR:
                        Log.d("recover", "MSG_ERROR_GET_MIN_BUFFERSIZE");
                        break;
                    case Mp3Recorder.MSG_RECORD_START_ERROR:
                        Log.d("recover", "MSG_ERROR_REC_START");
                        break;
                    case Mp3Recorder.MSG_WRITE_ERROR:
                        Log.d("recover", "MSG_ERROR_WRITE_FILE");
                        break;
                    case Mp3Recorder.MSG_STARTED:
                        Log.d("recover", "MSG_REC_STARTED");
                        break;
                    case Mp3Recorder.MSG_FINISHED:
                        Log.d("recover", "MSG_REC_STOPPED");

                        break;
                }
            }
        });
        recorder.start2();
        // The path is added only after start2 returns, so a segment whose start throws is not
        // listed.
        this.recordedSegments.add(fileSavePath);
    }

    /**
     * Deletes each listed path that exists; missing files are skipped and the list itself is left
     * as it is.
     */
    public void deleteFiles(List<String> segments) {
        for(int i = 0; i<segments.size(); i++) {
            File file = new File(segments.get(i));
            if (file.exists()) file.delete();
        }
    }

    /**
     * Joins the segments, in list order, into a new file in the audio folder, then shows the
     * playback controls and reads the file's length.
     */
    public void mergeRecordings(List<String> segments) {
        startButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);

        runningLayout.setVisibility(View.GONE);
        startLayout.setVisibility(View.GONE);

        controlLayout.setVisibility(View.VISIBLE);

        // The merged file is named from the current millisecond, so each stop makes a new file and
        // earlier merged files stay in the folder.
        String fileName = Long.toString(System.currentTimeMillis());
        recordedFile=new File(Environment.getExternalStorageDirectory()+"/yjxy/audio/","作业"+fileName+".mp3");
        // A new recording always plays from its start.
        playPosition = 0;
        FileInputStream fileInputStream = null;
        byte[] mByte = null;
        FileOutputStream fileOutputStream = null;
        if (segments.size()>0) {
            if (!recordedFile.exists()) {
                try {
                    recordedFile.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }


            try {
                fileOutputStream = new FileOutputStream(recordedFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Nothing is merged: the segments stay listed for another stop.
                recordedFile = null;
                Toast.makeText(this, "设备录音功能异常！", Toast.LENGTH_SHORT).show();
                return;
            }

            // Each segment is a run of whole MP3 frames, so all are appended whole; an empty one adds
            // nothing
            for(int i = 0; i<segments.size(); i++) {
                File file = new File(segments.get(i));

                try {
                    fileInputStream = new FileInputStream(file);
                    // The buffer is sized from available(), and each read writes out the whole
                    // buffer length.
                    mByte = new byte[fileInputStream.available()];
                    int length = mByte.length;
                    if (i==0) {
                        while (fileInputStream.read(mByte)>0) {
                            fileOutputStream.write(mByte, 0, length);
                        }
                    }else {
                        while (fileInputStream.read(mByte)>0) {
                            fileOutputStream.write(mByte, 0, length);

                        }
                    }

                    fileInputStream.close();

                } catch (Exception e) {
                    // A segment that fails to open or read is skipped, and the remaining segments
                    // are still joined.
                    e.printStackTrace();
                }
            }



            try {
                fileOutputStream.flush();
                fileOutputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Marks that a merged recording exists, so the next start asks before discarding it.
        hasRecording = true;
        controlLayout.setVisibility(View.VISIBLE);
        Toast.makeText(Homework_UnfinishActivity.this, "作业录制成功", Toast.LENGTH_SHORT).show();

        // loadDuration reads the merged file, while the total shown in allTimeView is copied from
        // the recording timer's text.
        loadDuration(recordedFile.getAbsolutePath(), allTimeView);
        allTimeView.setText(dialogTimeView.getText().toString());
        // Clearing the list starts a fresh set of segments for the next stop.
        recordedSegments.clear();
    }

    /**
     * Prepares durationPlayer on the file to read its length, then turns the whole seconds into
     * minutes with one decimal for finishTime.
     */
    public void loadDuration(String recordFilePath,TextView allTime) {
        try {
            durationPlayer  = new MediaPlayer();
            durationPlayer.setDataSource(recordFilePath);
            durationPlayer.prepare();
            int s = durationPlayer.getDuration()/1000;
            DecimalFormat decimalFormat=new DecimalFormat(".0");
            // (s%60)/60 is integer division and always 0, so the value is s/60 modulo 60: 90 s
            // gives 1.5, and 3630 s gives 60.5 % 60 = 0.5.
            finishTime = ((double)s/(double)60)%60+(s%60)/60;
            // DecimalFormat(".0") rounds to one decimal and parseDouble reads it back; 0.5 is
            // formatted as ".5", which still parses.
            finishTime = Double.parseDouble(decimalFormat.format(finishTime));
            Log.d("jsontime", finishTime+"  ");

        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * True after a merge and false again from the next startRecording; decides whether start asks
     * before re-recording.
     */
    private boolean hasRecording = false;

    /**
     * Asks before discarding the merged recording. Cancel keeps everything; confirm clears the
     * file reference, the segments, both time labels, the seek bar and the timer, then starts a
     * new first segment.
     */
    public void showRecoverDialog(){
        View view = getLayoutInflater().inflate(R.layout.recover_dialog, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView cancelView = (TextView) view.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView sureView = (TextView) view.findViewById(R.id.sure);
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    // Only the reference is dropped; the merged file stays on disk.
                    recordedFile = null;
                    dialogTimeView.setText("00:00:00");
                    recordedSegments.clear();
                    seekTimeView.setText("00:00:00");
                    progressSeekBar.setProgress(0);
                    // Nulling the timer makes startRecording create a new one for the new take.
                    recordTimer = null;

                    stopPlayButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    startRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(Homework_UnfinishActivity.this,"设备录音功能异常！" , Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Stops only the timer; the pause case in onClick stops the recorder itself.
     */
    public void pauseRecording() {
        if (recordTimer!=null) {
            recordTimer.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Releases playback, the tick timer and a running recorder, then deletes the listed files:
     * segments not yet merged are removed, but a merged recording in the audio folder is not.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (player!=null) {
            player.stop();
            player=null;
        }
        if (progressTimer!=null) progressTimer.cancel();

        if (recorder!=null&&recorder.isRecording()) {
            recorder.stop();
            recorder=null;
        }
        if (timerView!=null) {
            timerView=null;
        }
        deleteFiles(pendingDeleteFiles);
        deleteFiles(recordedSegments);
    }


    /**
     * Cursor position and text captured before each change, used to restore the comment when emoji
     * are rejected.
     */
    private int selectionEnd;
    private String previousText = "";

    /**
     * Set while the watcher restores text itself, so that change is not checked again.
     */
    private boolean suppressEmojiCheck = false;
    /**
     * Stops playback after the default back handling has run.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (player!=null) {
            player.stop();
        }
    }


    /**
     * Shows the rank in one of three layouts, chosen by whether it is near the top, near the
     * bottom or in the middle of the class, then closes the activity.
     */
    public void showScoreDialog(final int scoreRank ,int studentCount) {
        // Any message that reaches this handler finishes the activity; case 1 adds nothing.
        final Handler mHandler=new Handler(){
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case 1:
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
                finish();
            };
        };
        View view = null;
        TextView returnNum=null ;
        // With 15 students and rank 8, both the first and second conditions hold and the first
        // layout is kept. Together the three checks cover every rank, so view is always set.
        if (scoreRank<=10) {
            view=getLayoutInflater().inflate(R.layout.homefinish_dialogbg, null);
        } else if (studentCount - scoreRank <= 10) {
            view=getLayoutInflater().inflate(R.layout.homefinish_dialogbg_nuli, null);

        }
        // Example: rank 25 of 50 passes neither earlier check, and 25 < 40 picks the third layout;
        // rank 45 of 50 takes the second, since 50 - 45 = 5.
        if (scoreRank>10 && scoreRank < studentCount - 10) {
            view=getLayoutInflater().inflate(R.layout.homefinish_dialogbg_jiayou, null);
        }
        returnNum=(TextView)view.findViewById(R.id.ann_body);
        // The rank is shown as plain text in the ann_body view.
        returnNum.setText(""+scoreRank);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
        TimerTask task2=new TimerTask() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(1);
            }

        };
        // Close the activity shortly after the score dialog appears
        Timer timer2=new Timer();
        // One message, 800 ms after the dialog appears, and the handler calls finish().
        timer2.schedule(task2, 800);
    }

    /**
     * Runs off the main thread: requests /uploadFile.html with no parameters, keeps info from a
     * success reply and goes on to uploadVoiceFile.
     */
    public void fetchUploadUrl() {
        new Thread(){
            public void run() {
                super.run();
                String response = HttpUtils.request("/uploadFile.html", new HashMap<String, String>());

                // An empty response or a status other than successCode ends the chain here. In
                // that case the "提交中..." dialog closes with a message.
                if (!response.equals("")){
                    try {
                        JSONObject json = new JSONObject(response);
                        String code=json.getString("status");
                        if (code.equals(AppConstants.successCode)) {
                            uploadInfo = json.getString("info");
                            // uploadVoiceFile is called on this background thread.
                            uploadVoiceFile();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Views can only be changed on the main thread, so the failure toast and the
                // dismiss are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Homework_UnfinishActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        submitDialog.dismiss();
                    }
                });

            }

        }.start();

    }

    /**
     * Passes recordedFile, a name built from userId and the current second, and uploadInfo to a on
     * a new h, with a callback that builds voiceKey and starts SubmitHomeworkTask when info.i is
     * 200.
     */
    private void uploadVoiceFile() {
        h uploadManager=new h();
        String fileName = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = sdf.format(new Date());
        // The remote name joins the user id with a timestamp at one-second resolution.
        fileName = this.userId+time+".MP3";
        uploadManager.a(recordedFile, fileName,uploadInfo, new f(){

            @Override
            public void a(String key, j info, JSONObject response) {
                // Any other value of info.i ends the chain with a failure toast.
                if( info.i == 200) {
                    try {
                        // The key read from the response is appended to ServerUrls.h5BaseUrl.
                        voiceKey =ServerUrls.h5BaseUrl+response.getString("key");
                        new SubmitHomeworkTask().execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(Homework_UnfinishActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        submitDialog.dismiss();
                    }
                } else {
                    Toast.makeText(Homework_UnfinishActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                    submitDialog.dismiss();
                }
            }
        }, null);

    }

    /**
     * Sends the homework result in the background and handles the reply on the main thread.
     */
    public  class SubmitHomeworkTask extends AsyncTask<Integer, Integer, String>{

        @Override
        protected String doInBackground(Integer... params) {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("userId", ""+userId);
            paramMap.put("token", token);
            paramMap.put("homeworkId", ""+homeId);
            paramMap.put("comment", commentEdit.getText().toString().trim());
            // score is sent as an empty string.
            paramMap.put("score", "");
            paramMap.put("voiceData", voiceKey);
            // finishTime goes as the text of the double, for example "1.5".
            paramMap.put("finishTime", finishTime+"");
            String response = HttpUtils.request("/parent/submitHomework.html", paramMap);
            Log.d("jsonhome", response+"--"+voiceKey+"--"+finishTime);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonStr = new JSONObject(result);
                // Status "0" shows the server's info text, and "200" reads scoreRank and
                // studentCount from the info object; any other status only closes the progress
                // dialog.
                String status = jsonStr.getString("status");
                submitDialog.dismiss();
                if (status.equals("0")) {
                    Toast.makeText(Homework_UnfinishActivity.this, (String)jsonStr.get("info"), Toast.LENGTH_SHORT).show();
                }else if(status.equals("200")){
                    submitDialog.dismiss();
                    JSONObject jsonobj=jsonStr.getJSONObject("info");
                    int scoreRank=jsonobj.getInt("scoreRank");
                    int studentCount=jsonobj.getInt("studentCount");
                    showScoreDialog(scoreRank, studentCount);
                }
            } catch (Exception e) {
                // A reply that is not JSON or lacks these keys closes the dialog and is only
                // logged.
                submitDialog.dismiss();
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(result);

        }
    }
}
