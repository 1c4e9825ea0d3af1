/*
 * Lets the user search articles by keyword on the server and keeps a list of past keywords in a
 * local SQLite table. onCreate reads the token and user id from the "news" preferences. initViews
 * then fills the history grid from loadHistory and wires both the search button and a tapped
 * history entry to set the keyword field and start a SearchTask. SearchTask posts the keyword to
 * "/find/search.html" off the main thread. On status 200 it stores the keyword in the table and in
 * the in-memory history, refills results, and swaps the history panel for the result list. A
 * TextWatcher rolls back any edit that inserts an emoji, using the shared fields cursorPosition,
 * previousText and ignoreTextChange.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.adapter.FoundDynamicAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Article;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查找
 */

public class FoundSearch_Activity extends Activity {
    /**
     * Backing list shared with resultAdapter; handleSearchResult clears and refills this same list
     * object, so the adapter never needs to be recreated.
     */
    private List<Article> results;
    private FoundDynamicAdapter resultAdapter;
    /**
     * 历史记录
     */
    private TextView cleanAllView, toSearchView;
    private GridView historyGrid;
    private HistoryAdapter historyAdapter;
    private DatabaseHelper dbHelper;
    /**
     * 搜索结果列表、搜索历史框
     */
    private ListView resultList;
    private LinearLayout historyLayout;
    /**
     * In-memory copy of the stored keywords, loaded once in initViews. After that it is kept in
     * step by hand: it is cleared together with the table and appended to after a successful
     * search.
     */
    private List<String> historyList;
    /**
     * 要搜过的词
     */
    private EditText searchEdit;
    /**
     * Last chosen keyword. SearchTask copies it when the task is constructed, so later changes do
     * not affect a search that is already running.
     */
    private String keyword = "";


