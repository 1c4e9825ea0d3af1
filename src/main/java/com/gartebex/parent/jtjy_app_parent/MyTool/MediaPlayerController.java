/*
 * Plays audio from a URL on a given MediaPlayer and drives a SeekBar from it. play resets and
 * prepares the player synchronously, starts it and, the first time only, schedules progressTask
 * every second on the shared Timer. That task runs on the Timer thread and posts to
 * progressHandler, which moves the seek bar on the thread that built this object. Buffering
 * updates set the seek bar's secondary progress. After stop the player field is null, so start and
 * play can no longer be used.
 */
package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerController implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {
    private SeekBar seekBar;
    public  MediaPlayer mediaPlayer;
    public Timer timer = new Timer();
    private boolean progressTaskScheduled;
    private int progressPercent;//播放进度
    public  MediaPlayerController(SeekBar seekBar, Activity activity, MediaPlayer mediaPlayer) {
        super();
        this.seekBar = seekBar;
        this.mediaPlayer=mediaPlayer;

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);

    }
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
        this.seekBar.setSecondaryProgress(bufferingProgress);
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            // Scales the position to the seek bar range, e.g. max 100 with 30000 of 120000 ms
            // gives 25.
            progressPercent = mediaPlayer.getCurrentPosition()*seekBar.getMax()/mediaPlayer.getDuration();
        }
        Log.e(progressPercent+"% ", bufferingProgress+" buffer");

    }

    TimerTask progressTask=new   TimerTask(){
        @Override
        public void run() {
            // Skips updates while the user holds the seek bar, so a drag is not overwritten.
            if (null!=mediaPlayer && mediaPlayer.isPlaying()&&!seekBar.isPressed()) {
                progressHandler.sendEmptyMessage(0);
            }

        }};
    Handler progressHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {

            int position=mediaPlayer.getCurrentPosition();
            int duration=mediaPlayer.getDuration();
            // Skips the update while the duration is not yet positive, avoiding a division by
            // zero.
            if (duration>0) {
                long pos =seekBar.getMax()*position/duration;
                seekBar.setProgress((int)pos);
            }

        }};
    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    public void start() {
        this.mediaPlayer.start();

    }
    public void play(String mUrl){


        // Any failure in reset, setDataSource or prepare is swallowed, and the timer below is
        // still scheduled.
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mUrl);
            mediaPlayer.prepare();
            this.getDurationText();
            mediaPlayer.start();

        } catch (Exception e) {
        }
        // 定时器
        if (!progressTaskScheduled) {
            // A TimerTask can be scheduled only once, hence the flag.
            timer.schedule(progressTask, 0, 1000);
            progressTaskScheduled = true;
        }


    }
    public String getDurationText(){
        int m=0,s=0;
        if (mediaPlayer!=null) {
            int t=mediaPlayer.getDuration()/1000;
            m=t/60;
            s=t%60;
        }
        // Seconds are not zero padded: 65 s gives "1:5".
        return m+":"+s;
    }
    public void pause() {
        if (null!=mediaPlayer) {
            mediaPlayer.pause();
        }
    }
    public void stop(){
        if (null!=mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer=null;
        }
    }

}
