/*
 * Shows a moment's comments for editing: each row has a name, a body and a nested reply list drawn
 * by ReplyListAdapter. Tapping a row answers its author and tapping a nested reply answers that
 * reply's author, both through showReplyDialog and sendReply. Long-pressing one's own comment or
 * reply opens a confirm dialog that leads to deleteEvaluate or deleteReply. Each network call runs
 * on a new thread, and a Handler on the UI thread then edits the moment's comment list in place,
 * adjusts the moment's comment count and refreshes the outer ClassRoundAdapter. The reply dialog
 * also rejects emoji input through a TextWatcher that keeps its state in the lastText,
 * ignoreTextChange and cursorPosition fields.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Evaluate;
import com.gartebex.parent.jtjy_app_parent.model.EvaluateItem;
import com.gartebex.parent.jtjy_app_parent.model.Moment;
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
public class EvaluateEditAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * This is the moment's own comment list, so every append and removal below changes the Moment
     * object itself.
     */
    private List<Evaluate> evaluates;
    private String token;
    private int userId;
    private int momentId;
    private String relationName;
    private Moment moment;
    /**
     * This is the outer adapter that is refreshed after each change, rather than this one, so the
     * whole moment row, including its comment count, is redrawn.
     */
    private ClassRoundAdapter adapter;
    /**
     * The same field is shared by both delete dialogs, and each show replaces it. The click
     * listeners dismiss whichever dialog was stored last.
     */
    private Dialog deleteDialog;

    public EvaluateEditAdapter(Activity activity, final Moment moment, ClassRoundAdapter adapter) {
        this.evaluates = moment.getComments();
        this.moment=moment;
        this.adapter=adapter;
        this.momentId=moment.getMomentId();
        this.activity = activity;
        SharedPreferences preferences = activity.getSharedPreferences("news", Activity.MODE_PRIVATE);
        token= preferences.getString("token", "");
        userId=preferences.getInt("userId",0);
        // relationName labels replies sent from this device in the local list before any reload
        // from the server.
        relationName=preferences.getString("relationName","");
    }

    @Override
    public int getCount() {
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
        // Recycled rows get their texts, nested adapter and all three listeners reset on every
        // bind, so no listener keeps a stale evaluate.
        final Evaluate evaluate = evaluates.get(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.multi_evaluate_word, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView body = (TextView) convertView.findViewById(R.id.body);
        name.setText(evaluate.getPerson());
        body.setText(evaluate.getBody());
        HomeListView homeListView=(HomeListView)convertView.findViewById(R.id.evaluate_lv);
        // The nested adapter wraps the evaluate's own reply list, so appends and removals made by
        // the handlers show once the outer adapter rebinds.
        homeListView.setAdapter(new ReplyListAdapter(evaluate.getEvaluateItems()));
        //点击评价的人进行回复
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reply to the comment itself targets the comment's author.
                showReplyDialog(evaluate.getId(),evaluate.getUserId(),evaluate.getPerson());
            }
        });
        //点击批复进行回复
        homeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes this evaluate's reply list. The reply goes under the same
                // comment id but is addressed to that reply's author, e.g. tapping the second
                // reply answers items.get(1).getReplyer().
                showReplyDialog(evaluate.getId(),evaluate.getEvaluateItems().get(position).getReplyerId(),evaluate.getEvaluateItems().get(position).getReplyer());
            }
        });
        //若为评价的主人长按删除评价
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the comment's author may delete it. Returning true consumes the long press
                // so no click or reply dialog follows. Returning false for others leaves the event
                // unhandled.
                if (userId == evaluate.getUserId()) {
                    showDeleteEvaluateDialog(evaluate);
                    return true;
                }
                return false;
            }
        });
        return convertView;
    }

    /**
     * 展示回复对话框
     *
     * @param commentId     回复的评价Id
     * @param replyerId     被回复人的id
     * @param replyerName   被回复人的名字
     */
    public void showReplyDialog(final int commentId,final int replyerId,final String replyerName) {
        View view = activity.getLayoutInflater().inflate(R.layout.evaluate_input_dialog, null);
        final EditText editText = (EditText) view.findViewById(R.id.input);
        TextView send = (TextView) view.findViewById(R.id.fasong);
        editText.setHint("回复:" + replyerName);

        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        final InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is toggled now and again 1000 ms later from the Timer's own thread; the
        // task cancels the Timer after its one run.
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
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving a full-width dialog of content
        // height at the bottom.
        localLayoutParams.width = -1;
        localLayoutParams.height = -2;
        dialog.onWindowAttributesChanged(localLayoutParams);
        // Unlike the delete dialogs, this one closes when the user touches outside it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text is rejected with a toast and the dialog stays open.
                // Otherwise the request starts and the dialog closes at once.
                String content = editText.getText().toString().trim();
                if (content.equals("")) {
                    Toast.makeText(activity, "回复内容不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                    sendReply(commentId,content,replyerId,replyerName);
                    dialog.dismiss();
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The text and edit start are recorded before every user edit, so onTextChanged
                // can read the inserted span and restore the prior text.
                if (!ignoreTextChange) {
                    cursorPosition = start;
                    lastText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!ignoreTextChange) {
                        // The inserted characters are read from the recorded start, e.g. pasting
                        // "ab" at index 3 gives count 2 and checks subSequence(3, 5).
                        CharSequence ch = s.subSequence(cursorPosition, cursorPosition + count);
                        if (EmojiFilter.containsEmoji(ch.toString())) {
                            // The flag is raised before setText because setText fires this watcher
                            // again. That nested pass skips recording and checking, and the else
                            // branch clears the flag, so exactly one callback is suppressed.
                            ignoreTextChange = true;
                            Toast.makeText(activity, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                            editText.setText(lastText);
                            Editable editable = editText.getText();
                            // The cursor goes to the end of the restored text, not to where the
                            // edit was made.
                            editText.setSelection(lastText.length());
                            editable.toString();
                        }
                    } else {
                        ignoreTextChange = false;
                    }
                } catch (IndexOutOfBoundsException e) {
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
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


        // This handler is created on the calling UI thread, so it can change views after the
        // background request finishes.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what==AppConstants.inactiveFlag){
                    Toast.makeText(activity,"回复失败！",Toast.LENGTH_SHORT).show();
                }else if (msg.what==AppConstants.activeFlag){
                    for (int i=0;i<evaluates.size();i++){
                        Evaluate evaluate=evaluates.get(i);
                        Log.d("jsonevaluate",evaluate.getEvaluateItems().size()+"---");
                        if (evaluate.getId()==commentId){
                            EvaluateItem replyItem=new EvaluateItem();
                            replyItem.setReplyer(relationName);
                            // The new item takes the server's reply id and the current userId.
                            // That lets the author long-press and delete it right away, since
                            // deleteReply matches by id and the long-press test checks replyerId.
                            replyItem.setId((int) msg.obj);
                            replyItem.setBody(content);
                            replyItem.setReplyerId(userId);
                            replyItem.setByReplyer(byReplyerName);
                            evaluate.getEvaluateItems().add(replyItem);
                            // The moment's count rises by one for each accepted reply, e.g. 4
                            // becomes 5.
                            moment.setCommentNum(moment.getCommentNum()+1);
                            Log.d("jsonevaluate",evaluate.getEvaluateItems().size()+"---");
                            adapter.notifyDataSetChanged();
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
                // The parameters are the token, the user, the target comment, the text and the id
                // of the person answered, with ints turned into strings.
                Map<String,String> map = new HashMap<String,String>();
                map.put("token", token);
                map.put("userId", userId + "");
                map.put("commentId", commentId + "");
                map.put("replys", content);
                map.put("byReplyerId", byReplyerId + "");
                String result = HttpUtils.request("/addNewReply.html", map);
                // An empty result sends no message, so the user gets no feedback at all. JSON that
                // cannot be parsed or lacks status is reported as a failure.
                if (!result.equals("")) {
                    try {
                        JSONObject json = new JSONObject(result);
                        Log.d("jsonreplay",json.toString()+"--"+content+"--"+byReplyerId+"--"+commentId);
                        if (((String) json.get("status")).equals(AppConstants.successCode)) {
                            Message message = new Message();
                            // On success the reply id is read from the "info" object. If "info" is
                            // not an object with an int "replyId", the JSONException branch
                            // reports failure instead.
                            message.obj=json.getJSONObject("info").getInt("replyId");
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
     * 删除回复
     *
     * @param evaluateItem     要删除的评论对象
     */
    public void deleteReply(final EvaluateItem evaluateItem) {

        // deleteReply applies the server's answer on the UI thread. Every reply with a matching id
        // is removed from every comment, and then the count drops and the outer adapter refreshes.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what==AppConstants.inactiveFlag){
                    Toast.makeText(activity,"删除失败！",Toast.LENGTH_SHORT).show();
                }else if (msg.what==AppConstants.activeFlag){
                    try {
                        for (int i=0;i<evaluates.size();i++){
                            Evaluate evaluate=evaluates.get(i);
                            for (int j=0;j<evaluate.getEvaluateItems().size();j++){
                                // Replies are matched by id across all comments, not only the
                                // comment that owns the pressed row.
                                if (evaluate.getEvaluateItems().get(j).getId()==evaluateItem.getId()){
                                    evaluate.getEvaluateItems().remove(evaluate.getEvaluateItems().get(j));
                                }
                            }
                        }
                    }catch (Exception e){
                    }
                        // The count is floored at zero, e.g. 5 becomes 4, 1 becomes 0 and 0 stays
                        // 0.
                        moment.setCommentNum(moment.getCommentNum()>1?moment.getCommentNum()-1:0);
                        adapter.notifyDataSetChanged();
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                Map<String,String> map = new HashMap<String,String>();
                map.put("token", token);
                map.put("userId", userId + "");
                // Deleting a reply sends the moment id and reply id rather than the comment id.
                map.put("momentId", momentId + "");
                map.put("replyId", evaluateItem.getId() + "");
                String result = HttpUtils.request("/delReply.html", map);
                if (!result.equals("")) {
                    try {
                        JSONObject json = new JSONObject(result);
                        Log.d("json",json.toString()+"userid"+userId);
                        // A matching status posts activeFlag. Any other status posts inactiveFlag,
                        // which only shows the failure toast.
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
     * 删除评价
     *
     * @param evaluate     要删除的评论对象
     */
    public void deleteEvaluate(final Evaluate evaluate) {

        // deleteEvaluate applies the server's answer on the UI thread. Comments whose id matches
        // are dropped from the moment's list, and the count is cut by the comment plus its
        // replies.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what==AppConstants.inactiveFlag){
                    Toast.makeText(activity,"删除失败！",Toast.LENGTH_SHORT).show();
                }else if (msg.what==AppConstants.activeFlag){
                    for (int i=0;i<evaluates.size();i++){
                        Evaluate evaluate1=evaluates.get(i);
                        if (evaluate1.getId()==evaluate.getId()){
                            evaluates.remove(evaluate1);
                        }
                    }
                    // One evaluate removal lowers the count by one plus the replies it held,
                    // floored at zero.
                    int removed=1+evaluate.getEvaluateItems().size();
                    // E.g. a count of 7 and a comment with 3 replies removes 4 and leaves 3. A
                    // count of 2 in the same case floors at 0.
                    moment.setCommentNum(Math.max(moment.getCommentNum()-removed,0));
                    adapter.notifyDataSetChanged();
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                Map<String,String> map = new HashMap<String,String>();
                map.put("token", token);
                map.put("userId", userId + "");
                // Deleting a comment sends both its id and the moment id.
                map.put("commentId", evaluate.getId() + "");
                map.put("momentId", momentId + "");


                String result = HttpUtils.request("/delComments.html", map);
                if (!result.equals("")) {
                    try {
                        JSONObject json = new JSONObject(result);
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
     * 展示删除回复dialog
     *
     * @param reply     要删除的reply
     */
    public void showDeleteReplyDialog(final EvaluateItem reply){
        // The confirm dialog is centred and is not closed by an outside touch. Pressing delete
        // starts the request and closes the dialog at once, and the handler shows the outcome
        // later.
        View view = activity.getLayoutInflater().inflate(R.layout.reply_delete, null);
        deleteDialog = new Dialog(activity, R.style.MyDialogStyle);
        deleteDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        deleteDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams attributes = deleteDialog.getWindow().getAttributes();
        deleteDialog.getWindow().setGravity(Gravity.CENTER);
        attributes.width = -1;
        attributes.height = -2;
        deleteDialog.onWindowAttributesChanged(attributes);
        deleteDialog.show();
        TextView delete=(TextView)view.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteReply(reply);
                deleteDialog.dismiss();
            }
        });
    }

    /**
     * 展示删除评价dialog
     *
     * @param evaluate     要删除的评价对象
     */
    public void showDeleteEvaluateDialog(final Evaluate evaluate){
        // This is reached only from a comment's long press, which already checked that the current
        // user wrote the comment.
        View view = activity.getLayoutInflater().inflate(R.layout.reply_delete, null);
        deleteDialog = new Dialog(activity, R.style.MyDialogStyle);
        deleteDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        deleteDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams attributes = deleteDialog.getWindow().getAttributes();
        deleteDialog.getWindow().setGravity(Gravity.CENTER);
        attributes.width = -1;
        attributes.height = -2;
        deleteDialog.onWindowAttributesChanged(attributes);
        deleteDialog.show();
        TextView delete=(TextView)view.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteEvaluate(evaluate);
                deleteDialog.dismiss();
            }
        });
    }

    /**
     * 拦截到用户编辑文本前的文本
     */
    private String lastText = "";
    /**
     * This flag is raised just before the emoji filter restores text with setText, so the watcher
     * callback that setText triggers is skipped and the flag is then cleared. It is shared by
     * every reply dialog this adapter opens.
     */
    private boolean ignoreTextChange = false;
    /**
     * Start of the edited range before the edit; onTextChanged reads the inserted characters from here.
     */
    private int cursorPosition;


    /**
     * Draws one comment's replies, shows a pressed highlight, and offers deletion when the current
     * user wrote the reply.
     */
    class ReplyListAdapter extends BaseAdapter {
        private List<EvaluateItem> items;

        private ReplyListAdapter(List<EvaluateItem> items) {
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
            // Both listeners are reattached on every bind, so a recycled row always acts on its
            // current item.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.multi_evaluate_item_word, null);
            }
            TextView come = (TextView) convertView.findViewById(R.id.come);
            TextView to = (TextView) convertView.findViewById(R.id.to);
            TextView body = (TextView) convertView.findViewById(R.id.body);


            come.setText(item.getReplyer());
            to.setText(item.getByReplyer());
            body.setText(item.getBody());

            //若为回复的主人长按删除回复
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The confirm dialog opens only for the reply's author. The handler still
                    // returns false, so the long press is not marked as consumed.
                    if (userId == item.getReplyerId()) {
                        showDeleteReplyDialog(item);
                    }
                    return false;
                }
            });

            // Pressing down tints the row and lifting or moving the finger restores it. Returning
            // false leaves click, long-click and the parent list's item click to work as usual.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setBackgroundColor(activity.getResources().getColor(R.color.classround_foucs));
                            break;
                        case MotionEvent.ACTION_UP:
                            v.setBackgroundColor(activity.getResources().getColor(R.color.classround_normal));
                            break;
                        case MotionEvent.ACTION_MOVE:
                            v.setBackgroundColor(activity.getResources().getColor(R.color.classround_normal));
                            break;
                    }
                    return false;
                }
            });

            return convertView;
        }
    }

}