    /**
     * 网络相关
     */
    private int userId;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.found_search_dialog);
        SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
        token = sp.getString("token", "");
        // userId falls back to 0 when nothing is stored and is sent to the server as a decimal
        // string.
        userId = sp.getInt("userId", 0);

        initViews();
    }

    private void initViews() {
        historyGrid = (GridView) findViewById(R.id.search_history);
        searchEdit = (EditText) findViewById(R.id.search_et);
        cleanAllView = (TextView) findViewById(R.id.clean_all);
        resultList = (ListView) findViewById(R.id.listview);
        toSearchView = (TextView) findViewById(R.id.to_search);
        historyLayout = (LinearLayout) findViewById(R.id.history_ll);

        dbHelper = new DatabaseHelper(this);
        // Must be loaded before the adapter is set, because HistoryAdapter reads historyList
        // directly in getCount and getView.
        historyList = loadHistory(dbHelper);
        historyAdapter = new HistoryAdapter();
        historyGrid.setAdapter(historyAdapter);
        results = new ArrayList<Article>();

        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //搜索结果适配器
        resultAdapter = new FoundDynamicAdapter(results, this);
        //清空历史记录的点击事件
        cleanAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The table and the in-memory list are cleared separately, and the grid only
                // redraws after notifyDataSetChanged.
                clearHistory(dbHelper);
                historyList.clear();
                historyAdapter.notifyDataSetChanged();
            }
        });
        //点击搜索
        toSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so empty or whitespace-only input starts no search.
                keyword = searchEdit.getText().toString().trim();
                if (!keyword.equals("")) {
                    new SearchTask().execute(new Integer[0]);
                }

            }
        });
        //点某条历史
        historyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Searches the stored keyword directly without copying it into the edit box.
                keyword = historyList.get(position);
                new SearchTask().execute(new Integer[0]);
            }
        });
        //对输入过滤表情符号
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 这里的if语句判断是否需要进行屏蔽非法字符的操作
                if (!ignoreTextChange) {

                    // Saves the start of the edit and the text before the edit. onTextChanged
                    // assumes the inserted text starts at this saved position.
                    cursorPosition = start;
                    previousText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if (!ignoreTextChange) {
                        //如果检验到输入框中输入表情符号
                        if (EmojiFilter.containsEmoji(s.subSequence(cursorPosition, cursorPosition + count)
                                .toString())) {
                            // Set before setText because setText fires these callbacks again. The
                            // nested onTextChanged sees the flag, skips the check and resets it to
                            // false.
                            ignoreTextChange = true;
                            Toast.makeText(FoundSearch_Activity.this, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
                            // 进行内容还原
                            searchEdit.setText(previousText);
                            searchEdit.getText().toString();
                            // 还原后将光标定位到文本末尾
                            searchEdit.setSelection(previousText.length());
                        }
                    } else {
                        ignoreTextChange = false;
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * 保存搜索历史
     */
    public static void saveHistory(DatabaseHelper dbHelper, String keyword) {
        // Rows are always inserted with id 1, the only id loadHistory selects. A keyword already
        // present in the table is not inserted again.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<String> getFromDb = loadHistory(dbHelper);
        if (!getFromDb.contains(keyword)) {
            db.execSQL("insert into history (id,content)values(?,?)", new Object[]{1, keyword});
        }

        db.close();
    }

    /**
     * Shared between beforeTextChanged and onTextChanged: the start offset of the current edit,
     * the full text before it, and a flag that skips one callback round during a rollback.
     */
    private int cursorPosition;
    private String previousText = "";
    private boolean ignoreTextChange = false;

    /**
     * 清空搜索历史
     */
    public static void clearHistory(DatabaseHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<String> getFromDb = loadHistory(dbHelper);
        // A delete with id=1 removes every row with that id, which covers every row loadHistory
        // can return; the loop repeats the statement once per loaded keyword.
        for (int i = 0; i < getFromDb.size(); i++) {
            db.delete("history", "id=?", new String[]{"1"});
        }

    }

    /**
     * 获取搜索历史
     */
    public static List<String> loadHistory(DatabaseHelper dbHelper) {
        List<String> his = new ArrayList<String>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Reads only rows with id 1; there is no ORDER BY, so the grid order is whatever order the
        // query returns.
        Cursor c = db.rawQuery("select * from history where id = 1", null);

        while (c.moveToNext()) {
            Integer id = c.getInt(c.getColumnIndex("id"));
            String content = c.getString(c.getColumnIndex("content"));

            his.add(content);
        }
        c.close();
        return his;
    }

    class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return historyList.size();
        }

        @Override
        public Object getItem(int position) {
            return historyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new TextView on every call instead of reusing convertView.
            TextView textView = new TextView(FoundSearch_Activity.this);
            textView.setText(historyList.get(position));
            return textView;
        }
    }

    //搜索
    private class SearchTask extends AsyncTask {
        /**
         * Captured on the main thread at construction, so the request and the history save both
         * use the keyword that was current when the task started.
         */
        private final String keyword = FoundSearch_Activity.this.keyword;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread; the cast matches the callers, which all pass new
            // Integer[0].
            return requestSearch((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread, so handleSearchResult may touch views and adapters.
            handleSearchResult((String) o);
        }


        protected String requestSearch(Integer... params) {
            // Reads the token from preferences again, falling back to "null"; userId comes from
            // the activity field.
            SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
            String token = sp.getString("token", "null");
            Map<String, String> map = new HashMap<>();
            map.put("userId", "" + userId);
            map.put("token", token);
            map.put("searchContent", keyword);
            String json = HttpUtils.request("/find/search.html", map);
            Log.d("json,getsearch ", keyword + "===" + json);
            return json;
        }

        protected void handleSearchResult(String json) {
            try {
                JSONObject jo = new JSONObject(json);
                String status = jo.getString("status");
                // Status "0" shows the server's info text. Only "200" updates history and results;
                // any other status does nothing, and parse errors are only logged.
                if (status.equals("0")) {
                    //失败
                    Toast.makeText(FoundSearch_Activity.this, (String) jo.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    // Saving happens only after a successful response, so failed searches leave no
                    // history entry.
                    saveHistory(dbHelper, keyword);
                    if (!historyList.contains(keyword)) {
                        historyList.add(keyword);
                        historyAdapter.notifyDataSetChanged();
                    }
                    //成功
                    JSONArray jsonArray = jo.getJSONArray("info");
                    // An empty result array leaves the previous results and the current panel
                    // untouched and only shows a toast.
                    if (jsonArray.length() > 0) {
                        results.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Article article = Article.fromJson(jsonArray.getJSONObject(i));
                            results.add(article);
                        }
                        historyLayout.setVisibility(View.GONE);
                        resultList.setVisibility(View.VISIBLE);
                        // Setting the adapter after refilling results makes the list draw the new
                        // items.
                        resultList.setAdapter(resultAdapter);

                    } else {
                        Toast.makeText(FoundSearch_Activity.this, "未搜索到数据", Toast.LENGTH_SHORT).show();
                    }

                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(json);
        }
    }

}
