/*
 * Shows one micro-class item: it loads the item's detail, plays its video and lets the signed-in
 * user like it, favourite it, comment on it and share it. onCreate reads the user's id, token,
 * avatar and relation name from the "news" preferences and starts DetailTask. DetailTask parses
 * the reply into a SmallClass and posts it to uiHandler, which stores it in smallClass, fills the
 * views and wires every control. Like, favourite and comment requests each run on a new Thread.
 * They report back through a Handler made on the main thread, with what 1 for status 200 and what
 * 0 for status 0 or an empty reply. While a video plays, a one-second Timer measures received
 * traffic and shows it as a speed.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyTool.ShareHelper;
import com.gartebex.parent.jtjy_app_parent.adapter.ClassEvaluateAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Evaluate;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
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
 * Implements View.OnClickListener only for the back button; every other control gets an anonymous
 * listener once the detail has loaded.
 */
public class SmailClassItemActivity extends Activity implements View.OnClickListener{
    private ImageView starButton;
    private  String group;
    private ImageView writeButton;
    private ImageView shareButton;
    private ImageView goodButton;
    private TextView evaluateCountView;
    private ListView evaluateList;
    private TextView bodyView;
    private TextView classView;
    private VideoView videoView;
    private ImageView videoStartButton;
    private ImageView videoStopButton;
    private int userId;
    private String token;
    private SmallClass smallClass;
    private  int dynamicId;
    private TextView speedView;
    /**
     * Read only by setVideoLayout, which applies its layout params only while this is false;
     * nothing in this class sets it to true.
     */
    private boolean fullScreen=false;
    private RelativeLayout videoControlLayout;
    /**
     * Kilobytes received during the last one-second timer tick, computed in startSpeedTimer as the
     * new reading minus lastTrafficKb.
     */
    private long trafficDelta ;
    /**
     * Previous reading from getTrafficKb. It starts at 0, so the first tick reports the whole
     * reading: with 5120 KB received the first display is (5120K/S), and a next reading of 5376
     * then shows (256K/S).
     */
    private long lastTrafficKb;
    /**
     * Last delta shown by the speed handler, unboxed from the message it receives.
     */
    private long currentSpeed;
    private Timer speedTimer;
    private int pendingCount=0;
    private String headerImage;
    private String relationName;
    private Dialog dialog;
    /**
     * Snapshot of the input taken in beforeTextChanged; it is put back in place of any edit that
     * inserts an emoji.
     */
    private String lastText="";//记录
    /**
     * Cursor end captured together with lastText; the restore places the cursor at
     * lastText.length() instead.
     */
    private int selectionEnd;
    private TextView goodCountView;
    private ClassEvaluateAdapter evaluateAdapter;
    private List<Evaluate> evaluates;
    /**
     * Set true just before the watcher calls setText(lastText). That call re-enters onTextChanged,
     * which sees the flag, clears it and skips the emoji check for the restored text.
     */
    private boolean ignoreTextChange=false;//避免死循环监听输入变化
    /**
     * Cleared on each like or unlike tap. Only the addLike and cancelLike handlers set it back to
     * true, and only when a message reaches them.
     */
    private boolean likeEnabled=true;//点赞请求未返回前禁止重复点击
    private TextView likePersonView;
    private ImageView goBackButton;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView!=null) {
            videoView=null;
        }
        if (smallClass!=null) {
            smallClass=null;
        }
        if(evaluateAdapter!=null){
            evaluateAdapter=null;
        }
        if (speedTimer!=null) {
            speedTimer=null;
        }
        if (evaluates!=null) {
            evaluates=null;
        }
        // Removing every pending uiHandler message means a what=1 detail still queued is not
        // handled after the screen closes.
        uiHandler.removeCallbacksAndMessages(null);
          uiHandler=null;
    }
    public void showLikePersons(List<String> likes,TextView likePersonView) {
        String relations="";
        for (int i=0;i<likes.size();i++){
            if(i==0){
                relations="　 "+likes.get(i);
            }else{
                relations+=" 、" +likes.get(i);
            }
        }
        likePersonView.setText(relations);
    }
    /**
     * DetailTask is started before initViews, which still works: its onPostExecute runs on the
     * main thread only after onCreate returns, and the result reaches the views through a further
     * uiHandler message.
     */
    @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       this.setContentView(R.layout.activity_smailclass_item);

       Intent intent=getIntent();
       // A missing id extra becomes 0 and is still sent as the item id in every request.
       dynamicId=intent.getIntExtra("id",0);
       // These stored copies are used for all later requests and for the comment built locally
       // after a successful post.
       SharedPreferences preferences=getSharedPreferences("news", Context.MODE_PRIVATE);
       userId=preferences.getInt("userId",0);
       token=preferences.getString("token","");
       headerImage=preferences.getString("headimage","");
       relationName=preferences.getString("relationName","");
       // Shown as is in classView once the detail loads.
       group=getIntent().getStringExtra("group");
       evaluates= new ArrayList<>();
       new DetailTask().execute();

       initViews();
       final View  layout= findViewById( R.id.viewll );
       layout.setDrawingCacheEnabled(false);

   }
    /**
     * Fetches the item detail off the main thread and parses it back on the main thread. execute()
     * is called without arguments, so params is empty and unused.
     */
    private class DetailTask extends AsyncTask<Integer, String, String> {
        @Override
        protected String doInBackground(Integer[] params) {
        String json = requestDetail(params);
        return json;
    }
        @Override
        protected void onPostExecute(String json) {
            parseDetail(json);
        }

        /**
         * Reads userId and token from preferences again rather than from the fields, here with
         * "null" as the default for a missing token where onCreate uses an empty string.
         */
        protected String requestDetail(Integer... params) {
            SharedPreferences preferences = getSharedPreferences("news", Context.MODE_PRIVATE);
            String token = preferences.getString("token", "null");
            int id = preferences.getInt("userId", 0);
            Map<String, String> map = new HashMap<>();
            map.put("userId", id+"");
            map.put("token", token);
            map.put("id", dynamicId+"");
            // The raw reply goes straight to onPostExecute; parsing it there keeps the Toasts on
            // the main thread.
            String result = HttpUtils.request("/find/getMicroClassDetail.html", map);
            Log.d("json,smailclassitem", result+"-"+dynamicId);
            return result;
        }

        /**
         * Status "0" shows the "info" text as a toast. Status "200" builds the SmallClass and
         * posts it as what=1. Any other status does nothing. A missing field such as isConllect,
         * isClick, likePerson or commentsPojos, or an unparsable response, is caught below,
         * logged and reported with a toast, which leaves the screen unfilled.
         */
        protected void parseDetail(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Log.d("json,smailclassitem",jsonObject.toString()+"-"+dynamicId);
                String status = jsonObject.getString("status");
                // Status is compared as a string; org.json's getString also turns a numeric status
                // into its string form, so 200 sent as a number still matches.
                if (status.equals("0")) {
                    Toast.makeText(SmailClassItemActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    JSONObject info = jsonObject.getJSONObject("info");
                    SmallClass smallClass = SmallClass.ToProject(info);
                    // The server sends a relative path. A non-empty playable address is
                    // ServerUrls.ossBaseUrl with that path appended.
                    String address = info.getString("address");
                    smallClass.setAddress(address.equals("") ? "" : ServerUrls.ossBaseUrl+address);
                    smallClass.setIscollect(info.getInt("isConllect"));
                    smallClass.setIsLike(info.getInt("isClick"));
                    Log.d("jsoncoll",info.getInt("isClick")+"--");
                    // Each entry is one liker's name, later shown joined by showLikePersons.
                    ArrayList<String> likeperson = new ArrayList<>();
                    JSONArray array = info.getJSONArray("likePerson");
                    for (int j = 0; j < array.length(); j++) {
                        likeperson.add(array.getString(j));
                    }
                    smallClass.setLikeperson(likeperson);
                    Log.d("jsonperson",array.toString());
                    List<Evaluate> evaluates = new ArrayList<>();
                    JSONArray array1 = info.getJSONArray("commentsPojos");
                    for (int j = 0; j < array1.length(); j++) {
                        Evaluate evaluate = Evaluate.ToProject(array1.getJSONObject(j));
                        evaluates.add(evaluate);
                    }
                    smallClass.setEvaluates(evaluates);
                    // The item goes to uiHandler instead of being bound here; case 1 stores it in
                    // the smallClass field and wires every control.
                    Message message = new Message();
                    message.obj = smallClass;
                    message.what = 1;
                    uiHandler.sendMessage(message);
                }
            } catch (Exception e) {
                Log.d("eeeeee",e.toString());
                Toast.makeText(SmailClassItemActivity.this, R.string.xw_ptr_load_failed, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(json);

        }
    }
    /**
     * Starts playback of path and wires the overlay controls. The MediaController is attached but
     * hidden, so the start and stop buttons inside videoControlLayout drive playback. Tapping the
     * video shows or hides that layout, and tapping the layout itself re-syncs which button shows
     * with isPlaying. Each call also schedules a new speed timer.
     */
    public void playVideo(String path){
        videoView.setVideoURI(Uri.parse(path));
        MediaController  mMediaController = new MediaController(this);
        mMediaController.setVisibility(View.INVISIBLE);
        videoView.setMediaController(mMediaController);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(videoControlLayout.getVisibility()==View.VISIBLE){
                    videoControlLayout.setVisibility(View.GONE);
                }else{
                    videoControlLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // When playback ends, the start button returns, so the next tap goes through its listener
        // again.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoStartButton.setVisibility(View.VISIBLE);
                videoStopButton.setVisibility(View.GONE);
            }
        });
        videoControlLayout .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView.isPlaying()) {
                    videoStopButton.setVisibility(View.VISIBLE);
                    videoStartButton.setVisibility(View.GONE);
                }else{
                    videoStopButton.setVisibility(View.GONE);
                    videoStartButton.setVisibility(View.VISIBLE);
                }
            }
        });
        setVideoLayout(videoView);
        videoView.start();
        startSpeedTimer();
        videoView.requestFocus();
    }

    /**
     * 加载的时候设置View的大小
     *
     * @param videoView
     */
    public void setVideoLayout(VideoView videoView) {
        // Width MATCH_PARENT, height WRAP_CONTENT and alignment to all four parent edges together
        // stretch the view over its parent. RelativeLayout.LayoutParams take effect only if the
        // VideoView's parent is a RelativeLayout.
        if(!fullScreen) {
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            videoView.setLayoutParams(containerParams);
        }
    }

    /* 获取当前应用程序的下载流量，单位为KB */
    public long getTrafficKb() {

        // The app's own uid is looked up by package name, and its received bytes are read only to
        // test support: TrafficStats.UNSUPPORTED gives 0. Otherwise the value returned is
        // TrafficStats.getTotalRxBytes() divided by 1024, the device-wide total in whole KB; for
        // example, 3,145,728 bytes give 3072.
        PackageManager pm = getPackageManager(); // 获得包管理器
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo("com.gartebex.parent.jtjy_app_parent",
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        long received = TrafficStats.getUidRxBytes(ai.uid); // 通过uid得到对应的下载流量
        return (received == TrafficStats.UNSUPPORTED) ? 0 : TrafficStats
                .getTotalRxBytes() / 1024;
    }
    /**
     * The Handler is created on the caller's thread, the main thread in every call here, because
     * the TimerTask runs on the Timer's own thread and must not touch speedView. The task first
     * runs after one second and then every second, so each delta reads as KB per second.
     */
    public void startSpeedTimer(){
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                currentSpeed = (Long) msg.obj;
                speedView.setText("(" + currentSpeed + "K/S)");
            }
        };
        Timer timer = new Timer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The delta must be taken before the baseline moves; with these two lines swapped,
                // the delta would be two readings taken moments apart and show near 0.
                trafficDelta = getTrafficKb() - lastTrafficKb;
                lastTrafficKb = getTrafficKb();
                Message message = new Message();
                message.what = 0;
                // Autoboxed to Long, which the handler casts back before display.
                message.obj = trafficDelta;
                handler.sendMessage(message);
            }
        };
        timer.schedule(timerTask, 1000, 1000);
        // Replaces any earlier prepared listener on the VideoView with one that does nothing.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
            }
        });
    }

    /**
     * Only the back button gets a listener here; the playback, like, comment, share and favourite
     * controls stay inert until uiHandler case 1 wires them with the loaded item.
     */
    private void initViews() {
        likePersonView=(TextView)findViewById(R.id.linkperson);
        goodCountView=(TextView)findViewById(R.id.good_num);
        evaluateCountView=(TextView)findViewById(R.id.evaluate_num);
        evaluateList=(ListView)findViewById(R.id.evaluate_listview);
        videoView=(VideoView)findViewById(R.id.videoview);
        videoStartButton=(ImageView)findViewById(R.id.video_start);
        videoStopButton=(ImageView)findViewById(R.id.video_stop);
        videoControlLayout=(RelativeLayout) findViewById(R.id.video_control);
        goodButton=(ImageView)findViewById(R.id.good);
        bodyView=(TextView)findViewById(R.id.body);
        classView=(TextView)findViewById(R.id.class_class);
        speedView=(TextView)findViewById(R.id.cache);
        writeButton=(ImageView)findViewById(R.id.write);
        shareButton=(ImageView)findViewById(R.id.share);
        starButton=(ImageView)findViewById(R.id.star);
        goBackButton=(ImageView)findViewById(R.id.go_back);
        goBackButton.setOnClickListener(this);

    }
    /**
     * Created as a field, so it is bound to the main thread's looper and its messages run there.
     * Case 1 is the only message it handles: it stores the parsed SmallClass in smallClass, which
     * every later listener and the like handlers read.
     */
    private Handler uiHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    smallClass=(SmallClass)msg.obj;
                    videoStartButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // A non-null videoView resumes where it paused; otherwise playVideo
                            // loads the address again.
                            if(videoView !=null){
                                videoView.start();
                                videoStartButton.setVisibility(View.GONE);
                                videoStopButton.setVisibility(View.VISIBLE);
                            }else{
                                playVideo(smallClass.getAddress());
                            }
                        }
                    });
                    videoStopButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(videoView !=null){
                                videoView.pause();
                                videoStopButton.setVisibility(View.GONE);
                                videoStartButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // An empty address skips playback and the speed timer, leaving the text,
                    // comments and buttons.
                    if(smallClass.getAddress().equals("") || smallClass.getAddress()==null){

                    }else{
                        playVideo(smallClass.getAddress());
                    }
                    bodyView.setText(smallClass.getBody());
                    classView.setText(group);
                    evaluateAdapter=new ClassEvaluateAdapter(smallClass.getEvaluates(),SmailClassItemActivity.this);
                    // The count is taken from the parsed list; submitComment later updates this
                    // text itself.
                    evaluateCountView.setText("评论"+smallClass.getEvaluates().size()+"条");
                    evaluateList.setAdapter(evaluateAdapter);
                    goodCountView.setText(smallClass.getLikeperson().size() + "次");
                    // moduleOne marks a favourited item for the initial star icon. The like
                    // button's selected state below records an existing like, and the like
                    // listener reads that state rather than smallClass.
                    if(smallClass.getIscollect() == AppConstants.moduleOne){
                        starButton.setImageResource(R.drawable.home_stare_finish);
                    }else{
                        starButton.setImageResource(R.drawable.found_favourity_select);
                    }
                    if(smallClass.getIsLike() == AppConstants.moduleOne){
                        goodButton.setSelected(true);
                    }else {
                        goodButton.setSelected(false);
                    }
                    goodButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // No request is sent while one is pending. The direction comes from
                            // the button's selected state, which the handlers flip only after
                            // status 200.
                            if (likeEnabled) {
                                if (goodButton.isSelected()) {
                                    cancelLike(goodButton);
                                } else {
                                    addLike(goodButton);
                                }
                                likeEnabled = false;
                            }
                        }
                    });
                    writeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The adapter is passed so a successful comment can refresh the list
                            // in place.
                            showCommentDialog(smallClass,evaluateAdapter);
                        }
                    });
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(smallClass!=null){
                                UMShareAPI mShareAPI = UMShareAPI.get(SmailClassItemActivity.this);
                                // The app logo is decoded on each tap and passed to ShareHelper
                                // with the body text and the full video address.
                                Bitmap bitmap= BitmapFactory.decodeResource(getResources(),R.mipmap.logo);

                                ShareHelper helper=new ShareHelper(SmailClassItemActivity.this,mShareAPI, smallClass.getBody(),bitmap,smallClass.getAddress());
                                helper.showShareBoard();
                            }
                        }
                    });
                    starButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The stored flag, updated by the collect handlers on success, picks
                            // which request to send.
                            if(smallClass.getIscollect() == AppConstants.moduleZero){
                                addCollect(smallClass);
                            }else{
                                cancelCollect(smallClass);
                            }
                        }
                    });
                    showLikePersons(smallClass.getLikeperson(),likePersonView);
                    break;
            }
        }
    };
    /**
     * Only the back button is routed here; it closes the screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.go_back:
                finish();
                break;
        }
    }
    /**
     * Removes the favourite on a new thread and answers through a Handler made here on the main
     * thread: what 1 for status 200, and what 0 for status 0 or an empty result. Any other status
     * or unparsable JSON sends nothing, so the star and flag stay as they were and no toast
     * appears. The id sent is smallClass.getId(), whereas addCollect sends dynamicId.
     */
    private void cancelCollect(final  SmallClass smallClass) {
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==1){
                    starButton.setImageResource(R.drawable.found_favourity_select);
                    // Keeping the flag in step with the icon makes the next star tap send
                    // addCollect.
                    smallClass.setIscollect(AppConstants.moduleZero);
                }else{
                    Toast.makeText(SmailClassItemActivity.this,"取消收藏失败！",Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId+"");
                map.put("token",token);
                map.put("noticeId", smallClass.getId() + "");
                String result = HttpUtils.request("/user/deleteConllection.html", map);
                Log.d("json,get system ", result);
                if(!result.equals("")){
                    try {
                        JSONObject j=new JSONObject(result);
                        String status=j.getString("status");
                        if(status.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if(status.equals("200")){
                            handler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
    /**
     * Opens a bottom-anchored, full-width input dialog for one comment. The dialog is kept in the
     * dialog field so that submitComment can dismiss it from its request thread; opening another
     * replaces that reference.
     */
    public void showCommentDialog(final SmallClass data, final ClassEvaluateAdapter adapter){
        View view=getLayoutInflater().inflate(R.layout.evaluate_input_dialog,null);
        final EditText text=(EditText)view.findViewById(R.id.input);
        TextView sendView=(TextView)view.findViewById(R.id.fasong);
        text.setHint("输入评论");
        text.setFocusableInTouchMode(true);
        text.requestFocus();
        final InputMethodManager inputManager = (InputMethodManager)text.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is toggled now and again one second later from the Timer thread; the
        // one-shot timer cancels itself after that run.
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                timer.cancel();
            }
        }, 1000);
        dialog=new Dialog(this,R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        WindowManager.LayoutParams dialogWindowAttr = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialogWindowAttr.width= WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindowAttr.height= WindowManager.LayoutParams.WRAP_CONTENT;
        // Pushing the edited attributes back applies the MATCH_PARENT width and WRAP_CONTENT
        // height.
        dialog.onWindowAttributesChanged(dialogWindowAttr);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input trims to empty and is refused with a toast, and the dialog
                // stays open.
                String body=text.getText().toString().trim();
                if(body.equals("")){
                    Toast.makeText(SmailClassItemActivity.this,"回复内容不能为空！",Toast.LENGTH_SHORT).show();
                }else{
                    submitComment(data,adapter,body);
                }
            }
        });
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Skipped during the restore, so lastText keeps the text from before the emoji.
                if (!ignoreTextChange) {
                    selectionEnd = text.getSelectionEnd();
                    lastText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!ignoreTextChange) {
                        // The inserted characters start at start and are count long. A slice out
                        // of range throws, is ignored below, and that edit goes unchecked.
                        CharSequence cs = s.subSequence(start, start + count);
                        if (EmojiFilter.containsEmoji(cs.toString())) {
                            // For example, with the text "ab", the user inserts an emoji after b.
                            // beforeTextChanged saved "ab", the inserted slice holds the emoji, so
                            // the flag is set. setText("ab") then fires the watcher again, and
                            // that nested onTextChanged only clears the flag. The cursor then goes
                            // to position 2.
                            ignoreTextChange = true;
                            Toast.makeText(SmailClassItemActivity.this, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                            text.setText(lastText);
                            Editable e = text.getText();
                            String newStr = e.toString();
                            text.setSelection(lastText.length());
                        }
                    } else {
                        ignoreTextChange = false;
                    }
                } catch (IndexOutOfBoundsException e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
    /**
     * Posts the comment with type "1". On status 200, the new comment is appended to the item's
     * list as a local Evaluate built from the stored user data. Status 0, an empty result or bad
     * JSON shows a failure toast. The dialog is dismissed whatever the outcome.
     */
    private void submitComment(final SmallClass smallClass, final ClassEvaluateAdapter adapter, final String body) {
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==1){
                    // The count is set before the add, hence the +1: with 3 comments the view
                    // reads 评论4条, and the list grows to 4 a few lines later.
                    evaluateCountView.setText("评论"+(smallClass.getEvaluates().size()+1)+"条");
                    // The new comment is built locally from the stored user data rather than
                    // fetched again. It is stamped with the device clock as yyyy-MM-dd HH:mm:ss
                    // and given an empty reply list.
                    Evaluate evaluate=new Evaluate();
                    evaluate.setUserId(userId);
                    evaluate.setPerson(relationName);
                    Date date=new Date();
                    evaluate.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
                    evaluate.setEvaluateItems(new ArrayList<>());
                    evaluate.setBody(body);
                    evaluate.setImage(headerImage);
                    smallClass.getEvaluates().add(evaluate);
                    // The adapter was built from smallClass.getEvaluates() in uiHandler case 1;
                    // notifyDataSetChanged asks it to redraw after the add.
                    adapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(SmailClassItemActivity.this,"评论失败！",Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId+"");
                map.put("token",token);
                map.put("dynamicId", dynamicId + "");
                map.put("comments", body);
                // type "1" is sent with the comment, like and unlike requests in this class.
                map.put("type","1");
                String result = HttpUtils.request("/find/findAddComment.html", map);
                Log.d("json,get system ", result+"--"+body);
                if(!result.equals("")){
                    try {
                        JSONObject j=new JSONObject(result);
                        String status=j.getString("status");
                        if(status.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if(status.equals("200")){
                            handler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                }else{
                    handler.sendEmptyMessage(0);
                }
                // dialog is the field, so this closes the most recently opened comment dialog.
                dialog.dismiss();
            }
        }.start();

    }
    /**
     * Adds the favourite with noticeId set to dynamicId, the body as title and type "3". Outcomes
     * match cancelCollect: status 200 swaps the icon and sets the flag to moduleOne, status 0 or
     * an empty result toasts, and other statuses or bad JSON change nothing.
     */
    private void addCollect(final SmallClass smallClass) {
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==1){
                    starButton.setImageResource(R.drawable.found_favourity_fouse);
                    smallClass.setIscollect(AppConstants.moduleOne);
                }else{
                    Toast.makeText(SmailClassItemActivity.this,"收藏失败！",Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId+"");
                map.put("token",token);
                map.put("noticeId", dynamicId + "");
                map.put("title",smallClass.getBody());
                map.put("type","3");
                String result = HttpUtils.request("/user/addConllection.html", map);
                Log.d("json,get system ", result);
                if(!result.equals("")){
                    try {
                        JSONObject j=new JSONObject(result);
                        String status=j.getString("status");
                        if(status.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if(status.equals("200")){
                            handler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }


    //点赞
    private void addLike(final ImageView likeView) {
        // Likes the item. On status 200 the button is selected, and relationName is appended to
        // smallClass's like list, which is then redrawn. Any message re-enables the like button,
        // but other statuses or bad JSON send none, which leaves likeEnabled false.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==1){
                    likeView.setSelected(true);
                    smallClass.getLikeperson().add(relationName);
                    showLikePersons(smallClass.getLikeperson(),likePersonView);
                }else{
                    Toast.makeText(SmailClassItemActivity.this,"点赞失败！",Toast.LENGTH_SHORT).show();
                }
                likeEnabled=true;
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId+"");
                map.put("token",token);
                map.put("dynamicId", dynamicId + "");
                map.put("type","1");
                String result = HttpUtils.request("/find/findClickLike.html", map);
                if(!result.equals("")){
                    try {
                        JSONObject j=new JSONObject(result);
                        String status=j.getString("status");
                        if(status.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if(status.equals("200")){
                            handler.sendEmptyMessage(1);
                        }
                        Log.d("json", j.toString()+"--"+userId+"--"+smallClass.getId()+"00"+dynamicId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
    //取消点赞
    private void cancelLike(final ImageView likeView) {
        // On status 200, List.remove(Object) drops only the first entry equal to relationName:
        // ["A","B","A"] becomes ["B","A"]. A name absent from the list leaves it unchanged, though
        // the button is still deselected.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==1){
                    likeView.setSelected(false);
                    smallClass.getLikeperson().remove(relationName);
                    showLikePersons(smallClass.getLikeperson(),likePersonView);
                }else{
                    Toast.makeText(SmailClassItemActivity.this,"点赞取消失败！",Toast.LENGTH_SHORT).show();
                }
                likeEnabled=true;
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId+"");
                map.put("token",token);
                map.put("dynamicId", dynamicId + "");
                map.put("type","1");
                String result = HttpUtils.request("/find/findCancleClickLike.html", map);
                Log.d("json,get system ", result);
                if(!result.equals("")){
                    try {
                        JSONObject j=new JSONObject(result);
                        String status=j.getString("status");
                        if(status.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if(status.equals("200")){
                            handler.sendEmptyMessage(1);
                        }
                        Log.d("json", j.toString()+"--"+userId+"--"+smallClass.getId()+"000"+dynamicId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
}
