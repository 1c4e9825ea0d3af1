/*
 * Shows each comment on a lesson as a list row and lets the user post replies to it. getView binds
 * a comment's text, poster, avatar and a relative time, and puts its replies in a nested list.
 * Tapping a row's reply view opens a bottom dialog through showReplyDialog. A non-empty reply goes
 * to sendReply, which posts it on a worker thread and hands the outcome to a main-thread Handler.
 * On success the handler appends the reply to the matching comment, and the view is rebuilt. The
 * user id, display name and token are read once from the "news" preferences and sent with every
 * reply.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Evaluate;
import com.gartebex.parent.jtjy_app_parent.model.EvaluateItem;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter holds the list it is given and changes it in place when a reply succeeds, so the
 * caller's list shows the new reply too.
 */
public class EvaluateAdapter3 extends BaseAdapter {
	private Activity activity;
	private List<Evaluate> evaluates;
	/**
	 * Selection end saved by beforeTextChanged before each change the watcher accepts.
	 */
	private int cursorPosition;
	/**
	 * Text as it was before the latest accepted edit. The emoji filter restores this when an edit
	 * inserts an emoji.
	 */
	private String lastText = "";
	/**
	 * These are adapter fields, so every reply dialog this adapter opens shares them.
	 */
	private boolean ignoreChange = false;
	/**
	 * Defaults are 0 and empty strings when the preferences hold no value. They are sent as-is
	 * with each reply.
	 */
	private int userId;
	private String relationName;
	private String token;

	public EvaluateAdapter3(List<Evaluate> evaluates, Activity activity) {
		SharedPreferences news = activity
				.getSharedPreferences("news", Context.MODE_PRIVATE);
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

		// Any view that is shown again is rebound here, so every listener and adapter below is set
		// again on each call.
		final Evaluate evaluate = evaluates.get(position);
		final  EvaluateViewHolder holder;
		// A recycled row keeps its looked-up child views in the tag, which saves repeating
		// findViewById.
		if(convertView == null){
			holder = new EvaluateViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.microlesson_evaluate_item, null);
			holder.person =  (TextView) convertView.findViewById(R.id.favourity_person);
			holder.time = (TextView) convertView.findViewById(R.id.favourity_time);
			holder.body = (TextView) convertView.findViewById(R.id.favourity_body);
			holder.image = (ImageView) convertView.findViewById(R.id.favourity_iamge);
		    holder.evaluate = (TextView) convertView.findViewById(R.id.favourity_evaluate);
			holder.evaluateList = (HomeListView) convertView.findViewById(R.id.evaluate_lv);
			convertView.setTag(holder);
		}else{
			holder = (EvaluateViewHolder) convertView.getTag();
		}
		
