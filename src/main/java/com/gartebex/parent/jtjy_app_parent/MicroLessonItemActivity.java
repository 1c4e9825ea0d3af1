/*
 * Shows one micro-lesson's video, details and comments. On every resume, DetailLoadTask fetches
 * the lesson detail for the "id" intent extra, parses it into a SmallClass and hands it to
 * lessonHandler. lessonHandler wires up every lesson-dependent button, starts the video and starts
 * a Timer that asks playbackHandler to refresh the seek bar every 500 ms. Like, collect, comment,
 * reply and play-count actions each run HttpUtils.request on a new Thread and report the "status"
 * result to a Handler created on the UI thread. On success that Handler updates the shared
 * microLesson object and the matching views. replyTarget decides whether the submit button posts a
 * new comment or a reply.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.ShareHelper;
import com.gartebex.parent.jtjy_app_parent.MyTool.TimeFormatter;
import com.gartebex.parent.jtjy_app_parent.MyView.MyRoundImageView;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.model.Evaluate;
import com.gartebex.parent.jtjy_app_parent.model.EvaluateItem;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.umeng.socialize.UMShareAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MicroLessonItemActivity extends Activity implements View.OnClickListener{
	private ListView evaluateListView;
	private VideoView videoView;
	private ListView commentListView;
	private ImageView playButton;
	private ImageView pauseButton;
	private TextView currentTimeView;
	private TextView lengthView;
	private SeekBar progressSeekBar;

	private ImageView evaluateButton;
	
	private ImageView likeButton;
	private ImageView shareButton;
	private ImageView collectButton;
	
	private TextView evaluateCountView;
	private TextView likeCountView;
	private TextView collectCountView;
	
	/**
	 * Read from the launching intent's "id" extra (0 if absent); sent as the lesson id by the
	 * detail, like, unlike, collect, uncollect and comment requests.
	 */
	private int microLessonId;
	private int userId;
	private String token;
	private String headerImage;
	private String relationName;
	
	/**
	 * Null means the submit button posts a top-level comment; set by a comment row's reply button
	 * and cleared only after a successful reply.
	 */
	private Evaluate replyTarget;
	private EvaluateAdapter evaluateAdapter;

	private EditText evaluateInput;
	private TextView submitEvaluateView;
	private List<Evaluate> evaluates;
	private DrawerLayout drawerLayout;
	private MyRoundImageView headerImageView;
	private TextView personNameView;
	private TextView microNameView;
	private TextView typeView;
	private TextView descriptionView;
	private FrameLayout fragmentLayout;
	private TextView evaluateTab;
	private TextView videoTab;
	private LinearLayout videoPanel;
	private LinearLayout evaluatePanel;
	/**
	 * Only one timer is kept: lessonHandler cancels the previous one before scheduling a new one,
	 * and onDestroy cancels it so no more ticks reach playbackHandler.
	 */
	private Timer progressTimer;
	private TimerTask progressTask;
	/**
	 * Set by lessonHandler from the parsed detail; the like, unlike and reply handlers read it,
	 * and the like, collect and comment handlers change its counts, flags and comment list in
	 * place.
	 */
	private SmallClass microLesson;
	/**
	 * Stops the progress timer and task so the Timer thread stops posting. It then drops every
	 * queued lessonHandler message and nulls the handler. A detail response arriving after this
	 * throws on the null handler inside handleDetailResponse's try block, which only logs it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(videoView != null) {
			videoView = null;
		}
		if(microLesson!= null) {
			microLesson = null;
		}
		if(evaluateAdapter != null) {
			evaluateAdapter = null;
		}
		
		if(progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		
		if(evaluates != null) {
			evaluates =  null;
		}
		// A null token removes every pending callback and message, so a queued lesson load is not
		// bound after destruction.
		lessonHandler.removeCallbacksAndMessages(null);
		lessonHandler = null;
		if(progressTimer != null) {
			progressTimer.cancel();
		}
		
		if(progressTask != null) {
			progressTask.cancel();
		}
	}

	protected void onActivityResult(int requestCode,int  resultCode,Intent dataIntent){
	    super.onActivityResult(requestCode, resultCode, dataIntent);
	    
	}

	/**
	 * Only loads the saved user data and looks up views; the lesson itself is fetched in onResume,
	 * which runs after this on every start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_microlesson);
		microLessonId = getIntent().getIntExtra("id", 0);
		// These "news" preferences supply the user id, token, avatar and display name used in
		// requests and in locally added comments and replies.
		SharedPreferences news = getSharedPreferences("news", MODE_PRIVATE);
		userId = news.getInt("userId", 0);
		token = news.getString("token", "");
		headerImage = news.getString("headimage", "");
		relationName = news.getString("relationName", "");
		evaluates = new ArrayList<Evaluate>();
		
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so returning to this screen re-fetches the
		// lesson, rebinds all listeners, reloads the video and counts another play through
		// updatePlayCount.
		new DetailLoadTask().execute(new Integer[0]);
	}

	/**
	 * Finds the views and sets only the drawer listeners; play, like, collect, share, submit and
	 * tab listeners are attached in lessonHandler once data arrives, so those taps do nothing
	 * before the first load.
	 */
	private void initViews() {
		evaluateListView = (ListView) findViewById(R.id.evaluate_listview);
		videoView = (VideoView) findViewById(R.id.videoview);
		playButton = (ImageView) findViewById(R.id.video_start);
		pauseButton = (ImageView) findViewById(R.id.video_stop);
		progressSeekBar = (SeekBar) findViewById(R.id.videoview_seek);
		currentTimeView = (TextView) findViewById(R.id.videoview_current);
		lengthView = (TextView) findViewById(R.id.videoview_length);
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
		headerImageView = (MyRoundImageView) findViewById(R.id.micro_person_header);
		personNameView = (TextView) findViewById(R.id.micro_person_name);
		microNameView = (TextView) findViewById(R.id.micro_name);
		typeView = (TextView) findViewById(R.id.micro_type);
		descriptionView = (TextView) findViewById(R.id.micro_infom);
		evaluateButton = (ImageView) findViewById(R.id.micro_evaluate);
		shareButton = (ImageView) findViewById(R.id.micro_share);
		likeButton = (ImageView) findViewById(R.id.micro_good);
		
		evaluateCountView = (TextView) findViewById(R.id.micro_evaluate_num);
		likeCountView = (TextView) findViewById(R.id.micro_good_num);
		collectButton = (ImageView) findViewById(R.id.micro_collection);
		collectCountView = (TextView) findViewById(R.id.micro_collect_num);
		evaluateInput = (EditText) findViewById(R.id.microToEvaluate_et);
		submitEvaluateView = (TextView) findViewById(R.id.microToEvaluate_tv);
		commentListView = (ListView) findViewById(R.id.micro_evaluatelist);
		
		findViewById(R.id.fillview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.openDrawer(Gravity.RIGHT);
			}
		});
		
		fragmentLayout = (FrameLayout)findViewById(R.id.fragmelayout);
		evaluateTab = (TextView)findViewById(R.id.fragme_evalua);
		videoTab = (TextView)findViewById(R.id.fragme_video);
		videoPanel = (LinearLayout)findViewById(R.id.fragmelayout1);
		evaluatePanel = (LinearLayout)findViewById(R.id.fragmelayout2);
		
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View view,float slideOffset) {

			}
			@Override
			public void onDrawerOpened(View view) {

			}
			@Override
			public void onDrawerClosed(View view) {
				// Closing the drawer hides the soft keyboard through hideKeyboard.
				hideKeyboard();
			}

			@Override
			public void onDrawerStateChanged(int i) {

			}
		});
		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Android calls this only for configuration changes the activity declares it handles
		// itself; the landscape branch is empty, so nothing extra happens on rotation.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.go_back:
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * Renders top-level comments from the list it is given, which lessonHandler passes as the
	 * lesson's own evaluates list, the same list addEvaluate and replyToEvaluate append to before
	 * calling notifyDataSetChanged.
	 */
	class EvaluateAdapter extends BaseAdapter {
		private List<Evaluate> evaluates;
		private Activity activity;
		private int userId;
		private String token;
		private String relationName;
		
		public EvaluateAdapter(List<Evaluate> evaluates,Activity activity) {
			SharedPreferences news = activity.getSharedPreferences("news", MODE_PRIVATE);
			userId = news.getInt("userId", 0);
			relationName = news.getString("relationName", "");
			token = news.getString("token", "");
			this.activity = activity;
			this.evaluates = evaluates;
		}
		@Override
		public int getCount() {
			return evaluates.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row's view holder when one exists. The reply listener, the reply
			// sub-list and all texts are still rebound on every call, so a recycled row shows the
			// current comment.
			final Evaluate evaluate = evaluates.get(position);
			EvaluateViewHolder evaluateViewHolder;
			if(convertView == null) {
				evaluateViewHolder = new EvaluateViewHolder();
				convertView = activity.getLayoutInflater().inflate(R.layout.microlesson_evaluate_item,null);
				evaluateViewHolder.personView = (TextView) convertView.findViewById(R.id.favourity_person);
				evaluateViewHolder.timeView = (TextView) convertView.findViewById(R.id.favourity_time);
				evaluateViewHolder.bodyView = (TextView) convertView.findViewById(R.id.favourity_body);
				evaluateViewHolder.avatarView = (ImageView) convertView.findViewById(R.id.favourity_iamge);
				evaluateViewHolder.replyButton = (TextView) convertView.findViewById(R.id.favourity_evaluate);
				evaluateViewHolder.replyListView = (HomeListView) convertView.findViewById(R.id.evaluate_lv);
				convertView.setTag(evaluateViewHolder);
			}
			else {
				evaluateViewHolder  = (EvaluateViewHolder) convertView.getTag();
			}
			// Set again on every bind so the closure captures this row's comment; a recycled row
			// would otherwise target the comment it showed before.
			evaluateViewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					replyTarget = evaluate;
					evaluateInput.setHint("回复"+evaluate.getPerson()+":");
				}
			});
			// A fresh ReplyAdapter per bind wraps the comment's own EvaluateItem list, so replies
			// added by replyToEvaluate appear after notifyDataSetChanged.
			evaluateViewHolder.replyListView.setAdapter(new ReplyAdapter(evaluate.getEvaluateItems()));
			evaluateViewHolder.bodyView.setText(evaluate.getBody());
			Calendar cal = Calendar.getInstance();
			int yearNow = cal.get(Calendar.YEAR);
			int monthNow = cal.get(Calendar.MONTH)+1;
			int dayNow = cal.get(Calendar.DAY_OF_MONTH);
			int hourNow = cal.get(Calendar.HOUR_OF_DAY);
			// The time string is read at fixed offsets: year 0-4, month 5-7, day 8-10, hour 11-13.
			// A shorter string throws StringIndexOutOfBoundsException and a non-numeric field
			// throws NumberFormatException, neither caught here.
			int yearThen = Integer.parseInt(evaluate.getTime().substring(0,4));
			int monthThen = Integer.parseInt(evaluate.getTime().substring(5,7));
			int dayThen = Integer.parseInt(evaluate.getTime().substring(8,10));
			int hourThen = Integer.parseInt(evaluate.getTime().substring(11,13));
			// Fields are compared from year down, and a lower field is checked only when the
			// higher difference is not positive. For example, same year with month 5 against month
			// 3 shows "2个月前", and same month with day 10 against day 9 shows "昨天". A comment from
			// the previous month's last day still shows "上个月".
			if(yearNow > yearThen) {
				evaluateViewHolder.timeView.setText((yearNow-yearThen)+"年前");
			}
			else {
				if((monthNow-monthThen)== 1) {
					evaluateViewHolder.timeView.setText("上个月");
				}
				else if((monthNow-monthThen)> 1) {
					evaluateViewHolder.timeView.setText((monthNow-monthThen)+"个月前");
				}
				else {
					if((dayNow-dayThen)== 1) {
						evaluateViewHolder.timeView.setText("昨天");
					}
					else if((dayNow-dayThen) > 1) {
						evaluateViewHolder.timeView.setText((dayNow-dayThen)+"天前");
					}
					else {
						// Reached when the year, month and day differences are all zero or
						// negative. A positive hour gap shows "N小时前"; otherwise the clock time is
						// shown.
						if((hourNow-hourThen) > 0) {
							evaluateViewHolder.timeView.setText((hourNow-hourThen)+"小时前");
						}
						else {
							// Characters 11-16 are "HH:mm", so the two split parts are the hour
							// and minute. A comment just added by addEvaluate in the same hour
							// lands here.
							String[] minuteAdSecond = evaluate.getTime().substring(11,16).split(":");
							evaluateViewHolder.timeView.setText(minuteAdSecond[0]+":"+minuteAdSecond[1]);
						}
					}
				}
			}
			evaluateViewHolder.personView.setText(evaluate.getPerson());
			ExampleApplication.getImageLoader().display(evaluate.getImage(), evaluateViewHolder.avatarView);
			return convertView;
		}
		
		/**
		 * Shows one comment's replies. The row view is reused, but its two text views are looked
		 * up on every getView call.
		 */
		class ReplyAdapter extends BaseAdapter {
			private List<EvaluateItem> items;
			private ReplyAdapter(List<EvaluateItem> items) {
				this.items = items;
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
				final EvaluateItem item = items.get(position);
				if(convertView == null) {
					convertView = activity.getLayoutInflater().inflate(R.layout.microlesson_evaluate_item_word,null);
				}
				TextView comeView = (TextView) convertView.findViewById(R.id.come);
				TextView bodyView = (TextView) convertView.findViewById(R.id.body);
				comeView.setText(item.getReplyer());
				bodyView.setText(item.getBody());
				return convertView;
			}
		}
		
		class EvaluateViewHolder {
			private TextView personView;
			private TextView timeView;
			private TextView bodyView;
			private TextView replyButton;
			private ImageView avatarView;
			private HomeListView replyListView;
		}
	}
	/**
	 * Created on the main thread at field initialisation, so messages sent from the Timer thread
	 * are handled on the UI thread, where the views can be touched.
	 */
	private Handler playbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				int currentPosition = videoView.getCurrentPosition();
				int duration = videoView.getDuration();
				// Progress is a percentage on a 0-100 scale that onStopTrackingTouch also assumes.
				// For example, 30000 ms into a 120000 ms video gives 25. A zero duration before
				// the video is prepared divides by zero, and a nulled videoView throws; the empty
				// catch swallows both, so that tick just skips.
				final int position = currentPosition * 100 / duration;
				// The total length is refreshed only while playing; when paused, only the bar and
				// current time move.
				if (videoView.isPlaying()) {
					progressSeekBar.setProgress(position);
					currentTimeView.setText(""+TimeFormatter.formatTime(videoView.getCurrentPosition()));
					lengthView.setText(""+TimeFormatter.formatTime(videoView.getDuration()));
				}
				else {
					progressSeekBar.setProgress(position);
					currentTimeView.setText(""+TimeFormatter.formatTime(currentPosition));
				}
			}
			catch (Exception e) {
				
			}
			
		}
	};
	/**
	 * Receives what == 1 only from handleDetailResponse, carrying the parsed SmallClass, and binds
	 * everything that depends on the lesson. It runs again on every resume.
	 */
	private Handler lessonHandler = new Handler() {
		@Override
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				microLesson = (SmallClass) msg.obj;
				playButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (videoView != null) {
							if (!videoView.isPlaying()) {
								videoView.start();
								playButton.setVisibility(View.GONE);
								pauseButton.setVisibility(View.VISIBLE);
							}
						}
					}
				});
				
				pauseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (videoView != null) {
							if (videoView.isPlaying()) {
								videoView.pause();
								pauseButton.setVisibility(View.GONE);
								playButton.setVisibility(View.VISIBLE);
							}
						}
					}
				});
				// The like button's selected state mirrors the server's like flag and is what the
				// click handler uses to choose between like and unlike.
				if(microLesson.getIsLike() == AppConstants.moduleOne) {
					likeButton.setSelected(true);
				}
				else {
					likeButton.setSelected(false);
				}
				likeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (likeButton.isSelected())
							unlikeLesson(likeButton);
						else
							likeLesson(likeButton);
					}
				});
				// Blank or whitespace-only input is rejected. Otherwise replyTarget chooses
				// between a new comment and a reply to that comment's author.
				submitEvaluateView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(evaluateInput.getText().toString().trim().equals("")) {
							Toast.makeText(MicroLessonItemActivity.this, "请输入评论内容", Toast.LENGTH_SHORT).show();
						}
						else {
							if(replyTarget == null) {
								addEvaluate(microLesson,evaluateAdapter,evaluateInput.getText().toString());
							}
							else {
								replyToEvaluate(replyTarget.getId(),evaluateInput.getText().toString(), replyTarget.getUserId(), replyTarget.getPerson());
							}
						}
					}
				});
				
				shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(microLesson != null) {
							// Shares the lesson title, the app logo bitmap and the video address
							// through the Umeng share board built by ShareHelper.
							UMShareAPI mShareAPI = UMShareAPI.get(MicroLessonItemActivity.this);
							ShareHelper shareHelper = new ShareHelper(MicroLessonItemActivity.this,mShareAPI,microLesson.getBody(), BitmapFactory.decodeResource(getResources(), R.mipmap.logo), microLesson.getAddress());
							shareHelper.showShareBoard();
						}
					}
				});
				
				if(microLesson.getIscollect() == AppConstants.moduleOne) {
					collectButton.setSelected(true);
					collectCountView.setText("已收藏");
				}
				else {
					collectButton.setSelected(false);
					collectCountView.setText("收藏");
				}
				// Decides by the lesson's collect flag, which addCollect and cancelCollect set on
				// success. Any flag value other than moduleZero leads to cancelCollect.
				collectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(microLesson.getIscollect() == AppConstants.moduleZero)
							addCollect(microLesson);
						else
							cancelCollect(microLesson);
					}
				});
	
				updatePlayCount(microLesson);
	
				// The MediaController is attached but invisible, so the custom play/pause buttons
				// and seek bar are the only playback controls.
				videoView.setVideoURI(Uri.parse(microLesson.getAddress()));
				MediaController mediaController = new MediaController(MicroLessonItemActivity.this);
				mediaController.setVisibility(View.INVISIBLE);
				videoView.setMediaController(mediaController);
				videoView.start();
				// The timer from an earlier load on a previous resume is cancelled first, so two
				// timers never drive the seek bar at once.
				if(progressTimer != null) {
					progressTimer.cancel();
				}
				progressTimer = new Timer();
				progressTask  = new TimerTask() {
					@Override
					public void run() {
						playbackHandler.sendEmptyMessage(1);
					}
				};
				// The first tick comes after 1 ms, then one every 500 ms for the life of the
				// timer.
				progressTimer.schedule(progressTask,1,500);
				// noteType 0 forces landscape and 1 forces portrait; any other value leaves the
				// orientation as it is.
				switch (microLesson.getNoteType()) {
					case 0 :
						if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						break;
					case 1:
						if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
						break;
					default:
						break;
				}
				ExampleApplication.getImageLoader().display(microLesson.getImage(),headerImageView);
				personNameView.setText(microLesson.getGroup());
				microNameView.setText("名称: "+microLesson.getBody());
				likeCountView.setText(microLesson.getClickCount()+"个");
				descriptionView.setText("描述: "+microLesson.getDescription());
				typeView.setText("作品分类: "+microLesson.getCoruseName());
				// Both comment counts come from the parsed list's size, not from the commentCount
				// field set during parsing.
				evaluateCountView.setText(microLesson.getEvaluates().size()+"条");
				evaluateTab.setText("评论区 ("+microLesson.getEvaluates().size()+")");
				// The adapter gets the lesson's own list, not the activity's evaluates field, so
				// additions to microLesson's comments show up directly.
				evaluateAdapter = new EvaluateAdapter(microLesson.getEvaluates(),MicroLessonItemActivity.this);
				commentListView.setAdapter(evaluateAdapter);
				
				evaluateTab.setOnClickListener(new View.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						evaluatePanel.setVisibility(View.VISIBLE);
						videoPanel.setVisibility(View.GONE);
						videoTab.setTextColor(getResources().getColor(R.color.black));
						evaluateTab.setTextColor(getResources().getColor(R.color.total_bg));
					}
				});
				
				videoTab.setOnClickListener(new View.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						evaluatePanel.setVisibility(View.GONE);
						videoPanel.setVisibility(View.VISIBLE);
						videoTab.setTextColor(getResources().getColor(R.color.total_bg));
						evaluateTab.setTextColor(getResources().getColor(R.color.black));
					}
				});
				// On completion the play button returns and the bar is pinned to its maximum,
				// since the timer's last position update may fall short of 100.
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						playButton.setVisibility(View.VISIBLE);
						pauseButton.setVisibility(View.GONE);
						progressSeekBar.setProgress(progressSeekBar.getMax());
					}
				});
				progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
						
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Maps the 0-100 bar back to milliseconds. For example, 40 on a 200000 ms
						// video seeks to 80000.
						videoView.seekTo(seekBar.getProgress()*videoView.getDuration()/100);
					}
				});
			}
		}
	};
	
	/**
	 * Reports one play of the lesson to the server. Its handler ignores every message, so the
	 * outcome never changes the UI.
	 */
	private void updatePlayCount(final SmallClass microLesson2) {
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
		new Thread() {
			public void run() {
				super.run();
				Map<String,String> params = new HashMap<>();
				params.put("userId",userId+"");
				params.put("token",token);
				params.put("myMicroClassId",microLesson2.getId()+"");
				String result = HttpUtils.request("/editPlayNum.html",params);
				// An empty response counts as failure. Status "0" sends 0 and "200" sends 1; any
				// other status or a JSON error sends nothing.
				if(! result.equals("")){
					JSONObject resultT = null;
					try {
						resultT = new JSONObject(result);
						Log.d("jsondelete", resultT.toString());
						String str_status = resultT.getString("status");
						if (str_status.equals("0")) {
							handler.sendEmptyMessage(0);
						}
						else if (str_status.equals("200")) {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					handler.sendEmptyMessage(0);
				}
		    }
		}.start();
	}

	/**
	 * 取消收藏
	 */
	private void cancelCollect(final SmallClass microLesson2) {
		// Created on the calling UI thread so the background thread's result is applied there.
		// Only what == 1 clears the collect flag and views; every other message shows the failure
		// toast.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){
					microLesson2.setIscollect(AppConstants.moduleZero);
					collectCountView.setText("收藏");
					collectButton.setSelected(false);
				}else{
					Toast.makeText(MicroLessonItemActivity.this, "取消收藏失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			public void run() {
				super.run();
				Map<String,String> params = new HashMap<>();
				params.put("userId",userId+"");
				params.put("token",token);
				params.put("noticeId",microLessonId+"");
				// Type "6" is sent with both the add and the delete collection requests, keyed by
				// microLessonId.
				params.put("type","6");
				String result = HttpUtils.request("/user/deleteConllection.html",params);
				if(! result.equals("")){
					JSONObject resultT = null;
					try {
						resultT = new JSONObject(result);
						Log.d("jsonuncollect ",resultT.toString()+"--"+microLessonId);
						String str_status = resultT.getString("status");
						if (str_status.equals("0")) {
							handler.sendEmptyMessage(0);
						}
						else if (str_status.equals("200")) {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * 添加评论
	 */
	private void addEvaluate(final SmallClass microLesson2, final EvaluateAdapter evaluateAdapter2, final String body) {
		// On success the comment is added to the lesson's list locally, without re-fetching, so it
		// shows the current user's name and avatar from the "news" preferences.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){
					Evaluate comment = new Evaluate();
					comment.setUserId(userId);
					comment.setPerson(relationName);
					Date date = new Date();
					// This format matches the fixed offsets parsed in EvaluateAdapter.getView, so
					// the new comment displays as its HH:mm time.
					SimpleDateFormat   simpleDateFormat   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					comment.setTime(simpleDateFormat.format(date));
					comment.setEvaluateItems(new ArrayList<EvaluateItem>());
					comment.setBody(body);
					comment.setImage(headerImage);
					// Adding to the same list the adapter holds, then notifying, redraws the
					// comment list. The two count labels are recomputed from the new size.
					microLesson2.getEvaluates().add(comment);
					evaluateAdapter2.notifyDataSetChanged();
					evaluateCountView.setText(microLesson2.getEvaluates().size()+"条");
					evaluateTab.setText("评论区 ("+microLesson2.getEvaluates().size()+")");
					evaluateInput.setText("");
					Toast.makeText(MicroLessonItemActivity.this, "评论成功！", Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(MicroLessonItemActivity.this, "评论失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			public void run() {
				super.run();
				Map<String,String> params = new HashMap<>();
				params.put("userId",userId+"");
				params.put("token",token);
				params.put("myMicroClassId",microLessonId+"");
				params.put("comments",body);
				String result = HttpUtils.request("/addMyMicroClassComments.html",params);
				Log.d("json,get system ",result+"--"+body);
				if(! result.equals("")){
					JSONObject resultT = null;
					try {
						resultT = new JSONObject(result);
						String str_status = resultT.getString("status");
						if (str_status.equals("0")) {
							handler.sendEmptyMessage(0);
						}
						else if (str_status.equals("200")) {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * 收藏微课
	 * @param microLesson2
	 */
	private void addCollect(final SmallClass microLesson2) {
		// Mirrors cancelCollect: success sets the flag to moduleOne and shows the collected state.
		// A non-"0", non-"200" status or a JSON error posts nothing, so no toast appears.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){
					collectCountView.setText("已收藏");
					collectButton.setSelected(true);
					microLesson2.setIscollect(AppConstants.moduleOne);
				}else{
					Toast.makeText(MicroLessonItemActivity.this, "收藏失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			public void run() {
				super.run();
				Map<String,String> params = new HashMap<>();
				params.put("userId",userId+"");
				params.put("token",token);
				params.put("noticeId",microLessonId+"");
				// Sends the lesson title along with the id and type for the collection entry.
				params.put("title",microLesson2.getBody());
				params.put("type","6");
				String result = HttpUtils.request("/user/addConllection.html",params);
				if(! result.equals("")){
					JSONObject resultT = null;
					try {
						resultT = new JSONObject(result);
						Log.d("json,get system ",resultT.toString()+"--"+microLessonId);
						String str_status = resultT.getString("status");
						if (str_status.equals("0")) {
							handler.sendEmptyMessage(0);
						}
						else if (str_status.equals("200")) {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * 点赞
	 */
	private void likeLesson(final ImageView likeButton2) {
		// Captures the current lesson when the like starts, so the success handler increments that
		// object's clickCount and shows the new number.
		final SmallClass lesson = microLesson;
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){
					likeButton2.setSelected(true);
					lesson.setClickCount(lesson.getClickCount()+1);
					likeCountView.setText(""+lesson.getClickCount());
				}
				else {
					Toast.makeText(MicroLessonItemActivity.this, "点赞失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			public void run() {
				super.run();
				Map<String, String> params = new HashMap<>();
				params.put("userId",""+userId);
				params.put("token",token);
				params.put("myMicroClassId",""+microLessonId);
				String result = HttpUtils.request("/clickMyMicroClass.html",params);
				
				if(! result.equals("")){
					JSONObject resultT = null;
					try {
						resultT = new JSONObject(result);
						String code = resultT.getString("status");
						if (code.equals("0")) {
							handler.sendEmptyMessage(0);
						}
						else if (code.equals("200")) {
							handler.sendEmptyMessage(1);
						}
						Log.d("json",resultT.toString()+"--"+userId+"--"+lesson.getId()+"00"+microLessonId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					handler.sendEmptyMessage(0);
			    }
			}
		}.start();
	}

	/**
	 * 取消点赞
	 */
	private void unlikeLesson(final ImageView likeButton2) {
		// Same flow as likeLesson against the cancel endpoint; success deselects the button and
		// decrements the captured lesson's clickCount.
		final SmallClass lesson = microLesson;
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1) {
					likeButton2.setSelected(false);
					lesson.setClickCount(lesson.getClickCount()-1);
					likeCountView.setText(""+lesson.getClickCount());
				}
				else {
					Toast.makeText(MicroLessonItemActivity.this, "点赞取消失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			public void run() {
				super.run();
				Map<String, String> params = new HashMap<>();
				params.put("userId",""+userId);
				params.put("token",token);
				params.put("myMicroClassId",""+microLessonId);
				String result = HttpUtils.request("/cannelClickMyMicroClass.html",params);
				
				Log.d("json,get system ",result);
				if(! result.equals("")){
					JSONObject resultT = null;
					try {
						resultT = new JSONObject(result);
						String code = resultT.getString("status");
						if (code.equals("0")) {
							handler.sendEmptyMessage(0);
						}
						else if (code.equals("200")) {
							handler.sendEmptyMessage(1);
						}
						Log.d("json",resultT.toString()+"--"+userId+"--"+lesson.getId()+"000"+microLessonId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}
	
	/**
	 * 隐藏软键盘
	 */
	public void hideKeyboard() {
		// peekDecorView returns null when the window has no decor view yet, in which case there is
		// no keyboard to hide.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	/**
	 * 回复评论
	 * @param commentId
	 * @param content
	 * @param byReplyerId
	 * @param byReplyer
	 */
	public void replyToEvaluate(final int commentId, final String content, final int byReplyerId, final String byReplyer) {
		// Captures the lesson and adapter at call time. On success, the reply is appended to the
		// first comment whose id equals commentId, and the list is refreshed.
		final SmallClass lesson = microLesson;
		final EvaluateAdapter commentAdapter = evaluateAdapter;
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == AppConstants.inactiveFlag) {
					Toast.makeText(MicroLessonItemActivity.this, "回复失败！", Toast.LENGTH_SHORT).show();
				}
				else if (msg.what == AppConstants.activeFlag) {
					Toast.makeText(MicroLessonItemActivity.this, "回复成功！", Toast.LENGTH_SHORT).show();
					hideKeyboard();
					// Clearing the target makes the next submit a top-level comment again. On
					// failure the target is kept, so resubmitting retries the same reply.
					replyTarget = null;
					evaluateInput.setText("");
					for(int i = 0 ; i < lesson.getEvaluates().size() ; i ++){
						Evaluate item = lesson.getEvaluates().get(i);
						if(item.getId() == commentId){
							EvaluateItem replyItem = new EvaluateItem();
							replyItem.setReplyer(relationName);
							replyItem.setBody(content);
							replyItem.setByReplyer(byReplyer);
							item.getEvaluateItems().add(replyItem);
							commentAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		};
		new Thread() {
			public void run() {
				super.run();
				Map<String,String> params = new HashMap<>();
				params.put("token",token);
				params.put("userId",userId+"");
				params.put("commentId",commentId+"");
				params.put("replys",content);
				params.put("byReplyerId",byReplyerId+"");
	
				String result = HttpUtils.request("/addMyMicroClassReply.html",params);
				Log.d("jsonreplay", result+"--"+content+"--"+byReplyerId+"--"+commentId);
				if (!result.equals("")) {
					JSONObject resultT = null;
					try {
						resultT = new JSONObject(result);
						// Success is judged against AppConstants.successCode, not a literal. The
						// failure message carries the server's "info", but the handler shows a
						// fixed toast. An empty response posts nothing.
						String errorcode = (String) resultT.get("status");
						if (errorcode.equals(AppConstants.successCode)) {
							Message msg = new Message();
							msg.what = AppConstants.activeFlag;
							handler.sendMessage(msg);
						}
						else {
							Message msg = new Message();
							msg.what = AppConstants.inactiveFlag;
							msg.obj = resultT.getString("info");
							handler.sendMessage(msg);
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Raw AsyncTask: fetchDetail runs on a worker thread, and handleDetailResponse runs in
	 * onPostExecute on the main thread, which then queues the result to lessonHandler.
	 */
	private class DetailLoadTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			return fetchDetail((Integer[]) params);
		}
		
		protected void onPostExecute(Object result) {
			handleDetailResponse((String)result);
		}
		
		protected String fetchDetail(Integer... params) {
			SharedPreferences news = getSharedPreferences("news", MODE_PRIVATE);
			// Reads the user id and token fresh from the "news" preferences on each load instead
			// of using the activity's fields; the Integer params are not used.
			String token = news.getString("token","null");
			int userId =news.getInt("userId",0);
			
			Map<String,String> params2  = new HashMap<>();
			params2.put("userId",userId+"");
			params2.put("token",token);
			params2.put("myMicroClassId",""+microLessonId);
			Log.d("jsonid", microLessonId+"---");
			return HttpUtils.request("/getMyMicroClassDetail.html",params2);
		}
		@SuppressWarnings("all")
		protected void handleDetailResponse(String result) {
			try
			{
				// An empty or malformed response throws JSONException here; the outer catch only
				// logs it, so the screen stays unbound.
				JSONObject resultJsont = new JSONObject(result);
				Log.d("jsonmicroitem", resultJsont.toString()+"-"+microLessonId);
				String str_status = resultJsont.getString("status");
				if (str_status.equals("0")) 
				{
					Toast.makeText(MicroLessonItemActivity.this, (String) resultJsont.get("info"), Toast.LENGTH_SHORT).show();
				}
				else if (str_status.equals("200")) 
				{
					JSONObject info = resultJsont.getJSONObject("info");
					// ToProject builds the object, then each field is set from a named key. Any
					// missing key makes getX throw and abandons the whole load.
					SmallClass smallClass = SmallClass.ToProject(info);
					smallClass.setAddress(info.getString("address"));
					smallClass.setId(info.getInt("id"));
					smallClass.setClickCount(info.getInt("clickCount"));
					smallClass.setPlayCount(info.getInt("playCount"));
					smallClass.setIsLike(info.getInt("isClickLike"));
					smallClass.setGroup(info.getString("userName"));
					smallClass.setBody(info.getString("title"));
					smallClass.setTime(info.getString("createTime"));
					smallClass.setIscollect(info.getInt("isConllect"));
					smallClass.setImage(info.getString("headImg"));
					smallClass.setCoruseName(info.getString("courseName"));
					smallClass.setDescription(info.getString("description"));
					smallClass.setNoteTYpe(info.getInt("noteType"));
					smallClass.setCommentCount(info.getInt("commentCount"));
					List<Evaluate> evaluates = new ArrayList<Evaluate>();
					// Each "commentsPojos" entry becomes one Evaluate in server order; this list
					// is what the adapter and the count labels use.
					JSONArray commentsJson = info.getJSONArray("commentsPojos");
					for (int i = 0; i < commentsJson.length(); i++) {
						evaluates.add(Evaluate.ToProject(commentsJson.getJSONObject(i)));
					}
					smallClass.setEvaluates(evaluates);
					Message message = new Message();
					message.obj = smallClass;
					message.what = 1;
					// Posting instead of binding directly defers the binding to lessonHandler's
					// own run on the main looper.
					lessonHandler.sendMessage(message);
				}
			}
			catch (Exception e) {
				Log.d("eeeeee", e.toString());
			}
			super.onPostExecute(result);
		}
	}
}
