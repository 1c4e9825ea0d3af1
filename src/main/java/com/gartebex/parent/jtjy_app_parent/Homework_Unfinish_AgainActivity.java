/*
 * Shows one homework item from the intent with its saved voice and comment, and lets a parent
 * record a new voice reply, edit the comment and submit both. The HomeShow fills the text views,
 * and its stored voice is streamed through MediaPlayerController. A new reply is recorded in
 * segments by Mp3Recorder: each start press adds a cache file, pause stops it, and stop joins all
 * segments into one audioFile. That file plays through the shared mediaPlayer field, with a Timer
 * posting ticks to a Handler. Submitting needs audioFile and a non-blank comment, then chains
 * token fetch, file upload and a form post, and closes with RESULT_OK on status 200.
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
import android.media.MediaPlayer.OnCompletionListener;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.c.f;
import com.b.a.c.h;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyTool.ElapsedTimer;
import com.gartebex.parent.jtjy_app_parent.MyTool.MediaPlayerController;
import com.gartebex.parent.jtjy_app_parent.MyTool.TimeFormatter;
import com.gartebex.parent.jtjy_app_parent.MyView.MyTimerView;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.model.HomeShow;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.gartebex.parent.jtjy_app_parent.utils.Mp3Recorder;

import java.io.File;
import java.io.FileInputStream;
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
 * Acts as the click listener for every bound button and as the seek bar listener, so onClick and
 * the seek callbacks switch on view ids.
 */
