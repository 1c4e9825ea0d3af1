/*
 * Shows one micro-class item. onCreate reads the item id from the intent and the user's id, token,
 * avatar and name from the "news" preferences, and then LoadDetailTask fetches the detail over
 * HTTP. parseDetail turns the JSON into a SmallClass and posts it to uiHandler. uiHandler stores
 * it in currentClass, fills the text, comment list and like names, starts the video when there is
 * an address, and only then wires the play, pause, like, collect, comment, share and write
 * buttons. Like, collect and comment actions each post a form on a new thread and report back
 * through a Handler made on the main thread, which changes currentClass and the icons only on
 * status "200". Taps on the video area show the play or pause button, and startHideTimer hides
 * both after about four seconds.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader2;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.ShareHelper;
import com.gartebex.parent.jtjy_app_parent.adapter.ClassEvaluateAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Evaluate;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.umeng.socialize.UMShareAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the back button; every other button gets an anonymous
 * listener inside uiHandler.
 */
public class SynclClassItemActivity extends Activity implements View.OnClickListener {
	/**
	 * Detail built by parseDetail; it is null until uiHandler receives it, and the like and
	 * collect listeners read its flags at click time.
	 */
	private SmallClass currentClass;
	/**
	 * Intent extra "id", 0 when absent; sent as id, dynamicId or noticeId in the requests.
	 */
	private int itemId;
	/**
	 * Read from the "news" preferences in onCreate, with 0 or an empty string when not stored, and
	 * sent with each request.
	 */
	private int userId;
	private String token;
	private String headerImg;
	private String studentName;
	/**
	 * Intent extra "group"; shown as the class name text in place of any server value.
	 */
	private String groupName;

	/**
	 * Nothing in this class sets it to true, so setupVideoLayout always applies its stretch.
	 */
	private boolean fullScreen = false;

	private VideoView videoView;
	private ImageView startButton;
	private ImageView stopButton;
	private RelativeLayout controlLayout;
	/**
	 * The timer and task are replaced on each startHideTimer call and set to null once the buttons
	 * hide.
	 */
	private TimerTask hideTask;
	private Timer hideTimer;
	/**
	 * Counts hide-timer ticks since the last startHideTimer; the buttons hide on the tick that
	 * reads 4.
	 */
	private int hideCounter = 0;
	private TextView bodyText;
	private TextView classNameText;
	private ListView evaluateList;
	private ClassEvaluateAdapter evaluateAdapter;
	private ScrollView scrollView;
	private ImageView likeButton;
	private ImageView backButton;
	private TextView evaluateNumView;
	private TextView likeNumView;
	private TextView likePersonText;
	private ImageView writeButton;
	private ImageView shareButton;
	private ImageView collectButton;
	private EditText evaluateInput;
	private TextView evaluateButton;