		// The listener is replaced on every bind, so a recycled row always replies to the comment
		// now in it, never to the previous one.
		holder.evaluate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showReplyDialog(evaluate.getId(), evaluate.getUserId() , evaluate.getPerson());
			}
		});
		// A new adapter on each bind makes notifyDataSetChanged show replies added to
		// getEvaluateItems() by sendReply.
		holder.evaluateList.setAdapter(new ReplyAdapter(evaluate.getEvaluateItems()));
		holder.body.setText(evaluate.getBody());
		// The current time is split into year, month (Calendar months start at 0, so +1), day and
		// hour, and compared with the stored time.
		Calendar calendar = Calendar.getInstance();
		int nian = calendar.get(Calendar.YEAR);
		int yue = calendar.get(Calendar.MONTH) +1;
		int day  = calendar.get(Calendar.DAY_OF_MONTH);  
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// The stored time must have digits at positions 0–3, 5–6, 8–9 and 11–12, as in a
		// "yyyy-MM-dd HH:mm" layout. Otherwise parseInt or substring throws.
		int nian1 = Integer.parseInt(evaluate.getTime().substring(0, 4));
		int yue1 = Integer.parseInt(evaluate.getTime().substring(5, 7));		
		int day1 = Integer.parseInt(evaluate.getTime().substring(8, 10));
		int hour1 = Integer.parseInt(evaluate.getTime().substring(11, 13));
		// The checks run from coarse to fine and the first match wins. For example, in the same
		// year with current month 5 and stored month 3, the text is "2个月前" (2 months ago), and
		// days are not checked.
		if(nian > nian1){
			holder.time.setText((nian-nian1)+"年前");
		}else if((yue - yue1) == 1){
			holder.time.setText("上个月");
		}else if(yue - yue1 > 1){
			holder.time.setText((yue-yue1)+"个月前");
		}else if((day - day1) == 1){
			holder.time.setText("昨天");
		}else if(day - day1 > 1){
			holder.time.setText((day-day1)+"天前");
		}else if(hour - hour1 > 0){
			holder.time.setText((hour - hour1)+"小时前");
		}else{
			// Within the same hour, the stored clock time is shown, e.g. "09:30". This needs at
			// least 16 characters.
			String[] str = evaluate.getTime().substring(11, 16).split(":");
			holder.time.setText(str[0]+":"+str[1]);
		}

		holder.person.setText(evaluate.getPerson());
		// The shared image loader from the application fills the avatar from the comment's image
		// value.
		ExampleApplication.getImageLoader().display(evaluate.getImage(), holder.image);
		return convertView;
	}
	
	/**
	 * The reply is addressed to the given comment. byReplyerId and byReplyer name the person being
	 * answered and are passed on to sendReply.
	 */
	public void showReplyDialog(final int evaluateId , final int byReplyerId , final String byReplyer){
		View view = activity.getLayoutInflater().inflate(R.layout.evaluate_input_dialog, null);
    	final EditText text = (EditText) view.findViewById(R.id.input);
    	TextView button = (TextView) view.findViewById(R.id.fasong);
    	
    	text.setHint("回复:"+byReplyer);
    	text.setFocusableInTouchMode(true);
		text.requestFocus();
		final InputMethodManager inputManager = (InputMethodManager) text.getContext().getSystemService(activity.INPUT_METHOD_SERVICE);
		// The keyboard is toggled now and again after 1000 ms with SHOW_FORCED. The timer cancels
		// itself after running once, which ends its thread.
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		final Timer timer = new Timer(); 
	    timer.schedule(new TimerTask() { 
	          public void run() { 
	          inputManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED); 
	          timer.cancel();
	    }},1000);
	    
    	// The dialog is pinned to the bottom of the screen at full width, with its height wrapping
    	// the input row.
    	final Dialog dialog = new Dialog(activity,R.style.MyDialogStyle);
    	dialog.setContentView(view, new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	LayoutParams laParams = dialog.getWindow().getAttributes();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		laParams.width = LayoutParams.FILL_PARENT;
		laParams.height = LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(laParams);
		dialog.setCanceledOnTouchOutside(true); 
		dialog.show();
		// The listener is set after show(). The button does nothing until this runs, but that
		// happens in the same call.
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String str  = text.getText().toString().trim();
				// Input made only of whitespace counts as empty once trimmed, and shows
				// "回复内容不能为空！" (reply cannot be empty).
				if(str.equals("")){
					Toast.makeText(activity, "回复内容不能为空！", Toast.LENGTH_SHORT).show();
				}else{
					sendReply(evaluateId, str, byReplyerId, byReplyer , dialog);
					Log.d("jsonreply", userId+"-"+relationName+"----"+byReplyerId+"-"+byReplyer);
					// The dialog closes as soon as the request starts, without waiting for its
					// result. A failure shows up only as a toast.
					dialog.dismiss();
				}
			}
		});
		
		// beforeTextChanged saves the text and the cursor. onTextChanged then takes the inserted
		// characters starting at the reported start. If they contain an emoji, the saved text is restored
		// and the cursor moves to its end. ignoreChange makes the watcher skip the callbacks
		// caused by that setText, and the next onTextChanged clears it. Any exception leaves the
		// input as typed.
		text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!ignoreChange) {
					try {
						
						String input = s.subSequence(start,
								start + count).toString();
						if (EmojiFilter.containsEmoji(input)) {
							ignoreChange = true;
							Toast.makeText(activity, "暂不支持表情符号输入",
									Toast.LENGTH_SHORT).show();
							text.setText(lastText);
							text.getText().toString();
							text.setSelection(lastText.length());
						}
					} catch (Exception e) {

					}
				} else {
					ignoreChange = false;
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (!ignoreChange) {
					cursorPosition = text.getSelectionEnd();
					lastText = s.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		 
	}
	
	/**
	 * Posts one reply. The Handler is made on the calling thread, here the UI thread from the
	 * click, so its callbacks can touch views and the list.
	 */
	public void sendReply(final int commentId , final String body,final int byReplyerId , final String byReplyer , final Dialog dialog){
		
		// The worker thread sends activeFlag or inactiveFlag. inactiveFlag shows "回复失败！" (reply
		// failed).
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == AppConstants.inactiveFlag){
					Toast.makeText(activity, "回复失败！", Toast.LENGTH_SHORT).show();
				}else if(msg.what == AppConstants.activeFlag){
					// Only the first comment whose id equals commentId gets the new reply. Its
					// replier is this user's relationName.
					for(int i=0; i<evaluates.size() ; i++){
						Evaluate evaluate = evaluates.get(i);
						if(evaluate.getId() == commentId){
							EvaluateItem item = new EvaluateItem();
							item.setReplyer(relationName);
							item.setBody(body);
							item.setByReplyer(byReplyer);
							evaluate.getEvaluateItems().add(item);
							// This rebinds the rows, and getView then gives the nested list a new
							// ReplyAdapter that includes the added item.
							notifyDataSetChanged();
							break;
						}
					}
				}else{
					dialog.dismiss();
					hideKeyboard();
				}
			}
		};
		
		// The network call runs off the UI thread. Its result reaches the list only through the
		// handler.
		new Thread(){
			public void run() {
				super.run();
				String url = "/addMyMicroClassReply.html";
				String result = "";
				// Form fields for the reply request. The ids are sent as decimal strings.
				Map<String,String> map = new HashMap<String,String>();
				map.put("token", token);
				map.put("userId", userId + "");
				map.put("commentId", commentId + "");
				map.put("replys", body);
				map.put("byReplyerId", byReplyerId + "");
				// HttpUtils.request returns the response body as a string. The handler reports
				// success only when its "status" equals AppConstants.successCode.
				result = HttpUtils.request(url, map);
				Log.d("jsonreplay",result+"--"+body+"--"+byReplyerId + "--"+commentId);
				// An empty or unreadable response is reported as a failure.
				if(!result.equals("")){
					try {
						JSONObject object = new JSONObject(result);
						String status = (String) object.get("status");
						if(status.equals(AppConstants.successCode)){
							Message message = new Message();
							message.what = AppConstants.activeFlag;
							handler.sendMessage(message);
						}else {
							Message message = new Message();
							message.what = AppConstants.inactiveFlag;
							message.obj = object.getString("info"); 
							handler.sendMessage(message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(AppConstants.inactiveFlag);
					}
				}else{
					handler.sendEmptyMessage(AppConstants.inactiveFlag);
				}
			
			};
		}.start();
	}
	
	public void hideKeyboard(){
		// peekDecorView does not create the decor view. When none exists yet, there is no window
		// token, and nothing is hidden.
		View view =activity.getWindow().peekDecorView();
        if (view != null) {
               InputMethodManager imm =  (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    
	}


	/**
	 * Nested list of the replies under one comment. It reads the same List the outer comment
	 * holds, so items added in sendReply show on the next bind.
	 */
	class ReplyAdapter extends BaseAdapter{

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
			
			EvaluateItem item = items.get(position);
			// Recycled rows are kept, but both text views are looked up again on each call. Each
			// row shows the replier name and the reply body.
			if(convertView == null){
				convertView = activity.getLayoutInflater().inflate(R.layout.microlesson_evaluate_item_word, null);
			}
			TextView comeView = (TextView)convertView.findViewById(R.id.come);
			TextView bodyView = (TextView) convertView.findViewById(R.id.body);
			comeView.setText(item.getReplyer());
			bodyView.setText(item.getBody());
			return convertView;
		}
	}
	
	/**
	 * Cached child views of one comment row, stored as the row view's tag.
	 */
	class EvaluateViewHolder{
		private TextView person , time , body , evaluate;
		private ImageView image;
		private HomeListView evaluateList;
	}
	
}
