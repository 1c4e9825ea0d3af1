package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 老师中心-阅读条目
 */
public class TeacherReaderItemActivity extends Activity implements View.OnClickListener {

    private TextView backButton;
    private TextView timeView;
    private TextView articleTimeView;
    private TextView articleBodyView;
    private TextView finishButton;
    private TextView nextButton;/*阅读下一篇文章*/
    private ImageView articleImageView;
    /**
     * Each opening of the screen counts down its own 60 seconds.
     */
    private int countdown = 60;/*阅读剩余时间(秒)*/
    private boolean finished = false;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_reader);
        initViews();
        startCountdown(timeView);
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.go_back);
        backButton.setOnClickListener(this);
        timeView = (TextView) findViewById(R.id.time);
        articleTimeView = (TextView) findViewById(R.id.article_time);
        articleBodyView = (TextView) findViewById(R.id.article_body);
        finishButton = (TextView) findViewById(R.id.finish_read);
        finishButton.setOnClickListener(this);
        nextButton = (TextView) findViewById(R.id.next_article);
        nextButton.setOnClickListener(this);
        articleImageView = (ImageView) findViewById(R.id.article_image);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.go_back:
                finish();
                break;
            case R.id.finish_read:
                confirmExit();
                break;
        }

    }

    /**
     * 阅读未完成时显示对话框
     */
    public boolean confirmExit(){
        // The dialog appears only while time remains; "放弃" closes the activity and "继续" sets
        // finished. Once time is up the activity is closed directly.
        if (countdown!=0){
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示！").setMessage("当前阅读还未完成,是否继续阅读？")
                    .setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).setPositiveButton("继续", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finished = true;
                }
            }).show();
        } else {
            finish();
        }
        // The dialog does not block, so this returns finished as it was before this dialog was
        // answered.
        return finished;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                if (countdown != 0) {
                    confirmExit();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 开始倒计时
     */
    public void startCountdown(final TextView tv){
        // The handler is created on the calling main thread, so setText runs there; the TimerTask
        // runs on the Timer's own thread and must not touch views.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what==1){

                    tv.setText(countdown+"s");
                    Log.d("time","----"+countdown);
                }

            }
        };
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Starting from 60, the first tick shows "59s" and 0s is shown about 59 seconds
                // later. The tick after that cancels the timer and sends code 0, which the handler
                // ignores.
                if (countdown !=0){
                    countdown--;
                    handler.sendEmptyMessage(1);
                }else {
                    timer.cancel();
                    handler.sendEmptyMessage(0);
                }
            }
        };
        // The first tick comes after 1 ms, then once every 1000 ms.
        timer.schedule(timerTask,1,1000);
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

}
