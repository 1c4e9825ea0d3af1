/*
 * Shows the signed-in parent's saved notices as a swipeable list, and switches between that list,
 * an empty-data layout and an error image. onCreate reads the token and user id from the "news"
 * preferences and binds a CollectAdapter to the collections list. onResume then starts
 * LoadCollectionsTask, which sends the request off the main thread and parses the reply in
 * onPostExecute on the main thread. Parsing clears and refills collections in place, so the list
 * given to the adapter in onCreate is the one that changes. Swiping a row offers two menu items,
 * and only the second one acts: it passes that row's Notice to the adapter for deletion.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.swipemenulistview.SwipeMenu;
import com.gartebex.parent.jtjy_app_parent.MyView.swipemenulistview.SwipeMenuCreator;
import com.gartebex.parent.jtjy_app_parent.MyView.swipemenulistview.SwipeMenuItem;
import com.gartebex.parent.jtjy_app_parent.MyView.swipemenulistview.SwipeMenuListView;
import com.gartebex.parent.jtjy_app_parent.adapter.CollectAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Notice;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonCollectActivity extends Activity {

    private SwipeMenuListView collectionList;
    private ImageView errorView;
    private LinearLayout noDataView;
    /**
     * The adapter is constructed with this instance, and parseCollections only clears and refills
     * it, so the object passed to CollectAdapter is the one whose contents change.
     */
    private List<Notice> collections = new ArrayList<>();
    private CollectAdapter adapter;
    private int userId;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_collect);
        //获取家长数据
        SharedPreferences sharedPreferences = getSharedPreferences("news", MODE_PRIVATE);
        // A missing token falls back to the literal text "null" and a missing user id to 0, and
        // both are still sent with the request.
        token = sharedPreferences.getString("token", "null");
        userId = sharedPreferences.getInt("userId", 0);
        // Must be created before initViews, which hands this adapter to the list view.
        adapter = new CollectAdapter(PersonCollectActivity.this, collections);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on every return to the foreground, so the list is
        // requested again each time another screen closes over it.
        loadCollections();
    }

    private void loadCollections() {
        // The empty Integer[] becomes the whole varargs array, so doInBackground receives it as
        // objects and its cast to Integer[] succeeds.
        new LoadCollectionsTask().execute(new Integer[0]);
    }

    private void initViews() {
        collectionList = (SwipeMenuListView) findViewById(R.id.listview);
        noDataView = (LinearLayout) findViewById(R.id.noData);
        errorView = (ImageView) findViewById(R.id.error);
        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        collectionList.setAdapter(adapter);

        // step 1. create a MenuCreator 创建侧拉菜单
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
                        0xCE)));
                // set item width
                openItem.setWidth(dpToPx(90));
                // set item title
                openItem.setTitle("Open");
                // set item title fontsize
                openItem.setTitleSize(18);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dpToPx(90));
                deleteItem.setIcon(R.drawable.delect);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        collectionList.setMenuCreator(creator);

        // step 2. listener item click event
        collectionList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index is the item's place in the menu built by creator; index 0 has no action,
                // and only index 1 reaches the adapter, using position to pick the Notice from
                // collections.
                switch (index) {
                    case 0:
                        // open
                        break;
                    case 1:
                        // delete
                        adapter.deleteCollection(collections.get(position));
                        break;
                }
            }
        });


    }

    /**
     * Converts density-independent pixels to pixels for the current screen and truncates the
     * result; for example 90 dp at density 2.0 gives 180 px, and at 1.5 gives 135.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }


    private class LoadCollectionsTask extends AsyncTask {
        /**
         * Built in the task's field initializer, so it binds to the looper of the thread that
         * creates the task; loadCollections runs from onResume on the main thread, which lets
         * handleMessage change views. Each code leaves exactly one of the three views visible: -1
         * the error image, 0 the empty layout, 1 the list.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case -1:  //加载失败
                        noDataView.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);
                        collectionList.setVisibility(View.GONE);
                        break;
                    case 0:  //没有数据
                        noDataView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        collectionList.setVisibility(View.GONE);
                        break;
                    case 1:
                        noDataView.setVisibility(View.GONE);
                        errorView.setVisibility(View.GONE);
                        collectionList.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs on a background thread, and only the network request happens here.
            return fetchCollections((Integer[]) objects);
        }


        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread, which is why parseCollections can show a Toast and notify
            // the adapter directly.
            parseCollections((String) o);
        }

        protected String fetchCollections(Integer... params) {
            Map<String, String> map = new HashMap<>();
            map.put("userId", userId + "");
            map.put("token", token);
            return HttpUtils.request("/user/getConllections.html", map);
        }

        protected void parseCollections(String data) {
            try {
                JSONObject json = new JSONObject(data);
                // Status "0" only shows the server's info text as a Toast and leaves the three
                // views as they were.
                if (json.getString("status").equals("0")) {
                    Toast.makeText(PersonCollectActivity.this, (String) json.get("info"), Toast.LENGTH_SHORT).show();
                } else {
                    JSONArray jsonArray = json.getJSONArray("info");
                    // Cleared before the new items are read, so a reload replaces rather than
                    // appends; if one element fails to parse, the items read before it stay in
                    // collections while message -1 hides the list.
                    collections.clear();
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            Notice teacherAppraise = Notice.fromJson(jsonObject);
                            collections.add(teacherAppraise);
                        }
                        // The adapter is notified only when items arrive; an empty reply leaves
                        // collections cleared, with the list hidden by message 0.
                        adapter.notifyDataSetChanged();
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                }
            } catch (Exception e) {
                // Any failure here, such as a reply that is not JSON, a missing key or an element
                // that is not an object, shows the error image.
                Log.d("eeeeee", e.toString());
                handler.sendEmptyMessage(-1);
            }
            super.onPostExecute(data);
        }
    }
}
