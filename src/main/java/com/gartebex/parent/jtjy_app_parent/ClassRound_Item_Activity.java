package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.UMShareAPI;
import com.xunfang.widgets.SmartImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.gartebex.parent.jtjy_app_parent.adapter.ClassGridAdapter;
import com.gartebex.parent.jtjy_app_parent.adapter.EvaluateAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Moment;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.gartebex.parent.jtjy_app_parent.MyTool.ToolHelper;

import org.json.JSONObject;

/**
 * Detail screen for one class-ring moment, chosen by the "momentId" extra, with its evaluations,
 * like, favourite, share and delete actions.
 */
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
   ToolHelper helper;
   int replyCount;
   int likeCount;

   int momentId=0;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_classround_item);
      SharedPreferences preferences = getSharedPreferences("news",
            Context.MODE_PRIVATE);
      // A missing token falls back to the literal text "null" and a missing userId to 0; both are
      // still sent with the detail request.
      token=preferences.getString("token", "null");
      userId=preferences.getInt("userId", 0);
      
      // Defaults to 0 when the extra is absent, and 0 is sent as the momentId.
      momentId =getIntent().getIntExtra("momentId", 0);
      
      
      userName = preferences.getString("name", "");
      headImage = preferences.getString("headimage", "");
     
     
      shareApi = UMShareAPI.get(this);
      // The request starts before the views are looked up. onPostExecute runs on the main thread,
      // which onCreate is still holding, so the result can only arrive after initViews has run.
      loadEvaluates();
      initViews();
      evaluateList.setAdapter(evaluateAdapter);
   }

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
      // Toggles the soft keyboard so it comes up for the focused input.
      inputManager.toggleSoftInput(0,
            InputMethodManager.HIDE_NOT_ALWAYS);

      TimerTask task = new DialogTimerTask(this, inputManager);
      Timer timer = new Timer();
      // Fires once after 1000 ms on the Timer's own background thread, not on the UI thread.
      timer.schedule(task, 1000);

      final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
      dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
      WindowManager.LayoutParams params = dialog.getWindow()
            .getAttributes();
      dialog.getWindow().setGravity(Gravity.BOTTOM);
      // Width and height are pushed to the window, which is pinned to the bottom, so the dialog
      // spans the screen width.
      params.width = LinearLayout.LayoutParams.MATCH_PARENT;
      params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
      dialog.onWindowAttributesChanged(params);

      dialog.show();

      // The send listener gets the dialog itself so it can close it after sending.
      abbutton.setOnClickListener(new EvaluateSendListener(this, input,
            item, adapter, dialog));

   }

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
      shareButton.setOnClickListener(new ShareClickListener(this));
      deleteButton.setOnClickListener(new DeleteClickListener(this));
      favouriteButton.setOnClickListener(new FavouriteClickListener(this));
   }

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

   public void deleteEvaluate(int position) {
      DeleteCallback deleteCallback = new DeleteCallback(this);
      DeleteThread thread = new DeleteThread(this, position, deleteCallback);
      thread.start();
   }

   public void sendEvaluate(Moment moment, String input,
         EvaluateAdapter adapter) {
      SendCallback callback = new SendCallback(this, input, moment, adapter);
      SendThread thread = new SendThread(this, input, callback);
      thread.start();
   }

   /**
    * Created along with the activity, before onCreate, so both detail tasks can post to it. what 1
    * comes from the reload task and what 2 from the load task.
    */
   private Handler handler = new MessageHandler(this);

   /**
    * Same request and parsing as DetailReloadTask; only the message code given to the handler
    * differs.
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
            // Status "0" shows the server's info text. "200" parses info as a Moment. Any other
            // status does nothing, and parse errors are only logged.
            if (info.equals("0")) {
               Toast.makeText(ClassRound_Item_Activity.this,
                     (String) object.get("info"), Toast.LENGTH_SHORT).show();
            } else {
               if (info.equals("200")) {
                  JSONObject jsonObject = object.getJSONObject("info");
                  moment = Moment.fromJson(jsonObject);
                  Message msgMessage = new Message();
                  msgMessage.obj = moment;
                  // 2 tells the handler this came from the first load rather than a reload.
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
                  // 1 tells the handler this result came from a reload.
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

}
