/*
 * Shows the likes and comments of one sync class item and lets the user post a new comment.
 * onCreate reads the user values from the "news" preferences and the item id from the intent,
 * wires the views and then starts DetailLoadTask. That task fetches the detail, builds a new
 * SmallClass with its evaluates and like names, and signals refreshHandler to fill the views. A
 * comment is sent on a plain thread that reports back through a Handler, which on success appends
 * a local Evaluate to smallClass's list and refreshes the count and the list. A TextWatcher rolls
 * the edit field back to its earlier text whenever inserted text holds emoji, and ignoreChange
 * skips the change that this rollback itself causes.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.adapter.EvaluateAdapter2;
import com.gartebex.parent.jtjy_app_parent.model.Evaluate;
import com.gartebex.parent.jtjy_app_parent.model.EvaluateItem;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail page of a sync class item with its likes and comments.
 */
public class SyncItemEvaluateActivity extends Activity implements View.OnClickListener {

    // view
    private TextView likeCountView,evaluateCountView;
    private ListView evaluateList;
    private TextView backButton,linkPersonView;
    private TextView submitButton, noDataView;
    private EditText commentEdit;
    private int selectionEnd;
    /**
     * Text as it stood before the last user edit; it is restored when that edit brings in emoji.
     */
    private String previousText = "";
    /**
     * Set just before setText(previousText) so that the change events it fires are neither
     * recorded as a new snapshot nor checked again.
     */
    private boolean ignoreChange = false;
    // data
    private SmallClass smallClass;
    private EvaluateAdapter2 evaluateAdapter;
   private LinearLayout likeLayout;
    /**
     * Item id from the intent's "id" extra, 0 if absent; it is sent unchanged to both endpoints.
     */
    private int dynamicId;
    private int userId;
    private String token;
    private String relationName;
    private String headImage;

