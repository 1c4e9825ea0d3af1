/*
 * Searches the server for sync class items by keyword and keeps the searched keywords in a local
 * SQLite history table that is shown as a grid. onCreate reads the token and userId from the
 * "news" preferences, and initViews then loads the history into searchHistory and wires the
 * buttons. A click on search or on a history entry sets the keyword field and starts a SearchTask.
 * That task posts userId, token and keyword in the background, then on the main thread saves the
 * keyword, adds it to the grid and refills smallClasses for the result list. The static history
 * helpers all take the shared DatabaseHelper and work on the same id-3 rows.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.DatabaseHelper;
import com.gartebex.parent.jtjy_app_parent.adapter.SyclClassAdapter;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search page for sync class items, with a local search history.
 */
public class SyncClassSearch_Activity extends Activity {
    //grid and adapters
    private GridView historyGrid;
    /**
     * Reads searchHistory live on every call, so the list must be changed before
     * notifyDataSetChanged is called.
     */
    private SearchHistoryAdapter historyAdapter;
    /**
     * In-memory copy of the history rows, loaded once in initViews and then kept in step by the
     * clear button and the search result handler.
     */
    private List<String> searchHistory;
    private DatabaseHelper dbHelper;
    private SyclClassAdapter smallClassAdapter;
    /**
     * Backing list of smallClassAdapter; SearchTask clears and refills this same instance, so the
     * adapter never needs a new list.
     */
    private List<SmallClass> smallClasses;

    //search edit field
    private EditText searchEdit;

    // clean records and search
    private TextView cleanAllView, searchButton;

    // personal info
    private String token;
    private int userId;
    //lists
    private ListView resultList;

