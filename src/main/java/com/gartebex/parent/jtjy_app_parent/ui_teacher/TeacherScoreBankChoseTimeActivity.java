/*
 * Lists one school-year label per year from 2014 up to the current year. Tapping a label opens
 * TeacherScoreBankActivity with it as the "time" extra, and that screen uses only the first four
 * characters, the starting year.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TeacherScoreBankChoseTimeActivity extends Activity {
    private ListView listView;
    private List<String> timeOptions;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_scorebank_chosetime);
        initViews();
        initList();
    }

    private void initList() {
        timeOptions = new ArrayList<String>();
        Calendar calendar = Calendar.getInstance();
        int
        nowYear = calendar.get(Calendar.YEAR);
        // Each label runs from year i to i+1, so in 2016 the list holds "2014-2015年度",
        // "2015-2016年度" and "2016-2017年度"; the last one starts in the current year.
        for (int i = 2014; i <= nowYear ; i++) {
            timeOptions.add(i+"-"+(i+1)+"年度");
        }
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return timeOptions.size();
            }

            @Override
            public Object getItem(int position) {
                return timeOptions.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused and only its text is replaced.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.teacherscorebank_chosetime_item,null);
                }
                TextView timeText = (TextView) convertView.findViewById(R.id.time);
                timeText.setText(timeOptions.get(position));
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TeacherScoreBankChoseTimeActivity.this,TeacherScoreBankActivity.class);
                // The label is passed whole; the receiving screen cuts it to its first four
                // characters, e.g. "2015".
                intent.putExtra("time",timeOptions.get(position));
                startActivity(intent);
            }
        });
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.listview);
    }
}
