/*
 * Lists the comments on one item and lets the user post a new one. onCreate reads the user's id,
 * token, name and avatar from the "news" preferences, takes the item id from the "foundid" extra
 * and starts LoadCommentsTask. That task fetches the item detail, turns its commentsPojos array
 * into Evaluate objects in the evaluates list and asks refreshHandler to rebuild the list view. A
 * TextWatcher on the input rolls back any edit that inserts emoji. Posting runs on a worker
 * thread, and on success the comment is appended locally from the typed text instead of being
 * reloaded from the server.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.adapter.EvaluateAdapter2;
import com.gartebex.parent.jtjy_app_parent.model.Evaluate;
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

public class FoundItemEvaluateActivity extends Activity implements View.OnClickListener {

    private ListView evaluateList;
    private TextView backButton;
    private TextView submitButton;
    private TextView evaluateCount;
    private EditText evaluateInput;
    private EvaluateAdapter2 adapter;
    /**
     * Backing list for the adapter; filled by LoadCommentsTask and by successful posts, both on
     * the UI thread.
     */
    private List<Evaluate> evaluates;
    /**
     * Input text as it was before the latest edit, so an emoji edit can be undone.
     */
    private String previousText = "";
    /**
     * Set while the watcher itself resets the text, so that reset is neither snapshotted nor
     * checked; the next onTextChanged clears it.
     */
    private boolean ignoreChange = false;
    private int selectionEnd;
    private int foundId;
    private String token;
    private int userId;
    private String userName;
    private String headImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foundevaluate_item);
        SharedPreferences sp = getSharedPreferences("news", Context.MODE_PRIVATE);
        userId = sp.getInt("userId", 0);
        token = sp.getString("token", "");
        headImage = sp.getString("headimage", "");
        userName = sp.getString("userName","");
        foundId = getIntent().getIntExtra("foundid", 0);
        // Started before the views and list exist; this works because onPostExecute runs on the
        // main thread only after onCreate has returned, by which time evaluates and adapter are
        // set.
        LoadCommentsTask loadCommentsTask = new LoadCommentsTask();
        loadCommentsTask.execute(new Integer[0]);

        bindViews();

        evaluates = new ArrayList<Evaluate>();

        adapter = new EvaluateAdapter2(evaluates, this);
        evaluateList.setAdapter(adapter);
    }

    /**
     * Builds a new adapter on evaluates rather than notifying the old one; e.g. with 3 comments
     * the count reads "评论3条".
     */
    private void refreshList() {
        adapter = new EvaluateAdapter2(evaluates, this);
        evaluateList.setAdapter(adapter);

        evaluateCount.setText("评论" + evaluates.size() + "条");
    }

    private void bindViews() {
        evaluateList = (ListView) findViewById(R.id.favourity_list);
        evaluateCount = (TextView) findViewById(R.id.evaluate_num);
        backButton = (TextView) findViewById(R.id.go_back);
        evaluateInput = (EditText) findViewById(R.id.evaluate_et);
        submitButton = (TextView) findViewById(R.id.evaluate);

        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        evaluateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!ignoreChange) {
                    selectionEnd = evaluateInput.getSelectionEnd();
                    previousText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!ignoreChange) {
                    try {
                        // Checks only the inserted text. With the change starting at 3 and two
                        // characters pasted, that is characters 3 to 5.
                        if (EmojiFilter.containsEmoji(s.subSequence(start, start + count).toString())) {
                            // Set before setText because setText fires this watcher again:
                            // beforeTextChanged then skips the snapshot and onTextChanged lands in
                            // the else branch, which clears the flag.
                            ignoreChange = true;
                            Toast.makeText(FoundItemEvaluateActivity.this, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                            evaluateInput.setText(previousText);
                            //restore cursor position
                            evaluateInput.getText().toString();
                            // The cursor goes to the end of the restored text, e.g. after
                            // restoring "abc" it sits at position 3.
                            evaluateInput.setSelection(previousText.length());
                        }
                    } catch (Exception e) {
                    }
                } else {
                    ignoreChange = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.evaluate:
                submitEvaluate();
                break;
        }
    }

    private void submitEvaluate() {
        // Trimmed, so input made only of spaces counts as empty.
        final String content = evaluateInput.getText().toString().trim();

        if (content.equals("")) {
            Toast.makeText(FoundItemEvaluateActivity.this, "评论内容不能为空!", Toast.LENGTH_SHORT).show();
        } else {
            // Gives the input focus, which hideKeyboard later reads through getCurrentFocus to
            // find a window token.
            evaluateInput.requestFocus();
            // Created on the UI thread by the click, so the success branch may update the list and
            // views.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 1) {
                        // Shows the new comment from local data (the typed text, stored name and
                        // avatar, current time and an empty reply list) instead of fetching the
                        // list again.
                        Evaluate evaluate = new Evaluate();
                        evaluate.setEvaluateItems(new ArrayList<>());
                        evaluate.setBody(content);
                        evaluate.setPerson(userName);
                        evaluate.setImage(headImage);
                        // HH is the 24-hour field, so 14:05 is shown as 14:05.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String time = format.format(new Date());
                        evaluate.setTime(time);
                        evaluates.add(evaluate);
                        hideKeyboard();

                        // E.g. after posting to a list of 3 comments the label reads "全部评论(4条)".
                        evaluateCount.setText("全部评论(" + evaluates.size() + "条)");
                        adapter.notifyDataSetChanged();
                        // Clearing the input runs the TextWatcher as well, with nothing inserted.
                        evaluateInput.setText("");
                    } else {
                        Toast.makeText(FoundItemEvaluateActivity.this, "评论失败！", Toast.LENGTH_SHORT).show();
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
                    map.put("dynamicId", foundId + "");
                    map.put("comments", content);
                    map.put("type", "0");
                    String json = HttpUtils.request("/find/findAddComment.html", map);
                    Log.d("json,get system ", json + "--" + content);
                    // Status "200" means success. Status "0", bad JSON or an empty response means
                    // failure. Any other status sends nothing.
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
                            handler.sendEmptyMessage(0);
                        }

                    } else {
                        handler.sendEmptyMessage(0);
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Hides the soft keyboard only when the input service is active and a focused view with a
     * window token exists; otherwise it does nothing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Uses the same detail endpoint as the detail screen, but only the comments are taken from the
     * response.
     */
    private class LoadCommentsTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return requestComments((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            parseComments((String) o);
        }

        protected String requestComments(Integer... params) {
            Map<String, String> map = new HashMap<>();
            map.put("userId", userId + "");
            map.put("token", token);
            map.put("id", foundId + "");
            String json = HttpUtils.request("/find/findDetail.html", map);
            Log.d("json,founditem", json);
            return json;
        }

        /**
         * Status "200" appends each element of info.commentsPojos in order through
         * Evaluate.ToProject. A JSON error partway through keeps the items already added and still
         * sends a message, and since refreshHandler ignores what, those items are shown too.
         * Status "0" toasts the server's info text; other statuses do nothing and errors outside
         * the inner try are only logged.
         */
        protected void parseComments(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String status = jsonObject.getString("status");
                if (status.equals("0")) {   //失败
                    Toast.makeText(FoundItemEvaluateActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    try {
                        JSONObject jsonObject2 = jsonObject.getJSONObject("info");
                        JSONArray comments = jsonObject2.getJSONArray("commentsPojos");
                        for (int i = 0; i < comments.length(); i++) {
                            JSONObject obj2 = comments.getJSONObject(i);
                            Evaluate e = Evaluate.ToProject(obj2);
                            evaluates.add(e);
                        }
                        refreshHandler.sendEmptyMessage(1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshHandler.sendEmptyMessage(0);
                    }
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(json);
        }
    }

    /**
     * Rebuilds the list only when there is at least one comment, so with zero comments the count
     * label is left unchanged.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (evaluates.size() != 0) {
                refreshList();
            }

        }
    };
}
