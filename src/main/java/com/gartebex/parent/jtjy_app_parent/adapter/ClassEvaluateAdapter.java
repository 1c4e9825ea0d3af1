/*
 * Shows a list of evaluation entries, each with its own nested list of replies, and lets the user
 * post a reply to one entry. getView binds each Evaluate to a row and puts a ReplyAdapter over
 * that entry's reply list into a HomeListView. The reply icon opens showReplyDialog, a bottom
 * dialog with an EditText that rejects emoji; its send button calls sendReply. sendReply posts to
 * "/addReply.html" on a background thread and reports back through a Handler created on the thread
 * that called it. On success it appends an EvaluateItem to the matching entry's list and refreshes
 * the rows. userId, relationName and token are read once from the "news" preferences and used for
 * every request.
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

public class ClassEvaluateAdapter extends BaseAdapter {
    private List<Evaluate> evaluates;
    private Activity activity;
    private int userId;
    private String relationName;
    private String token;
    private int cursorPosition;
    /**
     * Text of the input as it stood before the latest user edit; restored when that edit inserts
     * an emoji.
     */
    private String lastText = "";
    /**
     * Set true just before the restoring setText so the watcher skips the change that setText
     * itself fires. While it is true, beforeTextChanged keeps the saved text and onTextChanged
     * only clears the flag.
     */
    private boolean ignoreChange = false;

    /**
     * Missing preference keys fall back to 0 for userId and "" for relationName and token, and
     * those values are then sent with each reply.
     */
    public ClassEvaluateAdapter(List<Evaluate> items, Activity activity) {
        SharedPreferences p = activity.getSharedPreferences("news",
                Context.MODE_PRIVATE);
        userId = p.getInt("userId", 0);
        relationName = p.getString("relationName", "");
        token = p.getString("token", "");
        this.activity = activity;
        this.evaluates = items;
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
        // Final so the reply click listener sends the id, user id and name of the entry bound at
        // this position.
        final Evaluate dItem = evaluates.get(position);
        View view = convertView;
        if (null == view) {
            // A layout is inflated only when no recycled row is passed in; every field is set
            // again below, so a reused row carries nothing over.
            view = activity.getLayoutInflater().inflate(R.layout.smailclass_evaluate_item, null);
        }
        TextView personText = (TextView) view.findViewById(R.id.favourity_person);
        TextView timeText = (TextView) view.findViewById(R.id.favourity_time);
        TextView bodyText = (TextView) view.findViewById(R.id.favourity_body);

        ImageView image = (ImageView) view.findViewById(R.id.favourity_iamge);
        ImageView reply = (ImageView) view.findViewById(R.id.favourity_evaluate);
        reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReplyDialog(dItem.getId(), dItem.getUserId(), dItem.getPerson());
            }
        });

        HomeListView listView = (HomeListView) view.findViewById(R.id.evaluate_lv);
        // A new ReplyAdapter is built on each bind over the entry's own list object. Replies that
        // sendReply appends to that list therefore appear once notifyDataSetChanged rebinds the
        // row.
        ReplyAdapter replyAdapter = new ReplyAdapter(dItem.getEvaluateItems());
        listView.setAdapter(replyAdapter);

        bodyText.setText(dItem.getBody());
        timeText.setText(dItem.getTime());
        personText.setText(dItem.getPerson());
        ExampleApplication.getImageLoader().display(dItem.getImage(), image);
        return view;
    }

    /**
     * byReplyerId and person identify the author being answered: the name goes into the hint, and
     * the id is sent with the reply.
     */
    public void showReplyDialog(final int evaluateId, final int byReplyerId, final String person) {
        View view = activity.getLayoutInflater().inflate(R.layout.evaluate_input_dialog, null);
        final EditText inputText = (EditText) view.findViewById(R.id.input);
        TextView btn = (TextView) view.findViewById(R.id.fasong);
        inputText.setHint("回复:" + person);
        //弹出输入法
        inputText.setFocusableInTouchMode(true);
        inputText.requestFocus();
        final InputMethodManager inputManager =
                (InputMethodManager) inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state rather than forcing it open. The
        // Timer flips it once more after 1000 ms on its own thread and then cancels itself, so the
        // task runs only once.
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
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Anchors the dialog to the bottom of the screen at full width and content height; the
        // attributes take effect through onWindowAttributesChanged.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reply = inputText.getText().toString().trim();
                // Input that is blank after trimming shows a toast and keeps the dialog open.
                // Otherwise the request starts and the dialog closes at once, without waiting for
                // the server's answer.
                if (reply.equals("")) {
                    Toast.makeText(activity, "回复内容不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                    sendReply(evaluateId, reply, byReplyerId, person, dialog);
                    Log.d("jsonreply", userId + "-" + relationName + "----" + byReplyerId + "-" + person);
                    dialog.dismiss();
                }
            }
        });

        // Emoji blocking. beforeTextChanged saves the text and cursor. onTextChanged checks the
        // inserted span [start, start + count) and, on an emoji, restores the
        // saved text.
        inputText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!ignoreChange) {
                    try {
                        // Checks the span inserted at start. If the indices fall outside s,
                        // subSequence throws and the empty catch lets the input stand.
                        CharSequence input = s.subSequence(start, start + count);
                        if (EmojiFilter.containsEmoji(input.toString())) {
                            // Raised before setText, because setText calls the watcher again; that
                            // nested pass takes the else branch and clears the flag.
                            ignoreChange = true;
                            Toast.makeText(activity, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                            inputText.setText(lastText);
                            inputText.getText().toString();
                            /*
                           将光标定位到EditText内容的最后
                             */
                            inputText.setSelection(lastText.length());
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // Reached only for the change fired by the restoring setText; clearing the
                    // flag here re-enables checking for the next user edit.
                    ignoreChange = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                if (!ignoreChange) {
                    // Snapshot taken only for user edits, so lastText always holds the text from
                    // just before the change being checked.
                    cursorPosition = inputText.getSelectionEnd();
                    lastText = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The Handler is built on the calling thread, here the UI thread of the click, so its toasts
     * and list updates run there while the network call runs on the new Thread.
     */
    public void sendReply(final int evaluateId, final String reply, final int byReplyerId, final String byReplyer, final Dialog dialog) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // inactiveFlag is sent both when the server reports a failure and when the
                // response cannot be parsed as JSON. Both cases show the same toast.
                if (msg.what == AppConstants.inactiveFlag) {
                    Toast.makeText(activity, "回复失败！", Toast.LENGTH_SHORT).show();
                } else if (msg.what == AppConstants.activeFlag) {
                    // Only the first entry whose id equals evaluateId gets the new reply. It is
                    // recorded locally with relationName as the replier, then the rows are
                    // rebound.
                    for (int i = 0; i < evaluates.size(); i++) {
                        Evaluate api = evaluates.get(i);
                        if (api.getId() == evaluateId) {
                            EvaluateItem reply1 = new EvaluateItem();
                            reply1.setReplyer(relationName);
                            reply1.setBody(reply);
                            reply1.setByReplyer(byReplyer);
                            api.getEvaluateItems().add(reply1);
                            notifyDataSetChanged();
                            break;
                        }
                    }
                } else {
                    dialog.dismiss();
                    hideKeyboard();
                }
            }
        };
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                params.put("userId", "" + userId);
                params.put("commentId", "" + evaluateId);
                params.put("replys", reply);
                params.put("byReplyerId", "" + byReplyerId);
                // An empty response skips everything below, so no message is sent and the user
                // sees no toast and no new reply.
                String res = HttpUtils.request("/addReply.html", params);
                Log.d("jsonreplay", res + "--" + reply + "--" + byReplyerId + "--" + evaluateId);
                if (!res.equals("")) {
                    try {
                        JSONObject json = new JSONObject(res);
                        // Success is decided by comparing the "status" string with
                        // AppConstants.successCode; on failure the server's "info" text travels in
                        // msg.obj.
                        String success = (String) json.get("status");
                        if (success.equals(AppConstants.successCode)) {
                            Message msg = new Message();
                            msg.what = AppConstants.activeFlag;
                            handler.sendMessage(msg);
                        } else {
                            String failInfo = json.getString("info");
                            Message msg = new Message();
                            msg.what = AppConstants.inactiveFlag;
                            msg.obj = failInfo;
                            handler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(AppConstants.inactiveFlag);
                    }
                }
            }
        };
        thread.start();
    }

    public void hideKeyboard() {
        // peekDecorView returns null when the window has no decor yet; in that case there is no
        // window token to hide the keyboard from, and nothing is done.
        View view = activity.getWindow().peekDecorView();
        if (view != null) {                                          //强制隐藏当前的软键盘
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Binds one reply per row: who replied, whom it answers, and the text. It holds the entry's
     * list by reference, so additions made by sendReply show up.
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
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EvaluateItem item = items.get(position);
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.found_multi_evaluate_item_word, null);
            }
            TextView comeTV = (TextView) convertView.findViewById(R.id.come);
            TextView toTV = (TextView) convertView.findViewById(R.id.to);
            TextView bodyTV = (TextView) convertView.findViewById(R.id.body);
            comeTV.setText(item.getReplyer());
            toTV.setText(item.getByReplyer());
            bodyTV.setText(item.getBody());
            return convertView;
        }
    }
}
