/*
 * Lists a user's linked relatives, one row each showing the alias and relation, with an unbind
 * button shown unless the relative's status is 1. The userId and token are read from preferences
 * once, in the constructor, and sent with every unbind request. unbindMember posts the request on
 * a new thread; a Handler created on the calling thread then removes the relative from the shared
 * list and refreshes the rows, or shows a failure toast.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Relative;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAdapter extends BaseAdapter{
    private Activity activity;
    private List<Relative> items;
    /**
     * Read once at construction, so a later login that changes the stored values is not seen by an
     * adapter that already exists.
     */
    private int userId;
    private String token;

    public FamilyAdapter(List<Relative> items, Activity activity){
        this.items = items;
        this.activity = activity;
        SharedPreferences sp = activity.getSharedPreferences("news",Context.MODE_PRIVATE);
        userId = sp.getInt("userId",0);
        token = sp.getString("token","");

    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Relative item = items.get(position);
        if (convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.person_family_item,null);
        }
        TextView relation = (TextView) convertView.findViewById(R.id.relation);
        // Builds the label from alias and relation; for example alias "A" and relation "B" give
        // "(A的B)".
        relation.setText("("+item.getAlias()+"的"+item.getRelation()+")");
        TextView remove_bound = (TextView) convertView.findViewById(R.id.remove_bound);
        // Status 1 hides the button and any other value shows it; both branches set the visibility
        // because recycled rows keep the old setting.
        if (item.getStatus() == 1){
            remove_bound.setVisibility(View.GONE);
        }else{
            remove_bound.setVisibility(View.VISIBLE);
        }
        remove_bound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the item at the bound position when tapped, rather than using the item
                // captured above.
                unbindMember(items.get(position));
            }
        });
        return convertView;
    }

    public void unbindMember(final Relative relative){
        // Created on the calling thread, the UI thread for a button tap, so handleMessage can
        // change the list and views. Code 1 removes the entry, code 0 shows the toast, and any
        // other code is ignored.
        final Handler mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1:
                        items.remove(relative);
                        notifyDataSetChanged();
                        break;
                    case 0:
                        Toast.makeText(activity, "解除绑定失败,请稍后重试", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                Map<String, String> params = new HashMap<String, String>();
                // The relative's id goes as a decimal string, together with the credentials stored
                // by the constructor.
                params.put("id", ""+relative.getId());
                params.put("token", token);
                params.put("userId", "" + userId);

                String j = HttpUtils.request("/user/cannelParent.html", params);
                Log.d("json,login", j);
                // Status "200" removes the entry, and any other status shows the toast. An empty
                // body sends nothing, so the row stays and no message appears; bad JSON shows the toast.
                if (!j.equals("")) {
                    try {
                        JSONObject json = new JSONObject(j);
                        Log.d("json,login",""+json.toString());
                        if (((String) json.get("status")).equals("200")) {
                            Message mes = new Message();
                            mes.what = 1;
                            mHandler.sendMessage(mes);
                        } else{
                            Message permes = new Message();
                            permes.what = 0;
                            // The server's info text is attached to the message, but the toast
                            // shows fixed text.
                            permes.obj = (String)json.get("info");
                            mHandler.sendMessage(permes);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(0);
                    }
                }
            }
        }.start();
    }

}
