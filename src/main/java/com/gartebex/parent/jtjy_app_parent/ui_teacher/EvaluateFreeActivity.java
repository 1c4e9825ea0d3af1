/*
 * Lets a teacher write a free-text evaluation with a score for one student and post it to
 * /addEvaForStudent.html, optionally saving the text as a reusable template in the local SQLite
 * history table under id 4. onCreate reads token and userId from the "news" preferences and
 * studentId from the intent, then initViews wires an emoji-rejecting text watcher, the template
 * toggle, the score picker and the submit button, and loads saved templates into ModuleAdapter.
 * Submitting shows a tip dialog and runs SubmitEvaluateTask, whose response handler dismisses it.
 * The single dialog field is shared by the picker, delete and tip dialogs, so each new dialog
 * replaces the reference to the previous one.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.DatabaseHelper;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.WheelView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 评价模板缓存到数据库中
 */

public class EvaluateFreeActivity extends Activity{

    //评语
    private EditText evaluateEditText;
    //提交评价按钮
    private TextView submitButton;
    //评分显示
    private TextView scoreText;
    //评分
    private int selectedScore = 1;
    //评语信息
    private String evaluateContent;
    //弹窗
    private Dialog dialog;

    //评分选择
    private LinearLayout scoreChooserLayout;

    /**
     * Picker wheel items in top-to-bottom order; zero is not offered, and on submit positive
     * scores map to status 1 and negative ones to 0.
     */
    private int[] scoreOptions = {5,4,3,2,1,-1,-2,-3,-4,-5};
    //token
    private String token;
    //userID
    private int userId;
    //学生id
    private String studentId;

    //保存模板相关控件
    private LinearLayout saveModuleLayout;
    private ImageView moduleImage;
    private TextView moduleTitle;
    private ListView moduleListView;
    private List<String> moduleList;
    private ModuleAdapter moduleAdapter;
    private DatabaseHelper dbHelper;

