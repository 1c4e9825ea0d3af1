/*
 * Loads and shows the detail of one small class: its video, body text, group name, likers,
 * comments, and like and collect state. onCreateView reads the item id and group from the host
 * activity's intent and the user id and token from the "news" preferences. It then starts
 * LoadDetailTask, which fetches the detail off the main thread, parses it on the main thread into
 * a SmallClass, and hands that to dataHandler as message 1. dataHandler fills the views and wires
 * every button. Like, unlike, collect, uncollect and posting a comment each run a thread that
 * posts form fields through HttpUtils and reports back through its own Handler, which changes the
 * icon or list and the flag on the shared SmallClass.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.gartebex.parent.jtjy_app_parent.MyTool.ShareHelper;
import com.gartebex.parent.jtjy_app_parent.R;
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
 * 微课堂详情界面
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SmailClassItemFragment extends Fragment {
    /**
     * Null until dataHandler receives the parsed detail; the click listeners read its like and
     * collect flags, which the request handlers update after the server confirms.
     */
    private SmallClass smallClass;
    /**
     * The dialog most recently opened by showCommentDialog; postComment closes it when its request
     * thread finishes.
     */
    private Dialog commentDialog;
    private View rootView;

    private ClassEvaluateAdapter evaluateAdapter;//评论适配器

    /**
     * Each icon is chosen from the matching flag on smallClass, with AppConstants.moduleOne
     * meaning liked or collected.
     */
    private ImageView likeButton,collectButton;//点赞按钮

    private ImageView playButton, pauseButton;

    private TextView classText;

    private TextView bodyText,likeCountText,evaluateCountText,likePersonText;

    private VideoView videoView;
    /**
     * Read only by setVideoLayout, which applies the fill-parent layout only while this is false.
     */
    private boolean isFullscreen = false;//视频布局是否全屏
    private RelativeLayout videoControl;//视频控制栏

    private ListView evaluateList;

    private ImageView writeButton;
    private ImageView shareButton;

    /**
     * userId and token come from the "news" preferences in onCreateView and are sent with every
     * request thread below.
     */
    private int userId;
    private String token;
    /**
     * Id from the intent extra "id", 0 when absent; sent as "id" to load the detail, as
     * "dynamicId" with a comment, and as "noticeId" when collecting.
     */
    private int itemId;
    /**
     * Used only to build the local copy of a posted comment, so it can be shown without reloading.
     */
    private String headerImage, userName;
    private ImageView placeholderImage;

    /**
     * From the intent extra "group"; shown as the class label once the detail arrives.
     */
    private String groupName;


    //消息处理器
    private Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Stored in the field so the listeners set up below and later handlers all see
                    // and update the same object.
                    smallClass = (SmallClass) msg.obj;
                    //设置播放按钮的点击事件
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Resumes the existing VideoView and swaps play for pause; playVideo
                            // is used only when no VideoView was found.
                            if (videoView != null) {
                                videoView.start();
                                playButton.setVisibility(View.GONE);
                                pauseButton.setVisibility(View.VISIBLE);
                            } else {
                                playVideo(smallClass.getAddress());
                            }
                        }
                    });
                    //设置暂停按钮的点击事件
                    pauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (videoView != null) {
                                videoView.pause();
                                pauseButton.setVisibility(View.GONE);
                                playButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Playback starts at once when there is an address; parseDetail leaves the
                    // address as "" when the server sent none, and otherwise adds the storage base
                    // URL in front of the path.
                    if (!smallClass.getAddress().equals("") && smallClass.getAddress() != null) {
                        playVideo(smallClass.getAddress());
                    }
                    //课堂内容
                    bodyText.setText(smallClass.getBody());
                    classText.setText(groupName);
                    //评论信息



                    evaluateAdapter = new ClassEvaluateAdapter(smallClass.getEvaluates(), getActivity());
                    // The count comes from the parsed list, e.g. three comments show "评论 （3条）".
                    evaluateCountText.setText("评论 （" + smallClass.getEvaluates().size() + "条）");
                    evaluateList.setAdapter(evaluateAdapter);
                    //点赞信息
                    likeCountText.setText("共" + smallClass.getLikeperson().size() + "次");//点赞数量
                    // Any value other than moduleOne gets the not-collected icon.
                    if (smallClass.getIscollect() == AppConstants.moduleOne){//收藏按钮
                        collectButton.setImageResource(R.drawable.home_stare_finish);

                    }else{
                        collectButton.setImageResource(R.drawable.found_favourity_select);
                    }
                    if (smallClass.getIsLike() == AppConstants.moduleOne){//点赞按钮
                        likeButton.setImageResource(R.drawable.favourity_foucs);

                    }else{
                        likeButton.setImageResource(R.drawable.favourity_normal);
                    }
//点赞按钮的点击事件
                    likeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag changes only after the server answers 200, so each tap acts
                            // on the last confirmed state.
                            if (smallClass.getIsLike()==AppConstants.moduleOne){
                                unlike(smallClass);
                            }else {
                                like(smallClass);
                            }
                        }
                    });

                    //评论按钮的点击事件
                    writeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The adapter is passed along so a posted comment can be added to the
                            // visible list.
                            showCommentDialog(smallClass, evaluateAdapter);
                        }
                    });

                    //分享按钮的点击事件
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (smallClass!=null){
                                UMShareAPI umShareAPI=UMShareAPI.get(getActivity());
                                // Shares the body as text, the app logo as the image and the video
                                // address as the link.
                                new ShareHelper(getActivity(),umShareAPI,smallClass.getBody(), BitmapFactory.decodeResource(getResources(),R.mipmap.logo),smallClass.getAddress()).showShareBoard();
                            }
                        }
                    });

                    //收藏按钮的点击事件
                    collectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Here only moduleZero counts as not collected; any other flag value
                            // sends the uncollect request.
                            if (smallClass.getIscollect() == AppConstants.moduleZero){
                                collect(smallClass);
                            }else{
                                uncollect(smallClass);
                            }
                        }
                    });
                    //点赞的人信息
                    showLikePersons(smallClass.getLikeperson(), likePersonText);
                    break;
            }
        }
    };

    //显示点赞的人信息（如，张三 、李四 、赵五）
    public void showLikePersons(List<String> likepersons, TextView text) {
        String string = "";
        for (int i = 0; i < likepersons.size(); i++) {
            if (i == 0) {
                string = "　 " + likepersons.get(i);
            } else {
                string = string + " 、" + likepersons.get(i);
            }
        }
        text.setText(string);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root attributes are not turned into layout
        // params here.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.activity_smailclass_item, null);
        //获取小课堂详情的id号
        itemId = getActivity().getIntent().getIntExtra("id", 0);
        // Missing values default to 0 for the user id and "" for the strings.
        SharedPreferences preferences = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
        //获取存在SharedPreferences中的用户数据
        userId = preferences.getInt("userId", 0);
        token = preferences.getString("token", "");
        headerImage = preferences.getString("headerImg", "");
        userName = preferences.getString("userName", "");

        groupName = getActivity().getIntent().getStringExtra("group");
        // Calling initViews after execute() is enough: onPostExecute is queued on the main thread,
        // which is busy in this method until it returns, so the views are found before any result
        // is handled.
        new LoadDetailTask().execute();
        initViews();
        // Turns off the drawing cache for the container with id viewll.
        rootView.findViewById(R.id.viewll).setDrawingCacheEnabled(false);
        return rootView;
    }

    //视频播放方法
    public void playVideo(String address) {
        videoView.setVideoURI(Uri.parse(address));
        MediaController mediaController = new MediaController(getActivity());
        mediaController.setVisibility(View.INVISIBLE);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            }
        });
        //设置播放界面的点击事件
        videoControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap shows whichever button fits the current state: pause while playing, play
                // otherwise. scheduleControlsHide then hides it again after a few seconds.
                if (videoView.isPlaying()) {
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    Log.d("show", "noshow");

                } else {
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);

                }
                scheduleControlsHide();
            }
        });
        setVideoLayout(videoView);
        videoView.start();
        videoView.requestFocus();
    }

    /**
     * Ticks counted by the hide timer; reaching 4 triggers hiding.
     */
    private int hideCounter = 0;
    private Timer hideControlsTimer;
    private TimerTask hideControlsTask;

    //隐藏暂停和播放按钮
    public void scheduleControlsHide() {
        // The counter is reset here, and any timer from an earlier call is cancelled.
        hideCounter = 0;
        if (hideControlsTimer != null) {
            hideControlsTimer.cancel();
        }
        // Built on the calling (main) thread so view changes happen there; the Timer thread only
        // sends empty messages to it.
        final Handler hideHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // With ticks at about 0 s, 1 s, 2 s and 3 s the counter goes 0→4, so the tick at
                // about 4 s hides both buttons.
                if (hideCounter == 4) {
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    // Both timer and task are cancelled and cleared, so the next call starts from
                    // a clean state.
                    hideControlsTask.cancel();
                    hideControlsTimer.cancel();
                    hideControlsTimer = null;
                    hideControlsTask = null;
                }
                hideCounter++;
            }
        };
        hideControlsTimer = new Timer();
        hideControlsTask = new TimerTask() {
            @Override
            public void run() {
                hideHandler.sendEmptyMessage(1);
            }
        };
        // First run after 1 ms, then every 1000 ms, until the handler cancels it.
        hideControlsTimer.schedule(hideControlsTask, 1, 1000);
    }

    //设置视频布局，是否全屏
    public void setVideoLayout(VideoView view) {
        if (!isFullscreen) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            view.setLayoutParams(params);
        }
    }

    //初始化所有按钮控件
    private void initViews() {
        likePersonText = (TextView) rootView.findViewById(R.id.linkperson);
        likeCountText = (TextView) rootView.findViewById(R.id.good_num);
        evaluateCountText = (TextView) rootView.findViewById(R.id.evaluate_num);
        evaluateList = (ListView) rootView.findViewById(R.id.evaluate_listview);

        videoView = (VideoView) rootView.findViewById(R.id.videoview);
        playButton = (ImageView) rootView.findViewById(R.id.video_start);
        pauseButton = (ImageView) rootView.findViewById(R.id.video_stop);
        videoControl = (RelativeLayout) rootView.findViewById(R.id.video_control);
        likeButton = (ImageView) rootView.findViewById(R.id.good);
        bodyText = (TextView) rootView.findViewById(R.id.body);

        classText = (TextView) rootView.findViewById(R.id.class_class);

        writeButton = (ImageView) rootView.findViewById(R.id.write);
        shareButton = (ImageView) rootView.findViewById(R.id.share);
        collectButton = (ImageView) rootView.findViewById(R.id.star);
        rootView.findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    //取消收藏（删除收藏）
    private void uncollect(final SmallClass item) {
        // Created on the main thread during the click, so handleMessage can change views while the
        // request runs on the thread below.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    collectButton.setImageResource(R.drawable.found_favourity_select);
                    item.setIscollect(AppConstants.moduleZero);
                } else {
                    // The fragment may be detached by the time the reply arrives, and then there
                    // is no activity to show the toast.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "取消收藏失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId + "");
                map.put("token", token);
                map.put("noticeId", item.getId() + "");
                String jsonData = HttpUtils.request("/user/deleteConllection.html", map);
                Log.d("json,get system ", jsonData);
                // An empty string from HttpUtils.request is treated as a failed request.
                if (!jsonData.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        String status = jsonObject.getString("status");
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

    //输入评论的对话框
    public void showCommentDialog(final SmallClass item, final ClassEvaluateAdapter evaluateAdapter) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.evaluate_input_dialog, null);
        final EditText input = (EditText) view.findViewById(R.id.input);
        final TextView respond = (TextView) view.findViewById(R.id.fasong);
        input.setHint("输入评论");
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        final InputMethodManager inputManager =
                (InputMethodManager) input.getContext()
                        .getSystemService(
                                Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard now and once more after 1000 ms from a one-shot Timer, which
        // cancels itself after running.
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        final Timer timer=new Timer();
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
                timer.cancel();
            }
        };
        timer.schedule(task,1000);
        // Kept in the field so postComment's thread can close it after the request.
        commentDialog = new Dialog(getActivity(), R.style.MyDialogStyle);
        commentDialog.setContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        WindowManager.LayoutParams params = commentDialog.getWindow()
                .getAttributes();
        // Anchored to the bottom of the screen, full width and as tall as its content; a tap
        // outside closes it.
        commentDialog.getWindow().setGravity(Gravity.BOTTOM);
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        commentDialog.onWindowAttributesChanged(params);
        commentDialog.setCanceledOnTouchOutside(true);
        commentDialog.show();
        respond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = input.getText().toString().trim();
                // Whitespace-only text trims to empty, so it only shows the toast and the dialog
                // stays open.
                if (content.equals("")) {
                    Toast.makeText(getActivity(), "回复内容不能为空！", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    postComment(item, evaluateAdapter, content);
                }
            }
        });
    }

    //提交评论的方法
    private void postComment(final SmallClass item, final ClassEvaluateAdapter evaluateAdapter, final String comment) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // The count is read before the new comment is added, hence the +1: with 3
                    // comments the text becomes "(4条)".
                    evaluateCountText.setText("(" + (item.getEvaluates().size() + 1) + "条)");
                    Evaluate evaluate=new Evaluate();
                    evaluate.setUserId(userId);
                    evaluate.setPerson(userName);
                    // "HH" is the 24-hour field, so a comment posted at 14:05 shows "14:05:00".
                    SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date curDate = new Date();
                    evaluate.setTime(simpleDateFormat.format(curDate));
                    // A new comment starts with an empty reply list; name, avatar and user id come
                    // from the values cached in onCreateView.
                    evaluate.setEvaluateItems(new ArrayList<>());
                    evaluate.setBody(comment);
                    evaluate.setImage(headerImage);
                    item.getEvaluates().add(evaluate);
                    evaluateAdapter.notifyDataSetChanged();
                } else {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "评论失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId + "");
                map.put("token", token);
                map.put("dynamicId", itemId + "");
                map.put("comments", comment);
                map.put("type", "1");
                String jsonData = HttpUtils.request("/view.find/view.findAddComment.html", map);
                Log.d("json,get system ", jsonData + "--" + comment);
                if (!jsonData.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        String status = jsonObject.getString("status");
                        if (status.equals("0")) {
                            handler.sendEmptyMessage(0);
                        } else if (status.equals("200")) {
                            handler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Here a reply that cannot be parsed also reports failure, unlike the like
                        // and collect requests.
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    handler.sendEmptyMessage(0);
                }
                // Runs after every outcome of the request, so the dialog closes on failure too.
                commentDialog.dismiss();
            }
        }.start();
    }


    //收藏
    private void collect(final SmallClass item) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    collectButton.setImageResource(R.drawable.found_favourity_fouse);
                    item.setIscollect(AppConstants.moduleOne);
                } else {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "收藏失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId + "");
                map.put("token", token);
                map.put("noticeId", itemId + "");
                map.put("title", item.getBody());//标题
                map.put("type", "3");
                String jsonData = HttpUtils.request("/user/addConllection.html", map);
                Log.d("json,get system ", jsonData);
                if (!jsonData.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        String status = jsonObject.getString("status");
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
     * 点赞
     */
    private void like(final SmallClass item) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    likeButton.setImageResource(R.drawable.favourity_foucs);
                    item.setIsLike(AppConstants.moduleOne);
                } else {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "点赞失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId + "");
                map.put("token", token);
                map.put("dynamicId", item.getId() + "");
                map.put("type", "1");
                String jsonData = HttpUtils.request("/view.find/view.findClickLike.html", map);
                Log.d("json,get system ", jsonData+"---"+item.getId()+"--"+userId);
                if (!jsonData.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        String status = jsonObject.getString("status");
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
     * 取消点赞
     */
    private void unlike(final SmallClass item) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    likeButton.setImageResource(R.drawable.favourity_normal);
                    item.setIsLike(AppConstants.moduleZero);
                } else {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "点赞取消失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId + "");
                map.put("token", token);
                map.put("dynamicId", item.getId() + "");
                map.put("type", "1");
                String jsonData = HttpUtils.request("/view.find/view.findCancleClickLike.html", map);
                Log.d("json,get system ", jsonData);
                if (!jsonData.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        String status = jsonObject.getString("status");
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

    // 加载详情任务
    private class LoadDetailTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            return fetchDetail(params);
        }

        @Override
        protected void onPostExecute(String s) {
            parseDetail(s);
        }

        //获取详情
        protected String fetchDetail(Integer... params) {
            // Reads the preferences again here; a missing token is sent as the text "null" rather
            // than "".
            SharedPreferences preferences = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
            String token = preferences.getString("token", "null");
            int userId = preferences.getInt("userId", 0);
            Map<String, String> map = new HashMap<String, String>();
            map.put("userId", userId + "");
            map.put("token", token);
            //小课堂的id
            map.put("id", itemId + "");
            String data = HttpUtils.request("/view.find/getMicroClassDetail.html", map);
            Log.d("json,smailclassitem", data + "-" + itemId);
            return data;
        }

        // 解析详情
        protected void parseDetail(String data) {
            try {
                //将获取的字符串，转换为json对象
                JSONObject jsonObject = new JSONObject(data);
                String status = jsonObject.getString("status");
                if (status.equals("0")) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    JSONObject detail = jsonObject.getJSONObject("info");
                    SmallClass item = SmallClass.ToProject(detail);
                    //处理视频地址
                    String address = detail.getString("address");
                    // An empty address stays "", which is what dataHandler uses to skip autoplay;
                    // a path such as "v/a.mp4" becomes ServerUrls.ossBaseUrl followed by
                    // "v/a.mp4".
                    item.setAddress(address.equals("") ? "" : ServerUrls.ossBaseUrl + address);
                    // isConllect and isClick become the flags that choose the icons and decide
                    // which request each tap sends.
                    item.setIscollect(detail.getInt("isConllect"));
                    item.setIsLike(detail.getInt("isClick"));
                    Log.d("jsoncoll", item.getIscollect() + "--" + item.getIsLike());
                    //处理点赞信息
                    ArrayList<String> likeperson = new ArrayList<String>();
                    JSONArray likepersons = detail.getJSONArray("likePerson");
                    for (int i = 0; i < likepersons.length(); i++) {
                        likeperson.add(likepersons.getString(i));
                    }
                    item.setLikeperson(likeperson);
                    //处理评论信息
                    List<Evaluate> evaluates = new ArrayList<Evaluate>();
                    // Each entry of commentsPojos is converted by Evaluate.ToProject, in server
                    // order.
                    JSONArray evaluateArray = detail.getJSONArray("commentsPojos");
                    for (int i = 0; i < evaluateArray.length(); i++) {
                        JSONObject jsonObject1 = evaluateArray.getJSONObject(i);
                        Evaluate evaluate = Evaluate.ToProject(jsonObject1);
                        evaluates.add(evaluate);
                    }
                    item.setEvaluates(evaluates);
                    // 发送加载完成
                    Message msg = new Message();
                    msg.obj = item;
                    msg.what = 1;
                    // Although this already runs on the main thread, the views are filled later,
                    // when dataHandler takes the message from the queue.
                    dataHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.xw_ptr_load_failed, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(data);
        }
    }
}
