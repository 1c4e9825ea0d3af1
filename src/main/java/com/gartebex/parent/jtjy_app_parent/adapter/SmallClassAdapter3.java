/*
 * Backs a list of the user's micro lessons with rows that show an image, body, time and
 * description, plus delete, save and send actions. Each action posts userId and token, read from
 * the "news" preferences, together with the lesson id to a server path through HttpUtils on a
 * background thread. A Handler built on the UI thread then updates the list, the saved set or a
 * toast. The constructor starts LoadClassTask, which fills the shared groups list. The send
 * dialog's GroupChoiceAdapter shows that list as the classes to pick from, and the ids picked are
 * sent as a comma-joined string.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MicroLessonItemActivity;
import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader2;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are read straight from the caller's list, and successful delete, edit and add-to-class
 * replies remove items from that same list object.
 */
public class SmallClassAdapter3 extends BaseAdapter {

    /**
     * Held by reference, not copied, so removals made here are seen by the caller and the reverse.
     */
    private List<SmallClass> smallClasses;
    private Activity activity;
    private int userId;
    private String token;
    private ImageLoader2 imageLoader;
    /**
     * Only the dialog from the most recent showProgress call is kept here, and the delete and save
     * handlers dismiss that one.
     */
    private ProgressDialog progressDialog;
    /**
     * Lessons whose save request returned status 200 during this adapter's life; getView reads it
     * to pick the row's save label.
     */
    private Set<SmallClass> savedClasses=new HashSet<>();


    /**
     * Classes loaded by LoadClassTask; empty until its reply is parsed, so a send dialog opened
     * earlier shows no classes.
     */
    private List<ClassInfo> groups=new ArrayList<>();

    /**
     * userId falls back to 0 and token to an empty string when the preferences hold no value, and
     * these defaults are sent as they are.
     */
    public SmallClassAdapter3(Activity activity,List<SmallClass> smallClasses) {
        this.smallClasses = smallClasses;
        this.activity=activity;
        SharedPreferences pf=activity.getSharedPreferences("news",Context.MODE_PRIVATE);
        userId=pf.getInt("userId",0);
        token=pf.getString("token","");
        /**
         * 加载班级
         */
        new LoadClassTask().execute(new Integer[0]);
        imageLoader= ExampleApplication.getHelper();
    }

    /**
     * 进度条
     */
    public void showProgress(String str){
        // A new dialog is created on each call and replaces the field, so two overlapping requests
        // share one field.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(str);
        progressDialog.show();
    }


