/*
 * Lists the school's e-books in a grid. onCreate binds EBookAdapter to the eBooks list and starts
 * EBookTask. The task's background step posts the saved user id and token to the server, and its
 * UI-thread step parses the reply, refills eBooks and notifies the adapter. The "nodata" view is
 * shown whenever the list ends up empty, whatever the reply was.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.adapter.EBookAdapter;
import com.gartebex.parent.jtjy_app_parent.model.E_Book;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All of the school's e-books, from the elePbulictionsPojos list of /getSchoolInfo.html.
 */
public class E_BookActivity extends Activity {
    /**
     * Handed to the adapter once, then cleared and refilled in place rather than replaced, with
     * the adapter notified after each refill.
     */
    private List<E_Book> eBooks = new ArrayList<E_Book>();
    private EBookAdapter eBookAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_book);
        GridView gridView = (GridView) findViewById(R.id.e_book_gridview);
        eBookAdapter = new EBookAdapter(eBooks, this);
        gridView.setAdapter(eBookAdapter);
        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        new EBookTask().execute();
    }

    private class EBookTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
            Map<String, String> data = new HashMap<String, String>();
            // Missing preferences send userId "0" and an empty token.
            data.put("userId", "" + sp.getInt("userId", 0));
            data.put("token", sp.getString("token", ""));
            return HttpUtils.request("/getSchoolInfo.html", data);
        }

        @Override
        protected void onPostExecute(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String status = jsonObject.getString("status");
                // Status "0" shows the server's info text and keeps the current list; any status
                // other than "0" or "200" is ignored.
                if (status.equals("0")) {
                    Toast.makeText(E_BookActivity.this, jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    eBooks.clear();
                    JSONArray readArray = jsonObject.getJSONObject("info").getJSONArray("elePbulictionsPojos");
                    for (int i = 0; i < readArray.length(); i++) {
                        eBooks.add(E_Book.ToProject(readArray.getJSONObject(i)));
                    }
                    eBookAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // A reply that is null or fails to parse only logs a stack trace, and the list
                // keeps what it had.
                e.printStackTrace();
            }
            // Runs after the try so the empty-state view is updated even when parsing failed.
            findViewById(R.id.nodata).setVisibility(eBooks.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