    // refreshes the views once the detail has been loaded
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The like row is only ever made visible here, never hidden, so with no likes it keeps
            // its layout state.
            if (smallClass.getLikeperson().size()>0) {
                likeLayout.setVisibility(View.VISIBLE);
            }
            showLikePersons(smallClass.getLikeperson(), linkPersonView);
            // The count shown is the number of names received, not a separate server figure.
            likeCountView.setText( smallClass.getLikeperson().size() + "");
            updateEvaluateList();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foundevaluate_item);

        SharedPreferences prefs=getSharedPreferences("news", Activity.MODE_PRIVATE);
        userId=prefs.getInt("userId",0);
        token=prefs.getString("token","");
        dynamicId = getIntent().getIntExtra("id", 0);
        relationName=prefs.getString("relationName","");
        headImage=prefs.getString("headimage","");

        // Placeholder until DetailLoadTask succeeds and replaces it; a comment posted before then
        // is added to this instance.
        smallClass=new SmallClass();
        initViews();

        // Started after initViews, so the views exist when the reply triggers refreshHandler.
        new DetailLoadTask().execute();
    }

    // 配置列表
    private void updateEvaluateList() {
        // evaluateAdapter is assigned only here and wraps smallClass's own evaluates list. A
        // successful comment appends to that list and notifies this adapter, or builds it here if
        // the detail has not loaded.
        evaluateAdapter = new EvaluateAdapter2(smallClass.getEvaluates(), this);
        evaluateList.setAdapter(evaluateAdapter);
        // For example, 3 comments show 全部评论(3条).
        evaluateCountView.setText( "全部评论" +"(" +smallClass.getEvaluates().size() + "条)");
    }
    private void initViews(){
        commentEdit = (EditText) findViewById(R.id.evaluate_et);
        evaluateList = (ListView) findViewById(R.id.favourity_list);
        likeCountView = (TextView) findViewById(R.id.good_num);
        evaluateCountView = (TextView) findViewById(R.id.evaluate_num);
        backButton = (TextView) findViewById(R.id.go_back);
        linkPersonView= (TextView) findViewById(R.id.linkperson);

        backButton.setOnClickListener(this);
        likeLayout= (LinearLayout) findViewById(R.id.like_ll);

        submitButton = (TextView) findViewById(R.id.evaluate);
        noDataView = (TextView) findViewById(R.id.nodata);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentEdit.getText().toString();
                // Only exactly empty text is rejected; a comment of only spaces is sent.
                if (comment.equals("")) {
                    Toast.makeText(SyncItemEvaluateActivity.this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    submitComment(comment);

                }
            }
        });
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // The snapshot is taken before every user edit, so previousText always holds the
                // text from just before the change being checked.
                if (!ignoreChange) {
                    selectionEnd = commentEdit.getSelectionEnd();
                    previousText = s.toString();
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                try {
                    // skip the change caused by restoring the previous text
                    if (ignoreChange) {
                        ignoreChange = false;
                        return;
                    }

                    // The inserted text spans start to start+count. A 2-char paste at 4 checks
                    // chars 4 to 6, wherever the cursor was.
                    String emojiStr = s.subSequence(start, start + count)
                            .toString();
                    if (EmojiFilter.containsEmoji(emojiStr)) {
                        ignoreChange = true;
                        Toast.makeText(SyncItemEvaluateActivity.this, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                        // setText fires this watcher again; with ignoreChange true, that call only
                        // resets the flag and returns.
                        commentEdit.setText(previousText);
                        Editable editable = commentEdit.getText();
                        int len = editable.toString().length();
                        // The cursor goes to the end of the restored text, so restoring "abc" puts
                        // it at 3.
                        commentEdit.setSelection(previousText.length());
                    }
                } catch (IndexOutOfBoundsException e) {
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    public void showLikePersons(List<String> persons, TextView tv) {
        String str = "";
        for (int i = 0; i < persons.size(); i++) {
            if (i==0){
                str = "\u3000 "+persons.get(i);
            }else
            {
                str = str + " 、" + persons.get(i);
            }
        }
        tv.setText(str);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the back button is registered with this listener, so other ids do nothing.
            case R.id.go_back:
                finish();
                break;
        }
    }
    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when some view has focus and that view has a window token.
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }
    }
    private void submitComment(final String comment) {
        // Created on the calling main thread, so handleMessage runs there. The worker sends 1 on
        // status 200, and 0 on status 0, an empty reply or an unreadable reply.
        final Handler commentHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    //替换数据并刷新
                   int size=smallClass.getEvaluates().size();
                   evaluateCountView.setText("全部评论" + "(" +(++size) + "条)");
                    Evaluate evaluate= new Evaluate();
                    evaluate.setBody(comment);
                    evaluate.setPerson(relationName);
                    Date date=new Date();

                    // A local comment starts with no replies.
                    ArrayList<EvaluateItem> items=new ArrayList<EvaluateItem>();
                    // The time stamp comes from the device clock in the default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    evaluate.setEvaluateItems(items);
                    evaluate.setTime(sdf.format(date));
                    evaluate.setImage(headImage);
                    smallClass.getEvaluates().add(evaluate);
                    hideKeyboard();
                    if (evaluateAdapter != null) {
                        evaluateAdapter.notifyDataSetChanged();
                    } else {
                        updateEvaluateList();
                    }
                } else {
                    Toast.makeText(SyncItemEvaluateActivity.this, "评论失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map map = new HashMap();
                map.put("userId", userId + "");
                map.put("token", token);
                map.put("dynamicId",dynamicId + "");
                map.put("comments",comment);
                map.put("type", "2");
                // A blocking network call, made on this worker thread and not on the UI thread.
                String json = HttpUtils.request("/find/findAddComment.html",
                        map);
                // A non-empty reply with another status sends no message, so the
                // user sees nothing.
                if (!json.equals("")) {
                    String status = "";
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        status = jsonObject.getString("status");
                        if (status.equals("0")) {
                            commentHandler.sendEmptyMessage(0);
                        } else if (status.equals("200")) {
                            commentHandler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        commentHandler.sendEmptyMessage(0);
                    }
                }else
                    commentHandler.sendEmptyMessage(0);

            }
        }.start();
    }

     private class DetailLoadTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... integers) {
            Map map = new HashMap();
            map.put("userId", userId + "");
            map.put("token", token);
            map.put("id",dynamicId + "");
            String json = HttpUtils.request(
                    "/find/getSyncClassDetail.html", map);
            // The reply is returned unchanged; onPostExecute parses it on the main thread.
            Log.d("json,sync", dynamicId+"--"+json);
            return json;
        }

        @Override
        protected void onPostExecute(final String json) {
            try {
                // A reply that is not JSON or has no status goes to the catch below.
                JSONObject jsonObject = new JSONObject(json);
                String status = jsonObject.getString("status");
                if (status.equals("0")) {
                    Toast.makeText(SyncItemEvaluateActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    JSONObject info=jsonObject.getJSONObject("info");
                    // A new instance replaces the placeholder, so refreshHandler and later
                    // comments use the loaded lists.
                    smallClass=new SmallClass();
                    smallClass.setIsLike(info.getInt("isClick"));
                    smallClass.setId(info.getInt("id"));
                    smallClass.setImage(ServerUrls.h5BaseUrl + info.getString("imgKey"));
                    smallClass.setIscollect(info.getInt("isConllect"));
                    smallClass.setBody(ServerUrls.h5BaseUrl + info.getString("detailUrl"));
                    smallClass.setTime(info.getString("createTime"));

                    JSONArray commentsPojos=info.getJSONArray("commentsPojos");
                    List<Evaluate> evaluates=new ArrayList<Evaluate>();
                    for (int i=0;i<commentsPojos.length();i++){
                        // Each comment object becomes an Evaluate in reply order, and the raw
                        // array is also stored as text through setGroup.
                        Evaluate evaluate=Evaluate.ToProject(commentsPojos.getJSONObject(i));
                        evaluates.add(evaluate);
                    }
                    smallClass.setEvaluates(evaluates);
                    smallClass.setGroup(commentsPojos.toString());
                    ArrayList<String> strings=new ArrayList<String>();
                    // likePerson is read as an array of plain name strings.
                    JSONArray likePerson=info.getJSONArray("likePerson");
                    for (int i=0;i<likePerson.length();i++){
                        strings.add(likePerson.getString(i));
                    }
                    smallClass.setLikeperson(strings);
                    // Although this already runs on the main thread, the message makes the view
                    // refresh happen on a later pass of the message loop.
                    refreshHandler.sendEmptyMessage(1);
                }

            } catch (Exception e) {
                // Any failure, including a missing key, is logged and reported; the views stay as
                // initialised.
                Log.d("eeeeee", e.toString());
                Toast.makeText(SyncItemEvaluateActivity.this, R.string.xw_ptr_load_failed, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(json);
        }
    }

}
