/*
 * Shows one class-circle post, picked by the "momentId" extra, with its pictures, comments and
 * like state. onCreate reads token, userId, name and head image from the "news" preferences,
 * starts DetailReloadTask and binds the views. The task's parsed Moment reaches MessageHandler,
 * which fills the views, builds the comment and picture adapters and wires the comment button.
 * Like, unlike, delete and comment each run a RequestThread subclass that posts to its own path
 * and reports to a Handler callback, which updates counts, list or screen on the main thread. The
 * moment field stays null until a detail load succeeds, and the share and like taps do nothing
 * before then.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.UMShareAPI;
import com.xunfang.widgets.SmartImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.gartebex.parent.jtjy_app_parent.adapter.ClassGridAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Evaluate;
import com.gartebex.parent.jtjy_app_parent.model.Moment;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.ShareHelper;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassRound_Item_Activity extends Activity {
	int userId;
   String token;
   String userName;
   String headImage;
   HomeListView evaluateList;
   MyGridView gridView;

   private TextView backButton;
   TextView nameText;
   TextView timeText;
   TextView parentText;
   TextView bodyText;
   TextView evaluateNumText;
   TextView clickNumText;
   private ImageView shareButton;
   private ImageView deleteButton;
   ImageView favouriteButton;
   ImageView evaluateButton;
   private EditText inputText;

   SmartImageView itemImage;
   SmartImageView pictureImage;

   private List<String> evaluateItems;
   EvaluateAdapter evaluateAdapter;
   ClassGridAdapter gridAdapter;

   private LinearLayout rootLayout;
   Moment moment;
   UMShareAPI shareApi;
   int replyCount;
   int likeCount;

   int momentId=0;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_classround_item);
      SharedPreferences preferences = getSharedPreferences("news",
            Context.MODE_PRIVATE);
      // Missing values fall back to the string "null" for the token and 0 for the user; both are
      // sent with every request in this screen.
      token=preferences.getString("token", "null");
      userId=preferences.getInt("userId", 0);
      
      // 0 when the extra is missing; it is sent as the post id for the detail, delete and comment
      // requests.
      momentId =getIntent().getIntExtra("momentId", 0);
      
      
      userName = preferences.getString("name", "");
      headImage = preferences.getString("headimage", "");
     
     
      shareApi = UMShareAPI.get(this);
      // Starting the load before initViews works because the task's result is handled on the main
      // thread only after onCreate has returned, when the views are bound.
      loadEvaluates();
      initViews();
      // evaluateAdapter is still null at this point; MessageHandler sets the real adapter once the
      // detail arrives.
      evaluateList.setAdapter(evaluateAdapter);
   }

   /**
    * Builds a bottom-anchored input dialog and toggles the soft keyboard twice: once now, and once
    * after one second through DialogTimerTask. Cancelling the timer on dismiss skips the second
    * toggle if the dialog closes within that second.
    */
   public void showEvaluateDialog(final Moment item,
         final EvaluateAdapter adapter) {
      View view = getLayoutInflater().inflate(R.layout.evaluate_input_dialog,
            null);
      final EditText input = (EditText) view.findViewById(R.id.input);
      final TextView abbutton = (TextView) view.findViewById(R.id.fasong);

      input.setFocusableInTouchMode(true);
      input.requestFocus();

      InputMethodManager inputManager = (InputMethodManager) input
            .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.toggleSoftInput(0,
            InputMethodManager.HIDE_NOT_ALWAYS);

      TimerTask task = new DialogTimerTask(this, inputManager);
      Timer timer = new Timer();
      // Runs once, 1000 ms from now, on the Timer's own thread rather than the main thread.
      timer.schedule(task, 1000);

      final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
      dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
      WindowManager.LayoutParams params = dialog.getWindow()
            .getAttributes();
      dialog.getWindow().setGravity(Gravity.BOTTOM);
      params.width = LinearLayout.LayoutParams.MATCH_PARENT;
      params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
      // Pushes the MATCH_PARENT width and WRAP_CONTENT height into the window, so the dialog spans
      // the screen along the bottom edge.
      dialog.onWindowAttributesChanged(params);

      dialog.setOnDismissListener(d -> timer.cancel());
      dialog.show();

      abbutton.setOnClickListener(new EvaluateSendListener(this, input,
            item, adapter, dialog));

   }

   /**
    * Starts the detail request; DetailReloadTask delivers its result to MessageHandler as what 1.
    */
   private void loadEvaluates() {
      evaluateItems = new ArrayList<String>();
      DetailReloadTask task = new DetailReloadTask();
      task.execute();
   }

   private void initViews() {
      backButton = (TextView) findViewById(R.id.go_back);
      nameText = (TextView) findViewById(R.id.name);
      timeText = (TextView) findViewById(R.id.time);
      parentText = (TextView) findViewById(R.id.parent);
      bodyText = (TextView) findViewById(R.id.body);
      itemImage = (SmartImageView) findViewById(R.id.classround_item_image);
      pictureImage = (SmartImageView) findViewById(R.id.picture);
      shareButton = (ImageView) findViewById(R.id.share);
      deleteButton = (ImageView) findViewById(R.id.delect);
      favouriteButton = (ImageView) findViewById(R.id.favourity);
      evaluateNumText = (TextView) findViewById(R.id.evaluate_num);
      clickNumText = (TextView) findViewById(R.id.click_num);
      evaluateList = (HomeListView) findViewById(R.id.evaluate_lv);
      evaluateButton = (ImageView) findViewById(R.id.evaluate);

      gridView = (MyGridView) findViewById(R.id.gridview);
      backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
         }
      });
      shareButton.setOnClickListener(new ShareClickListener(this));
      deleteButton.setOnClickListener(new DeleteClickListener(this));
      favouriteButton.setOnClickListener(new FavouriteClickListener(this));
   }

   /**
    * The button and count view are passed on to the callback, which updates them only after the
    * server answers.
    */
   public void toggleLike(Moment moment, ImageView imageView, TextView textView) {
      LikeCallback callback = new LikeCallback(this, imageView, textView);
      LikeThread thread = new LikeThread(this, moment, callback);
      thread.start();
   }

   public void toggleFavourite(Moment moment, ImageView imageView,
         TextView textView) {
      FavouriteCallback callback = new FavouriteCallback(this, imageView,
            textView);
      FavouriteThread thread = new FavouriteThread(this, moment, callback);
      thread.start();
   }

   /** Deletes the post with this id (the one shown). */
   public void deleteEvaluate(int id) {
      // The result goes to DeleteCallback, which finishes the activity only on success.
      DeleteCallback deleteCallback = new DeleteCallback(this);
      DeleteThread thread = new DeleteThread(this, id, deleteCallback);
      thread.start();
   }

   /**
    * The request itself is sent for activity.momentId; the moment and adapter are used only by
    * SendCallback to show the new comment.
    */
   public void sendEvaluate(Moment moment, String input,
         EvaluateAdapter adapter) {
      SendCallback callback = new SendCallback(this, input, moment, adapter);
      SendThread thread = new SendThread(this, input, callback);
      thread.start();
   }

   /**
    * Built in a field initializer, so it is created with the activity on the main thread, and the
    * detail tasks' messages are handled there.
    */
   private Handler handler = new MessageHandler(this);

   /**
    * Same request and parsing as DetailReloadTask, but it posts what 2; MessageHandler treats 1
    * and 2 the same.
    */
   private class DetailLoadTask extends AsyncTask<Integer, Void, String> {

      @Override
      protected String doInBackground(Integer... params) {
         return requestDetail(params);
      }

      @Override
      protected void onPostExecute(String result) {
         handleDetailResponse(result);
      }

      /**
       * Runs on the background thread; the post is looked up by momentId together with the stored
       * userId and token.
       */
      protected String requestDetail(Integer... params) {
         Map<String, String> map = new HashMap<String, String>();
         map.put("userId",  ""+userId);
         map.put("token", token);
         map.put("momentId", ""+momentId);
         String json = HttpUtils.request("/getClassRingDetail.html", map);
         Log.d("jsonclassrounditem", json);
         return json;
      }

      protected void handleDetailResponse(String json) {
         try {
            JSONObject object = new JSONObject(json);
            String info = object.getString("status");
            // Status "0" shows the server's info string as a toast; "200" parses info into a
            // Moment and hands it to the handler; any other status is dropped silently, and parse
            // errors are only logged.
            if (info.equals("0")) {
               Toast.makeText(ClassRound_Item_Activity.this,
                     (String) object.get("info"), Toast.LENGTH_SHORT).show();
            } else {
               if (info.equals("200")) {
                  JSONObject jsonObject = object.getJSONObject("info");
                  moment = Moment.fromJson(jsonObject);
                  Message msgMessage = new Message();
                  msgMessage.obj = moment;
                  msgMessage.what = 2;
                  handler.sendMessage(msgMessage);
               }
            }
         } catch (Exception e) {
            Log.d("eeeeee", e.toString());
         }
         super.onPostExecute(json);
      }

   }

   private class DetailReloadTask extends AsyncTask<Integer, Void, String> {

      @Override
      protected String doInBackground(Integer... params) {
         return requestDetail(params);
      }

      @Override
      protected void onPostExecute(String result) {
         handleDetailResponse(result);
      }

      protected String requestDetail(Integer... params) {
         Map<String, String> map = new HashMap<String, String>();
         map.put("userId",  ""+userId);
         map.put("token", token);
         map.put("momentId", ""+momentId);
         String json = HttpUtils.request("/getClassRingDetail.html", map);
         Log.d("jsonclassrounditem", json);
         return json;
      }

      /**
       * Runs on the main thread; it stores the parsed post in the moment field before posting it,
       * so the share and like listeners can use it from then on.
       */
      protected void handleDetailResponse(String json) {
         try {
            JSONObject object = new JSONObject(json);
            String info = object.getString("status");
            if (info.equals("0")) {
               Toast.makeText(ClassRound_Item_Activity.this,
                     (String) object.get("info"), Toast.LENGTH_SHORT).show();
            } else {
               if (info.equals("200")) {
                  JSONObject jsonObject = object.getJSONObject("info");
                  moment = Moment.fromJson(jsonObject);
                  Message msgMessage = new Message();
                  msgMessage.obj = moment;
                  msgMessage.what = 1;
                  handler.sendMessage(msgMessage);
               }
            }
         } catch (Exception e) {
            Log.d("eeeeee", e.toString());
         }
         super.onPostExecute(json);
      }

   }

   /** Fills the screen with the post in msg.obj (what 1 or 2). */
   static class MessageHandler extends Handler {
      private final ClassRound_Item_Activity a;

      MessageHandler(ClassRound_Item_Activity activity) {
         a = activity;
      }

      @Override
      public void handleMessage(Message msg) {
         // Ignores any other what value, so only a parsed Moment reaches the casts below.
         if (msg.what != 1 && msg.what != 2) return;
         final Moment m = (Moment) msg.obj;
         a.nameText.setText(m.getDuty());
         a.timeText.setText(m.getCreateTime());
         a.bodyText.setText(m.getContent());
         a.likeCount = m.getClickNum();
         a.replyCount = m.getCommentNum();
         a.clickNumText.setText(a.likeCount + "");
         a.evaluateNumText.setText(a.replyCount + "");
         // The button counts as liked when isClick equals AppConstants.enumOneAlt;
         // FavouriteClickListener reads this selected state to choose between like and unlike.
         a.favouriteButton.setSelected(m.getIsClick() == AppConstants.enumOneAlt);
         // An empty head image URL shows the null_header drawable instead of loading.
         if (m.getHeadImageUrl().equals("")) a.itemImage.setImageResource(R.drawable.null_header);
         else a.itemImage.setImageUrl(m.getHeadImageUrl());
         List<String> keys = m.getImgKeys();
         // A single key shows in the large picture only if it is neither "" nor "0"; two or more
         // keys show in the grid. For example, ["a.jpg"] shows pictureImage and hides the grid,
         // ["a","b"] shows only the grid, and ["0"] hides both.
         boolean one = keys.size() == 1 && !keys.get(0).equals("") && !keys.get(0).equals("0");
         a.pictureImage.setVisibility(one ? View.VISIBLE : View.GONE);
         if (one) a.pictureImage.setImageUrl(keys.get(0));
         a.gridView.setVisibility(keys.size() > 1 ? View.VISIBLE : View.GONE);
         // The grid adapter is rebuilt on every load, even when the grid is hidden.
         a.gridAdapter = new ClassGridAdapter(keys, a);
         a.gridView.setAdapter(a.gridAdapter);
         // Only the post's own author sees the delete button.
         a.deleteButton.setVisibility(a.userId == m.getUserId() ? View.VISIBLE : View.GONE);
         // The adapter keeps the comment list it is given and reads it on each getView;
         // SendCallback adds to m.getComments() and then notifies this adapter.
         a.evaluateAdapter = new EvaluateAdapter(a, m.getComments());
         a.evaluateList.setAdapter(a.evaluateAdapter);
         // The lambda captures this load's Moment; a later load replaces the listener with one for
         // the new Moment.
         a.evaluateButton.setOnClickListener(v -> a.showEvaluateDialog(m, a.evaluateAdapter));
      }
   }

   /** The post's comments, author and text. */
   static class EvaluateAdapter extends BaseAdapter {
      private final Activity activity;
      private final List<Evaluate> comments;

      EvaluateAdapter(Activity activity, List<Evaluate> comments) {
         this.activity = activity;
         this.comments = comments;
      }

      @Override
      public int getCount() {
         return comments.size();
      }

      @Override
      public Object getItem(int position) {
         return comments.get(position);
      }

      @Override
      public long getItemId(int position) {
         // Item ids are simply positions.
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // Recycled rows are reused; multi_evaluate_word is inflated only when the list has no row
         // to recycle.
         if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.multi_evaluate_word, parent, false);
         Evaluate evaluate = comments.get(position);
         ((TextView) convertView.findViewById(R.id.name)).setText(evaluate.getPerson());
         ((TextView) convertView.findViewById(R.id.body)).setText(evaluate.getBody());
         return convertView;
      }
   }

   /** Toggles the soft keyboard again once the dialog is up. */
   static class DialogTimerTask extends TimerTask {
      private final InputMethodManager inputManager;

      DialogTimerTask(ClassRound_Item_Activity activity, InputMethodManager inputManager) {
         this.inputManager = inputManager;
      }

      @Override
      public void run() {
         // Runs on the Timer thread one second after the first toggle in showEvaluateDialog.
         inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
      }
   }

   static class EvaluateSendListener implements View.OnClickListener {
      private final ClassRound_Item_Activity activity;
      private final EditText input;
      private final Moment moment;
      private final EvaluateAdapter adapter;
      private final Dialog dialog;

      EvaluateSendListener(ClassRound_Item_Activity activity, EditText input, Moment moment,
            EvaluateAdapter adapter, Dialog dialog) {
         this.activity = activity;
         this.input = input;
         this.moment = moment;
         this.adapter = adapter;
         this.dialog = dialog;
      }

      @Override
      public void onClick(View v) {
         // Trimmed first, so whitespace-only text counts as empty; in that case only a toast
         // appears and the dialog stays open.
         String text = input.getText().toString().trim();
         if (text.equals("")) {
            Toast.makeText(activity, "评论内容不能为空！", Toast.LENGTH_SHORT).show();
         } else {
            activity.sendEvaluate(moment, text, adapter);
            dialog.dismiss();
         }
      }
   }

   /** Shares the text with the video, else the first picture, as link (the logo alone without either). */
   static class ShareClickListener implements View.OnClickListener {
      private final ClassRound_Item_Activity activity;

      ShareClickListener(ClassRound_Item_Activity activity) {
         this.activity = activity;
      }

      @Override
      public void onClick(View v) {
         Moment m = activity.moment;
         if (m == null) return;
         // The video URL wins. If it is empty, the first image key is used unless it is "0"; with
         // neither, url stays empty.
         String url = m.getVideoUrl();
         if (url.equals("") && !m.getImgKeys().isEmpty() && !m.getImgKeys().get(0).equals("0")) url = m.getImgKeys().get(0);
         new ShareHelper(activity, activity.shareApi, m.getContent(),
               BitmapFactory.decodeResource(activity.getResources(), R.mipmap.logo), url).showShareBoard();
      }
   }

   static class DeleteClickListener implements View.OnClickListener {
      private final ClassRound_Item_Activity activity;

      DeleteClickListener(ClassRound_Item_Activity activity) {
         this.activity = activity;
      }

      @Override
      public void onClick(View v) {
         // Passes the id of the post on screen, not of a comment.
         activity.deleteEvaluate(activity.momentId);
      }
   }

   /** Likes the post, or takes the like back when it is liked; one request at a time. */
   static class FavouriteClickListener implements View.OnClickListener {
      private final ClassRound_Item_Activity activity;

      FavouriteClickListener(ClassRound_Item_Activity activity) {
         this.activity = activity;
      }

      @Override
      public void onClick(View v) {
         if (activity.moment == null) return;
         // Disabled until LikeCallback re-enables it, which it does whether the request succeeds
         // or fails.
         v.setEnabled(false);
         // A selected button means the post is already liked, so the unlike path (FavouriteThread
         // and FavouriteCallback) runs; otherwise the like path runs.
         if (v.isSelected())
            activity.toggleFavourite(activity.moment, activity.favouriteButton, activity.clickNumText);
         else
            activity.toggleLike(activity.moment, activity.favouriteButton, activity.clickNumText);
      }
   }

   /** Posts token, userId and the params to path; tells the callback activeFlag with the info object on status 200, else inactiveFlag. */
   static class RequestThread extends Thread {
      private final String path;
      /**
       * Package-private and mutable so subclasses can add fields after super(), as SendThread does
       * with "comments".
       */
      final Map<String, String> params = new HashMap<String, String>();
      private final Handler callback;

      RequestThread(ClassRound_Item_Activity activity, String path, int momentId, Handler callback) {
         this.path = path;
         this.callback = callback;
         params.put("token", activity.token);
         params.put("userId", activity.userId + "");
         params.put("momentId", momentId + "");
      }

      @Override
      public void run() {
         try {
            // Runs on the worker thread. Success returns early with the info object; a JSON
            // failure or a status other than AppConstants.successCode falls through to the
            // inactiveFlag message.
            JSONObject object = new JSONObject(HttpUtils.request(path, params));
            if (object.getString("status").equals(AppConstants.successCode)) {
               // optJSONObject yields null when info is missing or not an object; SendCallback
               // handles that null.
               callback.obtainMessage(AppConstants.activeFlag, object.optJSONObject("info")).sendToTarget();
               return;
            }
         } catch (JSONException e) {
            Log.d("eeeeee", e.toString());
         }
         callback.sendEmptyMessage(AppConstants.inactiveFlag);
      }
   }

   static class LikeThread extends RequestThread {
      LikeThread(ClassRound_Item_Activity activity, Moment moment, LikeCallback callback) {
         super(activity, "/clickClassRing.html", moment.getMomentId(), callback);
      }
   }

   static class FavouriteThread extends RequestThread {
      FavouriteThread(ClassRound_Item_Activity activity, Moment moment, FavouriteCallback callback) {
         super(activity, "/cannelClickClassRing.html", moment.getMomentId(), callback);
      }
   }

   static class DeleteThread extends RequestThread {
      DeleteThread(ClassRound_Item_Activity activity, int id, DeleteCallback callback) {
         super(activity, "/delClassRing.html", id, callback);
      }
   }

   static class SendThread extends RequestThread {
      SendThread(ClassRound_Item_Activity activity, String input, SendCallback callback) {
         super(activity, "/addNewComments.html", activity.momentId, callback);
         // Added after super() so it is sent along with token, userId and momentId.
         params.put("comments", input);
      }
   }

   /** On success marks the button liked and counts one more; FavouriteCallback does the reverse. */
   static class LikeCallback extends Handler {
      private final ClassRound_Item_Activity activity;
      private final ImageView imageView;
      private final TextView textView;
      private final boolean like;

      LikeCallback(ClassRound_Item_Activity activity, ImageView imageView, TextView textView) {
         this(activity, imageView, textView, true);
      }

      LikeCallback(ClassRound_Item_Activity activity, ImageView imageView, TextView textView, boolean like) {
         this.activity = activity;
         this.imageView = imageView;
         this.textView = textView;
         this.like = like;
      }

      @Override
      public void handleMessage(Message msg) {
         // Re-enabled before the result is checked, so the button works again after a failure too.
         imageView.setEnabled(true);
         if (msg.what != AppConstants.activeFlag) {
            Toast.makeText(activity, like ? "点赞失败！" : "点赞取消失败", Toast.LENGTH_SHORT).show();
            return;
         }
         // The count is changed locally rather than re-fetched: with likeCount 5, a like shows 6
         // and an unlike shows 4.
         imageView.setSelected(like);
         activity.likeCount += like ? 1 : -1;
         textView.setText(activity.likeCount + "");
      }
   }

   static class FavouriteCallback extends LikeCallback {
      FavouriteCallback(ClassRound_Item_Activity activity, ImageView imageView, TextView textView) {
         super(activity, imageView, textView, false);
      }
   }

   /** Closes the screen once the post is deleted. */
   static class DeleteCallback extends Handler {
      private final ClassRound_Item_Activity activity;

      DeleteCallback(ClassRound_Item_Activity activity) {
         this.activity = activity;
      }

      @Override
      public void handleMessage(Message msg) {
         // Only activeFlag counts as deleted; the screen stays open on failure.
         boolean done = msg.what == AppConstants.activeFlag;
         Toast.makeText(activity, done ? "删除成功！" : "删除失败！", Toast.LENGTH_SHORT).show();
         if (done) activity.finish();
      }
   }

   /** Adds the sent comment (id from info.commentId) to the list and the count. */
   static class SendCallback extends Handler {
      private final ClassRound_Item_Activity activity;
      private final String input;
      private final Moment moment;
      private final EvaluateAdapter adapter;

      SendCallback(ClassRound_Item_Activity activity, String input, Moment moment, EvaluateAdapter adapter) {
         this.activity = activity;
         this.input = input;
         this.moment = moment;
         this.adapter = adapter;
      }

      @Override
      public void handleMessage(Message msg) {
         if (msg.what != AppConstants.activeFlag) {
            Toast.makeText(activity, "评论失败！", Toast.LENGTH_SHORT).show();
            return;
         }
         JSONObject info = (JSONObject) msg.obj;
         Evaluate evaluate = new Evaluate();
         // optInt gives 0 when commentId is missing, just as a null info does.
         evaluate.setId(info == null ? 0 : info.optInt("commentId"));
         evaluate.setUserId(activity.userId);
         evaluate.setPerson(activity.userName);
         evaluate.setImage(activity.headImage);
         evaluate.setBody(input);
         // The time shown is the phone's current local time, not a time from the server.
         evaluate.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
         moment.getComments().add(evaluate);
         // Pre-increment, so a replyCount of 3 becomes 4 and "4" is displayed.
         activity.evaluateNumText.setText(++activity.replyCount + "");
         adapter.notifyDataSetChanged();
      }
   }
}
