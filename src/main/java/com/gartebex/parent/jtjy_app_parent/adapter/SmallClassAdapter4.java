/*
 * Backs a list of micro-lesson rows: each SmallClass becomes a row with image, body, shortened
 * time and description, plus delete, save and send actions. The constructor reads the user id and
 * token once from the "news" preferences. The row actions run network requests through HttpUtils
 * on background threads. Each request posts a what-code to a Handler made on the UI thread: 1
 * means the server replied with status "200", and 0 covers the other outcomes. The handler then
 * edits the shared list, changes a label or shows a toast. Delete and save first open a progress
 * dialog held in one field, which their handlers dismiss.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmallClassAdapter4 extends BaseAdapter {
    /**
     * The caller's list is held without copying, so deletions remove entries from the caller's
     * list directly.
     */
    private List<SmallClass> smallClasses;
    private Activity activity;
    /**
     * Only one progress dialog is referenced at a time; each showProgress call replaces it, and
     * the delete and save handlers dismiss whichever one is current.
     */
    private ProgressDialog progressDialog;
    private List<ClassInfo> items = new ArrayList<>();
    private int userId;
    /**
     * Filled from preferences; classId is sent as the classIds parameter when a row is shared.
     */
    private String token,classId;
    private ImageLoader2 imageLoader;

    /**
     * Credentials are read once here, so this adapter does not see later changes to the
     * preferences; missing keys give userId 0 and an empty token and classId.
     */
    public SmallClassAdapter4(Activity activity,List<SmallClass> smallClasses){
        this.smallClasses = smallClasses;
        this.activity = activity;
        SharedPreferences newsSP = activity.getSharedPreferences("news", Context.MODE_PRIVATE);
        userId = newsSP.getInt("userId",0);
        token = newsSP.getString("token","");
        classId = newsSP.getString("classId","");
        imageLoader = ExampleApplication.getHelper();
    }
    /**
     * Must run on the UI thread before deleteClass or saveNotes, because their handlers call
     * dismiss on progressDialog without a null check.
     */
    public void showProgress(String msg){
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);//设置点击进度对话框外的区域对话框不消失
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of throwing.
        return smallClasses!=null&&smallClasses.size()>0 ? smallClasses.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list; otherwise position must lie within the list's
        // range.
        return smallClasses!=null&&smallClasses.size()>0 ? smallClasses.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so the ids of later rows shift by one when a row is deleted.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list is read without a null check; getView is only called for positions below
        // getCount, which is 0 for a null list.
        final SmallClass item = smallClasses.get(position);
        ViewHolder holder;
        // New rows inflate the layout once and cache their child views in a ViewHolder tag;
        // recycled rows reuse that holder and skip the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_microlesson_temp_item, parent, false);
            holder = new ViewHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.microtemp_time);
            holder.imageView = (ImageView) convertView.findViewById(R.id.microtemp_img);
            holder.infoText = (TextView) convertView.findViewById(R.id.microtemp_info);
            holder.nameText = (TextView) convertView.findViewById(R.id.microtemp_name);
            holder.deleteText = (TextView) convertView.findViewById(R.id.microtemp_delete_tv);
            holder.sendText = (TextView) convertView.findViewById(R.id.microtemp_send_tv);
            holder.saveText = (TextView) convertView.findViewById(R.id.microtemp_save_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        imageLoader.display(item.getImage(), holder.imageView);
        holder.nameText.setText(item.getBody());

        // Keeps characters 5 through 15, so a 19-character value yields an 11-character string.
        // A value of 11 to 15 characters is kept from character 5 to its end.
        holder.timeText.setText(item.getTime().length()>10 ? item.getTime().substring(5, Math.min(16, item.getTime().length())) : item.getTime());
        holder.infoText.setText(item.getDescription());
        // The save label is reset on each bind, because a recycled row may still show the success
        // text that saveNotes set for an earlier item.
        holder.saveText.setText("保存");
        // A final copy lets the save listener pass this row's label to saveNotes.
        final ViewHolder current = holder;
        // Listeners are set again on every bind, so a recycled row acts on its current item and
        // not on the one it first showed.
        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(item);
            }
        });
        holder.saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress("正在保存教案");
                saveNotes(item,current.saveText);
                Log.d("jsonsave","save");
            }
        });
        holder.sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the item to the class id read from preferences; this request shows no
                // progress dialog.
                shareToClass(item, classId);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening a row passes only the item id to MicroLessonItemActivity.
                Intent intent = new Intent(activity,MicroLessonItemActivity.class);
                intent.putExtra("id",item.getId());
                activity.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * 删除确认弹框
     */
    public void showDeleteDialog(final SmallClass item){
        View view = activity.getLayoutInflater().inflate(R.layout.activity_mysmall_delete, null);

        final Dialog dialog = new Dialog(activity, R.style.MyDialogStyle);

        // The dialog fills the width, wraps its height and is centred; taps outside it do not
        // close it.
        dialog.setContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);//设置点击对话框外部不消失
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.FILL_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        // Applies the edited width and height to the dialog's window after the fields are changed.
        dialog.onWindowAttributesChanged(lp);

        dialog.show();
        TextView delete = (TextView) view.findViewById(R.id.delete);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog closes at once while the request runs in the background; the
                // progress dialog stays open until the handler reports the result.
                showProgress("正在删除");
                deleteClass(item);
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
    private class ViewHolder {
        private TextView timeText, deleteText, sendText, saveText, infoText, nameText;
        private ImageView imageView;
    }
    private void deleteClass(final SmallClass item){
        // Created here on the UI thread, so its messages run on the main looper and may touch
        // views and the adapter.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressDialog.dismiss();
                if (msg.what==1){
                    // Removes the item from the shared list with List.remove(Object), then redraws
                    // so the row disappears.
                    smallClasses.remove(item);
                    notifyDataSetChanged();
                }else{
                    Toast.makeText(activity, "删除失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                Map<String,String> params = new HashMap<String, String>();
                params.put("userId", userId+"");
                params.put("token", token);
                params.put("myMicroClassId",""+item.getId());
                // Runs off the UI thread. An empty string, a JSON error, status "0" or any status
                // other than "200" all end in message 0, which only shows a failure toast.
                String s = HttpUtils.request("/delMyMicroClass.html", params);
                if (!s.equals("")){
                    JSONObject jo;
                    try {
                        jo = new JSONObject(s);
                        Log.d("jsondelete",jo.toString());
                        String code = jo.getString("status");
                        if (code.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if (code.equals("200")){
                            handler.sendEmptyMessage(1);
                        }else{
                            handler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                }else{
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
    private void saveNotes(final SmallClass item, final TextView textView){
        // On success only the passed label changes; the list data is untouched, so the next bind
        // of that row resets the label to the plain save text.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressDialog.dismiss();
                if (msg.what==1){
                    textView.setText("保存成功");
                    Toast.makeText(activity, "保存成功！", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(activity, "保存失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                Map<String,String> params = new HashMap<String, String>();
                params.put("userId", userId+"");
                params.put("token", token);
                params.put("myMicroClassId",""+item.getId());
                // Status handling matches deleteClass: only "200" yields message 1, and every
                // other path, including an empty reply, yields 0.
                String s = HttpUtils.request("/saveNotes.html", params);
                if (!s.equals("")){
                    JSONObject jo;
                    try {
                        jo = new JSONObject(s);
                        Log.d("jsonsave",jo.toString());
                        String code = jo.getString("status");
                        if (code.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if (code.equals("200")){
                            handler.sendEmptyMessage(1);
                        }else{
                            handler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                }else{
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
    private void shareToClass(final SmallClass item,final String classIds){
        // On success stores the server's info string on the item through setGroup and redraws the
        // list; this handler has no progress dialog to dismiss.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what==1){
                    item.setGroup((String)msg.obj);
                    notifyDataSetChanged();
                    Toast.makeText(activity, "发布成功", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(activity, "分享到班级失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                Map<String,String> params = new HashMap<String, String>();
                params.put("userId", userId+"");
                params.put("token", token);
                params.put("id",""+item.getId());
                params.put("classIds",classIds);
                // classIds is passed unchanged as the classId value from preferences, so an empty
                // preference sends an empty parameter.
                String s = HttpUtils.request("/addClassMicroClass.html", params);
                Log.d("jsonsenderclass",s.toString());
                if (!s.equals("")){
                    JSONObject jo;
                    try {
                        jo = new JSONObject(s);
                        Log.d("jsonsenderclass",jo.toString());
                        String code = jo.getString("status");
                        // Status "0" fails. Status "200" sends message 1 with the info string as
                        // its obj. Any other status sends no message, so no toast appears.
                        if (code.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if (code.equals("200")){
                            // A fresh Message carries the info text in obj, because
                            // sendEmptyMessage cannot carry a payload.
                            Message m = new Message();
                            m.what = 1;
                            m.obj = jo.getString("info");
                            handler.sendMessage(m);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                }else{
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
}
