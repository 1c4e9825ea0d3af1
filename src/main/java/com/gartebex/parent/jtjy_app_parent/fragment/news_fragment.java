/*
 * Shows a list of notice categories for the signed-in user and opens the page for whichever row is
 * tapped. Each onResume posts userId and token, read from the "news" preferences, to
 * getNoticeSum.html. A successful reply refills the shared noticeList in place, and the adapter,
 * built once over that same list, redraws. A reply with status "0" opens a login-elsewhere dialog,
 * at most once per fragment instance. Category 8 instead asks for confirmation, then looks up
 * linked accounts on a worker thread and hands the result to a main-thread Handler, which opens
 * the identity chooser when more than one account comes back.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ChoseIdentityActivity;
import com.gartebex.parent.jtjy_app_parent.LoginActivity;
import com.gartebex.parent.jtjy_app_parent.New_class_reportActivity;
import com.gartebex.parent.jtjy_app_parent.New_home_reportActivity;
import com.gartebex.parent.jtjy_app_parent.New_home_trendActivity;
import com.gartebex.parent.jtjy_app_parent.New_school_announceActivity;
import com.gartebex.parent.jtjy_app_parent.New_school_evaluateActivity;
import com.gartebex.parent.jtjy_app_parent.New_system_reportActivity;
import com.gartebex.parent.jtjy_app_parent.PersonScoreReportActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.NewsTypeAdapter;
import com.gartebex.parent.jtjy_app_parent.model.MessageSummary;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * loadNotices sets token and userId on every call, and fetchLinkedAccounts sends those same
 * values, so the account lookup uses whatever the most recent notice load read from preferences.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class news_fragment extends Fragment {

    private ListView listView;
    /**
     * The adapter receives this exact list object, and after onCreateView the list is only cleared
     * and refilled, never reassigned, so notifyDataSetChanged always reflects its current
     * contents.
     */
    private List<MessageSummary> noticeList;
    private NewsTypeAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Holds only the login-elsewhere dialog; showLinkAccountDialog keeps its dialog in a local
     * variable of the same name.
     */
    private Dialog dialog;
    private String token;
    private View contentView;
    /**
     * Starts true and is set false as soon as the login-elsewhere dialog is built, so later status
     * "0" replies to this instance open no further dialog.
     */
    private boolean loginElsewhereShown = true;
    /**
     * Stays 0 when no userId is stored in preferences; it is sent as text, e.g. "0".
     */
    private int userId;
    /**
     * Read once when the view is created and passed as an extra to the identity chooser.
     */
    private String mobile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_news, null);
        mobile = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE)
                .getString("mobile", "");
        // The list and adapter are created before initViews, so the adapter already exists when
        // setAdapter runs; the list stays empty until the first reply.
        noticeList = new ArrayList<MessageSummary>();
        adapter = new NewsTypeAdapter(noticeList, getActivity());
        initViews();
        listView.setAdapter(adapter);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the rows are refreshed after the user returns from a
        // category page.
        refreshNotices();
    }

    private void refreshNotices() {
        loadNotices();
    }

    private void initViews() {
        listView = (ListView) contentView.findViewById(R.id.news_list);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progessbar);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The size check ignores taps before any data has arrived; position comes from the
                // adapter over this same list, so it indexes noticeList directly.
                if (noticeList.size() > 0) {
                    openSection(noticeList.get(position).typeIndex);
                }
            }
        });
    }

    /**
     * 按公告类别打开对应页面
     */
    public void openSection(int typeIndex) {
        // typeIndex comes from the server's MessageSummary; for example 4 opens the class report
        // page. Values with no case, such as 0 or 6, do nothing, and 8 opens a confirmation dialog
        // rather than a page.
        switch (typeIndex) {
            case 1:
                Intent intentSystem = new Intent(getActivity(), New_system_reportActivity.class);
                getActivity().startActivity(intentSystem);
                break;
            case 2:
                Intent intentHomeTrend = new Intent(getActivity(), New_home_trendActivity.class);
                getActivity().startActivity(intentHomeTrend);
                break;
            case 3:
                Intent intentSchool = new Intent(getActivity(), New_school_announceActivity.class);
                getActivity().startActivity(intentSchool);
                break;
            case 4:
                Intent intentClass = new Intent(getActivity(), New_class_reportActivity.class);
                getActivity().startActivity(intentClass);
                break;
            case 5:
                Intent intentMe = new Intent(getActivity(), PersonScoreReportActivity.class);
                getActivity().startActivity(intentMe);
                break;
            case 7:
                Intent intentEvaluate = new Intent(getActivity(), New_school_evaluateActivity.class);
                getActivity().startActivity(intentEvaluate);
                break;
            case 8:
                showLinkAccountDialog();
                break;
            case 9:
                Intent intentHomeReport = new Intent(getActivity(), New_home_reportActivity.class);
                getActivity().startActivity(intentHomeReport);
                break;
        }

    }

    /**
     * 变更身份到选择身份界面
     */
    public void showLinkAccountDialog() {
        // A new dialog is built on each call; the button listeners capture this local, so each
        // dismiss closes the instance it belongs to.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.recover_dialog, null);
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialogStyle);
        dialog.setContentView(dialogView);
        // With outside taps disabled, only the two buttons close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        TextView txtMsg = (TextView) dialogView.findViewById(R.id.content);
        TextView txtTMsg = (TextView) dialogView.findViewById(R.id.content_t);
        // The second text line is hidden, so only the question shows.
        txtTMsg.setVisibility(View.GONE);
        txtMsg.setText("确定选择关联账户");

        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes first; the account lookup then runs in the background and
                // reports back through its Handler.
                dialog.dismiss();
                fetchLinkedAccounts();
            }
        });
        dialog.show();

    }

    /**
     * Each save helper writes one key to the same "news" preferences that the load methods read;
     * commit writes synchronously and returns only after the value is stored.
     */
    public void saveInt(String key, int value) {
        SharedPreferences pref = getActivity().getSharedPreferences("news", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void saveBoolean(String key, boolean value) {
        SharedPreferences pref = getActivity().getSharedPreferences("news", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void saveString(String key, String value) {
        SharedPreferences pref = getActivity().getSharedPreferences("news", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void loadNotices() {
        RequestParams params = new RequestParams();
        SharedPreferences pref = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
        // Both values are read again on every call, so a changed login takes effect at the next
        // resume.
        token = pref.getString("token", "null");
        userId = pref.getInt("userId", 0);
        params.addBodyParameter("userId", userId + "");
        params.addBodyParameter("token", token);
        // The fully qualified name keeps the xUtils client separate from the app's own HttpUtils
        // imported above.
        com.lidroid.xutils.HttpUtils request = new com.lidroid.xutils.HttpUtils();
        String url = ServerUrls.baseUrl + "/getNoticeSum.html";
        request.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    // Any status other than "0" is treated as success and must carry an "info"
                    // array; if that key is missing, the JSONException below is only printed.
                    String status = json.getString("status");
                    if (status.equals("0")) {//账号已在别处登录
                        // getActivity() is null once the fragment is detached, and the dialog
                        // needs it to inflate its view.
                        if (loginElsewhereShown && getActivity() != null) {
                            showLoginElsewhereDialog();
                        }
                    } else {
                        JSONArray jsonArray = json.getJSONArray("info");
                        // The spinner is hidden for every non-"0" reply that parses, even when
                        // "info" is empty.
                        progressBar.setVisibility(View.GONE);
                        // An empty "info" array leaves the previous entries as they were. The list
                        // is cleared only when replacement entries have arrived.
                        if (jsonArray.length() > 0) {
                            noticeList.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each element must be a JSON object; fromJson builds the row, and
                                // its typeIndex later drives openSection.
                                JSONObject jo = (JSONObject) jsonArray.get(i);
                                MessageSummary summary = MessageSummary.fromJson(jo);
                                noticeList.add(summary);
                            }
                            listView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure leaves both the list and the spinner unchanged.
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            // A network failure produces no message; the spinner and the previous rows stay as
            // they were.
            @Override
            public void onFailure(HttpException error, String msg) {

            }

            @Override
            public void onStart() {

            }
        });
    }

    public void showLoginElsewhereDialog() {
        // The flag is cleared before the dialog is built, so another status "0" reply that arrives
        // while it is open does not stack a second one.
        loginElsewhereShown = false;
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        dialog = new Dialog(getActivity(), R.style.MyDialogStyle);
        // The content view fills the width and wraps its height; the window attributes below
        // enforce the same sizes.
        dialog.setContentView(dialogView, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false); //点击Dialog外部区域不关闭Dialog
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT; //设置宽度
        lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT; //设置高度
        // lp is the window's own attribute object, changed in place; this call applies the new
        // width, height and centring.
        dialog.onWindowAttributesChanged(lp);

        // The body text is set right after show on the same view, so it is in place before the
        // dialog is drawn.
        dialog.show();
        TextView textView = (TextView) dialogView.findViewById(R.id.dialog_body);
        textView.setText("您的账户已在别地登录，点击此消息去登录");
        // The whole dialog view acts as the button: a tap anywhere on it opens the login page.
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 获取关联账户，以跳转到选择身份界面
     */
    public void fetchLinkedAccounts() {
        // The Handler is created on the thread that calls this method, here the main thread
        // through the dialog button, so handleMessage may touch the UI; the worker thread only
        // posts messages to it.
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Every status other than "200" ends here with the same toast.
                    case 0://获取失败
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "您还没有关联其他账号", Toast.LENGTH_SHORT).show();
                        break;
                    case 1://获取成功
                        try {
                            JSONArray users = (JSONArray) msg.obj;
                            // One entry means only the current account; two or more open the
                            // chooser.
                            if (users.length() == 1) {//只有当前账号
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), "您还没有关联其他账号", Toast.LENGTH_SHORT).show();
                            } else {
                                ArrayList<String> list = new ArrayList();
                                JSONObject user=null;
                                for (int i = 0; i < users.length(); i++) {
                                    user = (JSONObject) users.get(i);
                                    list.add(user.toString());
                                }
                                // The chooser receives only the mobile number as an extra.
                                Intent intent = new Intent(getActivity(), ChoseIdentityActivity.class);
                                intent.putExtra("mobile", mobile);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }

            }
        };

        // HttpUtils.request returns the response body directly, so it runs on this worker thread
        // rather than the main thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Mobile is read fresh from preferences here; token and userId are the fields set
                // by the last loadNotices call.
                SharedPreferences preferences = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
                String mobile = preferences.getString("mobile", "");
                Map<String, String> pairs = new HashMap<String, String>();
                pairs.put("mobile", mobile);
                pairs.put("token", token);
                pairs.put("userId", userId + "");
                String json = HttpUtils.request("/getUsers.html", pairs);
                Log.d("json,getidentity", json);
                // An empty body sends no message, so the user sees nothing.
                if (!json.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String result = (String) jsonObject.get("status");
                        // Only "200" counts as success, and "info" must then be an array; any
                        // other status posts what 0.
                        if (result.equals("200")) {
                            JSONArray jsonObjectInfo = (JSONArray) jsonObject.get("info");
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = jsonObjectInfo;
                            mHandler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = jsonObject.opt("info");
                            mHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
