/*
 * Binds a list of SmallClass items to list rows, each showing an image, body, shortened time and
 * description, plus three text buttons. The constructor reads userId and token from the "news"
 * preferences once, and every network action sends them along with the item's id. Save, delete and
 * cancel-publish each start a background thread that calls HttpUtils.request, reads the JSON
 * "status" and posts 1 or 0 to a Handler built in the same call, which updates the UI. Save and
 * delete first open a progress dialog held in the shared progressDialog field, which their
 * handlers dismiss. A delete that succeeds removes the item from the list the adapter was given
 * and redraws the rows.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MicroLessonAdapter2 extends BaseAdapter {
    /**
     * Assigned by reference in the constructor, so the removal in deleteMicroClass also changes
     * the caller's list.
     */
    private List<SmallClass> classes;
    private Activity activity;
    private int userId;
    private String token;
    private ImageLoader2 imageLoader;
    /**
     * Replaced on each showProgress call; the save and delete handlers dismiss whichever dialog
     * this field holds when their reply arrives.
     */
    private ProgressDialog progressDialog;

    public MicroLessonAdapter2(Activity activity, List<SmallClass> classes) {
        this.classes = classes;
        this.activity = activity;
        // Missing keys fall back to 0 and an empty string, and those values are then sent as the
        // userId and token parameters.
        SharedPreferences preferences = activity.getSharedPreferences("news", Activity.MODE_PRIVATE);
        userId = preferences.getInt("userId", 0);
        token = preferences.getString("token", "");
        // Shared loader taken from the application class and used by getView to fill each row's
        // image.
        imageLoader = ExampleApplication.getHelper();
    }

    @Override
    public int getCount() {
        // A null or empty list gives 0 rows, so the list never asks getView for a position in that
        // case.
        return classes != null && classes.size() > 0 ? classes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list; otherwise get(position) throws for an index
        // outside the list.
        return classes != null && classes.size() > 0 ? classes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift down by one for every item after a deleted
        // one.
        return position;
    }

    /**
     * Holds a row's child views in the row's tag so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        private ImageView image;
        private TextView name;
        private TextView time;
        private TextView info;
        private TextView delete;
        private TextView send;
        private TextView save;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        final SmallClass smallClass = classes.get(position);
        ViewHolder holder;
        final ViewHolder finalHolder;
        // A null converView means there is no recycled row to reuse: inflate one and store a new
        // holder as its tag. Otherwise the holder is read back from the tag.
        if (converView == null) {
            holder = new ViewHolder();
            converView = LayoutInflater.from(activity).inflate(R.layout.fragment_microlesson_temp_item, parent, false);
            holder.time = (TextView) converView.findViewById(R.id.microtemp_time);
            holder.image = (ImageView) converView.findViewById(R.id.microtemp_img);
            holder.info = (TextView) converView.findViewById(R.id.microtemp_info);
            holder.name = (TextView) converView.findViewById(R.id.microtemp_name);
            holder.delete = (TextView) converView.findViewById(R.id.microtemp_delete_tv);
            holder.send = (TextView) converView.findViewById(R.id.microtemp_send_tv);
            holder.save = (TextView) converView.findViewById(R.id.microtemp_save_tv);
            converView.setTag(holder);
        } else {
            holder = (ViewHolder) converView.getTag();
        }
        // Every field and listener is set again on each bind, so a recycled row shows and acts on
        // the item at its current position, not the one it showed before.
        imageLoader.display(smallClass.getImage(), holder.image);
        holder.name.setText(smallClass.getBody());
        // Times longer than 10 characters are cut from 5 to 16 or their end. For a 19-character
        // "yyyy-MM-dd HH:mm:ss" value, that keeps only the "MM-dd HH:mm" part. Shorter values are
        // shown unchanged.
        holder.time.setText(smallClass.getTime().length() > 10 ? smallClass.getTime().substring(5, Math.min(16, smallClass.getTime().length())) : smallClass.getTime()  );
        holder.info.setText(smallClass.getDescription());
        // Both labels are reset on every bind, so a "saved" label that saveNote put on a row is
        // overwritten once that row is rebound.
        holder.send.setText("取消发布");
        holder.save.setText("保存");
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(smallClass);
            }
        });
        // The anonymous listener needs a final reference, and holder itself can't serve because it
        // is assigned in two branches above.
        finalHolder = holder;
        holder.save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress("正在保存教案");
                saveNote(smallClass, finalHolder.save);
            }
        });
        holder.send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes an empty string as the classIds parameter of the request.
                cancelPublish(smallClass, "");
            }
        });
        // A tap on the row outside the buttons opens MicroLessonItemActivity with the item's id as
        // the "id" extra.
        converView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MicroLessonItemActivity.class);
                intent.putExtra("id", smallClass.getId() );
                activity.startActivity(intent);
            }
        });
        return converView;
    }

    /**
     * Builds a new dialog on each call that a touch outside can't close; it stays open until a
     * handler dismisses it.
     */
    public void showProgress(String msg) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * 保存教案
     */
    private void saveNote(final SmallClass smallClass, final TextView saveText) {
        // The no-argument Handler binds to the looper of the thread calling saveNote, here the UI
        // thread from a click, so handleMessage may touch views and show toasts.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Dismissed before the result is checked, so the dialog closes on success and on
                // failure alike.
                progressDialog.dismiss();
                if (msg.what == 1) {
                    // Only the tapped row's save view changes, and the text stays until that row
                    // is bound again.
                    saveText.setText("保存成功");
                    Toast.makeText(activity, "保存成功！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "保存失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The request runs off the UI thread, and its result reaches the UI only through handler
        // messages.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> params = new HashMap<>();
                params.put("userId", userId + "");
                params.put("token", token);
                params.put("myMicroClassId", smallClass.getId() + "");
                String jsonStr = HttpUtils.request("/saveNotes.html", params);
                // An empty response counts as failure and posts 0 without parsing.
                if (!jsonStr.equals("")) {
                    try {
                        JSONObject object = new JSONObject(jsonStr);
                        Log.d("jsonsave", object.toString());
                        String state = object.getString("status");
                        // A status of "0" posts failure (0) and "200" posts success (1). Any other
                        // status, or a JSON error, also posts failure (0).
                        if (state.equals("0")) {
                            handler.sendEmptyMessage(0);
                        } else if (state.equals("200")) {
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * 删除
     */
    public void showDeleteDialog(final SmallClass smallClass) {
        // Inflated with no parent because the dialog gives the view its own window.
        View view = activity.getLayoutInflater().inflate(R.layout.activity_mysmall_delete, null);
        final Dialog dialog = new Dialog(activity, R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        // The window is centred, set to full width and content height, and
        // onWindowAttributesChanged applies the changed attributes.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.show();
        // The buttons are looked up in the same view passed to setContentView, so their listeners
        // work on the dialog that is already showing.
        TextView delete = (TextView) view.findViewById(R.id.delete);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog closes before the progress dialog opens, and only then does
                // the delete request start.
                dialog.dismiss();
                showProgress("正在删除");
                deleteMicroClass(smallClass);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 删除某个教案
     */
    private void deleteMicroClass(final SmallClass smallClass) {
        // Built on the calling thread, the UI thread via the confirm button, so the list and the
        // adapter are changed only there, never on the worker thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressDialog.dismiss();
                if (msg.what == 1) {
                    // List.remove matches by equals, then notifyDataSetChanged redraws with the
                    // smaller count; for three items, deleting the first leaves two rows at
                    // positions 0 and 1.
                    classes.remove(smallClass);
                    notifyDataSetChanged();
                } else {
                    Toast.makeText(activity, "删除失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> params = new HashMap<>();
                params.put("userId", userId + "");
                params.put("token", token);
                params.put("myMicroClassId", smallClass.getId() + "");
                String jsonStr = HttpUtils.request("/delMyMicroClass.html", params);
                // Same mapping as in saveNote: only a "200" status posts 1, while an empty body, a
                // parse error or any other status posts 0.
                if (!jsonStr.equals("")) {
                    try {
                        JSONObject object = new JSONObject(jsonStr);
                        Log.d("jsondelete", object.toString());
                        String state = object.getString("status");
                        if (state.equals("0")) {
                            handler.sendEmptyMessage(0);
                        } else if (state.equals("200")) {
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * 取消发布
     */
    private void cancelPublish(final SmallClass smallClass, final String classIds) {
        // No progress dialog is shown here, and this handler does nothing for what 0, so a failure
        // leaves the UI unchanged and silent.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // The item's group is cleared, the rows are redrawn, and a success toast
                    // appears.
                    smallClass.setGroup("");
                    notifyDataSetChanged();
                    Toast.makeText(activity, "取消发布成功", Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> params = new HashMap<>();
                params.put("userId", userId + "");
                params.put("token", token);
                params.put("id", smallClass.getId() + "");
                params.put("classIds", classIds);
                // Sends the item's id as "id" rather than "myMicroClassId", together with the
                // classIds value passed in.
                String jsonStr = HttpUtils.request("/addClassMicroClass.html", params);
                Log.d("jsonsenderclass", jsonStr.toString());
                if (!jsonStr.equals("")) {
                    try {
                        JSONObject object = new JSONObject(jsonStr);
                        Log.d("jsonsenderclass", object.toString());
                        String status = object.getString("status");
                        // A "200" status sends what 1 with the "info" string in obj, but the
                        // handler reads only what. A status other than "0" or "200", or a JSON
                        // error, sends no message at all.
                        if (status.equals("0")) {
                            handler.sendEmptyMessage(0);
                        } else if (status.equals("200")) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = object.getString("info");
                            handler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
}
