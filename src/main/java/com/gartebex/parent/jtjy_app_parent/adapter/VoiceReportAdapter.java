/*
 * Lists VoiceMessage items in rows from news_class_announce_report, showing title, creation time,
 * content and the teacher's name. Rows with no text but with a voice source show a play area.
 * Tapping it starts the icon animation, prepares the adapter's single MediaPlayer with that
 * source, writes the duration into the row and plays it. The player, Timer and TimerTask are
 * fields shared by all rows, so tapping another row resets the player and moves the animation to
 * the tapped row. On completion the player is released, the timer is stopped and the icon is set
 * to its last frame; on failure only the timer is stopped and a toast is shown.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.VoiceMessage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceReportAdapter extends BaseAdapter {
	private List<VoiceMessage> items;
	private Activity activity;
	private int type;
	/**
	 * Timer and task are replaced together by playVoiceAnimation and cleared together on
	 * completion or error, so the two fields are either both null or both set.
	 */
	private Timer timer;
	private TimerTask timerTask = null;
	/**
	 * Index into voiceIcons for the next animation frame, kept in the range 0 to 2.
	 */
	private int frameIndex;
	private boolean playing = false;
	private int[] voiceIcons = new int[] { R.drawable.voice_1, R.drawable.voice_2, R.drawable.voice_3 };
	/**
	 * Created lazily on the first tap and set back to null once playback completes.
	 */
	private MediaPlayer mediaPlayer;
	public VoiceReportAdapter(List<VoiceMessage> items, Activity activity, int type) {
		this.activity = activity;
		this.items = items;
		this.type = type;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final VoiceMessage message = items.get(position);
		View view;
		if (convertView==null) {
			view = activity.getLayoutInflater().inflate(R.layout.news_class_announce_report, null);
		} else {
			view = convertView;
		}
		TextView titalView = (TextView)view.findViewById(R.id.news_item_trends_item_tital);
		TextView timeView = (TextView)view.findViewById(R.id.news_item_trends_item_time);
		TextView conView = (TextView)view.findViewById(R.id.news_item_trends_item_body);
		// Declared final so the click and completion listeners can update this row's icon and
		// duration text.
		final ImageView voiceImage = (ImageView)view.findViewById(R.id.voice_image);
		TextView teacher = (TextView)view.findViewById(R.id.news_item_trends_item_come);
		final TextView time = (TextView)view.findViewById(R.id.voice_time);
		teacher.setText("来自："+message.getUserName()+"老师");
		titalView.setText(message.getTitle());
		timeView.setText(message.getCreateTime());
		conView.setText(message.getContent());
		LinearLayout voiceL = (LinearLayout)view.findViewById(R.id.recover_ll);
		// Voice playback is only offered for messages without text content
		if (message.getContent().equals("")&&!message.getVoice().equals("")) {
			voiceL.setVisibility(View.VISIBLE);
			voiceL.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					playVoiceAnimation(voiceImage);
					try {
						// A player that is still held is reset to its idle state so a new data
						// source can be set; the first tap, or the first after a completion,
						// creates a new one.
						if (mediaPlayer==null) {
							mediaPlayer = new MediaPlayer();
						} else {
							mediaPlayer.reset();
						}
						
						mediaPlayer.setDataSource(message.getVoice());
						// prepare runs synchronously, so getDuration is valid once it returns; any
						// exception from the source or player goes to the catch below.
						mediaPlayer.prepare();
						// getDuration is in milliseconds, so index is whole seconds; for example,
						// 75500 ms gives 75.
						int index = mediaPlayer.getDuration()/(1000);
						String firstMin = null;
						String secondMin = null;
						String secondSec = null;
						String firstSec = null;
						if(mediaPlayer.getDuration()/(60)<10){
							secondMin = "0"+mediaPlayer.getDuration()%60;
						}else{
							secondMin = ""+mediaPlayer.getDuration()%60;
						}
						if(index%60<10){
							firstSec = ""+index%60;
						}else{
							firstSec = ""+index%60;
						}
						// Minutes are shown only for a voice of a minute or more, with a trailing
						// mark. For example, index 75 gives "01'" and seconds "15", so the text is
						// "01'15''", while index 42 gives "42''".
						if(index/60==0){
							firstMin = "";
						}else{
							if(index/60%60<10){
								firstMin = "0"+index/60%60+"'";
							}else{
								firstMin = (index/60%60)+"'";
							}
						}
						time.setText(firstMin+firstSec+"''"); 
						mediaPlayer.start();
						// On completion the player is stopped and released, and the field is
						// nulled so the next tap builds a new one. The animation timer is then
						// cancelled and the icon left on its last frame.
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
								if (timerTask != null) {
									timerTask.cancel();
									timer.cancel();
									timer = null;
									timerTask = null;
								}
								voiceImage.setImageResource(voiceIcons[2]);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						// On failure the animation stops but the player is kept; the next tap
						// resets it before reuse.
						if (timerTask != null) {
							timerTask.cancel();
							timer.cancel();
							timer = null;
							timerTask = null;
						}
						Toast.makeText(activity, "播放出错请检查您的网络！", Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			voiceL.setVisibility(View.GONE);
		}
		
		return view;
	}
	// Cycles the voice icons every 300 ms while the voice is playing
	public void playVoiceAnimation(final ImageView imageView) {
		frameIndex = 0;
		// Handler() binds to the calling thread's looper, the UI thread for a click, so
		// handleMessage may update the ImageView even though the Timer fires on its own thread.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Frames run 0, 1, 2, 0, and so on, so the icon cycles through all three
				// drawables.
				imageView.setImageResource(voiceIcons[frameIndex]);
				if (frameIndex < 2)
					frameIndex++;
				else
					frameIndex = 0;
			}
		};
		// Any earlier timer and task are cancelled first, so only one animation runs at a time,
		// even if it was on another row.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		if (timerTask != null)
			timerTask.cancel();
		timerTask = new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(1);
			}
		};
		// The first frame comes after 1 ms, then one every 300 ms until the task is cancelled.
		timer.schedule(timerTask, 1, 300);

	}

}