    /**
     * Text as it was before the latest edit, restored when that edit inserted an emoji.
     */
    private String previousText="";
    private int count=0;
    /**
     * Set just before the watcher's own setText so the nested callbacks skip checking; the nested
     * onTextChanged resets it to false.
     */
    private boolean suppressTextChange=false;
    //编辑框光标位置
    private int selectionEnd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_free);

        // A missing token becomes the text "null" and a missing userId 0; both are sent to the
        // server unchanged.
        SharedPreferences sp = getSharedPreferences("news", Context.MODE_PRIVATE);
        token = sp.getString("token","null");
        userId = sp.getInt("userId",0);

        // If the extra is absent this is null, and requestEvaluate then sends the text "null".
        studentId = getIntent().getStringExtra("studentId");

        initViews();
    }

    private void initViews() {
        evaluateEditText = (EditText) findViewById(R.id.evaluate_et);
        submitButton = (TextView) findViewById(R.id.to_evalaute);
        scoreText = (TextView) findViewById(R.id.evalute_score);
        scoreChooserLayout = (LinearLayout) findViewById(R.id.evaluate_chose_score);
        scoreText = (TextView) findViewById(R.id.evaluate_score);

        saveModuleLayout = (LinearLayout) findViewById(R.id.tosave_modul);
        moduleImage = (ImageView) findViewById(R.id.modul_image);
        moduleListView = (ListView) findViewById(R.id.listview);
        moduleTitle = (TextView) findViewById(R.id.mymodule);

        evaluateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The text before the edit is kept so an emoji edit can be undone.
                if(!suppressTextChange) {
                    selectionEnd = evaluateEditText.getSelectionEnd();
                    previousText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try{
                    if(!suppressTextChange) {
                        // Only the newly inserted range start..start+count is checked, so a pasted
                        // string with one emoji is rejected as a whole while earlier text is kept.
                        boolean containsEmoji = EmojiFilter.containsEmoji(s.subSequence(start, start+count).toString());
                        if(containsEmoji) {
                            // setText below fires the watcher again; with the flag set,
                            // beforeTextChanged keeps the saved text and onTextChanged just clears
                            // the flag instead of rechecking.
                            suppressTextChange = true;
                            Toast.makeText(EvaluateFreeActivity.this, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                            evaluateEditText.setText(previousText);
                            Editable edit = evaluateEditText.getText();
                            String s1 = edit.toString();
                            // The cursor goes to the end of the restored text, not to the saved
                            // selectionEnd.
                            evaluateEditText.setSelection(previousText.length());

                        }
                    }else{
                        suppressTextChange=false;
                    }
                }catch(IndexOutOfBoundsException e){

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The save-as-template toggle starts on; its state is read only after a successful submit.
        moduleImage.setSelected(true);
        saveModuleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存成评价模板
                if(moduleImage.isSelected()){
                    moduleImage.setSelected(false);
                }else{
                    // The submit click reads and trims the box again, so this copy is replaced
                    // before any request is sent.
                    evaluateContent = evaluateEditText.getText().toString().trim();
                    moduleImage.setSelected(true);
                }


            }
        });

        scoreChooserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping while any dialog is showing closes it instead of opening a second
                // picker.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                } else {
                    showScorePicker();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evaluateContent = evaluateEditText.getText().toString().trim();
                // Whitespace-only text trims to empty and is rejected before any request.
                if (evaluateContent.equals("")) {
                    Toast.makeText(EvaluateFreeActivity.this, "评论内容不完整", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The tip dialog takes over the dialog field, so the dismiss in handleResponse
                // closes this one.
                showTipDialog();

                //提交评价的接口
                new SubmitEvaluateTask().execute();

            }
        });

        //从数据库取评价模板
        dbHelper =new DatabaseHelper(EvaluateFreeActivity.this);
        // Templates are read on the main thread before the list is first shown.
        moduleList = loadHistory(dbHelper);
        refreshModuleList();

    }


    /**
     * A fresh adapter is created each time, which also empties its set of selected template texts;
     * with no templates both the title and the list are hidden.
     */
    public void refreshModuleList(){
        //加载
        if(moduleList.size()>0){
            moduleTitle.setVisibility(View.VISIBLE);
            moduleListView.setVisibility(View.VISIBLE);
            moduleAdapter = new ModuleAdapter();
            moduleListView.setAdapter(moduleAdapter);
        }else{
            moduleTitle.setVisibility(View.GONE);
            moduleListView.setVisibility(View.GONE);
        }
    }

    public void showDeleteDialog(final String content){
        View view=getLayoutInflater().inflate(R.layout.person_collect_delect,null);
        dialog = new Dialog(EvaluateFreeActivity.this,R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();

        TextView delete = (TextView) view.findViewById(R.id.delete);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        delete.setOnClickListener(new View.OnClickListener() {
            //删除该模板并重新读取
            @Override
            public void onClick(View v) {
                // Removes every row with this text, then reloads moduleList from the table.
                deleteHistory(dbHelper,content);
                moduleList = loadHistory(dbHelper);
                Log.d("jsonsize",""+moduleList.size());
                if(moduleList.size()>0){
                    refreshModuleList();
                }
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    //评价模板的记录id固定为4
    public static void addHistory(DatabaseHelper dbHelper,String content){
        // The insert is skipped when the exact text is already stored under id 4, so saving the
        // same template twice keeps one row; the match is case- and whitespace-sensitive.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<String> list = loadHistory(dbHelper);
        if(!list.contains(content)){
            db.execSQL("insert into history (id,content)values(?,?)",new Object[]{4,content});
        }
        db.close();
    }

    /**
     * Matches on content alone, so every history row with this text is removed whatever its id.
     */
    public static void deleteHistory(DatabaseHelper dbHelper,String content){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        db.delete("history","content=?",new String[]{content});
    }


    /**
     * Returns the content of each id-4 row in cursor order; an empty table gives an empty list
     * rather than null.
     */
    public static List<String> loadHistory(DatabaseHelper dbHelper){
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from history where id=4", null);
        while(cursor.moveToNext()){
            Integer id = cursor.getInt(cursor.getColumnIndex("id"));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            list.add(content);
        }
        cursor.close();
        return list;
    }

    /**
     * selectedScore changes only on confirm, to the value onSelected last parsed from the item text.
     * If the wheel never reports a selection, the earlier value stays, starting at 1.
     */
    private void showScorePicker() {
        List<String> scores = new ArrayList<String>();
        for(int i=0;i<scoreOptions.length;i++){
            scores.add(scoreOptions[i]+"");
        }
        View view = getLayoutInflater().inflate(R.layout.chose_score_dialog, null);

        WheelView wheelView = (WheelView) view.findViewById(R.id.score_view);
        // The wheel receives the scores as text, so the listener later parses them back to int.
        wheelView.setOffset(1);
        wheelView.setItems(scores);
        // Preselects the current score; selectedScore -2 is "-2" at index 6 of 5,4,3,2,1,-1,-2,...
        wheelView.setSeletion(scores.indexOf(selectedScore + ""));
        dialog = new Dialog(EvaluateFreeActivity.this, R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();

        // A one-element array lets the wheel listener store a value that the confirm listener
        // reads, since captured locals must be final.
        final int[] pendingScore = {selectedScore};
        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener(){
            @Override
            public void onSelected(int selectedIndex, String item) {
                // Items come from scoreOptions, so parseInt only ever sees integer text.
                pendingScore[0] = Integer.parseInt(item);
            }
        });

        TextView cancelSelect = (TextView) view.findViewById(R.id.cancel);
        cancelSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView trueSelect = (TextView) view.findViewById(R.id.trues);
        trueSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both the label and selectedScore wait for confirmation; cancel keeps the
                // earlier score.
                selectedScore = pendingScore[0];
                scoreText.setText(selectedScore+"分");
                dialog.dismiss();
            }
        });


    }

    /**
     * This dialog is closed by handleResponse once the request finishes, on success or failure.
     */
    public void showTipDialog(){
        View view=getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        dialog = new Dialog(EvaluateFreeActivity.this,R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
        TextView tost =  (TextView) view.findViewById(R.id.dialog_body);



    }

    //提交评价的网络请求
    private class SubmitEvaluateTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPostExecute(String s) {
            handleResponse(s);
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Runs off the main thread and reads userId, token, studentId, evaluateContent and
            // selectedScore as they are at that moment.
            return requestEvaluate(params);
        }

        protected String requestEvaluate(Integer... params) {

            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("userId", "" + userId);
            paramsMap.put("token", token);
            // status is derived from the sign of the score, so score -3 sends status "0" with
            // score "-3" and score 4 sends status "1".
            paramsMap.put("status", ""+(selectedScore>0?1:0));
            paramsMap.put("studentId", ""+studentId );
            paramsMap.put("content", evaluateContent);
            paramsMap.put("score",""+selectedScore);

            // The raw reply goes to onPostExecute; a null or non-JSON reply makes handleResponse
            // fail into its catch branch.
            String result = HttpUtils.request("/addEvaForStudent.html", paramsMap);
            return result;
        }

        protected void handleResponse(String responseString) {
            try {
                JSONObject json = new JSONObject(responseString);
                Log.d("jsoneval", json.toString()+"--"+evaluateContent+"---"+selectedScore+"--"+studentId+"userid"+userId);
                String indicate = json.getString("status");
                // Status "0" shows the server's info and keeps the screen open; "200" shows info
                // and closes it; any other status only dismisses the dialog.
                if (indicate.equals("0")) {
                    Toast.makeText(EvaluateFreeActivity.this, (String)json.get("info"), Toast.LENGTH_SHORT).show();
                } else if (indicate.equals("200")) {
                    Toast.makeText(EvaluateFreeActivity.this, (String)json.get("info"), Toast.LENGTH_SHORT).show();
                    finish();
                    //保存为评价模板
                    if(moduleImage.isSelected()){
                        addHistory(dbHelper,evaluateContent);
                    }
                }
                dialog.dismiss();

            } catch (Exception e) {
                // Reached on JSON parse errors, missing status or info keys, or an info value that
                // is not a String.
                Toast.makeText(EvaluateFreeActivity.this, "评价失败", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        }
    }


    /**
     * First tap appends the template text with no separator; second tap removes every occurrence
     * of it from the box. Selection is kept on the row view itself, which ListView may reuse for
     * another position.
     */
    public class ContentTagAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return moduleList.size();
        }

        @Override
        public Object getItem(int position) {
            return moduleList.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView= getLayoutInflater().inflate(R.layout.evaluate_free_modlue_item,null);
            }

            final TextView textView= (TextView) convertView.findViewById(R.id.tv);
            textView.setGravity(Gravity.CENTER);
            textView.setText(moduleList.get(position));

            final View itemView = convertView;


            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!itemView.isSelected()){
                        evaluateEditText.setText(evaluateEditText.getText()+moduleList.get(position));
                        textView.setTextColor(getResources().getColor(R.color.writer));
                        itemView.setSelected(true);
                    }else{
                        evaluateEditText.setText(evaluateEditText.getText().toString().replace(moduleList.get(position),""));
                        textView.setTextColor(getResources().getColor(R.color.bluck));
                        itemView.setSelected(false);
                    }
                }
            });



            return convertView;
        }
    }


    //自定义个性化模板 点击的适配 ModuleAdapter
    class ModuleAdapter extends BaseAdapter {
        /**
         * Template texts currently inserted, kept so getView can restore the highlight on reused
         * rows; it is keyed by text, so equal templates share one state.
         */
        private Set<String> selectedModules = new HashSet<>();

        @Override
        public int getCount() {
            return moduleList.size();
        }

        @Override
        public Object getItem(int position) {
            return moduleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = getLayoutInflater().inflate(R.layout.teacher_module_item, null);
            }
            final TextView textView = (TextView) convertView.findViewById(R.id.modul_name);

            ImageView deleteImg = (ImageView) convertView.findViewById(R.id.modul_delete);
             textView.setText(moduleList.get(position));
            // Highlight follows selectedModules, not the reused view's old state, so scrolling
            // does not move the selection to another row.
            boolean selected = selectedModules.contains(moduleList.get(position));
            textView.setSelected(selected);
            textView.setTextColor(getResources().getColor(selected ? R.color.yellow : R.color.bluck_bg));


            deleteImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //删除该模板并刷新列表
                    deleteHistory(dbHelper,moduleList.get(position));
                    // Reloading and refreshing replaces this adapter, which clears all highlights
                    // even though inserted text stays in the box.
                    moduleList = loadHistory(dbHelper);
                    refreshModuleList();

                }
            });

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击插入评论框
                    if (!v.isSelected()) {
                        // Appends the template, joined with a comma unless the box is empty:
                        // "Neat" then "Good" gives "Neat,Good".
                        evaluateEditText.setText((evaluateEditText.getText().toString()).equals("")?(evaluateEditText.getText() + (moduleList.get(position))):(evaluateEditText.getText() + "," + (moduleList.get(position))));
                        textView.setTextColor(getResources().getColor(R.color.yellow));
                        v.setSelected(true);
                        selectedModules.add(moduleList.get(position));
                    } else {
                        if (evaluateEditText.getText().toString().contains(moduleList.get(position))) {
                            // Removes one occurrence with one of its commas, the comma-separated one
                            // if any; for example "Good" leaves "Neat" of "Good,Neat".
                            String text = "," + evaluateEditText.getText() + ",";
                            // Wrapping in commas lets the first and last entries match too:
                            // "Good,Neat" becomes ",Good,Neat,", at is 0, and cutting 0..5 leaves
                            // ",Neat,".
                            int at = text.indexOf("," + moduleList.get(position) + ",");
                            // With no comma-bounded match, say the template sits inside other
                            // typed words, the first raw occurrence is cut and no comma is
                            // removed.
                            int from = at >= 0 ? at : text.indexOf(moduleList.get(position));
                            text = text.substring(0, from) + text.substring(from + moduleList.get(position).length() + (at >= 0 ? 1 : 0));
                            // Drops the wrapping commas; Math.max keeps the end index at least 1
                            // so removing the only entry leaves "," and shows "" instead of
                            // throwing.
                            evaluateEditText.setText(text.substring(1, Math.max(1, text.length() - 1)));
                        }
                        textView.setTextColor(getResources().getColor(R.color.bluck_bg));
                        v.setSelected(false);
                        // Clearing the set keeps later redraws of this row unhighlighted.
                        selectedModules.remove(moduleList.get(position));
                    }
                }});


            return convertView;
        }
    }







}