	private ImageLoader2 helper = new ImageLoader2(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smailclass_item);
		itemId = getIntent().getIntExtra("id", 0);
		SharedPreferences sharedPreferences = getSharedPreferences("news",
				Activity.MODE_PRIVATE);
		userId = sharedPreferences.getInt("userId", 0);
		token = sharedPreferences.getString("token", "");
		headerImg = sharedPreferences.getString("headimage", "");
		studentName = sharedPreferences.getString("studentName", "");
		groupName = getIntent().getStringExtra("group");
		// The task starts before bindViews. This works because onPostExecute runs on the main
		// thread only after onCreate returns, so the views are bound by the time parseDetail and
		// uiHandler touch them.
		new LoadDetailTask().execute();
		bindViews();
		this.findViewById(R.id.viewll).setDrawingCacheEnabled(false);
	}

	/**
	 * 展示点赞的人
	 * @param likePersons
	 * @param view
	 */
	public void showLikePersons(List<String> likePersons,TextView view){
		String persons="";
		for(int i=0;i<likePersons.size();i++){
			if(i==0){
				persons = "　 "+likePersons.get(i);
			}else{
				persons = persons +" 、"+likePersons.get(i);
			}
		}
		view.setText(persons);
	}

	/**
	 * 播放视频
	 * @param address 视频地址
	 */
	public void playVideo(String address){
			videoView.setVideoURI(Uri.parse(address));
			// The built-in MediaController is attached but kept invisible, so playback is driven
			// by the start and stop buttons wired in uiHandler.
			MediaController mc = new MediaController(this);
			mc.setVisibility(View.INVISIBLE);
			videoView.setMediaController(mc);
			// On completion the play button comes back and the pause button hides, matching the
			// stopped state.
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer 		mp) {
					startButton.setVisibility(View.VISIBLE);
					stopButton.setVisibility(View.GONE);
				}
			});
			// A tap shows the button that fits the current state, pause while playing and play
			// while paused, then restarts the hide countdown.
			controlLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (videoView.isPlaying()) {
						stopButton.setVisibility(View.VISIBLE);
						startButton.setVisibility(View.GONE);
						Log.d("show", "noshow");
					} else {
						stopButton.setVisibility(View.GONE);
						startButton.setVisibility(View.VISIBLE);
					}
					startHideTimer();
				}
			});
			setupVideoLayout(videoView);
			videoView.start();
			videoView.requestFocus();
	}

	/**
	 * Restarts the auto-hide countdown; any running timer is cancelled first so a new tap begins a
	 * fresh count from zero.
	 */
	public void startHideTimer() {
		hideCounter = 0;
		if (hideTimer != null) {
			hideTimer.cancel();
		}
		// The Handler binds to the calling thread's looper, which is the main thread for the
		// video-area click that calls this, so the timer thread never touches views directly.
		Handler hideHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The timer fires at about 1 ms and then every 1000 ms. Ticks see hideCounter 0,
				// 1, 2, 3, 4, so the fifth tick, about 4 seconds after the tap, hides both buttons
				// and stops the timer.
				if (hideCounter == 4) {
					stopButton.setVisibility(View.GONE);
					startButton.setVisibility(View.GONE);
					hideTask.cancel();
					hideTimer.cancel();
					hideTimer = null;
					hideTask = null;
				}
				hideCounter += 1;
			}
		};
		hideTimer = new Timer();
		hideTask = new TimerTask() {
			@Override
			public void run() {
				hideHandler.sendEmptyMessage(1);
			}
		};
		hideTimer.schedule(hideTask, 1, 1000);
	}

	/**
	 * Only when not full screen, this gives the view MATCH_PARENT size aligned to all four parent
	 * edges; otherwise its layout params stay as they are.
	 */
	public void setupVideoLayout(VideoView target) {
		if (!fullScreen) {
			RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			fl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			fl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			fl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			fl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			target.setLayoutParams(fl);
		}
	}


	/*
	初始化View
	 */
	private void bindViews() {
		likePersonText = (TextView) findViewById(R.id.linkperson);
		likeNumView = (TextView) findViewById(R.id.good_num);
		evaluateNumView = (TextView) findViewById(R.id.evaluate_num);
		evaluateList = (ListView) findViewById(R.id.evaluate_listview);

		videoView = (VideoView) findViewById(R.id.videoview);
		startButton = (ImageView) findViewById(R.id.video_start);
		stopButton = (ImageView) findViewById(R.id.video_stop);
		controlLayout = (RelativeLayout) findViewById(R.id.video_control);
		likeButton = (ImageView) findViewById(R.id.good);
		bodyText = (TextView) findViewById(R.id.body);
		classNameText = (TextView) findViewById(R.id.class_class);
		evaluateInput =(EditText) findViewById(R.id.evaluate_et);
		evaluateButton = (TextView) findViewById(R.id.evaluate);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		writeButton = (ImageView) findViewById(R.id.write);
		shareButton = (ImageView) findViewById(R.id.share);
		collectButton = (ImageView) findViewById(R.id.star);
		backButton = (ImageView) findViewById(R.id.go_back);
		// Only the back button is wired here. The other buttons get listeners in uiHandler after a
		// successful load, so until then their taps do nothing.
		backButton.setOnClickListener(this);
	}

	/**
	 * Accepts what 1 carrying a SmallClass from parseDetail and ignores other codes. It is created
	 * during construction on the main thread, so it runs there and may update views.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					currentClass = (SmallClass) msg.obj;
					// Start resumes the current video when the view exists; otherwise it loads the
					// video from the stored address.
					startButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (videoView != null) {
								videoView.start();
								startButton.setVisibility(View.GONE);
								stopButton.setVisibility(View.VISIBLE);
							} else {
								playVideo(currentClass.getAddress());
							}
						}
					});
					stopButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (videoView != null) {
								videoView.pause();
								stopButton.setVisibility(View.GONE);
								startButton.setVisibility(View.VISIBLE);
							}
						}
					});
					// Auto-play runs only when parseDetail stored a non-empty address.
					if(!currentClass.getAddress().equals("")&&currentClass.getAddress()!=null){
						playVideo(currentClass.getAddress());
					}
					bodyText.setText(currentClass.getBody());
					classNameText.setText(groupName);
					evaluateAdapter = new ClassEvaluateAdapter(currentClass.getEvaluates(), SynclClassItemActivity.this);
					// The comment total is the size of the loaded list, so 3 comments show "全部评论
					// （3条）"; addComment raises it after a successful post.
					evaluateNumView.setText("全部评论 （" + currentClass.getEvaluates().size() + "条）");
					evaluateList.setAdapter(evaluateAdapter);
					likeNumView.setText("共" + currentClass.getLikeperson().size() + "条赞");
					// A flag equal to AppConstants.moduleOne shows the filled icon; any other
					// value shows the plain one.
					if (currentClass.getIscollect() == AppConstants.moduleOne) {
						collectButton.setImageResource(R.drawable.home_stare_finish);
					} else {
						collectButton.setImageResource(R.drawable.found_favourity_select);
					}
					if (currentClass.getIsLike() == AppConstants.moduleOne) {
						likeButton.setImageResource(R.drawable.favourity_foucs);
					} else {
						likeButton.setImageResource(R.drawable.favourity_normal);
					}
					likeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reads the flag at click time, and likeItem and cancelLike change it
							// only on success. Repeated taps therefore alternate between the two
							// requests, and after a failure the next tap sends the same request
							// again.
							if (currentClass.getIsLike() == AppConstants.moduleOne) {
								cancelLike(currentClass);
							} else {
								likeItem(currentClass);
							}
						}
					});
					writeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							evaluateInput.setFocusable(true);
							scrollView.fullScroll(ScrollView.FOCUS_DOWN); //跳到底部
						}
					});
					evaluateButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addComment(currentClass, evaluateAdapter);
						}
					});
					shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Shares with a fixed title, the app logo decoded from resources and
							// the full video address built in parseDetail.
							if (currentClass != null) {
							UMShareAPI mShareAPI = UMShareAPI.get(SynclClassItemActivity.this);
							ShareHelper helper = new ShareHelper(SynclClassItemActivity.this,mShareAPI,"示例课堂", BitmapFactory.decodeResource(SynclClassItemActivity.this.getResources(),R.mipmap.logo),currentClass.getAddress());
							helper.showShareBoard();
							}
						}
					});
					collectButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only moduleZero counts as not collected; any other flag value sends
							// the cancel request.
							if (currentClass.getIscollect() == AppConstants.moduleZero) {
								collect(currentClass);
							} else {
								cancelCollect(currentClass);
							}
						}
					});
					showLikePersons(currentClass.getLikeperson(),likePersonText);
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.go_back:
				finish();
				break;
		}
	}

	/**
	 * 取消收藏
	 *
	 * @param item
	 */
	private void cancelCollect(final SmallClass item) {
		// Created on the main thread inside a click listener, so it may update the star icon. What
		// 1 means success, and anything else shows a failure toast.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					collectButton.setImageResource(R.drawable.found_favourity_select);
					item.setIscollect(AppConstants.moduleZero);
				} else {
					Toast.makeText(SynclClassItemActivity.this, "取消收藏失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				super.run();
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", "" + userId);
				params.put("token", token);
				// Sends the id parsed from the detail JSON as noticeId.
				params.put("noticeId", "" + item.getId());
				String resultStr = HttpUtils.request("/user/deleteConllection.html", params);
				Log.d("json,get system ", resultStr);
				// An empty response or status "0" sends failure, and status "200" sends success.
				// Any other status, or JSON without a status, sends nothing, so the icon and flag
				// stay unchanged and no toast appears.
				if (!resultStr.equals("")) {
					try {
						JSONObject js = new JSONObject(resultStr);
						String status = js.getString("status");
						if (status.equals("0")) {
							handler.sendEmptyMessage(0);
						} else if (status.equals("200")) {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * 添加评论
	 *
	 * @param item
	 * @param adapter
	 */
	private void addComment(final SmallClass item, final ClassEvaluateAdapter adapter) {
		// The input is trimmed, so text of only whitespace counts as empty and nothing is sent.
		final String body = evaluateInput.getText().toString().trim();
		if(body.equals("")){
			Toast.makeText(this,"评论内容不能为空!",Toast.LENGTH_SHORT).show();
		}else{
			evaluateInput.requestFocus();	
			//回主线程刷新ui
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == 1) {
						// The count is taken before the new entry is added, so 3 comments become 4
						// in both the text and the list.
						evaluateNumView.setText("全部评论 （" + (item.getEvaluates().size() + 1) + "条）");
						//不拿后台返回的数据
						Evaluate temp = new Evaluate();
						// The local entry is built from the stored user id, student name and head
						// image plus the current time, so it shows without reloading the detail.
						temp.setUserId(userId);
						temp.setPerson(studentName);
						Date date = new Date();
				        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				        String time=sdf.format(date);
						temp.setTime(time);
						temp.setEvaluateItems(new ArrayList<>());
						temp.setBody(body);
						temp.setImage(headerImg);
						// Adds to the item's evaluate list, which the adapter was built from in
						// uiHandler, then tells the adapter the data changed.
						item.getEvaluates().add(temp);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(SynclClassItemActivity.this, "评论失败！", Toast.LENGTH_SHORT).show();
					}
				}
			};
			new Thread() {
				@Override
				public void run() {
					super.run();
					Map<String, String> params = new HashMap<String, String>();
					params.put("userId", "" + userId);
					params.put("token", token);
					// Posts the trimmed body with type 1, keyed by itemId from the intent.
					params.put("dynamicId", "" + itemId);
					params.put("comments", body);
					params.put("type", "1");
					String resultStr = HttpUtils.request("/find/findAddComment.html", params);
					Log.d("json,get system ", resultStr+"--"+body);
					// Same status-to-message mapping as cancelCollect.
					if (!resultStr.equals("")) {
						try {
							JSONObject js = new JSONObject(resultStr);
							String status = js.getString("status");
							if (status.equals("0")) {
								handler.sendEmptyMessage(0);
							} else if (status.equals("200")) {
								handler.sendEmptyMessage(1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						handler.sendEmptyMessage(0);
					}
				}
			}.start();
		}
	}

	private void collect(final SmallClass item) {
		//回主线程刷新ui
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					collectButton.setImageResource(R.drawable.home_stare_finish);
					item.setIscollect(AppConstants.moduleOne);
				} else {
					Toast.makeText(SynclClassItemActivity.this, "收藏失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				super.run();
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", "" + userId);
				params.put("token", token);
				// Sends itemId as noticeId, the item body as title (parseDetail set the body from
				// the "title" field) and type 3.
				params.put("noticeId", "" + itemId);
				params.put("title", item.getBody());
				params.put("type", "3");
				String resultStr = HttpUtils.request("/user/addConllection.html", params);
						Log.d("json,get system ", resultStr);
				// Same status-to-message mapping as cancelCollect.
				if (!resultStr.equals("")) {
					try {
						JSONObject js = new JSONObject(resultStr);
						String status = js.getString("status");
						if (status.equals("0")) {
							handler.sendEmptyMessage(0);
						} else if (status.equals("200")) {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	private void likeItem(final SmallClass item) {
		//回主线程刷新ui
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					likeButton.setImageResource(R.drawable.favourity_foucs);
					// On success the student's name is appended to the like list and the flag is
					// set, so the next tap cancels the like.
					item.getLikeperson().add(studentName);
					item.setIsLike(AppConstants.moduleOne);
				} else {
					Toast.makeText(SynclClassItemActivity.this, "点赞失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				super.run();
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", "" + userId);
				params.put("token", token);
				params.put("dynamicId", "" + item.getId());
				// Type 2, the same value cancelLike sends, keyed by the parsed item id.
				params.put("type", "2");
				String resultStr = HttpUtils.request("/find/findClickLike.html", params);
						Log.d("json,get system ", resultStr);
				// Same status-to-message mapping as cancelCollect.
				if (!resultStr.equals("")) {
					try {
						JSONObject js = new JSONObject(resultStr);
						String status = js.getString("status");
						if (status.equals("0")) {
							handler.sendEmptyMessage(0);
						} else if (status.equals("200")) {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();

	}

	private void cancelLike(final SmallClass item) {
		//回主线程刷新ui
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					likeButton.setImageResource(R.drawable.favourity_normal);
					item.setIsLike(AppConstants.moduleZero);
					// List.remove(Object) drops only the first entry equal to studentName.
					item.getLikeperson().remove(studentName);
				} else {
					Toast.makeText(SynclClassItemActivity.this, "点赞取消失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				super.run();
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", "" + userId);
				params.put("token", token);
				params.put("dynamicId", "" + item.getId());
				params.put("type", "2");
				String resultStr = HttpUtils.request("/find/findCancleClickLike.html", params);
						Log.d("json,get system ", resultStr);
				// Same status-to-message mapping as cancelCollect.
				if (!resultStr.equals("")) {
					try {
						JSONObject js = new JSONObject(resultStr);
						String status = js.getString("status");
						if (status.equals("0")) {
							handler.sendEmptyMessage(0);
						} else if (status.equals("200")) {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();

	}


	/**
	 * Runs fetchDetail on a background thread and parseDetail on the main thread. onCreate calls
	 * execute() with no arguments, so params is empty and fetchDetail does not use it.
	 */
	private class LoadDetailTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			return fetchDetail(params);
		}

		@Override
		protected void onPostExecute(String result) {
			parseDetail(result);
		}

		protected String fetchDetail(Integer... params) {
			SharedPreferences sharedPreferences = getSharedPreferences("news",
					Activity.MODE_PRIVATE);
			// Reads the preferences again instead of using the fields; here a missing token is
			// sent as "null".
			String token = sharedPreferences.getString("token", "null");
			int userId = sharedPreferences.getInt("userId", 0);
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", "" + userId);
			map.put("token", token);
			map.put("id", "" + itemId);

			String data = HttpUtils.request("/find/getMicroClassDetail.html", map);
			Log.d("json,smailclassitem", data+"-"+itemId);
			return data;
		}

		/**
		 * Status "0" shows the server's info text, "200" builds the SmallClass, and other statuses
		 * do nothing. An empty or malformed response, or a missing key, throws into the catch and
		 * shows the load-failed toast.
		 */
		protected void parseDetail(String result) {
			try {
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				if (status.equals("0")) {
					Toast.makeText(SynclClassItemActivity.this, (String) json.get("info"), Toast.LENGTH_SHORT).show();
				} else if (status.equals("200")) {
					JSONObject data = json.getJSONObject("info");
					//解析
					SmallClass temp = SmallClass.ToProject(data);
					// A non-empty address is stored as ServerUrls.ossBaseUrl followed by the server's
					// relative path, and playVideo and sharing use this full form.
					String address = data.getString("address");
					temp.setAddress(address.equals("") ? "" : ServerUrls.ossBaseUrl + address);
					// These flags, the id and the title are set after ToProject, so the values
					// read here are the ones kept.
					temp.setIscollect(data.getInt("isConllect"));
					temp.setIsLike(data.getInt("isClick"));
					temp.setId(data.getInt("id"));//设置ID
					temp.setBody(data.getString("title"));//设置标题
					ArrayList<String> likePersons = new ArrayList<String>();
					// Each like name is copied as a string, and the order of the JSON array is
					// kept.
					JSONArray likePersonItems = data.getJSONArray("likePerson");
					for (int m = 0; m < likePersonItems.length(); m++) {
						likePersons.add(likePersonItems.getString(m));
					}
					temp.setLikeperson(likePersons);
					List<Evaluate> evaluates = new ArrayList<Evaluate>();
					JSONArray evaluateItems = data.getJSONArray("commentsPojos");
					for (int n = 0; n < evaluateItems.length(); n++) {
						evaluates.add(Evaluate.ToProject(evaluateItems.getJSONObject(n)));
					}
					temp.setEvaluates(evaluates);
					//用Handler 通知UI刷新
					Message message = new Message();
					// Handed to uiHandler, which fills the views on a later pass of the main loop.
					message.obj = temp;
					message.what = 1;
					uiHandler.sendMessage(message);
				}
			} catch (Exception ex) {
				Log.d("eeeeee", ex.toString());
				Toast.makeText(SynclClassItemActivity.this, R.string.xw_ptr_load_failed, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}


    @Override  
    protected void onDestroy() {  
        super.onDestroy();
		if(videoView!=null){
			videoView = null;
		}
		// Cancelling the hide timer stops its thread from posting ticks after the activity is
		// gone.
		if(hideTimer!=null){
			hideTimer.cancel();
		}
    }  
	
}