    //layout
    private LinearLayout historyLayout;
    // variables
    private String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Missing login values fall back to an empty token and a userId of 0.
        SharedPreferences prefs = getSharedPreferences("news", Activity.MODE_PRIVATE);
        token = prefs.getString("token", "");
        userId = prefs.getInt("userId", 0);
        initViews();
    }

    private void initViews() {
        historyGrid = (GridView) findViewById(R.id.search_history);
        searchEdit = (EditText) findViewById(R.id.search_et);
        cleanAllView = (TextView) findViewById(R.id.clean_all);
        resultList = (ListView) findViewById(R.id.listview);
        searchButton = (TextView) findViewById(R.id.to_search);
        historyLayout = (LinearLayout) findViewById(R.id.history_ll);

        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncClassSearch_Activity.this.finish();
            }
        });

        // Kept in a field so the clear button and SearchTask reuse the same helper.
        dbHelper = new DatabaseHelper(this);
        // History is loaded before the adapter is attached, so the first getCount already sees the
        // stored entries.
        searchHistory = loadHistory(dbHelper);
        historyAdapter = new SearchHistoryAdapter();
        historyGrid.setAdapter(historyAdapter);
        smallClasses = new ArrayList<>();
        // The adapter is created now but attached to resultList only when a search returns
        // results.
        smallClassAdapter = new SyclClassAdapter(this, smallClasses);
        cleanAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The table is emptied first, and then the in-memory list; leaving out the table
                // step would bring the entries back on the next launch, and leaving out the list
                // step would keep them on screen.
                clearHistory(dbHelper);
                searchHistory.clear();
                historyAdapter.notifyDataSetChanged();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = searchEdit.getText().toString().trim();
                // Trimmed text is used, so an entry of only spaces starts no request.
                if (!(keyword.equals(""))) {
                    new SearchTask().execute();
                }
            }
        });
        historyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A tapped entry is searched directly; the edit field is not updated to show it.
                keyword = searchHistory.get(position);
                new SearchTask().execute();

            }
        });
    }

    //存入历史记录
    public static void saveHistory(DatabaseHelper dbHelper, String content) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        // Duplicates are found by reading every stored entry and comparing exact strings, so one
        // keyword is stored once however often it is searched.
        List<String> content1 = loadHistory(dbHelper);
        if (!content1.contains(content)) {
            // Every entry is stored under id 3, the only id loadHistory and clearHistory select.
            sqLiteDatabase.execSQL("insert into history (id,content)values(?,?)", new Object[]{3, content});
        }
        sqLiteDatabase.close();
    }

    //删除
    public static void clearHistory(DatabaseHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<String> content = loadHistory(dbHelper);
        // Each pass deletes all id-3 rows; the loop runs once per shown entry.
        for (int i = 0; i < content.size(); i++) {
            db.delete("history", "id=?", new String[]{"3"});
        }
    }

    //读取
    public static List<String> loadHistory(DatabaseHelper dbHelper) {
        // Only rows with id 3 are read, in cursor order; an empty table gives an empty list, never
        // null.
        List<String> content1 = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from history where id=3", null);
        while (cursor.moveToNext()) {
            Integer id = cursor.getInt(cursor.getColumnIndex("id"));
            content1.add(cursor.getString(cursor.getColumnIndex("content")));
        }
        cursor.close();
        return content1;
    }

    /**
     * Each row is a fresh TextView that holds only the keyword; convertView is not reused.
     */
    class SearchHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return searchHistory.size();
        }

        @Override
        public Object getItem(int position) {
            return searchHistory.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(SyncClassSearch_Activity.this);
            view.setText(searchHistory.get(position));
            return view;
        }
    }

    private class SearchTask extends AsyncTask<Integer, Void, String> {
        /**
         * Copies the outer keyword when the task is created, so a later click that changes the
         * field does not alter what this task sends and saves.
         */
        private final String keyword = SyncClassSearch_Activity.this.keyword;

        @Override
        protected String doInBackground(Integer... integers) {
            // The token is read again here, and a missing one becomes the string "null", unlike
            // the "" default in onCreate.
            SharedPreferences shared = getSharedPreferences("news", MODE_PRIVATE);
            String token = shared.getString("token", "null");
            Map map = new HashMap();
            map.put("userId", userId + "");
            map.put("token", token);
            map.put("searchContent", keyword);
            // The raw reply is returned unchanged; onPostExecute parses it on the main thread.
            String json = HttpUtils.request(
                    "/find/syncSearch.html", map);
            Log.d("json,smallsearch ", keyword + "===" + json);
            return json;
        }

        @Override
        protected void onPostExecute(final String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String status = jsonObject.getString("status");
                // Status "0" shows the server's info text; any status other than "0" and "200"
                // does nothing.
                if (status.equals("0")) {
                    Toast.makeText(SyncClassSearch_Activity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    // The keyword is saved on any 200 reply, even one with no results, and added
                    // to searchHistory so the grid shows it at once.
                    saveHistory(dbHelper, keyword);
                    if (!searchHistory.contains(keyword)) {
                        searchHistory.add(keyword);
                        historyAdapter.notifyDataSetChanged();
                    }
                    // On 200, info must be an array; if it is missing, the catch runs after the
                    // keyword has already been saved.
                    JSONArray resultDatas = jsonObject.getJSONArray("info");
                    // The old results are cleared only when new ones arrive, so an empty result
                    // leaves the previous results on screen.
                    if (resultDatas.length() > 0) {
                        smallClasses.clear();
                        for (int i = 0; i < resultDatas.length(); i++) {
                            JSONObject object = resultDatas.getJSONObject(i);
                            SmallClass smallClass = new SmallClass();
                            smallClass.setIsLike(object.getInt("isClick"));
                            smallClass.setId(object.getInt("id"));
                            // The image and detail paths in the reply are relative and get
                            // ServerUrls.h5BaseUrl put in front.
                            smallClass.setImage(ServerUrls.h5BaseUrl + object.getString("imgKey"));
                            smallClass.setIscollect(object.getInt("isConllect"));
                            smallClass.setBody(ServerUrls.h5BaseUrl + object.getString("detailUrl"));
                            smallClass.setTime(object.getString("createTime"));
                            smallClass.setAddress(object.getString("name"));
                            // The comment array is kept as its JSON text, not parsed into objects.
                            smallClass.setGroup(object.getJSONArray("commentsPojos").toString());
                            smallClasses.add(smallClass);
                        }
                        // The history block is hidden and the result list shown; attaching the
                        // adapter again on each success makes the list redraw from the refilled
                        // smallClasses.
                        historyLayout.setVisibility(View.GONE);
                        resultList.setVisibility(View.VISIBLE);
                        resultList.setAdapter(smallClassAdapter);
                    } else {
                        Toast.makeText(SyncClassSearch_Activity.this, "未搜索到数据", Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (Exception e) {
                // Non-JSON replies and missing keys are logged; a list already cleared or partly
                // refilled is shown as it stands.
                Log.d("eeeeee", e.toString());
                smallClassAdapter.notifyDataSetChanged();
            }
            super.onPostExecute(json);
        }
    }

}
