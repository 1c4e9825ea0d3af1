/*
 * Shows one item's detail page: it fetches the item's data in the background, then loads its web
 * page into a WebView and wires the evaluate, favourite and share buttons once that data is there.
 * onCreate reads the saved token and user id, binds views, starts LoadDetailTask and fires a
 * read-count request. LoadDetailTask passes the parsed Found through loadHandler, which stores it
 * in foundItem, the state every later click depends on. Favourite toggling posts to the server on
 * a worker thread and applies the result on the UI thread through a per-call Handler, flipping
 * foundItem.isCollect so the next tap sends the opposite request.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.ShareHelper;
import com.gartebex.parent.jtjy_app_parent.model.Found;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.umeng.socialize.UMShareAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目：发现详情页面
 */
public class FoundItemActivity extends Activity implements View.OnClickListener {


    /**
     * Share SDK instance obtained in onCreate; onActivityResult forwards results to it and
     * onDestroy clears it.
     */
    private UMShareAPI shareApi;

    private ShareHelper shareHelper;

    private TextView titleView;
    private TextView countView;
    private TextView dateView;
    private ImageView shareButton;
    private ImageView favouriteButton;
    private ImageView backButton;
    private ImageView evaluateButton;
    private EditText evaluateText;
    private TextView commitView;
    private LinearLayout evaluateLayout;
    private ImageView extraImage;
    private ScrollView scrollView;

    /**
     * Item id from the launching intent's "id" extra, 0 when absent; sent as "id" or "noticeId"
     * and passed on as "foundid" to the comment screen.
     */
    private int foundId;
    /**
     * Set only by loadHandler once the detail has loaded; the favourite and share handlers read
     * it, and the collect handlers flip its isCollect.
     */
    private Found foundItem;
    private String commentsJson;
    /**
     * Read from the "news" preferences; when no token is stored it holds the literal text "null",
     * not a null reference.
     */
    private String token;
    private int userId;

    private WebView webView;

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there; parseDetail sends it the parsed Found as msg.obj.
     */
    private Handler loadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            foundItem = (Found) msg.obj;
            // onPause clears the webView field, so a detail that arrives after a pause looks the
            // view up again.
            if (webView == null) {
                webView = (WebView) findViewById(R.id.webView);
            }
            // Marks the button selected only when the server reports the item as collected.
            if (foundItem.isCollect == AppConstants.moduleOne) {
                favouriteButton.setSelected(true);
            }