    @Override
    public int getCount() {
        // Gives 0 for both a null list and an empty one, so the list view can be built before data
        // arrives.
        return smallClasses!=null && smallClasses.size()>0 ? smallClasses.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Gives null for a null or empty list instead of throwing.
        return smallClasses!=null && smallClasses.size()>0 ? smallClasses.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The lesson is captured as final so that the click listeners set below act on this row's
        // item even after the view is recycled for another position.
        final SmallClass smallClass=smallClasses.get(position);
        final ItemHolder current;
        // Views are inflated only for new rows; a recycled row reuses the holder stored in its
        // tag, so no findViewById calls repeat.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_microlesson_temp_item, parent, false);
            ItemHolder holder = new ItemHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.microtemp_time);
            holder.image = (ImageView) convertView.findViewById(R.id.microtemp_img);
            holder.infoText=(TextView)convertView.findViewById(R.id.microtemp_info);
            holder.nameText=(TextView)convertView.findViewById(R.id.microtemp_name);
            holder.deleteView = (TextView) convertView.findViewById(R.id.microtemp_delete_tv);
            holder.sendView = (TextView) convertView.findViewById(R.id.microtemp_send_tv);
            holder.saveView = (TextView) convertView.findViewById(R.id.microtemp_save_tv);
            // Keeps the layout's own save text so a recycled row that showed the success text can
            // be reset for an unsaved item.
            holder.saveLabel = holder.saveView.getText();
            current=holder;
            convertView.setTag(holder);
        }else {
            current=(ItemHolder) convertView.getTag();
        }
        imageLoader.display(smallClass.getImage(),current.image);
        current.nameText.setText(smallClass.getBody());
        // Times longer than 10 characters are cut to the characters at index 5 through 15. For a
        // 19-character value the first five and the last three are dropped and 11 remain. Shorter
        // values are shown whole.
        current.timeText.setText(smallClass.getTime().length()>10?smallClass.getTime().substring(5,16):smallClass.getTime());
        current.infoText.setText(smallClass.getDescription());
        // Every binding sets the label one way or the other, so a recycled row never keeps the
        // success text from an earlier item.
        current.saveView.setText(savedClasses.contains(smallClass)?"保存成功":current.saveLabel);

        // Listeners are set again on every bind because the view may be reused for a different
        // lesson.
        current.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(smallClass);
            }
        });

        current.saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress("正在保存教案");
                // The TextView is passed in, but the result is shown through savedClasses and a
                // redraw, not by writing to this view.
                saveNotes(smallClass,current.saveView);

                Log.d("jsonsave","save");
            }
        });

        current.sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendDialog(smallClass);
            }
        });

        // Tapping the row itself, outside the three action views, opens the detail screen with the
        // lesson's id.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(activity,MicroLessonItemActivity.class);
                intent.putExtra("id",smallClass.getId());
                activity.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * 删除我的微课
     */
    public void showDeleteDialog(final SmallClass smallClass) {
        // A centred, full-width confirmation dialog that an outside tap cannot close. Only the
        // delete button starts the request.
        View view =activity.getLayoutInflater().inflate(R.layout.activity_mysmall_delete,null);
        final Dialog dialog = new Dialog(activity,R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(layoutParams);
        dialog.show();
        TextView tvDelete = (TextView) view.findViewById(R.id.delete);
        TextView tvCancle = (TextView) view.findViewById(R.id.cancel);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is shown before the request starts, and the delete handler
                // dismisses it on any outcome.
                showProgress("正在删除");
                deleteClass(smallClass);
                dialog.dismiss();
            }
        });

        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void deleteClass(final SmallClass smallClass){
        // The Handler is created on the thread that calls deleteClass, which is the UI thread from
        // the dialog click. handleMessage therefore runs there, where the list can be changed and
        // notifyDataSetChanged called. what==1 means the server answered status "200". Status "0"
        // and an empty reply send 0, as do other statuses and JSON errors.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
               progressDialog.dismiss();
                if (msg.what==1){
                    smallClasses.remove(smallClass);
                    notifyDataSetChanged();
                }else {
                    Toast.makeText(activity,"删除失败！",Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                Map<String,String>params=new HashMap<>();
                params.put("userId",""+userId);
                params.put("token",token);
                params.put("myMicroClassId",""+smallClass.getId());
                String json= HttpUtils.request("/delMyMicroClass.html",params);
                if (!json.equals("")){
                    JSONObject jsonObject;
                    try {
                        jsonObject=new JSONObject(json);
                        Log.d("jsondelete",jsonObject.toString());
                        String status=jsonObject.getString("status");
                        if (status.equals("200")){
                            handler.sendEmptyMessage(1);
                        }else {
                            handler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                }else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();

    }

    /**
     * 保存教案
     */
    private void saveNotes(final SmallClass smallClass, final TextView textView){
        // Same reply rules as deleteClass. On success the item is marked as saved and the list is
        // redrawn, so the label follows the item rather than a recycled row view.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressDialog.dismiss();
                if (msg.what==1){
                    savedClasses.add(smallClass);
                    notifyDataSetChanged();
                    Toast.makeText(activity,"保存成功！",Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(activity,"保存失败！",Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                Map<String,String>params=new HashMap<>();
                params.put("userId",""+userId);
                params.put("token",token);
                params.put("myMicroClassId",""+smallClass.getId());
                String json= HttpUtils.request("/saveNotes.html",params);
                if (!json.equals("")){
                    JSONObject jsonObject;
                    try {
                        jsonObject=new JSONObject(json);
                        Log.d("jsonsave",jsonObject.toString());
                        String status=jsonObject.getString("status");
                        if (status.equals("200")){
                            handler.sendEmptyMessage(1);
                        }else {
                            handler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                }else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();

    }

    /**
     * 分享的dialog内容
     */
    public void showSendDialog(final SmallClass smallClass) {

        // Bottom-anchored, full-width sheet that an outside tap can close without sending
        // anything.
        final Dialog dialog = new Dialog(activity,R.style.MyDialogStyle);
        View view =activity.getLayoutInflater().inflate(R.layout.activity_mysmall_sendwindow, null);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Window showWindow = dialog.getWindow();
        showWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = showWindow.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(layoutParams);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        LinearLayout ll=(LinearLayout)view.findViewById(R.id.dialog_check_ll);
        final ImageView check=(ImageView)view.findViewById(R.id.dialog_check);
        GridView gridView=(GridView)view.findViewById(R.id.dialog_gridview);
        Button button=(Button)view.findViewById(R.id.dialog_button);
        // Each dialog gets a fresh choice adapter, so picks start from the lesson's stored group
        // ids and not from an earlier dialog.
        final GroupChoiceAdapter adapter=new GroupChoiceAdapter(smallClass);
        gridView.setAdapter(adapter);
        // The checkbox starts selected only when clickCount is exactly 1; any other value shows it
        // unselected.
        if (smallClass.getClickCount()==1){
            check.setSelected(true);
        }else {
            check.setSelected(false);
        }
        // Tapping the whole row area flips the checkbox, so the small image is not the only touch
        // target.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check.isSelected()){
                    check.setSelected(false);
                }else {
                    check.setSelected(true);
                }
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editClass runs only when the box state differs from the stored count. Checked
                // with count 0 or unchecked with count 1 sends it; checked with 1 or unchecked
                // with 0 sends nothing.
                if ((check.isSelected() && smallClass.getClickCount()==0) || (!check.isSelected() && smallClass.getClickCount()==1) ){
                    editClass(smallClass);
                }
                // With nothing picked joinSelectedIds returns null, so no class request is made.
                // The edit and class requests can both start from one tap and run at the same
                // time.
                if (adapter.joinSelectedIds()!=null && !adapter.joinSelectedIds().equals("null")){
                    Log.d("jsonsmall",adapter.joinSelectedIds());
                    addToClasses(smallClass,adapter.joinSelectedIds());
                }
                dialog.dismiss();
            }
        });

    }
    /**
     * No progress dialog is shown here. Status "200" removes the lesson from the list, while "0"
     * or an empty reply sends 0, which the handler ignores. Other statuses and JSON errors send
     * nothing at all.
     */
    private void editClass(final SmallClass smallClass){
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
               // Only success changes anything; a failure gives the user no toast.
               if (msg.what==1){
                   smallClasses.remove(smallClass);
                    notifyDataSetChanged();
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                Map<String,String> params=new HashMap<>();
                params.put("userId",""+userId);
                params.put("token",token);
                params.put("id",""+smallClass.getId());
                String json= HttpUtils.request("/editMyMicroClass.html",params);
                if (!json.equals("")){
                    JSONObject jsonObject;
                    try {
                        jsonObject=new JSONObject(json);
                        Log.d("jsonsenderschool",jsonObject.toString());
                        String status=jsonObject.getString("status");
                        // Statuses other than "0" and "200" fall through both checks, and no
                        // message is sent.
                        if (status.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if (status.equals("200")){
                            handler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();

    }

    /**
     * classIds is the comma-joined string from joinSelectedIds, passed to the server unchanged.
     */
    private void addToClasses(final SmallClass smallClass,final String classIds){
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
               if (msg.what==1){
                    // On success the lesson's group string is replaced by the server's "info"
                    // value before the lesson leaves the list.
                    smallClass.setGroup((String)msg.obj);
                    smallClasses.remove(smallClass);
                    notifyDataSetChanged();
                }
            }
        };

        new Thread(){
            @Override
            public void run() {
                super.run();
                Map<String,String> params=new HashMap<>();
                params.put("userId",""+userId);
                params.put("token",token);
                params.put("id",""+smallClass.getId());
                params.put("classIds",classIds);
                String json= HttpUtils.request("/addClassMicroClass.html",params);
                // The raw reply is logged before the empty check, so an empty reply logs as an
                // empty line.
                Log.d("jsonsenderclass",json.toString());
                if (!json.equals("")){
                    JSONObject jsonObject;
                    try {
                        jsonObject=new JSONObject(json);
                        Log.d("jsonsenderclass",jsonObject.toString());
                        String status=jsonObject.getString("status");
                        if (status.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if (status.equals("200")){
                            // A full Message is built here, not an empty one, because the handler
                            // needs the info string in obj.
                            Message message=new Message();
                            message.what=1;
                            // If "info" is missing, getString throws a JSONException, which is
                            // caught below, and no message is sent.
                            message.obj=jsonObject.getString("info");
                            handler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();

    }

    /**
     * 班级选择
     */
    class GroupChoiceAdapter extends BaseAdapter{

        /**
         * Starts with one ClassInfo per id in the lesson's group string; holding a value there is
         * what marks a class as picked.
         */
        private List<ClassInfo> choices=new ArrayList<>();


        public GroupChoiceAdapter(SmallClass smallClass) {
            // Empty pieces are skipped. A group of "3,,5" gives two choices with ids 3 and 5, and
            // an empty group gives none.
            String[] classIds=smallClass.getGroup().split(",");
            for (String classId:classIds){
                if (!classId.equals("") && classId!=null){
                    ClassInfo groupItem=new ClassInfo();
                    groupItem.setClassId(Integer.parseInt(classId));
                    choices.add(groupItem);
                    Log.d("jsoninter",classId+"--");
                }
            }
        }

        @Override
        public int getCount() {
            // The grid lists every loaded class, not only the picked ones; choices decides only
            // which icons show as selected.
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ClassInfo classInfo=groups.get(position);
            final ChoiceHolder current;
            if (convertView==null){
                current=new ChoiceHolder();
                // Inflated with a null parent, so the item layout's root layout parameters are not
                // applied against the grid.
                convertView= activity.getLayoutInflater().inflate(R.layout.activity_mysmall_choseclassitem,null);
                current.nameView =(TextView)convertView.findViewById(R.id.class_name);

                current.icon=(ImageView)convertView.findViewById(R.id.class_image);
                convertView.setTag(current);
            }else {
                current=(ChoiceHolder)convertView.getTag();
            }
            // The icon's selected state is set from choices on each bind, so recycled cells match
            // their class.
            if (choices.contains(classInfo)){
                current.icon.setSelected(true);
            }else {
                current.icon.setSelected(false);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // The icon's state is used as the current pick state, so list and icon must
                   // change together as they do in both branches.
                   if (current.icon.isSelected()){
                        try {
                            choices.remove(classInfo);
                        }catch (Exception e){

                        }
                       current.icon.setSelected(false);
                   }else {
                       choices.add(classInfo);
                       current.icon.setSelected(true);
                   }
                }
            });
             current.nameView.setText(classInfo.getDisplayName());
            return convertView;
        }

        /**
         * 选中的班级id，以逗号分隔；未选中时为null
         */
        public String joinSelectedIds(){
            // With one pick of id 7, s becomes "null7" and the replace leaves "7". With picks 3
            // and 5, i=0 sets "3," and i=1 appends to give "3,5". No picks leaves null.
            String s=null;
            if (choices.size()>0){
                for (int i=0;i<choices.size();i++){
                    if (i==choices.size()-1){
                        s+=choices.get(i).getClassId();
                    }else {
                        if (i==0){
                            s=choices.get(i).getClassId()+",";
                        }else {
                            s+=choices.get(i).getClassId()+",";
                        }
                    }
                }
                // Removes the "null" text that string concatenation produces when a single pick is
                // appended to the starting null.
                s=s.replace("null","");
            }
            return s;
        }

        /**
         * Caches one grid cell's views in its tag so recycled cells skip the lookups.
         */
        class ChoiceHolder{
            private TextView nameView;
            private ImageView icon;
        }
    }



    /**
     * Caches one row's views and its original save label in the row's tag.
     */
    private class ItemHolder {
        private TextView nameText;
        private TextView infoText;
        private TextView timeText;

        private ImageView image;
        private TextView saveView;
        private CharSequence saveLabel;
        private TextView deleteView;
        private TextView sendView;
    }

    /**
     * 加载班级
     */
    private class LoadClassTask extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because the constructor calls execute with an Integer array.
            // fetchClasses does not read its arguments.
            return fetchClasses((Integer[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread, so adding to groups here does not race with the choice
            // adapter's reads.
            parseClasses((String) o);
        }

        /**
         * Runs on the background thread and returns the raw reply string, which may be empty.
         */
        protected String fetchClasses(Integer... params) {
            Map<String,String> parms=new HashMap<>();
            parms.put("userId",userId+"");
            parms.put("token",token);
            return HttpUtils.request("/getTeatherClass.html",parms);
        }

        /**
         * Only a reply with status "200" adds entries, appending each element of "info" in order.
         * An empty or malformed reply throws inside the try, is logged, and leaves groups as it
         * was.
         */
        protected void parseClasses(String json) {
            try {
                JSONObject jsonObject=new JSONObject(json);
                Log.d("jsonhomeclass",jsonObject.toString());
                String status=jsonObject.getString("status");
                if (status.equals("200")){
                    JSONArray jsonArray=jsonObject.getJSONArray("info");
                    for (int i=0;i<jsonArray.length();i++){
                        JSONObject obj=jsonArray.getJSONObject(i);
                        ClassInfo classInfo =ClassInfo.fromJson(obj);
                        groups.add(classInfo);
                    }
                }
            }catch (Exception e){
                Log.d("eeeeee",e.toString());
            }
            super.onPostExecute(json);
        }
    }
}
