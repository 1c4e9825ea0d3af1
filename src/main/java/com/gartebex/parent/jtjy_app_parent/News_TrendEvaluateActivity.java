/*
 * Shows the comments on one news item and posts new ones. onCreate parses the comment JSON array
 * passed as the "string" extra, builds the adapter and shows the count. A TextWatcher on the input
 * rejects any insertion that contains an emoji by putting back the previous text. Posting runs on
 * a worker thread. On success, a main-thread Handler appends the new comment locally with the
 * current time instead of fetching the list again.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.adapter.EvaluateAdapter2;
import com.gartebex.parent.jtjy_app_parent.model.Evaluate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

public class News_TrendEvaluateActivity extends Activity implements View.OnClickListener{
    private ListView evaluateListView;
    private TextView submitButton,evaluateCount,backButton;
    private EvaluateAdapter2 adapter;
    private List<Evaluate> evaluates=new ArrayList<>();
    private int userId,newsId;
    private  String evaluateJson;
    private String token;
    private EditText evaluateInput;
    private String userName,headImage;
    /**
     * Cursor end recorded together with lastText before each unblocked edit.
     */
    private int selectionEnd;
    /**
     * Snapshot of the input taken before each edit, put back when an emoji is typed.
     */
    private String lastText = "";//记录文字
    /**
     * Set while the watcher restores the pre-emoji text, so the callbacks caused by that restore
     * are skipped once.
     */
    private boolean emojiBlocked = false;//屏蔽的emoji
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foundevaluate_item);
        evaluateJson=getIntent().getStringExtra("string");
        newsId=getIntent().getIntExtra("id",0);
        SharedPreferences sharedPreferences=this.getSharedPreferences("news",Context.MODE_PRIVATE);
        token=sharedPreferences.getString("token","null");
        userId=sharedPreferences.getInt("userId",0);
        userName=sharedPreferences.getString("name","");
        headImage=sharedPreferences.getString("headimage","");
        // Views must exist before parsing, because the adapter is attached to evaluateListView.
        initViews();
        try {
            // A malformed array is caught below and leaves evaluates empty. refreshEvaluates still
            // builds an adapter, so posting remains possible.
            JSONArray jsonArray=new JSONArray(evaluateJson);
            for (int i = 0; i <jsonArray.length(); i++) {
                Evaluate evaluate=Evaluate.ToProject(jsonArray.getJSONObject(i));
                evaluates.add(evaluate);
            }
            adapter=new EvaluateAdapter2(evaluates,this);
            evaluateListView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        refreshEvaluates();
    }


    //刷新视图
    private  void  refreshEvaluates(){
        // Builds a fresh adapter over the same evaluates list, and this is the instance
        // submitEvaluate later passes to postEvaluate. The header reads 评论N条, for example 评论3条 for
        // three comments.
        adapter=new EvaluateAdapter2(evaluates,this);
        evaluateListView.setAdapter(adapter);
        evaluateCount.setText("评论"+evaluates.size()+"条");
    }
    private void initViews() {
        evaluateListView=(ListView)findViewById(R.id.favourity_list);
        evaluateCount=(TextView)findViewById(R.id.evaluate_num);
        backButton=(TextView)findViewById(R.id.go_back);
        evaluateInput= (EditText) findViewById(R.id.evaluate_et);
        submitButton=(TextView)findViewById(R.id.evaluate);
        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        evaluateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The snapshot is skipped while emojiBlocked is set, so the restore's own
                // callbacks cannot overwrite it.
                if (!emojiBlocked) {
                    selectionEnd = evaluateInput.getSelectionEnd();
                    lastText = s.toString();
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!emojiBlocked){
                        // The inserted text starts at the change start. For example, start 5
                        // with count 2 checks characters 5 to 7.
                        // Out-of-range positions fall into the catch below.
                        String sub=s.subSequence(start,start+count).toString();
                        if (EmojiFilter.containsEmoji(sub)){
                            emojiBlocked=true;
                            Toast.makeText(News_TrendEvaluateActivity.this,"暂不支持表情符号输入",Toast.LENGTH_SHORT).show();
                            // setText re-enters this watcher. With emojiBlocked already true, the
                            // nested onTextChanged only clears the flag instead of checking again,
                            // and the cursor is then put at the end of the restored text.
                            evaluateInput.setText(lastText);
                            evaluateInput.getText().toString();
                            evaluateInput.setSelection(lastText.length());
                        }
                    }else {
                        emojiBlocked=false;
                    }
                } catch (IndexOutOfBoundsException e) {}
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.go_back:
                this.finish();
                break;
            case R.id.evaluate:
                submitEvaluate();
                break;
        }
    }

    public  void submitEvaluate(){
        // Trimmed first, so input made only of spaces counts as empty and is not sent.
        String evaluateStr=evaluateInput.getText().toString().trim();
        if (evaluateStr.equals("")) {
            Toast.makeText(this,"评论内容不能为空！",Toast.LENGTH_SHORT).show();
        }else {
            postEvaluate(newsId,evaluateStr,adapter);
        }
    }
    // 提交：调用此方法即刷新评论视图
    public void postEvaluate(final int id, final String conent, final EvaluateAdapter2 adapter){
        // An empty reply sends what 0. That shows the failure toast only if inactiveFlag is 0. A
        // JSON error sends inactiveFlag.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what==AppConstants.inactiveFlag){
                    Toast.makeText(News_TrendEvaluateActivity.this,"评论失败！",Toast.LENGTH_SHORT).show();
                }else if(msg.what==AppConstants.activeFlag){
                    // The count is computed before the new comment is added, hence size()+1: with
                    // 3 comments the header becomes 全部评论：(4条).
                    evaluateCount.setText("全部评论："+"("+(evaluates.size()+1)+"条)");
                    Evaluate evaluate=new Evaluate();
                    evaluate.setUserId(userId);
                    evaluate.setPerson(userName);
                    Date dat=new Date();
                    // HH is the 24-hour clock, so 14:05 is shown as 14:05.
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String str=sdf.format(dat);
                    evaluate.setTime(str);
                    // The local entry starts with no replies and uses the user's name and head
                    // image read from preferences in onCreate.
                    evaluate.setEvaluateItems(new ArrayList<>());
                    evaluate.setBody(conent);
                    evaluate.setImage(headImage);
                    evaluates.add(evaluate);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(News_TrendEvaluateActivity.this,"评论成功！",Toast.LENGTH_SHORT).show();
                    evaluateInput.setText("");
                    // peekDecorView returns null when the window has no decor yet; in that case
                    // the keyboard is left alone.
                    View view = getWindow().peekDecorView();
                    if (view != null) {
                        InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                // The comment is sent against the item id as momentId, with type 4.
                Map<String, String> params = new HashMap<String, String>();
                params.put("token",token);
                params.put("userId",userId+"");
                params.put("momentId",id+"");
                params.put("type","4");
                params.put("comments",conent);
                String ret= HttpUtils.request("/addSchoolComments.html", params);
                Log.d("json",ret+"--"+conent+"id:"+newsId);
                if (!ret.equals("")){
                    try {
                        JSONObject object=new JSONObject(ret);
                        // Status is compared with AppConstants.successCode. Any other status sends
                        // inactiveFlag with the server's info in obj, which handleMessage does not
                        // read.
                        if (((String)object.get("status")).equals(AppConstants.successCode)){
                            Message msg=new Message();
                            msg.what=AppConstants.activeFlag;
                            handler.sendMessage(msg);
                        }else {
                            Message msg=new Message();
                            msg.what=AppConstants.inactiveFlag;
                            msg.obj=object.getString("info");
                            handler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(AppConstants.inactiveFlag);
                    }
                }else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();

    }

}
