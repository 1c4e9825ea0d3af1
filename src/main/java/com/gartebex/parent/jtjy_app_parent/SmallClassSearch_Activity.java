/*
 * Searches micro classes by keyword and keeps past keywords in a local SQLite "history" table
 * shown as a grid. A search starts from the typed text or a tapped history entry. SearchTask
 * copies the keyword when created, posts it with userId and a stored token, and on status "200"
 * records the keyword and reloads the grid. When results exist, it also swaps the history area for
 * the result list. The static helpers addHistory, clearHistory and loadHistory all work only on
 * rows whose id is 2.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Context;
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
import com.gartebex.parent.jtjy_app_parent.adapter.SmallClassAdapter;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmallClassSearch_Activity extends Activity {


    private DatabaseHelper dbHelper;
    /**
     * Backs the history grid; it is refilled in place rather than replaced, so historyAdapter
     * keeps seeing it.
     */
    private List<String> history;
    private HistoryAdapter historyAdapter;
    private GridView historyGrid;
    private EditText searchInput;
    /**
     * The most recent keyword requested; each SearchTask copies it at construction.
     */
    private String keyword = "";
    private TextView clearAllButton;
    private ListView resultList;
    private TextView searchButton;
    private SmallClassAdapter resultAdapter;
    private String token;
    private int userId;
    private LinearLayout historyLayout;
    /**
     * Passed to resultAdapter and refilled in place by showSearchResults.
     */
    private List<SmallClass> results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        SharedPreferences sp = getSharedPreferences("news",
                Context.MODE_PRIVATE);
        token=sp.getString("token", "");
        userId=sp.getInt("userId", 0);
        initViews();
    }

    private void initViews() {
        historyGrid = (GridView) findViewById(R.id.search_history);
        searchInput = (EditText) findViewById(R.id.search_et);
        clearAllButton = (TextView) findViewById(R.id.clean_all);
        resultList = (ListView) findViewById(R.id.listview);
        searchButton = (TextView) findViewById(R.id.to_search);
        historyLayout = (LinearLayout) findViewById(R.id.history_ll);
        dbHelper = new DatabaseHelper(this);
        // History is read synchronously on the UI thread while the screen is being built.
        history = loadHistory(dbHelper);
        historyAdapter = new HistoryAdapter();

        findViewById(R.id.go_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        historyGrid.setAdapter(historyAdapter);
        results = new ArrayList<SmallClass>();

        resultAdapter = new SmallClassAdapter(this, results);
        // The table rows are deleted first, and then the in-memory list is cleared so the grid
        // matches the table.
        clearAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearHistory(dbHelper);
                history.clear();
                historyAdapter.notifyDataSetChanged();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed text is trimmed, and text that is empty after trimming starts no
                // search.
                keyword = searchInput.getText().toString().trim();
                if (!keyword.equals("")) {
                    new SearchTask().execute();
                }

            }
        });
        historyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tapped entry is searched exactly as stored, with no trimming or empty check.
                keyword = history.get(i);
                new SearchTask().execute();
            }
        });

    }
    /**
     * Every row is inserted with id 2, so rows are told apart only by content. The contains check
     * is an exact, case-sensitive match, so a repeated keyword adds no row.
     */
    public static void addHistory(DatabaseHelper dbHelper, String content) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<String> saved = loadHistory(dbHelper);
        if (!saved.contains(content))
            db.execSQL("insert into history (id,content)values(?,?)",
                    new Object[]{2,content});
        db.close();
    }
    /**
     * Since every row has id 2, the first delete removes all history rows; with an empty table,
     * the loop runs zero times.
     */
    public static void clearHistory(DatabaseHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<String> saved = loadHistory(dbHelper);
        for (int i = 0; i < saved.size(); i++)
            db.delete("history", "id=?", new String[]{2+""});
    }
    /**
     * Reads the content of every row with id 2 in cursor order. An empty table gives an empty list.
     */
    public static List<String> loadHistory(DatabaseHelper dbHelper) {
        List<String> list = new ArrayList<String>();
        Integer id = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from history where id=2", null);
        while (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndex("id"));
            list.add(cursor.getString(cursor.getColumnIndex("content")));

        }
        cursor.close();
        return list;
    }


    /**
     * Builds a fresh TextView per history entry showing the keyword; the item id is the position.
     */
    class HistoryAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return history.size();
        }

        @Override
        public Object getItem(int position) {
            return history.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = new TextView(SmallClassSearch_Activity.this);
            tv.setText(history.get(position));
            return tv;
        }
    }



    private class SearchTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Copied at construction, so editing the input or tapping another entry later does not
         * change this request.
         */
        private final String keyword = SmallClassSearch_Activity.this.keyword;

        protected String doInBackground(Integer... p) {

            return searchMicroClasses(p);
        }

        protected void onPostExecute(String str) {
            showSearchResults(str);
        }

        protected String searchMicroClasses(Integer... p)
        {
            SharedPreferences sp = getSharedPreferences("news",
                    Context.MODE_PRIVATE);
            // The token is read again here with "null" as its default. The userId field is read
            // when the task runs; keyword was copied when the task was created.
            String token = sp.getString("token", "null");
            Map<String,String> loadparam=new HashMap<String,String>();
            loadparam.put("userId",userId+"");
            loadparam.put("token", token);
            loadparam.put("searchContent",keyword);

            String json = HttpUtils.request("/find/microSearch.html",
                    loadparam);
            Log.d("json,smallsearch ", keyword+"==="+json);
            return json;

        }

        /**
         * Runs on the UI thread. A null or non-JSON response, or missing keys, ends in the catch,
         * where the failure is only logged.
         */
        protected void showSearchResults(String str)
        {
            try {
                JSONObject jb = new JSONObject(str);
                String status=jb.getString("status");
                if (status.equals("0"))
                    Toast.makeText(SmallClassSearch_Activity.this, (String) jb.get("info"),
                            Toast.LENGTH_SHORT).show();
                else if (status.equals("200")) {
                    // The keyword is recorded on any "200" response, even when it returns no
                    // items.
                    addHistory(dbHelper, keyword);
                    history.clear();
                    // Reloading from the table keeps the grid in the table's row order, including
                    // the new keyword.
                    history.addAll(loadHistory(dbHelper));
                    historyAdapter.notifyDataSetChanged();
                    JSONArray list = jb.getJSONArray("info");
                    if (list.length() > 0) {
                        // The old results are cleared only when new items exist; an empty result
                        // leaves previous results on screen and shows a toast.
                        results.clear();
                        for (int i = 0; i < list.length(); i++) {
                            SmallClass proj = SmallClass.ToProject(list.getJSONObject(i));
                            results.add(proj);
                        }
                        historyLayout.setVisibility(View.GONE);
                        resultList.setVisibility(View.VISIBLE);
                        // The adapter is attached again after each non-empty result so the list
                        // draws the refilled data.
                        resultList.setAdapter(resultAdapter);
                    } else {
                        Toast.makeText(SmallClassSearch_Activity.this, "未搜索到数据",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(str);
        }
    }

}
