/*
 * Shows a list of evaluates, each with its author, duty, time, body and avatar, and under them a
 * nested list of replies drawn by ReplyItemAdapter. Tapping a row's evaluate icon opens a reply
 * dialog docked at the bottom of the screen; sending calls sendReply, which posts the reply on a
 * new thread. A Handler then applies the outcome back on the calling thread: on success it appends
 * a local reply item to the matching evaluate and refreshes this adapter, and on failure it shows
 * a toast. The token, user id and display name are read once, in the constructor, from the "news"
 * shared preferences.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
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

/**
 * 负责评价item评论列表的显示
 */
public class EvaluateAdapter4 extends BaseAdapter {

    private Activity activity;
    private List<Evaluate> evaluates;
    /**
     * The token and userId are sent with every reply request; name only labels the local copy of a
     * reply after the server accepts it.
     */
    private String token;
    private int userId;
    private String name;

    public EvaluateAdapter4(Activity activity, List<Evaluate> evaluates) {
        this.evaluates = evaluates;
        this.activity = activity;
        // Missing keys fall back to "" for the token and name and 0 for userId, so an adapter
        // built before login still constructs and sends those defaults.
        SharedPreferences preferences = activity.getSharedPreferences("news", Activity.MODE_PRIVATE);
        token= preferences.getString("token", "");
        userId=preferences.getInt("userId",0);
        name=preferences.getString("name","");
    }

    @Override
    public int getCount() {
        // The list is held by reference, not copied, and sendReply's handler appends to its items
        // in place, so the caller's data and this view stay in step.
        return evaluates.size();
    }

