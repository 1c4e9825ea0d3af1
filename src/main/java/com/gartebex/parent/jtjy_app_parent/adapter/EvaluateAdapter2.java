/*
 * Lists comments, each with a nested list of its replies, and lets the user reply to a comment
 * through a dialog at the bottom of the screen. The constructor reads the user id, token and
 * relation name from the "news" preferences; getView binds each comment and hands its replies to a
 * fresh ReplyAdapter. Tapping a row's reply icon calls showReplyDialog, whose send button calls
 * sendReply; that posts the reply on a background thread, and on success a Handler appends a new
 * EvaluateItem to the matching comment and refreshes the list. The dialog's text watcher keeps its
 * undo state in adapter fields, so every dialog this adapter opens shares them.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateAdapter2 extends BaseAdapter {

	private Activity activity;
	private List<Evaluate> evaluates;
	private int userId;
	private String token;
	private int cursorPosition;
	/**
	 * Text of the input as it was just before the latest edit; it is written back when that edit
	 * adds an emoji.
	 */
	private String lastText = "";
	/**
	 * True while the watcher writes lastText back into the box, so the change events caused by
	 * that write are not checked again.
	 */
	private boolean restoring = false;
	private String relationName;

	public EvaluateAdapter2(List<Evaluate> evaluates, Activity activity) {
		this.activity = activity;
		this.evaluates = evaluates;
		SharedPreferences preferences = activity.getSharedPreferences("news",
				Activity.MODE_PRIVATE);
		// Missing keys fall back to the given defaults; these values are sent with every reply,
		// and relationName is shown as the author of replies added locally.
		userId = preferences.getInt("userId",0);
		token= preferences.getString("token", "");
		relationName= preferences.getString("relationName", "");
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
		final Evaluate evaluate = evaluates.get(position);
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.found_favourity_item, null);
		}

		ImageView image = (ImageView) convertView
				.findViewById(R.id.favourity_iamge);
		TextView time = (TextView) convertView
				.findViewById(R.id.favourity_time);
		TextView person = (TextView) convertView
				.findViewById(R.id.favourity_person);
		TextView body = (TextView) convertView
				.findViewById(R.id.favourity_body);
		// Reset to the placeholder first so a recycled row does not keep the previous comment's
		// picture until the loader sets this one.
		image.setImageResource(R.drawable.null_header);
		ExampleApplication.getImageLoader().display(evaluate.getImage(), image);
		// Shows characters 5 to 10 of the time string, six in all; a string shorter than 11
		// characters makes substring throw.
		time.setText(evaluate.getTime().substring(5, 11));
		person.setText(evaluate.getPerson());
		body.setText(evaluate.getBody());
		
		final ImageView replay = (ImageView) convertView.findViewById(R.id.replay);
		// The listener is set on every bind, so a recycled row's icon replies to the comment it
		// now shows, not the one it was first built for.
		replay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showReplyDialog(evaluate.getId(), evaluate.getUserId(), evaluate.getPerson());
			}
		});

		
		HomeListView replys = (HomeListView) convertView.findViewById(R.id.evaluate_lv);
		// A new ReplyAdapter is built on each bind over the comment's own reply list, so items
		// added to that list appear after the next notifyDataSetChanged.
		replys.setAdapter(new ReplyAdapter(evaluate.getEvaluateItems()));
		return convertView;
	}

	/**
	 * Renders one comment's replies as sender, recipient and text, inflating rows through the
	 * outer adapter's activity.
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
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			final EvaluateItem item = items.get(i);
			if (convertView == null){
				convertView = activity.getLayoutInflater().inflate(R.layout.multi_evaluate_item, null);
			}

			TextView come = (TextView) convertView.findViewById(R.id.come);
			TextView to = (TextView) convertView.findViewById(R.id.to);
			TextView body = (TextView) convertView.findViewById(R.id.body);

			come.setText(item.getReplyer());
			to.setText(item.getByReplyer());
			body.setText(item.getBody());

			return convertView;
		}
	}

	public void showReplyDialog(int _commentId, int _byReplyerId, String _byReplyerName) {


		final int commentId = _commentId;
		final String byReplyerName = _byReplyerName;
		final int byReplyerId = _byReplyerId;

		View view = activity.getLayoutInflater().inflate(R.layout.evaluate_input_dialog, null);
		final EditText editText = (EditText)view.findViewById(R.id.input);
		TextView commit = (TextView)view.findViewById(R.id.fasong);
		editText.setHint("回复:" + _byReplyerName);
		editText.setFocusableInTouchMode(true);
		// The soft keyboard is toggled now and once more on the timer thread one second later; the
		// timer cancels itself after that single run.
		editText.requestFocus();
		final InputMethodManager inputManager =
				(InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
		}, 1000);

		final Dialog dialog = new Dialog(activity, R.style.MyDialogStyle);
		dialog.setContentView(view,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The dialog is pinned to the bottom of the screen, full width and as tall as its content;
		// onWindowAttributesChanged applies the edited lp.
		Window dlgwin = dialog.getWindow();
		WindowManager.LayoutParams lp = dlgwin.getAttributes();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度

		dialog.onWindowAttributesChanged(lp);
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();

		commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String reply = editText.getText().toString().trim();
				// A reply that is empty after trimming only shows a toast and leaves the dialog
				// open.
				if (reply.equals("")) {
					Toast.makeText(activity, "回复内容不能为空！", Toast.LENGTH_SHORT).show();
				} else {
					// The dialog closes right after the request starts, without waiting for the
					// result; a failure is reported later by a toast from sendReply.
					sendReply(commentId, reply, byReplyerId, byReplyerName);
					Log.d("jsonreply", userId + "-" + relationName+"----"+byReplyerId + "-" + byReplyerName);
					dialog.dismiss();
				}

			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The snapshot is skipped while restoring so the restore itself does not overwrite
				// the text being put back.
				if (!restoring) {
					cursorPosition = editText.getSelectionEnd();
					lastText = s.toString();
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!restoring) {
					try {
						// Inserted characters start at the start of the change. With start
						// 3 and count 2, characters 3 and 4 are checked. An exception here is
						// swallowed, and the edit stays.
						CharSequence newChar = s.subSequence(start, start + count);
						if (EmojiFilter.containsEmoji(newChar.toString())) {
							restoring = true;
							Toast.makeText(activity, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
							// setText fires the watcher again; restoring makes that pass skip the
							// check, and its onTextChanged clears the flag. The cursor then goes
							// to the end of the restored text.
							editText.setText(lastText);
							editText.getText().toString();
							editText.setSelection(lastText.length());
						}
					} catch (Exception e) {
					}
				} else {
					restoring = false;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void sendReply(int _commentId,String _replay,int _byReplyerId,String _byReplyerName){
		final int commentId = _commentId;
		final String replay = _replay;
		final int byReplyerId = _byReplyerId;
		final String byReplyerName = _byReplyerName;
		// The Handler binds to the looper of the thread calling sendReply, so when called from the
		// send button its handleMessage runs on the UI thread, where the list may be changed.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if(msg.what == AppConstants.inactiveFlag){
					Toast.makeText(activity,"回复失败！", Toast.LENGTH_SHORT).show();
				}else if(msg.what == AppConstants.activeFlag){
					// Only the first comment whose id equals commentId gets the reply; if none
					// matches, nothing changes. The new item has the local relationName as sender
					// and the replied-to name as recipient.
					for (int i = 0; i < evaluates.size(); i++) {
						Evaluate e = evaluates.get(i);
						if (e.getId() == commentId) {
							EvaluateItem item = new EvaluateItem();
							item.setReplyer(relationName);
							item.setBody(replay);
							item.setByReplyer(byReplyerName);
							e.getEvaluateItems().add(item);
							notifyDataSetChanged();
							break;
						}
					}
				}

			}
		};
		new Thread(){
			@Override
			public void run() {
				super.run();
				// Request fields: token and userId from preferences, the comment id, the reply
				// text under "replys", and the id of the person replied to.
				Map<String,String> params = new HashMap<String, String>();
				params.put("token",token);
				params.put("userId",userId+"");
				params.put("commentId",commentId+"");
				params.put("replys",replay);
				params.put("byReplyerId",byReplyerId+"");
				String json = HttpUtils.request("/addReply.html",params);
				Log.d("jsonreplay",json+"--"+replay+"--"+byReplyerId+"--"+commentId);

				// An empty response or a JSON error tells the handler the reply failed. The list
				// then stays as it was.
				if(!json.equals("")){
					//解析为json
					try {
						JSONObject jsonObject = new JSONObject(json);
						String status = (String) jsonObject.get("status");
						// Only a status equal to AppConstants.successCode counts as success; any
						// other status sends inactiveFlag with the server's info text in obj.
						if(status.equals(AppConstants.successCode)){
							Message message = new Message();
							message.what = AppConstants.activeFlag;
							handler.sendMessage(message);
						}else{
							Message message = new Message();
							message.what = AppConstants.inactiveFlag;
							message.obj = jsonObject.getString("info");
							handler.sendMessage(message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(AppConstants.inactiveFlag);
					}
				}else{
					handler.sendEmptyMessage(AppConstants.inactiveFlag);
				}
			}
		}.start();
	}
}
