/*
 * Records a spoken reading assignment and then reports it as finished. Start begins a one-second
 * on-screen timer and an AMR microphone recording into a new temp file in external storage, and
 * stop ends both, so each later start adds another file. Upload stops any live recording, collects
 * every file in the storage root whose name starts with "yjxy" and ends with "mp3", joins them in
 * name order into one timestamped file, and deletes the pieces. Finish sends the homework id from
 * the launching intent, with the stored user id and token, to the server on a background task and
 * shows the reply's info when its status is "0".
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.MyTimerView;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Homework_Read_Activity extends Activity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{
    private LinearLayout unusedLayout;
    private AudioManager audioManager;
    private Dialog dialog;
    private String selectedFileUrl;
    private MediaRecorder recorder;
    /**
     * recordingFile is the newest recording that startRecording created; mergedFile is the output
     * of the last mergeFiles call.
     */
    private File recordingFile,mergedFile;
    private LinearLayout typeLayout;
    private EditText noteInput,parentSpeakInput;
    private Button uploadButton;
    private TextView startView,stopView,timeView,finishView,backButton,labelView;
    /**
     * seconds and minutes hold the elapsed time shown in timeView; stopTimer never resets them, so
     * a later start continues from the time already shown.
     */
    private int seconds=0;
    private int unusedCounterS,unusedCounterW;
    private int unusedCounterR,unusedCounterV;
    private String secondText,minuteText,elapsedText,timeText;
  private ProgressBar progressBar;
    private MyTimerView timerView;
    private int minutes;
    private int homeId;
    /**
     * stopTimer cancels and nulls timer and timerTask because a cancelled Timer or TimerTask
     * cannot be scheduled again; startTimer then builds new ones.
     */
    private Timer timer;
    private TimerTask timerTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unfinish_read_homework);
        // homeId is 0 when the intent has no "homeId" extra, and it is sent as "homeworkId" when
        // the homework is finished.
        homeId=getIntent().getIntExtra("homeId",0);
        audioManager= (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        bindViews();
        bindListeners();
    }


    private void bindListeners() {
        backButton.setOnClickListener(this);
        finishView.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        startView.setOnClickListener(this);
        stopView.setOnClickListener(this);
    }

    private void bindViews() {
        startView = (TextView) findViewById(R.id.homework_start);
        backButton = (TextView) findViewById(R.id.go_back);
        finishView = (TextView) findViewById(R.id.finish);
        uploadButton= (Button) findViewById(R.id.homework_upload);
        parentSpeakInput= (EditText) findViewById(R.id.homework_parent_speak);
        typeLayout = (LinearLayout) findViewById(R.id.homwork_type_ll);
        timeView = (TextView) findViewById(R.id.homework_time);
        stopView = (TextView) findViewById(R.id.homework_stop);
        timerView= (MyTimerView) findViewById(R.id.homework_timer);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.go_back:
                finish();
                break;
            case R.id.finish:
                // A new task runs on each tap: the request runs off the UI thread, and the reply
                // is handled back on it.
                new SubmitHomeworkTask().execute();
                break;

            case R.id.homework_upload:
                // The clock freezes before the upload; uploadRecordings itself stops any recorder
                // that is still running.
                stopTimer();
                uploadRecordings();
                break;

            case R.id.homework_start:
                startHomework();
                break;

            case R.id.homework_stop:
                stopTimer();
                stopRecording();
                break;

            case R.id.homework_type:
                // Toggles recording without touching the timer: a live recorder is stopped and
                // released, otherwise a new file is started, and a failure to start is only
                // logged.
                if (recorder!=null){
                    recorder.stop();
                    recorder.release();
                    recorder=null;
                }else {
                    try {
                        startRecording();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;


        }
    }

    /**
     * 开始录音
     * @throws IOException
     */
    public void startRecording() throws IOException {
        String tag="yjxy";
        // The date-time after the tag is zero-padded and starts with the year, so sorting names in
        // uploadRecordings puts files in recording order; createTempFile adds its own random
        // digits after this prefix, so two starts in the same second still get distinct names.
        String ac=new SimpleDateFormat("yyyy年MM月dd日    HH-mm-ss     ").format(new Date(System.currentTimeMillis()));
        recordingFile=File.createTempFile(tag+ac,".mp3",Environment.getExternalStorageDirectory());

        recorder=new MediaRecorder();
        //麦克风输入
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // The output is AMR narrow-band. mergeFiles relies on this when it drops the 6-byte AMR
        // header from every file after the first.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        // 音频编码
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(recordingFile.getAbsolutePath());
        // prepare must follow the source, format, encoder and file settings and come before start.
        // If it throws, the IOException reaches the caller with recorder still set, and
        // startHomework then releases it.
        recorder.prepare();
        recorder.start();
    }

    public void stopRecording(){
        // Only a live recorder is stopped and released. Nulling it lets the next start or toggle
        // create a fresh one, and the timer is also stopped if it is running.
        if (recorder!=null){
            recorder.stop();
            recorder.release();
            recorder=null;
        }

        if (timer!=null){
            stopTimer();
        }
    }

    public void uploadRecordings(){

        if (recordingFile!=null){
        }


        // Any live recording is ended first so that its file is complete before the merge.
        if (recorder!=null){
            stopRecording();
        }

        String date_time=new SimpleDateFormat("yyyy年MM月dd日").format(
                new Date(System.currentTimeMillis()));
       List<String>  filePaths=new ArrayList<String>();
        File dir= Environment.getExternalStorageDirectory();

        File[] files=dir.listFiles();
        // Arrays.sort orders File objects by path name, which, given the date-time names, is
        // recording order.
        Arrays.sort(files);
        for (File file : files) {
            String fName=file.getName();
            // Only files with the "yjxy" prefix and "mp3" ending are picked; other files in the
            // storage root are left alone.
            if (fName.startsWith("yjxy") && fName.endsWith("mp3")){
               filePaths.add(file.getAbsolutePath());
                Log.d("filepath",file.getAbsolutePath());
            }
        }

        // With no matching files, a toast says there is no recording yet and nothing is merged.
        if (filePaths.size()>0){
            mergeFiles(filePaths);
        }else {
            Toast.makeText(Homework_Read_Activity.this,"您还没有录音文件",Toast.LENGTH_SHORT).show();
        }

        // Deletion follows the merge in every case, because mergeFiles catches its own errors;
        // afterwards the merged file is the only copy of the audio. With an empty list this does
        // nothing.
        deleteFiles(filePaths);

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 6 with RESULT_OK is a file-pick result, and the chosen URI is kept as text
        // in selectedFileUrl.
        if (requestCode==6 && resultCode==RESULT_OK){
            if (data!=null){
                selectedFileUrl=data.getData().toString();
                Log.d("url",data.getData().toString());
            }
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        Log.d("changed",progress+"");
        switch (seekBar.getId()){
            case R.id.vol_seekbar:
                // The volume bar sets the system stream directly: progress is used as the volume
                // index, and flag 0 shows no system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,progress,0);
                break;

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("tracking","tracking");
        switch (seekBar.getId()){

        }

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()){

        }

    }

    public void startTimer(){
        startView.setVisibility(View.GONE);
        stopView.setVisibility(View.VISIBLE);
        if (timer==null){
            timer=new Timer();
        }

        // The handler runs handleMessage on the UI thread that created it, so the Timer thread
        // only posts a message and all counting and view updates happen on the UI thread.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Seconds roll over after 59: the tick after 00:59 sets seconds to 0 and adds a
                // minute, giving 01:00.
                if (seconds<59){
                    seconds++;
                }else {
                    seconds=0;
                    minutes++;
                }

                minuteText=minutes+"";
                secondText=seconds+"";


                // Each part gets a leading zero when it has one digit: minutes 3 and seconds 7
                // give "03:07", while minutes 12 and seconds 45 give "12:45".
                if (minuteText.length()>1){
                    timeText=(minutes)+":";
                }else {
                    timeText="0"+(minutes)+":";
                }

                if (secondText.length()>1){
                    timeText=timeText+(seconds);
                }else {
                    timeText=timeText+"0"+(seconds);
                }

                timeView.setText(timeText);
                // timerView advances once per tick, in step with the text.
                timerView.advance();
            }
        };

        // An existing task is kept; after stopTimer it is null, so a fresh one is made.
        if (timerTask==null){
            timerTask=new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(1);
                }
            };
        }

        // The first tick comes after 1 ms and then one follows every 1000 ms, so 00:01 appears
        // almost at once.
        timer.schedule(timerTask,1,1000);

    }


    public void startHomework(){
        // The timer starts before the recorder, so a failed start must release the half-built
        // recorder and stop the timer again; the toast says the device's recording failed.
        startTimer();
        try {
            startRecording();
        } catch (IOException e) {
            e.printStackTrace();
            if (recorder!=null){
                recorder.release();
                recorder=null;
            }
            stopTimer();
            Toast.makeText(Homework_Read_Activity.this,"设备录音功能异常！",Toast.LENGTH_SHORT).show();
        }
    }

    public void stopTimer(){
        startView.setVisibility(View.VISIBLE);
        stopView.setVisibility(View.GONE);
        if (timerTask!=null){
            timerTask.cancel();
            timerTask=null;
        }

        if (timer!=null){
            timer.cancel();
            timer=null;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the microphone and cancels the timer when the screen is destroyed.
        stopRecording();
      if (timerView!=null){
          timerView=null;
      }

        if (audioManager!=null){
            audioManager=null;
        }
    }

    //录音 ！--------------------------------------------------------------------------
    private final int stateReady=1;
    private final int stateRecording=2;


    /**
     * Paths whose file no longer exists are skipped.
     */
    public void deleteFiles(List<String> filePaths){
        for (int i=0;i<filePaths.size();i++){
            File file=new File(filePaths.get(i));
            if (file.exists()){
                file.delete();
            }
        }
    }
    /**
     * Concatenates the listed files in list order into a new file in the storage root, named from
     * the current milliseconds with an ".acc" extension.
     */
    public void mergeFiles(List<String> filePaths) {
        String date_time=Long.toString(System.currentTimeMillis());

        mergedFile=new File(Environment.getExternalStorageDirectory(),date_time+".acc");

        if (!mergedFile.exists()){
            try {
                mergedFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos=null;
        try {
            fos=new FileOutputStream(mergedFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

            for (int i=0;i< filePaths.size();i++){
            File file=new File(filePaths.get(i));

            FileInputStream fis=null;
            try {
                fis=new FileInputStream(file);
                // The buffer is sized to what available() reports right after opening, so a local
                // recording is usually copied in one read.
                byte[] fBytes=new byte[fis.available()];
                int fByteslenght=fBytes.length;
                // An empty recording reads 0 bytes each time: it ends its copy.
                if (i==0){
                    while (fis.read(fBytes)>0){
                        fos.write(fBytes,0,fByteslenght);
                    }
                }else {
                    //AMR header
                    while (fis.read(fBytes)>0){
                        // Offset 6 skips that header in each later buffer, so the output holds the
                        // first file's header once, followed by the audio of every file.
                        fos.write(fBytes,6,fByteslenght-6);
                    }
                }
                // Flushing after each file puts its bytes into the output before the next file is
                // opened.
                fos.flush();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis!=null){
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }



    /**
     * Sends the finish request on a worker thread and handles the reply on the UI thread; the
     * params are passed along but not used in the request.
     */
    public class SubmitHomeworkTask extends AsyncTask<Integer,Integer,String>{
        @Override
        protected String doInBackground(Integer... params) {
            return submitHomework(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showSubmitResult(result);
        }

        protected String submitHomework(Integer... params){
            SharedPreferences sp=getSharedPreferences("news",Context.MODE_PRIVATE);
            // A missing token becomes the text "null" and a missing user id becomes 0; both are
            // still sent.
            String token=sp.getString("token","null");
            int userId=sp.getInt("userId",0);
            Map<String,String> nameValuePair=new HashMap<String,String>();
            nameValuePair.put("userId",userId+"");
            nameValuePair.put("token",token);
            nameValuePair.put("homeworkId",homeId+"");
            String json= HttpUtils.request("/parent/submitHomework.html",nameValuePair);
            Log.d("jsonsubmit",json+"===="+homeId);
            return json;
        }

        protected void showSubmitResult(String json){
            try {
                JSONObject jb=new JSONObject(json);
                String status= jb.getString("status");
                // Status "0" shows the server's info text, status "200" does nothing, and any
                // other status is ignored.
                if (status.equals("0")){
                    Toast.makeText(Homework_Read_Activity.this,(String) jb.get("info"),Toast.LENGTH_SHORT).show();
                }else if (status.equals("200")){

                }

            }catch (Exception e){
                // A reply that does not parse or has no "status" ends here with a "提交失败" (submit
                // failed) toast.
                Log.d("eeeeee",e.toString());
                Toast.makeText(Homework_Read_Activity.this,"提交失败",Toast.LENGTH_SHORT).show();
            }




            super.onPostExecute(json);
        }

    }
}
