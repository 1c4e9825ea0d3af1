/*
 * Shows elapsed seconds in a TextView as hh:mm:ss. A Timer thread fires each second and posts to a
 * Handler, which increments the count and sets the text on the thread that called start, so that
 * thread needs a Looper. The count is never reset, so a restart continues from the previous value.
 */
package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 实现计时功能的类
 */
public class ElapsedTimer {
    private Timer timer;
    private int elapsedSeconds;
    private TimerTask tickTask;

    public void start(final TextView textView){
        @SuppressLint("HandlerLeak")
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                elapsedSeconds++;
                // Example: 3725 seconds gives hour 01, minute 62 % 60 = 02, second 05, shown as
                // 01:02:05.
                String second =  elapsedSeconds % 60 < 10 ? "0" + (elapsedSeconds) % 60 : "" + (elapsedSeconds) % 60;
                String meniute =  (elapsedSeconds / 60) % (60) < 10 ? "0" + (elapsedSeconds / 60) % (60)
                        : "" + (elapsedSeconds / 60) % (60) ;
                String hour = (elapsedSeconds / 3600) % (3600) < 10 ? "0" + ((elapsedSeconds / 3600) % (3600))
                        : "" + ((elapsedSeconds / 3600) % (3600));
                textView.setText(hour + ":"+ meniute + ":" + second);
            }
        };
        timer = new Timer();
        tickTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        };
        this.timer.schedule(tickTask, 1, 1000);
    }

    public void stop(){
        if (null != timer) {
            timer.cancel();
        }
        if (tickTask != null) {
            tickTask = null;
        }
    }

    /**
     * Needs start to have run with no stop since, because stop sets tickTask to null.
     */
    public void tick(){
        this.tickTask.run();
    }
}
