/*
 * Shows one school news item in a WebView and lets the user favourite it, share it or open its
 * comments. onCreate reads the item's id, page URL, comment JSON and title from the launching
 * Intent, and the token and userId from the "news" preferences. initViews then loads the page,
 * wires the buttons and posts a read count. The favourite, unfavourite and read-count requests
 * each run on a new Thread. The favourite calls report back through a Handler created on the main
 * thread, which updates the star icon and favouriteState there. The comment button hands the
 * comment JSON and the id to News_TrendEvaluateActivity.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.ShareHelper;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.umeng.socialize.UMShareAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsTrend_ItemActivity extends Activity implements View.OnClickListener{
    private HomeListView itemListView;
    private ImageView evaluateButton,shareButton,favouriteButton;
    /**
     * Favourite flag for the star button. It starts at 0, becomes AppConstants.moduleOne after a
     * confirmed add and AppConstants.moduleZero after a confirmed cancel. It is only assigned
     * inside main-thread handlers.
     */
    private  int favouriteState=0;
    private ProgressDialog loadingDialog;
    private ShareHelper shareHelper;
    private String token;
    private int userId;
    private String headImage;
    private int newsId;
    private String detailUrl;
    private  String evaluateData;
    private int newsType;
    private String video;
    private String title;
    private WebView  webView ;
    private UMShareAPI shareApi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_trend_item);
        //实例化分享
        shareApi = UMShareAPI.get(this);
        // Absent extras fall back to id 0 and type 7; the string extras come back null when they
        // are not supplied.
        newsId=getIntent().getIntExtra("id",0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        detailUrl=getIntent().getStringExtra("detailUrl");
        evaluateData=getIntent().getStringExtra("evaluate");
        video=getIntent().getStringExtra("video");
        newsType=getIntent().getIntExtra("type",7);
        title=getIntent().getStringExtra("title");
        SharedPreferences sharedPreferences=getSharedPreferences("news",Activity.MODE_PRIVATE);
        // With no saved login, the literal string "null" and userId 0 are what later requests send
        // to the server.
        token=sharedPreferences.getString("token","null");
        userId=sharedPreferences.getInt("userId",0);
        headImage=sharedPreferences.getString("headimage","");
        loadingDialog=new ProgressDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setMessage("正在加载,请稍等...");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog!=null) loadingDialog=null;
        if (webView!=null) {
            // Loading is stopped before the WebView is destroyed, and the field is cleared
            // afterwards so nothing later in this activity touches the destroyed view.
            webView.stopLoading();
            webView.destroy();
            webView=null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initViews() {
        findViewById(R.id.go_back).setOnClickListener(this);
        itemListView= (HomeListView) findViewById(R.id.newstrend_itemlistview);
        itemListView.setFocusable(false);
        shareButton= (ImageView) findViewById(R.id.buttom_share);
        shareButton.setOnClickListener(this);
        favouriteButton= (ImageView) findViewById(R.id.favourity);
        webView= (WebView)findViewById(R.id.webView);
        // The page load starts here, before the settings below are applied. Any exception while
        // applying them is caught and ignored, so the screen still opens.
        webView.loadUrl(detailUrl);
        try {
            WebSettings settings=webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setAllowFileAccess(false);
            settings.setDefaultTextEncodingName("UTF-8");
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
        } catch (Exception e) {
        }
        webView.setVisibility(View.VISIBLE);
        evaluateButton= (ImageView) findViewById(R.id.buttom_evaluate);
        evaluateButton.setOnClickListener(this);
        // The read count is posted once per onCreate, and the screen does not wait for it.
        recordReadCount();//记录浏览量
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The star works as a toggle: in the moduleZero state a click adds the
                    // favourite, and in any other state it cancels it. The state only flips once
                    // the server confirms, so a failed call leaves the icon as it was.
                    if (favouriteState==AppConstants.moduleZero)
                    {
                        addFavourite(favouriteState);
                    }else {
                        cancelFavourite();
                    }
                }
            });

    }


    private  void  cancelFavourite(){
        // Created on the main thread, so handleMessage runs there and may change views. what 1
        // means the server answered status 200; any other what shows the failure toast.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what==1){
                    favouriteButton.setImageResource(R.drawable.home_stare_unfinish);
                    favouriteState=AppConstants.moduleZero;
                }else {
                    Toast.makeText(NewsTrend_ItemActivity.this,"取消收藏失败！",Toast.LENGTH_SHORT).show();
                }
            }
        };
        // A new map per call, filled inside the worker thread just before the request is sent.
        final Map<String, String> params = new HashMap<>();
        new Thread(){
            @Override
            public void run() {
                super.run();
                params.put("userId",userId+"");
                params.put("token",token);
                params.put("noticeId",newsId+"");
                params.put("type","0");
                String ret= HttpUtils.request("/user/canelConllection.html", params);
                Log.d("json,get system ", ret+"--"+newsId);
                // An empty reply counts as failure, as does status "0"; "200" counts as success.
                // Any other status, or a reply that is not valid JSON, sends no message, so
                // nothing visible happens.
                if (!ret.equals("")){
                    try {
                        JSONObject jsonObject=new JSONObject(ret);
                        String status=jsonObject.getString("status");
                        if ( status.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if (status.equals("200")){
                            handler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();

    }
    /**
     * Adds the item to the user's favourites with the fixed title 学校动态 and type 0. It follows the
     * same thread-and-handler path as cancelFavourite, but success shows the filled star and sets
     * favouriteState to AppConstants.moduleOne.
     */
    private  void  addFavourite(int measureId){
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what==1){
                    favouriteButton.setImageResource(R.drawable.home_stare_finish);
                    favouriteState=AppConstants.moduleOne;
                }else {
                    Toast.makeText(NewsTrend_ItemActivity.this,"收藏失败！",Toast.LENGTH_SHORT).show();
                }
            }
        };

        final Map<String, String> params = new HashMap<String, String>();
        new Thread(){
            @Override
            public void run() {
                super.run();
                params.put("userId",userId+"");
                params.put("token",token);
                params.put("noticeId",newsId+"");
                params.put("title","学校动态");
                params.put("type","0");
                String ret= HttpUtils.request("/user/addConllection.html", params);
                Log.d("json,get system ", ret);
                if (!ret.equals("")){
                    try {
                        JSONObject jsonObject=new JSONObject(ret);
                        String status=jsonObject.getString("status");
                        if ( status.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if (status.equals("200")){
                            handler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();

    }

    @Override
    public void onClick(View v) {
        // go_back closes the screen. buttom_share builds a new ShareHelper on each click from the
        // title, the app logo bitmap and the page URL, then opens its share board.
        switch (v.getId()){
            case R.id.go_back:
                this.finish();
                break;
          case R.id.buttom_share:
              shareHelper=new ShareHelper(this,shareApi,title, BitmapFactory.decodeResource(getResources(), R.mipmap.logo),detailUrl);
              shareHelper.showShareBoard();
              Log.d("jsonurlsc",detailUrl+title);
              break;
            case R.id.buttom_evaluate:
                Intent i=new Intent(NewsTrend_ItemActivity.this,News_TrendEvaluateActivity.class);
                // The comment JSON goes under "string" and the id under "id", the two keys
                // News_TrendEvaluateActivity reads in its onCreate.
                i.putExtra("string",evaluateData);
                i.putExtra("id",newsId);
                startActivity(i);
                break;
            default:
                break;
        }
    }
        //记录文章浏览量
        public  void  recordReadCount(){
            // Sends token, userId and the news id as contentId to the read-count endpoint on a
            // background thread; the reply is checked for emptiness but otherwise unused.
            final Map<String, String> params = new HashMap<String, String>();
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    params.put("token",token);
                    params.put("userId",userId+"");
                    params.put("contentId",newsId+"");
                    String ret= HttpUtils.request("/addReadCount.html", params);
                    if (!ret.equals("")){
                    }
                }
            }.start();
        }
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onPause() {
        super.onPause();
        // The page is reloaded on every pause, for example when the comment screen opens, so
        // coming back shows a freshly fetched page.
        webView.reload();//刷新

    }
}
