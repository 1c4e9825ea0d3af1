/*
 * Shows a user's collected items as list rows, each with an icon and title chosen by the item's
 * type code. Tapping a row opens the matching detail or homework screen, and a long press opens a
 * two-step delete dialog. Confirming the delete runs deleteCollection, which sends the request on
 * a new thread and passes the outcome to a Handler created on the calling thread. That Handler
 * removes the item from the same List object given to the constructor and refreshes the rows, or
 * shows a failure toast.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.FoundItemActivity;
import com.gartebex.parent.jtjy_app_parent.HomeworkCopyFinishActivtity;
import com.gartebex.parent.jtjy_app_parent.HomeworkFinishActivtity;
import com.gartebex.parent.jtjy_app_parent.MicroLessonItemActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.SmailClassItemActivity;
import com.gartebex.parent.jtjy_app_parent.SyclClassItemActivity;
import com.gartebex.parent.jtjy_app_parent.model.Notice;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectAdapter extends BaseAdapter{

    /**
     * Inflates rows and the dialog, starts the detail screens, reads preferences and shows toasts;
     * homework results come back to this activity's onActivityResult.
     */
    private Activity activity;
    /**
     * Kept by reference, not copied, so a removal in deleteCollection also changes the caller's
     * list.
     */
    private List<Notice> items;
    /**
     * Holds the dialog from the latest showDeleteDialog call; its cancel and confirm listeners
     * dismiss it through this field.
     */
    private Dialog dialog;
    private int position;

    public CollectAdapter(Activity activity, List<Notice> items) {
        this.activity = activity;
        this.items = items;
    }
    @Override
    public int getCount() {
        // Reads the live list size, so a removal followed by notifyDataSetChanged leaves one row
        // fewer.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so every row after a removed item gets an id one lower.
        return i;
    }

    @Override
    public View getView(int postition, View convertView, ViewGroup parent) {
        final Notice notice = items.get(postition);
        // Rows are recycled, so each branch of the switch below must set both the icon and the
        // click listener, or a reused row keeps the previous item's values.
        if (null == convertView){
            // With a null parent, the layout attributes on the row's root element are not applied.
            convertView = activity.getLayoutInflater().inflate(R.layout.person_collect_item_bg,null);
        }
        ImageView type = (ImageView) convertView.findViewById(R.id.home_type);
        TextView title = (TextView) convertView.findViewById(R.id.home_tital);

        title.setText(notice.getTitle());
        // Returning true consumes the long press, so the row's click listener does not also
        // run when the finger lifts.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showDeleteDialog(notice);
                return true;
            }
        });
        // Type codes 0, 3 and 4 get the article icon, 1 the homework icon and 6 the small button
        // icon. Any other code, such as 2 or 5, falls to default: no icon, and taps do nothing.
        switch (notice.getType()){
            case 0:
                type.setImageResource(R.drawable.article_image);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity,FoundItemActivity.class);
                        intent.putExtra("id",notice.getNoticeId());
                        activity.startActivity(intent);
                    }
                });
                break;
            case 1:
                type.setImageResource(R.drawable.icon_zuoye);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A homework item with noticeType 2 opens the finish screen under request
                        // code 5; any other noticeType opens the copy-finish screen under code 3.
                        // The host activity tells the two results apart by these codes.
                        switch (notice.getNoticeType()){
                            case 2: //点读作业
                                Intent intent1 = new Intent(activity,HomeworkFinishActivtity.class);
                                intent1.putExtra("homeId",notice.getNoticeId());
                                activity.startActivityForResult(intent1,5);
                                break;
                            default: //普通作业
                                Intent intent2 = new Intent(activity, HomeworkCopyFinishActivtity.class);
                                intent2.putExtra("homeId", notice.getNoticeId());
                                activity.startActivityForResult(intent2,3);
                                break;
                        }

                    }
                });
                break;
            case 3:
                type.setImageResource(R.drawable.article_image);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity,SmailClassItemActivity.class);
                        intent.putExtra("id",notice.getNoticeId());
                        // Collected small-class and course items are opened with an empty group.
                        intent.putExtra("group","");
                        activity.startActivity(intent);
                    }
                });
                break;
            case 4:
                type.setImageResource(R.drawable.article_image);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, SyclClassItemActivity.class);
                        intent.putExtra("id", notice.getNoticeId());
                        intent.putExtra("group", "");
                        activity.startActivity(intent);
                    }
                });
                break;
            case 6:
                type.setImageResource(R.drawable.button_small);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, MicroLessonItemActivity.class);
                        intent.putExtra("id",notice.getNoticeId());
                        activity.startActivity(intent);
                    }
                });
                break;
            default:
                // Clearing both values stops a recycled row from keeping the previous item's icon
                // or tap target.
                type.setImageDrawable(null);
                convertView.setOnClickListener(null);
                break;
        }
        return convertView;
    }


    /**
     * Builds a full-width, centred dialog that an outside touch does not close. The first tap on
     * delete hides that button and shows the confirm and cancel row. Confirming starts the request
     * and closes the dialog without waiting for the reply.
     */
    public void showDeleteDialog(final Notice notice){
        View view = activity.getLayoutInflater().inflate(R.layout.person_collect_delect,null);
        dialog = new Dialog(activity,R.style.MyDialogStyle);
        dialog.setContentView(view,new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        // The width and height are changed on the window's own attributes and then applied, so the
        // dialog spans the screen instead of wrapping its content.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.show();

        final TextView delete = (TextView) view.findViewById(R.id.delete);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        TextView toDelete = (TextView) view.findViewById(R.id.todelete);
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the first step of a two-step delete, so a single tap never removes
                // anything.
                delete.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        toDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteCollection(notice);
                // Dismisses at once; the server's answer arrives later through the Handler in
                // deleteCollection.
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the removal request on a worker thread, and only on a "200" reply drops the item from
     * the list, so the row stays until the server confirms.
     */
    public void deleteCollection(final Notice notice){
        // The no-argument Handler binds to the looper of the thread that runs this method, which
        // is the UI thread when called from the dialog. This lets handleMessage change the list
        // and views, while the worker thread only sends message codes 1 or 0.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1){
                    // Removes the first element equal to notice, then redraws, so the row
                    // disappears and later positions move up.
                    items.remove(notice);
                    notifyDataSetChanged();
                }else{
                    Toast.makeText(activity, "删除收藏失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                // Credentials are read for each request; a missing token is sent as an empty
                // string and a missing userId as "0".
                SharedPreferences sp = activity.getSharedPreferences("news",Context.MODE_PRIVATE);
                String token = sp.getString("token","");
                int userId = sp.getInt("userId",0);

                Map<String,String> params = new HashMap<String, String>();
                params.put("userId",userId+"");
                params.put("token",token);
                // Both values go as decimal strings; for example noticeId 12 and type 1 are sent
                // as "12" and "1".
                params.put("noticeId",""+notice.getNoticeId());
                params.put("type", "" + notice.getType());

                // The request runs on this worker thread, not the UI thread.
                String j = HttpUtils.request("/user/canelConllection.html", params);
                Log.d("json", j+"--"+notice.getId());
                // An empty body counts as a failure. Status "200" removes the row and "0" shows
                // the toast, as does unparseable JSON. Any other status sends no message, so nothing
                // changes on screen.
                if (!j.equals("")){
                    try {
                        JSONObject jsonObject = new JSONObject(j);
                        // A reply without a status field throws JSONException, which is caught
                        // below and shows the failure toast.
                        String status = jsonObject.getString("status");
                        if (status.equals("0")){
                            handler.sendEmptyMessage(0);
                        }else if (status.equals("200")){
                            handler.sendEmptyMessage(1);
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
