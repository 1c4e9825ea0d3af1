/*
 * Shows the detail of one synchronised-class item, chosen by the integer "id" intent extra.
 * onCreate reads token, userId and relationName from the "news" preferences, binds the views and
 * starts DetailTask. DetailTask builds the shared `item` field from the reply and posts to
 * detailHandler, which loads the body URL into the WebView, sets the button states and attaches
 * the evaluate and like listeners. Favourite, like and cancel-like each post form fields on a new
 * thread and report back through a Handler made on the main thread, which changes the button and
 * `item` only when the status is "200". Until the detail arrives `item` is null, so favourite and
 * share taps do nothing and the like button has no listener.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.ShareHelper;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyclClassItemActivity extends Activity implements View.OnClickListener{

	private ImageView shareButton;
	private ImageView goBackButton,evaluateButton,favouriteButton,likeButton;
	private WebView webView;
	/**
	 * Null until DetailTask parses a "200" reply; every click path that uses it either checks for
	 * null or is attached only after it is set.
	 */
	private SmallClass item;
	/**
	 * From the "id" extra, 0 when absent; sent as the detail id and as noticeId, and passed on to
	 * the evaluate screen.
	 */
	private int itemId;
	private String likePersonsJson;
	private String token;
	/**
	 * The name added to or removed from the item's like list when a like request succeeds.
	 */
	private String relationName;
	private int userId;
	private ShareHelper shareHelper;
	private UMShareAPI shareApi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shareApi = UMShareAPI.get(this);
		setContentView(R.layout.activity_syncl_class_item);
		itemId = getIntent().getIntExtra("id", 0);
		SharedPreferences preferences = getSharedPreferences("news", MODE_PRIVATE);
		// A missing token becomes the literal string "null", and that string is sent with every
		// request.
		token = preferences.getString("token", "null");
		userId = preferences.getInt("userId", 0);
		relationName = preferences.getString("relationName", "");
		
		bindViews();
		// Must follow bindViews, which assigns the button fields this method uses.
		bindClickListeners();
		// Started after the views are bound, because its result handler writes to the WebView and
		// the buttons.
		new DetailTask().execute();

	}

	private void bindClickListeners() {
		shareButton.setOnClickListener(this);
		favouriteButton.setOnClickListener(this);
		goBackButton.setOnClickListener(this);
	}

	private void bindViews() {
		shareButton = (ImageView) findViewById(R.id.share);
		favouriteButton = (ImageView) findViewById(R.id.favourity);
		goBackButton = (ImageView) findViewById(R.id.go_back);
		evaluateButton = (ImageView) findViewById(R.id.evaluate);
		likeButton = (ImageView) findViewById(R.id.good);
		webView = (WebView) findViewById(R.id.webView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		webView.reload();
	}
	
	/**
	 * The handler treats message 1 as success and any other value as failure. The worker sends 0
	 * for status "0" or an empty reply and 1 for status "200". Any other status, or a
	 * JSONException, sends nothing, so the button stays as it was and no toast appears.
	 */
	private void cancelLike(final SmallClass smallClass){
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// On success the local model is updated as well as the button, so the like
				// listener sends the opposite request on the next tap.
				if(msg.what == 1){
					likeButton.setSelected(false);
					smallClass.setIsLike(AppConstants.moduleZero);
					smallClass.getLikeperson().remove(relationName);
				}else {
					Toast.makeText(SyclClassItemActivity.this, "点赞取消失败！", Toast.LENGTH_SHORT).show();;
				}
			}
		};
		
		new Thread(){
			@Override
			public void run() {
				super.run();
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", userId+"");
				map.put("token", token);
				map.put("dynamicId", smallClass.getId()+"");
				// The type is fixed at "2" for both like and cancel-like, and dynamicId is the
				// item's id from the detail reply.
				map.put("type", "2");
				String json = HttpUtils.request("/find/findCancleClickLike.html", map);
				if(!json.equals("")){
					try {
						JSONObject jObject = new JSONObject(json);
						String status = jObject.getString("status");
						if(status.equals("0")){
							handler.sendEmptyMessage(0);
						}else if(status.equals("200")){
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
	 * Works like cancelLike against the like endpoint, but on success it selects the button, sets
	 * isLike to moduleOne and appends relationName to the like list.
	 */
	private void like(final SmallClass smallClass){
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){
					likeButton.setSelected(true);
					smallClass.setIsLike(AppConstants.moduleOne);
					smallClass.getLikeperson().add(relationName);
				}else {
					Toast.makeText(SyclClassItemActivity.this, "点赞失败！", Toast.LENGTH_SHORT).show();;
				}
			}
		};
		
		new Thread(){
			@Override
			public void run() {
				super.run();
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", userId+"");
				map.put("token", token);
				map.put("dynamicId", smallClass.getId()+"");
				map.put("type", "2");
				String json = HttpUtils.request("/find/findClickLike.html", map);
				if(!json.equals("")){
					try {
						JSONObject jObject = new JSONObject(json);
						String status = jObject.getString("status");
						if(status.equals("0")){
							handler.sendEmptyMessage(0);
						}else if(status.equals("200")){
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

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onClick(View v) {
		// Only go_back, favourite and share are routed here. Like and evaluate get their own
		// listeners in detailHandler.
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.favourity:
			if(item == null){
				break;
			}
			// Any value other than moduleZero counts as collected, so the tap removes the item
			// from the collection.
			if(item.getIscollect() == AppConstants.moduleZero){
				addCollect(item);
			} else {
				removeCollect();
			}
			break;
		case R.id.share:
			//分享
			if(item != null){
				// The shared content is the item's body URL, the same page the WebView loads.
				shareHelper = new ShareHelper(SyclClassItemActivity.this, shareApi, "同步课堂分享", BitmapFactory.decodeResource(getResources(), R.mipmap.logo), item.getBody());
				shareHelper.showShareBoard();
			}
			break;
		default:
			break;
		}
		
	}
	/**
	 * Identifies the item by itemId from the intent, not by the id in the reply. On status "200"
	 * it swaps in the unfinished star and sets iscollect to moduleZero. Status "0" or an empty
	 * reply shows a toast, and other statuses do nothing.
	 */
	private void removeCollect(){
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){
					favouriteButton.setImageResource(R.drawable.home_stare_unfinish);
					 item.setIscollect(AppConstants.moduleZero);
				}else {
					Toast.makeText(SyclClassItemActivity.this, "取消收藏失败！", Toast.LENGTH_SHORT).show();;
				}
			}
		};
		
		new Thread(){
			@Override
			public void run() {
				super.run();
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", userId+"");
				map.put("token", token);
				// The same key and value addCollect sends, so removal matches the entry that
				// addCollect created.
				map.put("noticeId", itemId+"");
				String json = HttpUtils.request("/user/deleteConllection.html", map);
				Log.d("json,get system ", json+"--"+itemId);
				if(!json.equals("")){
					try {
						JSONObject jObject = new JSONObject(json);
						String status = jObject.getString("status");
						if(status.equals("0")){
							handler.sendEmptyMessage(0);
						}else if(status.equals("200")){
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
	 * Sends the item's name (kept in address) as the collection title, and type "4".
	 */
	private void addCollect(final SmallClass smallClass){
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){
					// A successful add shows the finished star and records the collection locally,
					// so the next favourite tap calls removeCollect.
					favouriteButton.setImageResource(R.drawable.home_stare_finish);
					item.setIscollect(AppConstants.moduleOne);
				}else {
					Toast.makeText(SyclClassItemActivity.this, "收藏失败！", Toast.LENGTH_SHORT).show();;
				}
			}
		};
		
		new Thread(){
			@Override
			public void run() {
				super.run();
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", userId+"");
				map.put("token", token);
				map.put("noticeId", itemId+"");
				map.put("title", smallClass.getAddress());
				map.put("type", "4");
				String json = HttpUtils.request("/user/addConllection.html", map);
				Log.d("json,get system ", json);
				if(!json.equals("")){
					try {
						JSONObject jObject = new JSONObject(json);
						String status = jObject.getString("status");
						if(status.equals("0")){
							handler.sendEmptyMessage(0);
						}else if(status.equals("200")){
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
	
	//用来加载内容的handler
	private Handler detailHandler = new Handler(){
		// Runs on the main thread when DetailTask sends message 1, after `item` has been fully
		// built. The message value itself is not checked.
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			//加载网页
			webView.loadUrl(item.getBody());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.setVisibility(View.VISIBLE);
			
			//设置收藏，评论，分享，点赞的状态
			if(item.getIscollect() == AppConstants.moduleOne){
				favouriteButton.setSelected(true);
			}
			
			evaluateButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SyclClassItemActivity.this, SyncItemEvaluateActivity.class);
					intent.putExtra("id", itemId);
					startActivity(intent);
				}
			});
			
			// Registers the same listener that bindClickListeners already set.
			shareButton.setOnClickListener(SyclClassItemActivity.this);
			
			if(item.getIsLike() == AppConstants.moduleOne){
				likeButton.setSelected(true);
			} else {
				likeButton.setSelected(false);
			}
			
			// Reads item.getIsLike() at tap time. Because like and cancelLike update it on
			// success, repeated taps alternate between the two requests.
			likeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(item.getIsLike() == AppConstants.moduleOne){
						cancelLike(item);
					} else {
						like(item);
					}
				}
			});
		}
	};
	
	/**
	 * The Integer params are unused. All request values come from the activity's fields.
	 */
	private class DetailTask extends AsyncTask<Integer, String, String>{

		@Override
		protected String doInBackground(Integer... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", userId+"");
			map.put("token", token);
			map.put("id", itemId+"");
			String json = HttpUtils.request("/find/getSyncClassDetail.html", map);
			Log.d("json,sync", itemId+"--"+json);
			return json;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				 String status = jsonObject.getString("status");
				 if(status.equals("0")){
					 Toast.makeText(SyclClassItemActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
				 }else if(status.equals("200")){
					 JSONObject info = jsonObject.getJSONObject("info");
					 item = new SmallClass();
					 // isClick maps to isLike and isConllect maps to iscollect. Both are compared
					 // later with AppConstants.moduleOne and moduleZero.
					 item.setIsLike(info.getInt("isClick"));
					 item.setId(info.getInt("id"));
					 // Server paths are relative. For example, imgKey "a.png" becomes h5BaseUrl +
					 // "a.png".
					 item.setImage(ServerUrls.h5BaseUrl+info.getString("imgKey"));
					 item.setIscollect(info.getInt("isConllect"));
					 item.setBody(ServerUrls.h5BaseUrl+info.getString("detailUrl"));
					 item.setTime(info.getString("createTime"));
					 // The item name is stored in the address field, and addCollect reads it from
					 // there as the title.
					 item.setAddress(info.getString("name"));
					 JSONArray evaluates = info.getJSONArray("commentsPojos");
					 // The comment list is kept as raw JSON text in the group field.
					 item.setGroup(evaluates.toString());
					 ArrayList<String> likePersonArrayList = new ArrayList<String>();
					 JSONArray likePersons = info.getJSONArray("likePerson");
					 // Copies the names into a mutable list so that like and cancelLike can add
					 // and remove relationName.
					 for(int i = 0; i<likePersons.length(); i++){
						 likePersonArrayList.add(likePersons.getString(i));
					 }
					 item.setLikeperson(likePersonArrayList);
					 likePersonsJson = info.getJSONArray("likePerson").toString();
					 // Sent only after every field is set, because detailHandler reads `item`
					 // straight away.
					 detailHandler.sendEmptyMessage(1);
				 }
			} catch (Exception e) {
				Toast.makeText(SyclClassItemActivity.this, R.string.xw_ptr_load_failed, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
		
	}
}