public class Homework_Unfinish_AgainActivity extends Activity implements
		OnClickListener, OnSeekBarChangeListener {

	private TextView backView, finishView, stopView, dialogTimeView,
			seekTimeView;
	private ImageView playButton, stopButton, fastButton, slowButton;
	private MediaPlayer mediaPlayer;
	private TimeFormatter timeFormatter = new TimeFormatter();
	private int[] hours = { 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 0,
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	private int[] minutes = { 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
			42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58,
			59, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
			18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
	private SeekBar seekBar;
	private LinearLayout controlLayout;
	private LinearLayout startLayout, runningLayout;
	private TextView typeView, timeView, bodyView;
	private EditText commentEdit;
	/**
	 * Length of the merged recording in minutes, set by showDuration and only logged when
	 * submitting.
	 */
	private double duration;
	/**
	 * Sent as finishTime; starts as the HomeShow value and is replaced by showDuration whenever a
	 * new recording is merged, e.g. a 90 s file gives "1.5".
	 */
	private String finishTime;
	private String token, body, name, createTime, voiceUrl, uploadToken;
	private ImageView typeImage;
	private MediaPlayerController player;
	/**
	 * seekPosition holds the millisecond target chosen while dragging the seek bar; homeId and
	 * userId are sent with the submit request.
	 */
	private int seekPosition, homeId, userId;
	/**
	 * The progress dialog from showTipDialog; each success or failure branch of the submit chain
	 * dismisses it.
	 */
	private Dialog submitDialog;

	/** 设备音频 ****/
	private AudioManager audioManager;
	/**
	 * The merged reply; null until a recording is stopped and merged, and set back to null when
	 * the parent confirms re-recording. Submit and local playback both require it.
	 */
	private File audioFile;
	private short[] pcmBuffer;
	/**
	 * Cache files of the current recording, one per start press, in recording order; cleared after
	 * a merge.
	 */
	private List<String> segmentPaths;
	private List<String> tempPaths;
	private String lastText = "";// 编辑框的内容
	private int selectionEnd;// 光标位置
	private ElapsedTimer timerHelper;
	private MyTimerView timerView;
	private ImageView startButton, pauseButton;
	/**
	 * Drives progress ticks for local file playback; the same field is also cancelled when a
	 * recording is stopped.
	 */
	private Timer timer;
	/**
	 * Drives ticks while streaming the stored voice through player; created once and reused.
	 */
	private Timer playTimer;
	private TimerTask timerTask;
	private Mp3Recorder recorder;
	/**
	 * True once a recording has been merged; a start press then asks before discarding it, and
	 * startRecording sets it back to false.
	 */
	private boolean recording=false;
	private HomeShow homeShow;

	private ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unfinish_homework);
		// The token falls back to the string "null" and userId to 0 when nothing is stored.
		SharedPreferences share = getSharedPreferences("news", Context.MODE_PRIVATE);
		token = share.getString("token", "null");
		userId=share.getInt("userId",0);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The intent must carry a HomeShow under "home"; its body, name and create time are read
		// right away.
		homeShow = (HomeShow) getIntent().getSerializableExtra("home");
		homeId=getIntent().getIntExtra("homeId", 0);
		body = homeShow.getBody();
		name = homeShow.getName();
		createTime = homeShow.getCreateTime();
		// Both directories exist before any recording: segments go to cache and the merged file to
		// audio.
		File file = new File(
				Environment.getExternalStorageDirectory() + "/yjxy/cache");
		if (!file.exists()) {
			file.mkdirs();
		}
		File file1 = new File(
				Environment.getExternalStorageDirectory() + "/yjxy/audio");

		if (!file1.exists()) {
			file1.mkdirs();
		}
		// findViews must run before bindClickListeners, since the latter uses the views it finds.
		findViews();
		bindClickListeners();

	}
	
	/**
	 * Builds a full-width, centered dialog that outside touches don't close, shows the message in
	 * it and keeps it in submitDialog for the submit chain to dismiss.
	 */
	public void showTipDialog(String message) {
		View layout = getLayoutInflater().inflate(R.layout.dialog_tishi, null);
		submitDialog = new Dialog(Homework_Unfinish_AgainActivity.this,
				R.style.MyDialogStyle);
		submitDialog.setContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		submitDialog.setCanceledOnTouchOutside(false);
		Window dialogWindow = submitDialog.getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		submitDialog.onWindowAttributesChanged(params);
		TextView bodyText = (TextView) layout.findViewById(R.id.dialog_body);
		bodyText.setText(message);
		submitDialog.show();
	}

	private void bindClickListeners() {
		backView.setOnClickListener(this);
		finishView.setOnClickListener(this);
		playButton.setOnClickListener(this);
		fastButton.setOnClickListener(this);
		slowButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);
		pauseButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
		stopView.setOnClickListener(this);

	}

	private void findViews() {
		startButton = (ImageView) findViewById(R.id.dialog_start);
		stopView = (TextView) findViewById(R.id.dialog_stop);// 录制完成
		pauseButton = (ImageView) findViewById(R.id.dialog_pause);

		dialogTimeView = (TextView) findViewById(R.id.dialog_time);
		seekTimeView = (TextView) findViewById(R.id.seekbar_time);
		backView = (TextView) findViewById(R.id.go_back);
		finishView = (TextView) findViewById(R.id.finish);
		playButton = (ImageView) findViewById(R.id.homework_play);
		fastButton = (ImageView) findViewById(R.id.homework_fast);
		slowButton = (ImageView) findViewById(R.id.homework_slow);

		seekBar = (SeekBar) findViewById(R.id.homework_seekbar);

		commentEdit = (EditText) findViewById(R.id.homework_parent_speak);

		// typeView is assigned again below to home_type; that later view is the one given the
		// name.
		typeView = (TextView) findViewById(R.id.homework_type);
		stopButton = (ImageView) findViewById(R.id.homework_stop_iv);
		timerView = (MyTimerView) findViewById(R.id.homework_timer);
		totalTimeView = (TextView) findViewById(R.id.all_time);
		controlLayout = (LinearLayout) findViewById(R.id.homework_control);
		runningLayout = (LinearLayout) findViewById(R.id.home_video_running);
		typeImage = (ImageView) findViewById(R.id.hometype_iamge);
		startLayout = (LinearLayout) findViewById(R.id.home_video_start);

		segmentPaths = new ArrayList<String>();
		tempPaths = new ArrayList<String>();
		bodyView = (TextView) findViewById(R.id.home_body);
		timeView = (TextView) findViewById(R.id.home_time);
		typeView = (TextView) findViewById(R.id.home_type);
		bodyView.setText(body);
		// Shows the first 11 characters of the create time, so createTime must be at least 11
		// characters long.
		timeView.setText(createTime.substring(0, 11));
		typeView.setText(name);
		// Picks the subject icon by the first match of 语文, 数学 or 英语 in the name, with a default
		// icon otherwise.
		if (name.contains("语文")) {
			typeImage.setImageResource(R.drawable.home_parent_chinese);
		} else if (name.contains("数学")) {
			typeImage.setImageResource(R.drawable.home_parent_math);
		} else if (name.contains("英语")) {
			typeImage.setImageResource(R.drawable.home_parent_english);
		} else {
			typeImage.setImageResource(R.drawable.home_parent_another_normal);
		}

		scrollView = (ScrollView) findViewById(R.id.myscrollView);
		scrollView.smoothScrollTo(0, 20);
		commentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				try {
					// When ignoringChange is set, this call is the one caused by setText(lastText)
					// below, so it only clears the flag.
					if (!ignoringChange) {
						// Checks only the count characters inserted at the start of the change.
						CharSequence chars = s.subSequence(start, start + count);
						if (EmojiFilter.containsEmoji(chars.toString())) {
							// The flag must be set before setText, because setText fires this
							// watcher again synchronously.
							ignoringChange = true;
							Toast.makeText(Homework_Unfinish_AgainActivity.this,
									"暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
							// Restores the snapshot taken in beforeTextChanged and puts the cursor
							// at its end, dropping the whole inserted change.
							commentEdit.setText(lastText);
							commentEdit.getText().toString();
							commentEdit.setSelection(lastText.length());

						}
					} else {
						ignoringChange = false;

					}
				} catch (IndexOutOfBoundsException e) {

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (!ignoringChange) {
					// Snapshots text and cursor before each user change; skipped during the
					// restore so the snapshot stays the text from before the emoji.
					selectionEnd = commentEdit.getSelectionEnd();
					lastText = s.toString();
				}

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Needs totalTimeView and the record buttons found above.
		loadVoiceDuration();
		// Set after the watcher is added, so the stored evaluation passes the emoji check as well.
		commentEdit.setText(homeShow.getEvaluate());
		finishTime = homeShow.getFinishTime();
	}

	private TextView totalTimeView;
	private boolean ignoringChange = false;

	/**
	 * The first call creates the controller and runs play(path) on a worker thread, reporting any
	 * exception as a network toast; later calls resume the existing controller from playPosition.
	 * A Timer task checks once a second whether it is playing and posts message 1, and the handler
	 * shows the formatted position.
	 */
	public void startPlayback(final String path) {
		timeFormatter = new TimeFormatter();
		final Handler mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					seekTimeView.setText(timeFormatter.formatTime(player.mediaPlayer
							.getCurrentPosition()));
					break;

				default:
					break;
				}
			}
		};

		if (playTimer == null) {
			playTimer = new Timer();
		}
		TimerTask mTimerTask = new TimerTask() {

			@Override
			public void run() {
				if (player != null && player.mediaPlayer.isPlaying()) {
					mHandler.sendEmptyMessage(1);
				}
			}
		};

		stopButton.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.GONE);
		// An existing controller is resumed at playPosition rather than rebuilt, so the timer
		// scheduled on first use keeps serving it.
		if (player != null) {
			player.mediaPlayer.seekTo(playPosition);
			player.mediaPlayer.start();
		} else {
			player = new MediaPlayerController(seekBar, this, mediaPlayer);
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						player.play(path);
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Homework_Unfinish_AgainActivity.this,
										"网络异常！", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}) {
			}.start();
			// Completion fills the bar, swaps the buttons back and resets playPosition so the next
			// play starts from the beginning.
			player.mediaPlayer
					.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							seekBar.setProgress(seekBar.getMax());
							stopButton.setVisibility(View.GONE);
							playButton.setVisibility(View.VISIBLE);
							String text = seekTimeView.getText().toString();
							seekTimeView.setText(text);
							playPosition = 0;
						}
					});
			mHandler.sendEmptyMessage(1);
			// First tick after 1 ms, then every 1000 ms for as long as playTimer lives.
			playTimer.schedule(mTimerTask, 1, 1000);
		}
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
			if (audioFile != null) {
				rewind();
			}
			break;
		// A merged reply plays from the local file; without one the stored voice is streamed.
		case R.id.homework_play:
			if (audioFile != null) {
				playFile(audioFile);
			} else {
				startPlayback(homeShow.getVoiceData());
			}
			break;
		case R.id.homework_stop_iv:
			// The mediaPlayer field is the one paused here, and its position is saved for the next
			// resume.
			if (mediaPlayer != null) {
				playPosition = mediaPlayer.getCurrentPosition();
				mediaPlayer.pause();
			}
			stopButton.setVisibility(View.GONE);
			playButton.setVisibility(View.VISIBLE);
			break;
		case R.id.homework_fast:
			if (audioFile != null) {
				fastForward();
			}
			break;
		// Pause stops the elapsed timer and the current segment; the segment stays listed so stop
		// can merge it.
		case R.id.dialog_pause:
			startButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			pauseTimer();
			if (recorder != null) {
				recorder.stop();
			}
			break;
		case R.id.dialog_start:
			// With a merged reply and recording set, starting again goes through the discard
			// dialog; otherwise a new segment is added to the current recording.
			if (audioFile != null) {
				try {
					if (recording) {
						showRecoverDialog();
					}else{
						startRecording();
					}
					
					
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(Homework_Unfinish_AgainActivity.this, "设备录音功能异常！", Toast.LENGTH_SHORT).show();
				}
				
				
			}else{
				try {
					startRecording();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "设备录音功能异常！", Toast.LENGTH_SHORT).show();
				}
			}
			
			

			break;
		case R.id.dialog_stop:
			// Stop needs at least one segment; the running one is stopped first so its file is
			// complete before the merge.
			if (segmentPaths.size() == 0) {
				Toast.makeText(this, "您还没有录制音频！", Toast.LENGTH_SHORT).show();
				break;
			}
			if (recorder != null && recorder.isRecording()) {
				recorder.stop();
			}
			mergeRecordings(segmentPaths);
			if (timerHelper != null) {
				timerHelper.stop();
			}

			// This also cancels the local playback timer, since both share the timer field.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (timerTask != null) {
				timerTask = null;
			}

			break;
		case R.id.homework_upload:
			if (audioFile == null) {
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Stops any playback, then requires a merged recording and a non-blank comment before
	 * submitting; a missing one shows a toast and sends nothing.
	 */
	private void checkAndSubmit() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
		}

		if (audioFile == null) {
			Toast.makeText(this, "您还没有完成录音!", Toast.LENGTH_SHORT).show();
		} else if (commentEdit.getText().toString().trim().equals("")) {
			Toast.makeText(this, "对这次作业说点什么吧!", Toast.LENGTH_SHORT).show();
		}
		else {
			submitWithNetworkCheck(this);

		}
	}

	/**
	 * Splits on the network type: optionOne first shows a confirm dialog whose content view starts
	 * the submit and whose cancel view just closes it, optionZero only shows a toast, and any
	 * other value submits at once.
	 */
	public void submitWithNetworkCheck(final Activity context) {
		int netWorkState = EmojiFilter.getNetworkType(context);
		// 判断网络情况
		if (netWorkState == AppConstants.optionOne) {
			final Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
			View view = context.getLayoutInflater().inflate(
					R.layout.network_type, null);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(view);
			dialog.show();
			TextView sure = (TextView) view.findViewById(R.id.cancel);
			TextView content = (TextView) view.findViewById(R.id.content);
			content.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showTipDialog("提交中...");
					fetchUploadToken();
					dialog.dismiss();
				}
			});
			sure.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

				}
			});
			// The flag is set as soon as the dialog is shown, whichever button is pressed later.
			LoginState.networkTipShown = true;
		}
		// 网络未连接
		else if (netWorkState == AppConstants.optionZero) {
			Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
		}
		else {
			showTipDialog("提交中...");
			fetchUploadToken();
		}
		return;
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
			if (mediaPlayer != null) {
				// Maps bar progress to milliseconds, e.g. progress 25 of max 100 on a 60000 ms
				// file gives 15000; the seek itself happens only when the drag ends.
				seekPosition = (mediaPlayer.getDuration() * progress / seekBar
						.getMax());
			}
			break;
		case R.id.vol_seekbar:
			// Progress is used directly as the music stream volume index.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.vol_seekbar:

			break;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.homework_seekbar:
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(seekPosition);
			}
			break;
		case R.id.vol_seekbar:

			break;
		}
	}

	private int playPosition;

	/**
	 * Jumps 10000 ms ahead, clamped to the duration, e.g. 55000 of 60000 lands on 60000; nothing
	 * happens unless the player is playing.
	 */
	public void fastForward() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			playPosition = mediaPlayer.getCurrentPosition();
			int duration = mediaPlayer.getDuration();
			int position = playPosition + 10000;
			mediaPlayer.seekTo(position > duration ? duration : position);
		}
	}

	/**
	 * Jumps back 10000 ms from the current position, only while playing.
	 */
	public void rewind() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			playPosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.seekTo(playPosition - 10000);
		}
	}

	/**
	 * Plays a local file through a new mediaPlayer and replaces any previous Timer with one that
	 * posts message 2 each second while playing. The handler moves the seek bar and writes the
	 * hh:mm:ss position; completion restores the play button and shows the recorded length.
	 */
	public void playFile(File f) {
		final Handler playHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (msg.what == 2) {
					// A tick posted just before onDestroy arrives after the player is gone.
					if (mediaPlayer == null) return;
					int max = seekBar.getMax();
					int current = mediaPlayer.getCurrentPosition();
					int duration = mediaPlayer.getDuration();
					// Rounds the progress up: with max 100 and position 1500 of 4000 ms, 150000 %
					// 4000 = 2000, so 37 + 1 = 38.
					seekBar.setProgress(max * current % duration == 0 ? max
							* current / duration : max * current / duration + 1);

					// e.g. 3725 s shows 01:02:05.
					int s = mediaPlayer.getCurrentPosition() / 1000;
					String strSecond = (s % 60 < 10 ? ("0" + s % 60) : (""
							+ s % 60));
					String strMinute = ((s / 60 % 60 < 10) ? ("0" + s / 60 % 60)
							: ("" + s / 60 % 60));
					String strHour = ((s / 3600 % 3600 < 10) ? ("0" + s / 3600 % 3600)
							: ("" + s / 3600 % 3600));
					seekTimeView.setText(strHour + ":" + strMinute + ":"
							+ strSecond);
					// Reaching the maximum, including through the rounding up, swaps the buttons
					// back.
					if (seekBar.getProgress() == seekBar.getMax()) {
						playButton.setVisibility(View.VISIBLE);
						stopButton.setVisibility(View.GONE);
					}
				} else if (msg.what == 1) {
				}
			}

		};

		if (timer != null) timer.cancel();
		// The new Timer is kept in the timer field so the next call, a stop of recording or
		// onDestroy can cancel it.
		final Timer mTimer = timer = new Timer();
		TimerTask mTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					playHandler.sendEmptyMessage(2);
				}
			}
		};
		// Plays only when a merged reply exists, whatever f is passed.
		if (audioFile != null) {
			stopButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(f.getPath());
				mediaPlayer.prepare();
				mediaPlayer.start();
				mediaPlayer
						.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								playButton.setVisibility(View.VISIBLE);
								stopButton.setVisibility(View.GONE);
								// On completion the position text is set to the recording's
								// elapsed time.
								seekTimeView.setText(dialogTimeView.getText()
										.toString());
								seekBar.setProgress(seekBar.getMax());
								playPosition = 0;
							}
						});
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Ticks start after 1 ms and repeat every second.
			mTimer.schedule(mTimerTask, 1, 1000);
			playHandler.sendEmptyMessage(1);

		}
	}

	/**
	 * Starts one new segment: stops playback and any running recorder, switches to the running
	 * layout, restarts the elapsed timer on dialogTimeView and records into a new cache file.
	 */
	public void startRecording() throws Exception{
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer = null;
			}
		}
		
		if (recorder != null) {
			if (recorder.isRecording()) {
				recorder.stop();
				recorder = null;
			}
		}
		// Clearing recording means a following start press adds a segment instead of asking to
		// discard.
		recording=false;
		startButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.VISIBLE);
		runningLayout.setVisibility(View.VISIBLE);
		startLayout.setVisibility(View.GONE);
		controlLayout.setVisibility(View.GONE);
		// The same ElapsedTimer is reused for every segment; showRecoverDialog clears it so the
		// next start gets a new one.
		if (timerHelper == null) {
			timerHelper = new ElapsedTimer();
		}
		timerHelper.start(dialogTimeView);
		controlLayout.setVisibility(View.GONE);
		// Segment files go in the cache directory and are named by the time to the millisecond.
		String fileName = new SimpleDateFormat("yyyMMddHHmmssSSS")
				.format(new java.util.Date(System.currentTimeMillis()));
		String path = Environment.getExternalStorageDirectory()
				+ "/yjxy/cache/" + fileName + ".mp3";
		recorder = new Mp3Recorder(path, 8000);
		// Recorder messages are only logged under the tag recover.
		recorder.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Mp3Recorder.MSG_STARTED:
					Log.d("recover", "MSG_REC_STARTED");
					break;
				case Mp3Recorder.MSG_FINISHED:
					Log.d("recover", "MSG_REC_STOPPED");
					break;
				case Mp3Recorder.MSG_BUFFER_ERROR:
					Log.d("recover", "MSG_ERROR_GET_MIN_BUFFERSIZE");
					break;
				case Mp3Recorder.MSG_FILE_ERROR:
					Log.d("recover", "MSG_ERROR_CREATE_FILE");
					break;
				case Mp3Recorder.MSG_RECORD_START_ERROR:
					Log.d("recover", "MSG_ERROR_REC_START");
					break;
				case Mp3Recorder.MSG_READ_ERROR:
					Log.d("recover", "MSG_ERROR_AUDIO_RECORD");
					break;
				case Mp3Recorder.MSG_ENCODE_ERROR:
					Log.d("recover", "MSG_ERROR_AUDIO_ENCODE");
					break;
				case Mp3Recorder.MSG_WRITE_ERROR:
					Log.d("recover", "MSG_ERROR_WRITE_FILE");
					break;
				case Mp3Recorder.MSG_CLOSE_ERROR:
					Log.d("recover", "MSG_ERROR_CLOSE_FILE");
					break;
				default:
					break;
				}
			}
		});
		recorder.start2();
		// The path is listed only after start2 returns, so a segment that fails to start throws to
		// the caller and is never merged.
		segmentPaths.add(path);
	}

	/** 删除断点录音时产生的文件段 *****/
	public void deleteFiles(List<String> paths) {
		// Deletes each listed path that exists; missing files are skipped and the list itself is
		// left unchanged.
		for (int i = 0; i < paths.size(); i++) {
			File file = new File(paths.get(i));
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/** 断点录音文件拼接 **/
	public void mergeRecordings(List<String> paths) {
		// Concatenates the segment files in list order into a new file under /yjxy/audio named 作业
		// plus the current milliseconds, then shows the control layout, sets recording, reads the
		// duration and clears the list.
		File f;
		FileInputStream in;
		startButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.GONE);
		String timesamp = java.lang.Long.toString(System.currentTimeMillis());
		audioFile = new File(Environment.getExternalStorageDirectory()
				+ "/yjxy/audio/", "作业" + timesamp + ".mp3");
		FileOutputStream out = null;
		// With an empty list audioFile is still assigned but nothing is written; onClick only
		// calls this with at least one segment.
		if (paths.size() > 0) {
			if (!audioFile.exists()) {
				try {
					audioFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				out = new FileOutputStream(audioFile);
			} catch (IOException e) {
				e.printStackTrace();
				// Nothing is merged: the segments stay listed for another stop.
				audioFile = null;
				Toast.makeText(this, "设备录音功能异常！", Toast.LENGTH_SHORT).show();
				return;
			}

			// List order is playback order, since each segment is appended after the one before.
			for (int i = 0; i < paths.size(); i++) {
				f = new File(paths.get(i));
				try {
					in = new FileInputStream(f);
					byte[] buffer = new byte[in.available()];
					int totalSize = buffer.length;
					// Each segment is whole MP3 frames, so all are copied whole; an empty one adds nothing.
					if (i == 0) {
						while (in.read(buffer) > 0) {
							out.write(buffer, 0, totalSize);
						}
					} else {
						while (in.read(buffer) > 0) {
							out.write(buffer, 0, totalSize);
						}
					}

					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		runningLayout.setVisibility(View.GONE);
		startLayout.setVisibility(View.GONE);
		controlLayout.setVisibility(View.VISIBLE);
		recording=true;
		controlLayout.setVisibility(View.VISIBLE);
		Toast.makeText(Homework_Unfinish_AgainActivity.this, "作业录制成功",
				Toast.LENGTH_SHORT).show();
		// showDuration writes 00:00:00 into totalTimeView, so the next line must follow it to show
		// the recorded elapsed time instead.
		showDuration(audioFile.getAbsolutePath(), totalTimeView);
		totalTimeView.setText(this.dialogTimeView.getText().toString());
		// Only the list is cleared; the segment files remain in the cache directory.
		segmentPaths.clear();
	}

	/**
	 * Resets the layout to the control view and prepares a player on the stored voice only to read
	 * its length into totalTimeView.
	 */
	public void loadVoiceDuration() {
		startButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.GONE);
		startLayout.setVisibility(View.GONE);
		runningLayout.setVisibility(View.GONE);
		controlLayout.setVisibility(View.VISIBLE);
		// The mediaPlayer field is reused: reset when it exists, created otherwise.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		} else {
			mediaPlayer = new MediaPlayer();
		}
		try {
			mediaPlayer.setDataSource(homeShow.getVoiceData());
			// prepareAsync() returns at once; the length is read once the player is prepared.
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The hour is always shown as 00, so 125 s shows as 00:02:05.
					int timeSeconds = mp.getDuration() / 1000;
					String strSecond = (timeSeconds % 60 < 10 ? ("0" + timeSeconds % 60)
							: ("" + timeSeconds % 60));
					String strMinute = ((timeSeconds / 60 == 0) ? ("00") : (timeSeconds / 60 % 60 < 10 ? ("0" + timeSeconds / 60 % 60) : ("" + timeSeconds / 60 % 60)));
					totalTimeView.setText("00:" + strMinute + ":" + strSecond);
				}
			});
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 获取录音文件时长 ****/
	private MediaPlayer durationPlayer;

	/**
	 * Prepares a separate player on the merged file synchronously to read its length, and stores
	 * that length in minutes as duration and finishTime.
	 */
	public void showDuration(String path, TextView timerView) {
		try {
			durationPlayer = new MediaPlayer();
			durationPlayer.setDataSource(path);
			durationPlayer.prepare();
			int l = durationPlayer.getDuration();
			l = l / 1000;
			DecimalFormat df = new DecimalFormat(".0");
			// The second term is integer division of a value below 60, so it is 0 for any
			// non-negative l; e.g. 90 s gives 1.5 and 3690 s gives 61.5 % 60 = 1.5.
			duration = l / 60.0 % 60.0 + l % 60 / 60;
			// Rounds to one decimal through the .0 pattern and back, so 100 s, about 1.667
			// minutes, is sent as "1.7".
			finishTime = Double.parseDouble(df.format(duration)) + "";
			timerView.setText("00:00:00");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks before discarding the merged reply. Confirming clears audioFile, the segment list, the
	 * time texts, the seek bar and the elapsed timer, then starts a fresh recording; cancel keeps
	 * everything.
	 */
	public void showRecoverDialog() {
		View view = getLayoutInflater().inflate(R.layout.recover_dialog, null);
		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		TextView sure = (TextView) view.findViewById(R.id.sure);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					audioFile = null;
					dialogTimeView.setText("00:00:00");
					segmentPaths.clear();
					seekTimeView.setText("00:00:00");
					seekBar.setProgress(0);
					timerHelper = null;
					stopButton.setVisibility(View.GONE);
					playButton.setVisibility(View.VISIBLE);
					// Errors from the new recording show the device recording toast.
					startRecording();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(Homework_Unfinish_AgainActivity.this, "设备录音功能异常！", Toast.LENGTH_SHORT).show();
				}
				

			}
		});

	}

	/**
	 * Stops the elapsed timer only; the recorder is stopped separately by the caller.
	 */
	public void pauseTimer() {
		if (timerHelper != null) {

			timerHelper.stop();

		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		// Releases in order the streaming controller and its timer, the local playback timer and
		// player, any running recorder, then deletes the listed temp files and segments not yet
		// merged.
		super.onDestroy();
		if (player != null) {
			player.stop();
			player = null;
		}
		if (playTimer != null) {
			playTimer.cancel();
			playTimer = null;
		}
		if (timer != null) timer.cancel();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (recorder != null && recorder.isRecording()) {
			recorder.stop();
			recorder = null;
		}

		if (timerView != null) {
			timerView = null;
		}
		deleteFiles(tempPaths);
		deleteFiles(segmentPaths);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Stops playback after the default back handling finishes the activity.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}

	/**
	 * Shows the score on one of three layouts chosen by score against id, then finishes the
	 * activity from the main thread once the Timer first fires.
	 */
	public void showResultDialog(int score, int id) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				finish();

			}
		};
		View showAwardDialogView = null;
		// A top-10 score keeps the first layout. For id 100: score 5 gives the first layout, 95
		// gives nuli, and 50 gives jiayou. Every score matches at least one case.
		if (score <= 10) {
			showAwardDialogView = getLayoutInflater().inflate(
					R.layout.homefinish_dialogbg, null);
		} else {
			showAwardDialogView = null;
		}

		if (score > 10 && id - score <= 10) {
			showAwardDialogView = getLayoutInflater().inflate(
					R.layout.homefinish_dialogbg_nuli, null);
		}

		if (score > 10 && score < id - 10) {
			showAwardDialogView = getLayoutInflater().inflate(
					R.layout.homefinish_dialogbg_jiayou, null);
		}
		TextView awardBody = (TextView) showAwardDialogView
				.findViewById(R.id.ann_body);
		awardBody.setText("" + score);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog showAwardDialog = builder.create();
		showAwardDialog.setView(showAwardDialogView, 0, 0, 0, 0);
		showAwardDialog.show();
		final TimerTask task = new TimerTask() {

			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		};
		Timer timer = new Timer();
		// First run after 800 ms; each run posts to the handler, which calls finish.
		timer.schedule(task, 800, 1);

	}
	
	
	
	
	/**
	 * Submitting is a chain: get an upload token, upload audioFile, then post the homework. Each
	 * step runs only if the one before succeeded; a failed one closes the dialog with a message.
	 */
	public void fetchUploadToken(){
		new Thread(){
			@Override
			public void run() {
				super.run();
				// The token request sends an empty parameter map.
				Map<String, String>map=new HashMap<String, String>();
				String jsonStr=HttpUtils.request("/uploadFile.html", map);
				// An empty response, a non-success status or bad JSON all fall through to the
				// failure toast below.
				if(!jsonStr.equals("")){
					try {
						JSONObject jsonObject=new JSONObject(jsonStr);
						if(jsonObject.getString("status").equals(AppConstants.successCode)){
							uploadToken=jsonObject.getString("info");
							// The upload starts from this worker thread, and return skips the
							// failure branch.
							uploadAudioFile();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Toast and dismiss must run on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(Homework_Unfinish_AgainActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
						submitDialog.dismiss();
					}
				});
			}
		}.start();
	}
	
	private void uploadAudioFile(){
		h uploadManager=new h();
		String audioName=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// The key is the user id followed by a timestamp to the second and ".MP3".
		uploadManager.a(audioFile, userId+audioName+".MP3", uploadToken, new f() {
			@Override
			public void a(String key, com.b.a.b.j info,JSONObject response) {
				// On 200 the stored URL is ServerUrls.h5BaseUrl plus the key from the response,
				// and the homework post starts; any other value or a response without a key ends
				// in the failure toast.
				if(info.i==200){
					try {
						voiceUrl=ServerUrls.h5BaseUrl+response.getString("key");
						new SubmitHomeworkTask().execute();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(Homework_Unfinish_AgainActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
						submitDialog.dismiss();
					}
					
				} else {
					Toast.makeText(Homework_Unfinish_AgainActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
					submitDialog.dismiss();
				}
			}
		}, null);
	}

	/**
	 * Posts the homework in the background and handles the reply on the UI thread.
	 */
	public class SubmitHomeworkTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String jsonStr = submitHomework(params);
			return jsonStr;
		}

		@Override
		protected void onPostExecute(String result) {
			handleSubmitResult(result);
		}

		protected String submitHomework(Integer... args) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", userId + "");
			map.put("token", token);
			map.put("homeworkId",homeId + "");
			map.put("comment", commentEdit.getText().toString().trim());
			// score is always sent empty.
			map.put("score", "");
			map.put("voiceData", voiceUrl);
			// finishTime is the HomeShow value unless a merge replaced it with the new length in
			// minutes.
			map.put("finishTime", finishTime);
			String json = HttpUtils.request("/parent/submitHomework.html", map);
			Log.d("jsonhome", json+"--"+voiceUrl+"--"+duration);
			return json;
		}

		/**
		 * Status 0 shows the server's info text, 200 sets RESULT_OK and finishes, and any other
		 * status only closes the dialog; unparsable JSON is logged.
		 */
		protected void handleSubmitResult(String result) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				String status = jsonObject.getString("status");
				submitDialog.dismiss();
				if (status.equals("0")) {
					Toast.makeText(Homework_Unfinish_AgainActivity.this,
							(String) jsonObject.get("info"), Toast.LENGTH_SHORT)
							.show();

				} else if (status.equals("200")) {
					submitDialog.dismiss();
					setResult(Activity.RESULT_OK);
					finish();
				}
			} catch (Exception e) {
				submitDialog.dismiss();
				Log.d("eeeeee", e.toString());
			}
			super.onPostExecute(result);
		}
	}

}