    @Override
    public Object getItem(int position) {
        return evaluates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Evaluate evaluate = evaluates.get(position);
        // Recycled rows are safe to reuse because every view and listener below is reset on each
        // bind, including both branches of the avatar.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.multi_evaluate, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView parentView = (TextView) convertView.findViewById(R.id.parent);
        TextView time = (TextView) convertView.findViewById(R.id.time);
        TextView body = (TextView) convertView.findViewById(R.id.body);
        ImageView evaluateImg=(ImageView)convertView.findViewById(R.id.evaluate);
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        name.setText(evaluate.getPerson());
        // The duty is wrapped in brackets, e.g. a duty of "Teacher" displays as "(Teacher)".
        parentView.setText("(" + evaluate.getDuty() + ")");
        time.setText(evaluate.getTime());
        body.setText(evaluate.getBody());
        // A null image URL gets the placeholder drawable. Setting it explicitly stops a recycled
        // row from keeping the previous avatar.
        if (evaluate.getImage() == null) {
            image.setImageResource(R.drawable.null_header);
        } else {
            ExampleApplication.getImageLoader().display(evaluate.getImage(), image);
        }
        HomeListView homeListView=(HomeListView)convertView.findViewById(R.id.evaluate_lv);
        // A fresh nested adapter is built on each bind over the evaluate's own reply list. That is
        // how a reply appended by sendReply appears after notifyDataSetChanged rebinds the row.
        homeListView.setAdapter(new ReplyItemAdapter(evaluate.getEvaluateItems()));

        evaluateImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The evaluate's id is the comment being replied to, and its author's id and name
                // are the person being answered.
                showReplyDialog(evaluate.getId(),evaluate.getUserId(),evaluate.getPerson());
            }
        });
        return convertView;
    }

    public void showReplyDialog(final int commentId,final int replyerId,final String replyerName) {
        View view = activity.getLayoutInflater().inflate(R.layout.evaluate_input_dialog, null);
        final EditText editText = (EditText) view.findViewById(R.id.input);
        TextView send = (TextView) view.findViewById(R.id.fasong);
        editText.setHint("回复:" + replyerName);

        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        final InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is toggled once now and again after 1000 ms from the Timer's own
        // thread. The task cancels the Timer after that single run, so its thread ends.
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
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        WindowManager.LayoutParams localLayoutParams = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the bottom-gravity dialog spans the full
        // width at its content's height.
        localLayoutParams.width = -1;
        localLayoutParams.height = -2;
        dialog.onWindowAttributesChanged(localLayoutParams);
        dialog.show();
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty; the dialog then stays open
                // with a toast instead of sending.
                String content = editText.getText().toString().trim();
                if (content.equals("")) {
                    Toast.makeText(activity, "回复内容不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                    sendReply(commentId,content,replyerId,replyerName);
                    // The dialog closes as soon as the request starts. The result reaches the user
                    // only later, through the handler's toast or the list update.
                    dialog.dismiss();
                }
            }
        });
    }


    /**
     * 发送回复
     *
     * @param commentId     回复的评价Id
     * @param content     回复的内容
     * @param byReplyerId     被回复的人的id
     * @param byReplyerName   被回复人的名字
     */
    public void sendReply(final int commentId,final String content,final int byReplyerId,final String byReplyerName) {


        // A Handler made with no looper argument binds to the creating thread's looper. sendReply
        // is reached from a click on the UI thread, so handleMessage can touch views while the
        // network call runs elsewhere.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what==AppConstants.inactiveFlag){
                    Toast.makeText(activity,"回复失败！",Toast.LENGTH_SHORT).show();
                }else if (msg.what==AppConstants.activeFlag){
                    // The first evaluate whose id equals commentId gets the new item, labelled
                    // with the stored name, the content and the replied-to name. If none matches,
                    // nothing changes and no refresh happens.
                    for (int i=0;i<evaluates.size();i++){
                        Evaluate evaluate=evaluates.get(i);
                        if (evaluate.getId()==commentId){
                            EvaluateItem replyItem=new EvaluateItem();
                            replyItem.setReplyer(name);
                            replyItem.setBody(content);
                            replyItem.setByReplyer(byReplyerName);
                            evaluate.getEvaluateItems().add(replyItem);
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                // The numeric fields are turned into strings by concatenating them with "", e.g.
                // userId 42 becomes "42".
                Map<String,String> map = new HashMap<String,String>();
                map.put("token", token);
                map.put("userId", userId + "");
                map.put("commentId", commentId + "");
                map.put("replys", content);
                map.put("byReplyerId", byReplyerId + "");
                String result = HttpUtils.request("/addReply.html", map);
                Log.d("jsonreplay",result+"--"+content+"--"+byReplyerId+"--"+byReplyerName+"--"+userId+name);
                // An empty result sends no message, so no toast or update follows. An unparsable
                // one is reported as a failure.
                if (!result.equals("")) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A matching status posts activeFlag. Any other status posts inactiveFlag
                        // with the server's info text, which this handler does not read.
                        if (((String) json.get("status")).equals(AppConstants.successCode)) {
                            Message message = new Message();
                            message.what = AppConstants.activeFlag;
                            handler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = AppConstants.inactiveFlag;
                            message.obj = json.getString("info");
                            handler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(AppConstants.inactiveFlag);
                    }
                }

            }
        }.start();

    }

    /**
     * Rows show replier, replied-to name and body from the list it is given. It is an inner class
     * so it can inflate through the outer activity.
     */
    class ReplyItemAdapter extends BaseAdapter {
        private List<EvaluateItem> items;

        private ReplyItemAdapter(List<EvaluateItem> items) {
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
            final EvaluateItem item = items.get(position);
            // The three text views are set on every bind, so reused rows never keep old text.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.multi_evaluate_item, null);
            }
            TextView come = (TextView) convertView.findViewById(R.id.come);
            TextView to = (TextView) convertView.findViewById(R.id.to);
            TextView body = (TextView) convertView.findViewById(R.id.body);

            come.setText(item.getReplyer());
            to.setText(item.getByReplyer());
            body.setText(item.getBody());
            return convertView;
        }
    }

}