            // 初始化webview并加载详情页面
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            // The address is ServerUrls.h5BaseUrl plus the item's detailUrl, as built in
            // parseDetail.
            webView.loadUrl(foundItem.url);
            // The evaluate button gets its only listener here, so it does nothing until the detail
            // has loaded; it opens the comment screen with the id under "foundid", the key that
            // screen reads.
            evaluateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FoundItemActivity.this, FoundItemEvaluateActivity.class);
                    intent.putExtra("foundid", foundId);
                    startActivity(intent);
                }
            });

            // Replaces the activity-level listener from setClickListeners, whose onClick has no
            // favourite case; isCollect picks the request: moduleZero adds, any other value
            // cancels.
            favouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (foundItem.isCollect == AppConstants.moduleZero) {
                        addCollect(foundItem);
                    } else {
                        cancelCollect();
                    }
                }
            });

            // Also replaces the earlier share listener; this one builds a fresh share board from
            // the item's title, the app logo and its page address on every tap.
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (foundItem != null) {
                        UMShareAPI shareApi = UMShareAPI.get(FoundItemActivity.this);
                        ShareHelper pp = new ShareHelper(FoundItemActivity.this, shareApi, foundItem.title, BitmapFactory.decodeResource(FoundItemActivity.this.getResources(), R.mipmap.logo), foundItem.url);
                        pp.showShareBoard();
                    }
                    Log.d("jsonurl", foundItem.url + foundItem.body);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareApi = UMShareAPI.get(this);
        setContentView(R.layout.activity_found_item);

        foundId = getIntent().getIntExtra("id", 0);
        // The same "news" preferences file the comment screen reads for user id and token.
        SharedPreferences sp = getSharedPreferences("news", Context.MODE_PRIVATE);
        token = sp.getString("token", "null");
        userId = sp.getInt("userId", 0);
        bindViews();

        // The detail request runs on a background thread, and its result reaches loadHandler only
        // after onCreate returns, so the listeners set just below are in place first and are later
        // overwritten for share and favourite.
        LoadDetailTask loadDetailTask = new LoadDetailTask();
        loadDetailTask.execute(new Integer[0]);
        setClickListeners();
        recordRead();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloads the current page before the reference is dropped.
        if (webView != null) {
            webView.reload();
            webView = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shareApi != null) {
            shareApi = null;
        }
        if (webView != null) {
            webView = null;
        }
        if (foundItem != null) {
            foundItem = null;
        }
    }

    /**
     * Tells the server this item was read, on a plain thread so the network call stays off the UI
     * thread; the response is only logged and no UI change follows.
     */
    public void recordRead() {
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<>();
                map.put("token", token);
                map.put("userId", userId + "");
                map.put("id", foundId + "");
                String json = HttpUtils.request("/find/readFindDetail.html", map);
                Log.d("jsonreadcount", json.toString());
                if (!json.equals("")) {
                }
            }
        };
        t.start();
    }

    /**
     * Registers the activity as listener; onClick only acts on share and back, so until
     * loadHandler replaces them the favourite and comment-commit taps do nothing.
     */
    private void setClickListeners() {
        shareButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        commitView.setOnClickListener(this);
    }

    private void bindViews() {
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        shareButton = (ImageView) findViewById(R.id.share);
        favouriteButton = (ImageView) findViewById(R.id.favourity);
        backButton = (ImageView) findViewById(R.id.go_back);
        evaluateButton = (ImageView) findViewById(R.id.evaluate);
        evaluateText = (EditText) findViewById(R.id.evaluate_text);
        commitView = (TextView) findViewById(R.id.evaluate_commit);
        evaluateLayout = (LinearLayout) findViewById(R.id.evaluatell);
        webView = (WebView) findViewById(R.id.webView);
    }

    /**
     * Passes every activity result on to the share SDK, which needs it for the screens it opens
     * while sharing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shareApi.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share:
                // Before the detail has loaded foundItem is null and the tap is ignored.
                if (foundItem != null) {
                    shareHelper = new ShareHelper(FoundItemActivity.this, shareApi, foundItem.title, BitmapFactory.decodeResource(FoundItemActivity.this.getResources(), R.mipmap.logo), foundItem.url);
                    shareHelper.showShareBoard();
                }
                break;
            case R.id.go_back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Asks the server to remove the favourite on a worker thread. The Handler is created on the
     * calling UI thread, so its result handling can touch views: what 1 (status "200") shows the
     * empty star and sets isCollect to moduleZero, what 0 (status "0" or an empty response) shows
     * a toast. Any other status or unparseable JSON sends no message, leaving the state and icon
     * unchanged.
     */
    private void cancelCollect() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    favouriteButton.setImageResource(R.drawable.home_stare_unfinish);
                    foundItem.isCollect = AppConstants.moduleZero;
                } else {
                    Toast.makeText(FoundItemActivity.this, "取消收藏失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<>();
                map.put("userId", userId + "");
                map.put("token", token);
                map.put("noticeId", foundId + "");
                map.put("type", "0");
                String json = HttpUtils.request("/user/canelConllection.html", map);
                Log.d("json,get system ", json + "--" + foundId);
                if (!json.equals("")) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(json);
                        String status = jsonObject.getString("status");
                        if (status.equals("0")) {   //失败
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
        };
        t.start();
    }

    /**
     * Mirrors cancelCollect for adding: it also sends the item's title, and on status "200" shows
     * the filled star and sets isCollect to moduleOne so the next tap cancels. Status "0" or an
     * empty response toasts; other statuses and bad JSON change nothing.
     */
    private void addCollect(final Found found) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    favouriteButton.setImageResource(R.drawable.home_stare_finish);
                    foundItem.isCollect = AppConstants.moduleOne;
                } else {
                    Toast.makeText(FoundItemActivity.this, "收藏失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<>();
                map.put("userId", userId + "");
                map.put("token", token);
                map.put("noticeId", foundId + "");
                map.put("title", found.title);
                map.put("type", "0");
                String json = HttpUtils.request("/user/addConllection.html", map);
                Log.d("json,get system ", json);
                if (!json.equals("")) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(json);
                        String status = jsonObject.getString("status");
                        if (status.equals("0")) {   //失败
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
        };
        t.start();
    }

    /**
     * Raw AsyncTask: doInBackground runs requestDetail off the UI thread and onPostExecute parses
     * the returned text on the UI thread, which is what lets parseDetail show a toast.
     */
    private class LoadDetailTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return requestDetail((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            parseDetail((String) o);
        }

        protected String requestDetail(Integer... params) {
            Map<String, String> map = new HashMap<>();
            map.put("userId", userId + "");
            map.put("token", token);
            map.put("id", foundId + "");
            String json = HttpUtils.request("/find/findDetail.html", map);
            return json;
        }

        /**
         * Status "0" toasts the server's info text; status "200" copies the fields of info into a
         * new Found and hands it to loadHandler. Any other status does nothing, and a missing
         * field or malformed JSON is caught and logged; in those cases the page is never loaded
         * and the buttons stay unwired.
         */
        protected void parseDetail(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String status = jsonObject.getString("status");
                if (status.equals("0")) {   //失败
                    Toast.makeText(FoundItemActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    Found item = new Found();
                    JSONObject info = jsonObject.getJSONObject("info");
                    item.time = info.getString("createTime");
                    item.title = info.getString("title");
                    item.isClick = info.getInt("isClick");
                    item.isCollect = info.getInt("isConllect");
                    // No separator is added, e.g. a detailUrl of "a.html" becomes h5BaseUrl
                    // immediately followed by "a.html".
                    item.url = ServerUrls.h5BaseUrl + info.getString("detailUrl");
                    commentsJson = info.getString("commentsPojos");
                    Message msg = new Message();
                    msg.obj = item;
                    loadHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(json);
        }
    }
}
