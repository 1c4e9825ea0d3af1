/*
 * Drives a one-row homework form that holds a class picker, a type picker, a body field and a
 * nested list of homeworks already added. Construction starts a background load of the user's
 * classes into a shared list, and ClassSelectAdapter stores selection on those same ClassInfo
 * objects, which getSelectedClasses reads. getView must run before validateInput, submit or
 * collectHomeworks, because those methods read the views it stores in fields. submit turns a valid
 * form into a RankedItem, appends it to the shared homework list and clears the form.
 * collectHomeworks returns those items plus the current form without storing it, and a text
 * watcher reverts any edit that inserts emoji.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.MyView.SelectClassDialog;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Category;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo;
import com.gartebex.parent.jtjy_app_parent.model.RankedItem;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeworkAddAdapter extends BaseAdapter {


    private Activity activity;
    /**
     * Shared by reference with HomeworkItemAdapter in getView, so items appended here show in the
     * nested list once it is notified.
     */
    private List<RankedItem> homeworks=new ArrayList<>();
    private List<Category> types;
    /**
     * Filled by LoadClassesTask when the request returns and empty until then; the selection flags
     * live on these objects.
     */
    private List<ClassInfo> classes;
    private ClassSelectAdapter classAdapter;
    private SelectClassDialog classDialog;
    private TextView classView;
    private EditText bodyEdit;
    private TextView typeEdit;
    /**
     * Comma-joined ids of the selected classes, rebuilt by buildClassIds and reset to empty only
     * by submit.
     */
    private String classIds;
    private TextView typeView;
    private String remark;
    /**
     * Emoji-revert state: lastText is the text before the latest edit, and ignoreChange marks the
     * watcher call caused by restoring it so that call is skipped.
     */
    private String lastText = "";
    private boolean ignoreChange = false;
    private int selectionEnd;
    private HomeworkItemAdapter homeAdapter;


    public HomeworkAddAdapter(Activity activity, List<Category> types) {

        this.activity=activity;
        classes = new ArrayList<>();
        // Runs the class request off the UI thread; the parsing happens back on the UI thread in
        // onPostExecute.
        new LoadClassesTask().execute();
        this.types=types;
    }
    @Override
    public int getCount() {
        // The adapter holds a single form row, whatever the number of categories.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // With getCount at 1 only position 0 is asked for, so this yields the first category.
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row and overwrites the view fields and homeAdapter, so the
        // other methods act on whichever row was built last.
        View inflate = activity.getLayoutInflater().inflate(
                R.layout.add_home_item, null);

        HomeListView listView=(HomeListView) inflate.findViewById(R.id.mylistview);
        typeView=(TextView)inflate.findViewById(R.id.home_type);
        // The header names the first category, so types must not be empty.
        typeView.setText(types.get(0).getName());
        LinearLayout linearLayout=(LinearLayout) inflate.findViewById(R.id.chose_class);
        classView=(TextView)inflate.findViewById(R.id.chose_class_lv);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClassDialog(classView);
            }
        });
        bodyEdit=(EditText)inflate.findViewById(R.id.home_body_et);
        typeEdit=(TextView)inflate.findViewById(R.id.home_type_et);
        typeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypeDialog(typeEdit);

            }
        });
        bodyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // Snapshot taken before each user edit so it can be restored. It is skipped during
                // the restore so that the text holding the emoji does not overwrite it.
                if (!ignoreChange) {
                    selectionEnd = bodyEdit.getSelectionEnd();
                    lastText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if (!ignoreChange) {
                        // Inserted text is read from the start of the changed range.
                        // E.g. 2 chars pasted at 5 checks s[5,7). An index outside the
                        // text throws, and the catch below leaves the edit as it is.
                        final CharSequence cs = s.subSequence(start, start + count);
                        boolean emojiChar = EmojiFilter.containsEmoji(cs.toString());
                        if (emojiChar) {
                            // Set before setText because setText fires this watcher again; that
                            // nested call takes the else branch and clears the flag.
                            ignoreChange = true;
                            Toast.makeText(activity, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                            bodyEdit.setText(lastText);
                            bodyEdit.getText().toString();
                            // The caret goes to the end of the restored text, e.g. restoring "abc"
                            // puts it at 3.
                            bodyEdit.setSelection(lastText.length());
                        }
                    } else {
                        ignoreChange = false;
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Wraps the same homeworks list rather than a copy, so submit only needs to notify it.
        homeAdapter=new HomeworkItemAdapter(homeworks);
        listView.setAdapter(homeAdapter);
        return inflate;
    }

    //拼接所选班级名称


    public String joinSelectedClasses(){
        // Each name is followed by ';', e.g. classes A and B give "A;B;". No selection gives an
        // empty string, which leaves an empty label that validateInput rejects.
        String names="";
        List<ClassInfo> list = getSelectedClasses();
        for (ClassInfo info : list) {
            names+=info.getDisplayName()+";";

        }

        return  names;

    }
    public void showClassDialog(final TextView classView){
        // Each open starts with nothing selected, so the label set on dismiss reflects only the
        // picks from this session.
        for (int i = 0; i < classes.size(); i++) {
            classes.get(i).setSelected(false);
        }
        classDialog=new SelectClassDialog(activity,classes);
        classDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {//关闭时透明度变回去
                // Undoes the 0.6 dimming applied when the dialog was shown.
                setWindowAlpha(1.0f);
                // The label is updated when something is selected. Closing with nothing
                // picked clears it, matching the cleared selections.
                if (getSelectedClasses().size()>0){//证明用户确实选择了
                    classView.setVisibility(View.VISIBLE);
                    classView.setText(joinSelectedClasses());
                } else {
                    classView.setText("");
                }

            }
        });
        // The dialog built just above has not been shown yet, so the else branch normally runs: it
        // shows the dialog and dims the activity window.
        if(classDialog.isShowing())
        {
            classView.setVisibility(View.VISIBLE);
            classView.setText(joinSelectedClasses());
            classDialog.dismiss();
        }else{

            classDialog.show();
            setWindowAlpha(0.6F);


        }
    }
    public void setWindowAlpha(float alpha) {
        // Alpha applies to the whole activity window: 1.0 is opaque, while 0.6 lets what is behind
        // it show through.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }
    public boolean validateInput() {
        // Checks run in the order class, type, body, and only the first empty one is reported.
        // Type and body are trimmed so whitespace-only input fails, while the class label is
        // compared as it is.
        boolean flag =false;
        Log.d("jsonhome",classView.getText().toString()+"--"+typeEdit.getText().toString()+"--"+ bodyEdit.getText().toString());

        if (classView.getText().toString().equals(""))
        {

            Toast.makeText(activity, "请选择发送班级", Toast.LENGTH_SHORT).show();

        } else if (typeEdit.getText().toString().trim().equals("")) {

            Toast.makeText(activity, "请选择作业类型", Toast.LENGTH_SHORT).show();

        } else if (bodyEdit.getText().toString().trim().equals("")) {

            Toast.makeText(activity, "请输入作业内容", Toast.LENGTH_SHORT).show();

        } else {

            flag=true;

        }


        return flag;
    }



    public void buildClassIds(){
        // Each entry from getSelectedClasses is selected, so the first starts the string and each
        // later one appends with a comma, e.g. ids 3 and 7 give "3,7". With no selection, classIds
        // keeps its previous value.
        for (int i = 0; i < getSelectedClasses().size(); i++) {
            if (getSelectedClasses().get(i).isSelected())
            {
                if (i!=0)
                {
                    classIds=classIds+","+getSelectedClasses().get(i).getClassId();
                }else
                {
                    classIds=""+getSelectedClasses().get(i).getClassId();
                }
            }

        }
    }
    public void submit(){
        // Only a valid form becomes an item; otherwise validateInput has already shown a toast and
        // nothing changes.
        if (validateInput()){
            buildClassIds();
            // Field mapping: label holds the body text, rank the type code, caption the class ids,
            // id the first category's id, and link the class label shown in the nested list.
            RankedItem homework=new RankedItem();

            homework.setLabel(bodyEdit.getText().toString());
            homework.setRank(typeCode(typeEdit.getText().toString().trim()));
            homework.setCaption(classIds);
            homework.setId(types.get(0).getId());
            homework.setLink(classView.getText().toString());
            homeworks.add(homework);

            homeAdapter.notifyDataSetChanged();

            // Clearing the form leaves the selection flags on the ClassInfo objects; they are
            // reset the next time the class dialog opens.
            bodyEdit.setText("");
            typeEdit.setText("");
            classIds="";
            classView.setText("");

        }
    }
    public int typeCode(String type){
        // Inverse of the lookup in HomeworkItemAdapter: name 0 gives 0 and name 1 gives 1.
        // Anything else, including an empty string, gives 2, an index that showTypeDialog also
        // uses, so reading it back stays inside homeworkTypeNames.
        int code=0;
        if (type.equals(AppConstants.homeworkTypeNames[0])){
            code=0;
        }else if (type.equals(AppConstants.homeworkTypeNames[1])){
            code=1;
        }else
        {
            code=2;
        }
        return  code;
    }
    public void showTypeDialog(final TextView typeView) {
        View v =  activity.getLayoutInflater().inflate(R.layout.dialog_chose_hometype, null);
        // A bottom-anchored, full-width sheet; touches outside it do not close it.
        final Dialog dialog = new Dialog(activity,R.style.MyDialogStyle);
        dialog.setContentView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.show();

        // Each choice writes a type name into the given view and closes the dialog: the father
        // view gives name 2, mother gives name 1 and another gives name 0.
        TextView tv1 = (TextView) v.findViewById(R.id.father);
        tv1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                typeView.setText(AppConstants.homeworkTypeNames[2]);
                dialog.dismiss();
            }
        });

        TextView tv2 = (TextView) v.findViewById(R.id.mother);
        tv2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                typeView.setText(AppConstants.homeworkTypeNames[1]);
                dialog.dismiss();

            }
        });

        TextView tv3 = (TextView) v.findViewById(R.id.another);
        tv3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                typeView.setText(AppConstants.homeworkTypeNames[0]);
                dialog.dismiss();

            }
        });

        // Cancel closes the dialog and leaves the current type as it was.
        TextView tv4 = (TextView)v.findViewById(R.id.cancel);
        tv4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


    }
    /**
     * The added homeworks and, when valid, the current form, which is not stored, so a retry does not
     * add it twice. On invalid input it toasts and returns the added ones.
     */
    public List<RankedItem> collectHomeworks(){
        // Copied so that adding the current form leaves homeworks unchanged, though buildClassIds
        // below still updates the classIds field.
        List<RankedItem> all = new ArrayList<>(homeworks);
        if (validateInput()){
            buildClassIds();
            RankedItem homework=new RankedItem();
            homework.setLabel(bodyEdit.getText().toString());
            homework.setRank(typeCode(typeEdit.getText().toString().trim()));
            homework.setCaption(classIds);
            homework.setId(types.get(0).getId());
            homework.setLink(classView.getText().toString());
            all.add(homework);


        }
        return  all;

    }

    /**
     * Row adapter over the shared classes list. Selection is kept on each ClassInfo rather than in
     * the adapter, which is how getSelectedClasses sees it.
     */
    public  class ClassSelectAdapter extends BaseAdapter{
        private boolean selected=false;
        @Override
        public int getCount() {
            return classes.size();
        }

        @Override
        public Object getItem(int position) {
            return classes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View inflate = activity.getLayoutInflater().inflate(
                    R.layout.select_class_item, null);
            final ClassInfo info = classes.get(position);
            final TextView tv = (TextView) inflate.findViewById(R.id.text);
            tv.setText(info.getDisplayName());
            final RelativeLayout rl = (RelativeLayout)inflate.findViewById(R.id.rl);
            // Rows are inflated fresh on each bind, so the style must be set from the stored flag
            // every time.
            if (info.isSelected()){//如果是选择状态，那么背景色就是另一个颜色
                tv.setTextColor(activity.getResources().getColor(R.color.chose_class));
                rl.setBackgroundResource(R.drawable.add_home_class_foucs);

            }else{
                tv.setTextColor(activity.getResources().getColor(R.color.chose_class_normal));
                rl.setBackgroundResource(R.drawable.add_home_class_normal);
            }

            inflate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click flips the stored flag and restyles this row directly, so no data-set
                    // notification is needed.
                    if (!info.isSelected())//false未选择--》true选择
                    {
                        info.setSelected(true);
                        tv.setTextColor(activity.getResources().getColor(R.color.chose_class));
                        rl.setBackgroundResource(R.drawable.add_home_class_foucs);
                    }else{
                        info.setSelected(false);
                        tv.setTextColor(activity.getResources().getColor(R.color.chose_class_normal));
                        rl.setBackgroundResource(R.drawable.add_home_class_normal);
                    }
                }
            });
            return inflate;
        }
    }

    public List<ClassInfo> getSelectedClasses() {
        // Built anew on each call and kept in the order of classes.
        List<ClassInfo> result=new ArrayList<>();
        for (ClassInfo info : classes) {
            if(info.isSelected()){
                result.add(info);
            }
        }
        return result;
    }

    private class LoadClassesTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... params) {
            // Runs on a worker thread, which handles only the network call.
            String json= requestClasses(params);

            return json;
        }

        @Override
        protected void onPostExecute(final String json) {

            // Back on the UI thread, so the parsing can add to classes and show toasts.
            parseClasses(json);

        }

        protected String requestClasses(Integer ... args){
            SharedPreferences sp = activity.getSharedPreferences(
                    "news", Activity.MODE_PRIVATE);

            // Missing preferences fall back to user id 0 and an empty token, and both are sent as
            // strings.
            int userId = sp.getInt("userId",0);
            String token=sp.getString("token","");
            Map<String,String> map=new HashMap<>();
            map.put("userId",userId+"");
            map.put("token",token);

            String interface_url = "/getTeatherClass.html";
            String json = HttpUtils.request(interface_url,map);
            return json;

        }
        protected void parseClasses(String json) {

            try {
                JSONObject obj = new JSONObject(json);
                Log.d("jsonhomeclass",obj.toString());
                // Status "0" carries a message string in info, and "200" carries an array of
                // classes in info. Any other status is ignored, and parse errors are only logged.
                String status=obj.getString("status");
                if (status.equals("0"))
                {
                    String info=(String)obj.get("info");
                    Toast.makeText(activity,info, Toast.LENGTH_SHORT).show();

                }
                else if (status.equals("200")) {

                    JSONArray array = obj.getJSONArray("info");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jobj = array.getJSONObject(i);
                        ClassInfo fromJson = ClassInfo.fromJson(jobj);
                        // Appends rather than replaces, so if a later item fails, classes keeps
                        // the entries parsed before it.
                        classes.add(fromJson);
                    }


                    classAdapter=new ClassSelectAdapter();


                }

            } catch (Exception e) {

                Log.d("eeeeee",e.toString());
            }
            super.onPostExecute(json);
        }

    }
    /**
     * Read-only view of the added homeworks, holding the same list as the outer homeworks field.
     */
    public class HomeworkItemAdapter extends BaseAdapter{

        private List<RankedItem> items;
        public HomeworkItemAdapter(List<RankedItem> items){
            this.items=items;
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
            Category type=types.get(0);
            RankedItem item=items.get(position);
            View inflate = activity.getLayoutInflater().inflate(
                    R.layout.add_home_item_item, null);
            TextView typeView=(TextView)inflate.findViewById(R.id.home_type);
            typeView.setText(type.getName());
            TextView classView=(TextView)inflate.findViewById(R.id.chose_class_lv);
            classView.setText(item.getLink());
            EditText bodyView=(EditText)inflate.findViewById(R.id.home_body_et);
            // The body is shown in an EditText made non-focusable, so added items cannot be
            // edited.
            bodyView.setFocusable(false);
            TextView typeEdit=(TextView)inflate.findViewById(R.id.home_type_et);
            // Rank is the code from typeCode, so indexing the names array gives back the chosen
            // type name.
            typeEdit.setText(AppConstants.homeworkTypeNames[item.getRank()]);
            bodyView.setText(item.getLabel());
            return inflate;
        }
    }
    public class HomeworkItemHolder{
        public EditText bodyView;
        public TextView typeView;
        public int index;
    }
}
